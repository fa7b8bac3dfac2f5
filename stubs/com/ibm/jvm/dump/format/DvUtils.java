/*
 * Stand-in for the dump viewer (a host program that is not available here): its helpers for plug-ins.
 */
package com.ibm.jvm.dump.format;

/**
 * Helpers of the dump viewer for its plug-ins.
 */
public class DvUtils {

    /** Returns the pointer size in bytes of the loaded dump. */
    public static int pointerLength() {
        return DvConsole.theDump.getAddressSpace().pointerSize();
    }

    /** Tells whether the machine of the architecture's name has 64-bit pointers (its name ends in 64). */
    public static boolean is64BitSystem(String architecture) {
        return architecture.endsWith("64");
    }

    /**
     * Returns the dump's current item of a kind; the one kind is "T": the first thread of the current process.
     */
    public static Object getAPT(DvDump dump, String kind) {
        if (!kind.equals("T")) {
            throw new IllegalArgumentException(kind);
        }
        return dump.getAddressSpace().getCurrentProcess().getThreads()[0];
    }

    /** Writes a trace message to standard error; this stand-in keeps no trace level and writes every one. */
    public static void trace(String message, int level, boolean always) {
        System.err.println(message);
    }

    /** Tells whether the dump holds the address. */
    public static boolean checkAddressInDump(DvAddress address, DvAddressSpace as) {
        return as.contains(address.getAddressAsLong());
    }

    /** Returns the object of the type at the address, or null if the dump declares no such type. */
    public static CTypeObject formatAddrAsType(DvAddressSpace as, DvAddress address, String type) {
        return as.types.containsKey(type) ? new CTypeObject(type, address, as) : null;
    }
}
