package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the GSS debug options, a separated list of trace categories, from the system property
 * <code>com.ibm.security.jgss.debug</code>; <code>null</code> when it is not set.
 */
final class DebugOptionsAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("com.ibm.security.jgss.debug");
    }
}
