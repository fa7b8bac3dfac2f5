package com.ibm.security.krb5.internal.ccache;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Gives the directory of the default cache file, /tmp as MIT Kerberos keeps it, or null where there is no such
 * directory.
 */
final class CredentialsDirectoryAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return new File("/tmp").isDirectory() ? "/tmp" : null;
    }
}
