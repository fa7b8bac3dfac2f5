package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

import java.util.Arrays;

/**
 * A Kerberos encryption type (RFC 3961). Its encrypted form is laid out as: confounder, checksum, data (the
 * offsets that {@link #checksumOffset()} and {@link #dataOffset()} give).
 */
public abstract class KrbCryptoBase {

    /** Returns the encryption type number. */
    public abstract int eType();

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    /** Returns the checksum of the first <code>size</code> bytes of the data. */
    public abstract byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException;

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException;

    /** Encrypts with the key derived for the key usage (RFC 4120 section 7.5.1). */
    public abstract byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException;

    /** Decrypts with the key derived for the key usage (RFC 4120 section 7.5.1). */
    public abstract void decrypt(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException;

    /**
     * Encrypts with an initial vector and key usage. This body ignores the vector, for types that use none.
     */
    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage) throws KrbCryptoException {
        return encrypt(data, key, usage);
    }

    /**
     * Decrypts with an initial vector and key usage. This body ignores the vector, for types that use none.
     */
    public void decrypt(byte[] data, byte[] key, byte[] ivec, int usage)
            throws KrbApErrException, KrbCryptoException {
        decrypt(data, key, usage);
    }

    /**
     * Returns the plain data of a decrypted buffer: what follows the confounder and checksum.
     */
    public byte[] decryptedData(byte[] data) {
        return Arrays.copyOfRange(data, dataOffset(), data.length);
    }

    public int dataOffset() {
        return confounderSize() + checksumSize();
    }

    public int checksumOffset() {
        return confounderSize();
    }

    /**
     * Tells whether the checksum in a decrypted buffer is the checksum of that buffer with a zeroed checksum field.
     */
    public boolean verifyChecksum(byte[] data) throws KrbCryptoException {
        byte[] stored = Arrays.copyOfRange(data, checksumOffset(), checksumOffset() + checksumSize());
        byte[] zeroed = data.clone();
        Arrays.fill(zeroed, checksumOffset(), checksumOffset() + checksumSize(), (byte) 0);
        return Arrays.equals(stored, calculateChecksum(zeroed, zeroed.length));
    }
}
