/*
 * Stand-in for the dump viewer (a host program that is not available here): its plug-in of commands on the
 * classes in a dump, with the one member the javacore plug-ins use.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.DvConsole;

/**
 * Commands on the classes of the loaded dump.
 */
public class DvClassCommands {

    /** Returns the addresses ("0x" and hex) of the java/lang/Class objects on the heap. */
    public static String[] classAddressList() {
        return DvConsole.theDump.heapClasses().keySet().stream()
                .map(address -> "0x" + Long.toHexString(address)).toArray(String[]::new);
    }
}
