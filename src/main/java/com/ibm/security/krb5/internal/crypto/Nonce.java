package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random nonces for KDC requests (RFC 4120: a reply must carry the nonce of its request).
 */
public final class Nonce {

    private static final SecureRandom random = new SecureRandom();

    private Nonce() {
    }

    /**
     * Returns a random nonce from 0 to 2^31 - 1.
     */
    public static int value() {
        return random.nextInt() & 0x7FFFFFFF;
    }
}
