/*
 * Stand-in for the dump viewer (a host program that is not available here): a process in a dump.
 */
package com.ibm.jvm.dump.format;

import java.util.ArrayList;
import java.util.List;

/**
 * A process in a dump: its threads, loaded libraries, environment variables and Java environment.
 */
public class DvProcess {

    final List<DvThread> threads = new ArrayList<>();
    final List<DvModule> modules = new ArrayList<>();
    final List<String> envVars = new ArrayList<>();
    DvEnvData envData;
    private final String id;

    DvProcess(String id) {
        this.id = id;
    }

    /** Returns the process id. */
    public String id() {
        return id;
    }

    /** Returns the process's threads. */
    public DvThread[] getThreads() {
        return threads.toArray(new DvThread[0]);
    }

    /** Returns the libraries the process has loaded, or null if the dump lists none. */
    public DvLoaded getLoaded() {
        return modules.isEmpty() ? null : new DvLoaded(modules.toArray(new DvModule[0]));
    }

    /** Returns the process's environment variables as NAME=VALUE, or null if the dump lists none. */
    public String[] getEnvVars() {
        return envVars.isEmpty() ? null : envVars.toArray(new String[0]);
    }

    /** Returns the process's Java environment, or null if the dump records none. */
    public DvEnvData getEnvData() {
        return envData;
    }
}
