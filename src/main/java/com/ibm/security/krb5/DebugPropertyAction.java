package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the Kerberos debug setting, a separated list of trace categories, from the system property
 * <code>com.ibm.security.krb5.Krb5Debug</code>; <code>null</code> when it is not set.
 */
final class DebugPropertyAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("com.ibm.security.krb5.Krb5Debug");
    }
}
