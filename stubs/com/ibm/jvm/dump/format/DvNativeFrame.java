/*
 * Stand-in for the dump viewer (a host program that is not available here): a frame of a thread's native stack.
 */
package com.ibm.jvm.dump.format;

/**
 * A frame of a native stack: its program counter and the name of the routine it is in.
 */
public class DvNativeFrame {

    private final long pc;
    private final String name;

    DvNativeFrame(long pc, String name) {
        this.pc = pc;
        this.name = name;
    }

    /** Returns the frame's program counter. */
    public long getPc() {
        return pc;
    }

    /** Returns the name of the routine the frame is in. */
    public String getName() {
        return name;
    }
}
