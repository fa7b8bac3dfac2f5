package com.ibm.security.krb5.internal.crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961 section 5.1: stretches or shrinks the input to n bits so that each input bit
 * weighs on the output.
 */
public class NFold {

    private final byte[] input;

    /**
     * Folds the UTF-8 bytes of the string.
     */
    public NFold(String input) {
        this(input.getBytes(StandardCharsets.UTF_8));
    }

    public NFold(byte[] input) {
        this.input = input.clone();
    }

    /**
     * Returns the input folded to the given number of bytes: copies of the input, each rotated 13 bits right of the
     * one before, fill the least common multiple of both lengths; its blocks of that number of bytes are added in
     * ones' complement arithmetic.
     */
    public byte[] fold(int size) {
        int inBits = input.length * 8;
        int lcm = size / BigInteger.valueOf(size).gcd(BigInteger.valueOf(input.length)).intValue() * input.length;
        byte[] expanded = new byte[lcm];
        for (int bit = 0; bit < lcm * 8; bit++) {
            int source = Math.floorMod(bit % inBits - 13 * (bit / inBits), inBits);
            if ((input[source >> 3] & (0x80 >>> (source & 7))) != 0) {
                expanded[bit >> 3] |= (byte) (0x80 >>> (bit & 7));
            }
        }
        int[] sum = new int[size];
        for (int i = 0; i < lcm; i++) {
            sum[i % size] += expanded[i] & 0xFF;
        }
        boolean carry = true;
        while (carry) { // end-around carry
            carry = false;
            for (int i = size - 1; i >= 0; i--) {
                int c = sum[i] >>> 8;
                sum[i] &= 0xFF;
                if (c != 0) {
                    sum[i == 0 ? size - 1 : i - 1] += c;
                    carry |= i == 0;
                }
            }
        }
        byte[] result = new byte[size];
        for (int i = 0; i < size; i++) {
            result[i] = (byte) sum[i];
        }
        return result;
    }
}
