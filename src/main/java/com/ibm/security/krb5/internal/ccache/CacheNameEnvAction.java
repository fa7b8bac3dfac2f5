package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Gives the cache that the KRB5CCNAME environment variable names, without a "FILE:" prefix, or null if it is unset.
 */
final class CacheNameEnvAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        String name = System.getenv("KRB5CCNAME");
        return name != null && name.regionMatches(true, 0, "FILE:", 0, 5) ? name.substring(5) : name;
    }
}
