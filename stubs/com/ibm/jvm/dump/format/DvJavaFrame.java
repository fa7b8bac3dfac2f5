/*
 * Stand-in for the dump viewer (a host program that is not available here): a frame of a thread's Java stack.
 */
package com.ibm.jvm.dump.format;

/**
 * A frame of a Java stack.
 */
public class DvJavaFrame {

    private final String name;

    DvJavaFrame(String name) {
        this.name = name;
    }

    /** Returns the frame as the dump gives it: the method and its source position. */
    public String getName() {
        return name;
    }
}
