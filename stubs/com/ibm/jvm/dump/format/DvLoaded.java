/*
 * Stand-in for the dump viewer (a host program that is not available here): what a process has loaded.
 */
package com.ibm.jvm.dump.format;

/**
 * The libraries a process has loaded.
 */
public class DvLoaded {

    private final DvModule[] modules;

    DvLoaded(DvModule[] modules) {
        this.modules = modules;
    }

    /** Returns the loaded libraries. */
    public DvModule[] getModules() {
        return modules;
    }
}
