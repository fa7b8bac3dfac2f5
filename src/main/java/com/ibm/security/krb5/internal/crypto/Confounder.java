package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random bytes to put before a plain text that is encrypted (RFC 3961 confounder).
 */
public final class Confounder {

    private static final SecureRandom random = new SecureRandom();

    private Confounder() {
    }

    public static byte[] bytes(int size) {
        byte[] b = new byte[size];
        random.nextBytes(b);
        return b;
    }
}
