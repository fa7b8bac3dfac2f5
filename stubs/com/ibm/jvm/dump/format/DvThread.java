/*
 * Stand-in for the dump viewer (a host program that is not available here): a thread of a process.
 */
package com.ibm.jvm.dump.format;

/**
 * A thread of a process: its native id, the address of its Java execution environment (0 for a thread that
 * runs no Java) and its stacks.
 */
public class DvThread {

    final DvStack<DvJavaFrame> javaStack = new DvStack<>();
    final DvStack<DvNativeFrame> nativeStack = new DvStack<>();
    private final long id;
    private final DvAddress ee;
    private final String name;

    DvThread(long id, DvAddress ee, String name) {
        this.id = id;
        this.ee = ee;
        this.name = name;
    }

    /** Returns the native thread id in hex. */
    public String id() {
        return Long.toHexString(id);
    }

    /** Returns the address of the thread's execution environment, 0 if it runs no Java. */
    public DvAddress eeAddress() {
        return ee;
    }

    /** Returns the thread's name as the dump records it. */
    public String getThreadName(DvAddressSpace as) {
        return name;
    }

    /** Returns the thread's Java stack. */
    public DvStack<DvJavaFrame> getJavaStack() {
        return javaStack;
    }

    /** Returns the thread's native stack. */
    public DvStack<DvNativeFrame> getNativeStack() {
        return nativeStack;
    }
}
