/*
 * Stand-in for the dump viewer (a host program that is not available here): its console, which holds the dump
 * that the user has loaded.
 */
package com.ibm.jvm.dump.format;

/**
 * The dump viewer's console.
 */
public class DvConsole {

    /** The loaded dump, or null before one is loaded. */
    public static DvDump theDump;
}
