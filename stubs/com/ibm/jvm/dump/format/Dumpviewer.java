/*
 * Stand-in for the dump viewer (a host program that is not available here): its main class. Its main does the
 * viewer's part in making a javacore of a SOV dump, and no more: it loads the dump, makes the javacore plug-in and
 * runs the plug-in's sections in javacore order.
 */
package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.plugins.DvJavacoreSov;

import java.io.IOException;

/**
 * The dump viewer.
 */
public class Dumpviewer {

    /** Shows a message to the user, on standard error; the flag is the viewer's (this stand-in has no windows). */
    public static void showMessage(String message, boolean flag) {
        System.err.println(message);
    }

    /**
     * Loads the dump file named by the one argument (the format is in {@link DvDump}) and prints its javacore.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: java com.ibm.jvm.dump.format.Dumpviewer <dump file>");
            System.exit(2);
        }
        DvConsole.theDump = new DvDump(args[0]);
        new DvJavacoreSov();
        DvJavacoreSov.doTITLESection();
        DvJavacoreSov.doXHPISection();
        DvJavacoreSov.doCISection();
        DvJavacoreSov.doDCSection();
        DvJavacoreSov.doDGSection();
        DvJavacoreSov.doSTSection();
        DvJavacoreSov.doXESection();
        DvJavacoreSov.doLKSection();
        DvJavacoreSov.doXMSection();
        DvJavacoreSov.doCLSection();
        DvJavacoreSov.doENDSection();
    }
}
