/*
 * Stand-in for the dump viewer (a host program that is not available here): the base class of its javacore
 * plug-ins, with the members they print and read the dump through. Lines are printed to standard output, each
 * with its javacore tag in a column of its own.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvProcess;

import java.util.Vector;

/**
 * Base class of the javacore plug-ins: the javacore's lines, and reads from the loaded dump.
 */
public class DvJavacorePlugin {

    /** The address space of the loaded dump, taken when a plug-in is made. */
    protected static DvAddressSpace as;

    /** The lines not printed yet. */
    protected static Vector<String> output = new Vector<>();

    /** Makes the plug-in for the loaded dump. */
    public DvJavacorePlugin() {
        if (!noDumpAccessed()) {
            as = DvConsole.theDump.getAddressSpace();
        }
    }

    /** Tells whether no dump is loaded. */
    protected static boolean noDumpAccessed() {
        return DvConsole.theDump == null;
    }

    /** Adds the header of the section of the name. */
    protected static void newSection(String section) {
        printWithTag("NULL", "------------------------------------------------------------------------");
        printWithTag("0SECTION", section + " subcomponent dump routine");
        printWithTag("NULL", "===============================");
    }

    /** Adds a line of the tag and the text. */
    protected static void printWithTag(String tag, String text) {
        output.add(String.format("%-14s %s", tag, text));
    }

    /** Adds a line as it is. */
    protected static void outputAdd(String line) {
        output.add(line);
    }

    /** Prints the lines added and not printed yet. */
    protected static void outputFlush() {
        for (String line : output) {
            System.out.println(line);
        }
        output.clear();
    }

    /** Reads a 32-bit int at the object's address; -1 if the dump does not hold it. */
    protected static int readAnInt(CTypeObject object) {
        try {
            return (int) as.read(object.getAddr(), 4);
        } catch (DvAddressException e) {
            return -1;
        }
    }

    /** Reads a pointer at the object's address; -1 if the dump does not hold it. */
    protected static long readPtrAsLong(CTypeObject object) {
        try {
            return as.read(object.getAddr(), as.pointerSize());
        } catch (DvAddressException e) {
            return -1;
        }
    }

    /** Reads the C string that the pointer at the object's address points to; null for a null pointer. */
    protected static String getCStringFromPtr(CTypeObject object) throws DvAddressException {
        long address = as.read(object.getAddr(), as.pointerSize());
        if (address == 0) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (byte b; (b = as.readBytes(address + text.length(), 1)[0]) != 0; ) {
            text.append((char) (b & 0xFF));
        }
        return text.toString();
    }

    /** Returns the first text if the int at the object's address is not 0, else the second. */
    protected static String boolFieldToString(CTypeObject object, String yes, String no) {
        return readAnInt(object) != 0 ? yes : no;
    }

    /** Returns the text up to its first character that is not printable ASCII. */
    protected static String truncateAtIllegalChar(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < ' ' || text.charAt(i) > '~') {
                return text.substring(0, i);
            }
        }
        return text;
    }

    /** Returns the current process's environment variables as NAME=VALUE, or null if the dump has none. */
    protected static String[] getEnvVarsFromDump() {
        DvProcess process = as.getCurrentProcess();
        return process == null ? null : process.getEnvVars();
    }
}
