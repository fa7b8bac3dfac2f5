package com.ibm.security.krb5.internal.ccache;

import com.sun.security.auth.module.UnixSystem;

import java.security.PrivilegedAction;

/**
 * Gives the per-user suffix of the default cache file's name: the user's numeric id, or where the system has none,
 * the user's name.
 */
final class UserIdAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        try {
            return Long.toString(new UnixSystem().getUid());
        } catch (LinkageError e) {
            return System.getProperty("user.name");
        }
    }
}
