package com.ibm.security.krb5.internal.crypto;

/**
 * Sets the parity bits of DES keys.
 */
public final class DesParity {

    private DesParity() {
    }

    /**
     * Sets the low-order bit of each of the eight key bytes from <code>offset</code> so that the byte has an odd
     * number of one bits.
     */
    public static void setParity(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int high = key[i] & 0xFE;
            key[i] = (byte) (Integer.bitCount(high) % 2 == 0 ? high | 1 : high);
        }
    }
}
