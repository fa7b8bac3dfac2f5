/*
 * Stand-in for a part of the maker's Java runtime that is not available here: the key specification of an AES
 * key, from which a secret key factory makes the key. Written from its caller.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * The bytes of an AES key: 16, 24 or 32 of them.
 */
public class AESKeySpec implements KeySpec {

    private final byte[] key;

    public AESKeySpec(byte[] key) throws InvalidKeyException {
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
            throw new InvalidKeyException("An AES key has 16, 24 or 32 bytes");
        }
        this.key = key.clone();
    }
}
