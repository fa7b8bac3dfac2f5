package com.ibm.security.krb5.internal.ccache;

/**
 * Marks a credentials cache that is kept in a file.
 */
public interface CredentialsCache2 {
}
