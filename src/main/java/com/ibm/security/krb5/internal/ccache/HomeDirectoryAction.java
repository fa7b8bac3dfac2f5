package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Gives the user's home directory, where the default cache file goes when there is no credentials directory.
 */
final class HomeDirectoryAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("user.home");
    }
}
