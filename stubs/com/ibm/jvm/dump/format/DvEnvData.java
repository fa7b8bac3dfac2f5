/*
 * Stand-in for the dump viewer (a host program that is not available here): the Java environment of a process, as
 * its dump records it.
 */
package com.ibm.jvm.dump.format;

import java.util.HashMap;
import java.util.Map;

/**
 * A process's Java environment: each value as the dump records it (null where it records the key with no value),
 * "Not available" where it records none.
 */
public class DvEnvData {

    final Map<String, String> values = new HashMap<>();

    private String value(String key) {
        return values.getOrDefault(key, "Not available");
    }

    /** Returns the Java version (the dump's {@code env version}). */
    public String javaVersion() {
        return value("version");
    }

    /** Returns the Java home directory (the dump's {@code env home}). */
    public String javaHomeDir() {
        return value("home");
    }

    /** Returns the directory of the Java runtime's libraries (the dump's {@code env dll}). */
    public String javaDllDir() {
        return value("dll");
    }

    /** Returns the user class path (the dump's {@code env classpath}). */
    public String classpath() {
        return value("classpath");
    }
}
