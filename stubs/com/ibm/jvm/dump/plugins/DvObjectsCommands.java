/*
 * Stand-in for the dump viewer (a host program that is not available here): its plug-in of commands on the Java
 * objects in a dump, with the members the javacore plug-ins use: the lock (LK) lines, and the names of the objects
 * on the heap.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.DvConsole;

import java.util.Vector;

/**
 * Commands on the Java objects of the loaded dump.
 */
public class DvObjectsCommands {

    private static final DvObjectsCommands instance = new DvObjectsCommands();

    /** Returns the plug-in's instance. */
    public static DvObjectsCommands getCurrentInstance() {
        return instance;
    }

    /** Returns the lines of the lock (LK) section as tag, text, tag, text...: the registered monitors. */
    public static Vector<String> lkDumpRoutine() {
        Vector<String> stanzas = new Vector<>();
        stanzas.add("1LKREGMONDUMP");
        stanzas.add("JVM System Monitor Dump (registered monitors):");
        for (String[] monitor : DvConsole.theDump.monitors()) {
            stanzas.add("2LKREGMON");
            stanzas.add("    " + monitor[2] + " (" + monitor[0] + "): "
                    + (Long.decode(monitor[1]) == 0 ? "<unowned>" : "owner thread " + monitor[1]));
        }
        return stanzas;
    }

    /** Returns the name of the class of the Java object at the address, or null if the heap has none there. */
    public String getObjectNameAtAddress(long address) {
        if (DvConsole.theDump.heapClasses().containsKey(address)) {
            return "java/lang/Class";
        }
        return DvConsole.theDump.heapObjects().get(address);
    }

    /** Returns the name of the class whose java/lang/Class object is at the address. */
    public String getClassNameAtAddress(long address) {
        return DvConsole.theDump.heapClasses().get(address);
    }
}
