/*
 * Exception that carries a caller-given error code and one shared message text built once when the
 * class loads.
 */
package com.ibm.security.krb5;

public class Asn1Exception extends KrbException {
    private static final long serialVersionUID = -1976048972908891791L;
    static private final String message;
    static {
        // Each character is XORed with a key chosen by its index modulo 5, then interned.
        char[] data = "".toCharArray();
        for (int i = 0; i < data.length; i++) {
            switch (i%5) {
                case 0: data[i] ^= 121; break;
                case 1: data[i] ^= 43; break;
                case 2: data[i] ^= 19; break;
                case 3: data[i] ^= 9; break;
                case 4: data[i] ^= 19; break;
            }
        }
        message = new String(data).intern();
    }

    public Asn1Exception(int errorCode) {
        super(message, errorCode);
    }
}
