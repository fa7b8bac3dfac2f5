package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Thirty-two Kerberos flags (RFC 4120 KerberosFlags), numbered as the bits of their BIT STRING: flag 0 is the
 * high-order bit of the first byte.
 */
public abstract class KerberosFlags {

    private int bits;

    protected KerberosFlags() {
    }

    /**
     * Makes the flags of a 32-bit value in which flag 0 is the high-order bit.
     */
    protected KerberosFlags(int bits) {
        this.bits = bits;
    }

    /**
     * Decodes the flags; bits past the 32nd are ignored.
     */
    protected KerberosFlags(DerValue encoding) throws IOException {
        byte[] b = encoding.getBitString();
        for (int i = 0; i < 4; i++) {
            bits = (bits << 8) | (i < b.length ? b[i] & 0xFF : 0);
        }
    }

    public boolean get(int flag) {
        checkFlag(flag);
        return (bits & (1 << (31 - flag))) != 0;
    }

    public void set(int flag, boolean value) {
        checkFlag(flag);
        bits = value ? bits | (1 << (31 - flag)) : bits & ~(1 << (31 - flag));
    }

    /**
     * Returns the flags as a 32-bit value in which flag 0 is the high-order bit.
     */
    public int toInt() {
        return bits;
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putBitString(new byte[] {
            (byte) (bits >>> 24), (byte) (bits >>> 16), (byte) (bits >>> 8), (byte) bits}).toByteArray();
    }

    private static void checkFlag(int flag) {
        if (flag < 0 || flag > 31) {
            throw new ArrayIndexOutOfBoundsException(flag);
        }
    }
}
