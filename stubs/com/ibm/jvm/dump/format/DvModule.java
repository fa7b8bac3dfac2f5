/*
 * Stand-in for the dump viewer (a host program that is not available here): a library loaded in a process.
 */
package com.ibm.jvm.dump.format;

/**
 * A library loaded in a process.
 */
public class DvModule {

    /** The library's size in bytes, 0 where the dump does not give it. */
    public long moduleSize;

    private final String name;
    private final DvAddress address;

    DvModule(String name, long moduleSize, DvAddress address) {
        this.name = name;
        this.moduleSize = moduleSize;
        this.address = address;
    }

    /** Returns the library's file name. */
    public String name() {
        return name;
    }

    /** Returns the library's size in bytes. */
    public long size() {
        return moduleSize;
    }

    /** Returns the address the library is loaded at. */
    public DvAddress address() {
        return address;
    }
}
