package com.ibm.security.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One DER value (ITU-T X.690): a single-byte tag and its contents. Kerberos (RFC 4120) needs no tag numbers above
 * 30, so the high-tag-number form is not supported.
 */
public class DerValue {

    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_GeneralizedTime = 0x18;
    public static final byte tag_GeneralString = 0x1B;
    public static final byte tag_Sequence = 0x30;

    public final byte tag;
    private final byte[] value;

    /**
     * Makes a value of the given tag and contents.
     */
    public DerValue(byte tag, byte[] value) {
        this.tag = tag;
        this.value = value.clone();
    }

    /**
     * Decodes a value from its encoding, which must hold that one value and nothing after it.
     */
    public DerValue(byte[] encoding) throws IOException {
        DerInputStream in = new DerInputStream(encoding);
        DerValue v = in.getDerValue();
        if (in.available() != 0) {
            throw new IOException("Extra data after the DER value");
        }
        this.tag = v.tag;
        this.value = v.value;
    }

    /**
     * Returns the tag of an explicit context-specific field [n], constructed.
     */
    public static byte contextTag(int n) {
        return (byte) (0xA0 | n);
    }

    /**
     * Returns the tag of an APPLICATION n value, constructed.
     */
    public static byte applicationTag(int n) {
        return (byte) (0x60 | n);
    }

    /**
     * Returns a stream over the values in the contents of this (constructed) value.
     */
    public DerInputStream getData() {
        return new DerInputStream(value);
    }

    /**
     * Checks that this value has the given tag and returns the one value that its contents wrap (an explicit tag).
     */
    public DerValue getInner(byte expected) throws IOException {
        checkTag(expected);
        return new DerValue(value);
    }

    /**
     * Returns a stream over the elements of this SEQUENCE.
     */
    public DerInputStream getSequence() throws IOException {
        checkTag(tag_Sequence);
        return getData();
    }

    public int getInteger() throws IOException {
        checkTag(tag_Integer);
        if (value.length == 0 || value.length > 4) {
            throw new IOException("DER INTEGER of " + value.length + " bytes");
        }
        int result = value[0]; // sign-extended
        for (int i = 1; i < value.length; i++) {
            result = (result << 8) | (value[i] & 0xFF);
        }
        return result;
    }

    public String getGeneralString() throws IOException {
        checkTag(tag_GeneralString);
        return new String(value, StandardCharsets.UTF_8);
    }

    public byte[] getOctetString() throws IOException {
        checkTag(tag_OctetString);
        return value.clone();
    }

    /**
     * Returns the bits of a BIT STRING, first bit in the high-order bit of the first byte.
     */
    public byte[] getBitString() throws IOException {
        checkTag(tag_BitString);
        if (value.length == 0) {
            throw new IOException("Empty DER BIT STRING");
        }
        byte[] bits = new byte[value.length - 1];
        System.arraycopy(value, 1, bits, 0, bits.length);
        return bits;
    }

    /**
     * Returns the characters of a GeneralizedTime.
     */
    public String getGeneralizedTime() throws IOException {
        checkTag(tag_GeneralizedTime);
        return new String(value, StandardCharsets.US_ASCII);
    }

    /**
     * Returns the encoding of this value.
     */
    public byte[] toByteArray() {
        return new DerOutputStream().write(tag, value).toByteArray();
    }

    private void checkTag(byte expected) throws IOException {
        if (tag != expected) {
            throw new IOException(String.format("DER tag 0x%02X where 0x%02X was expected", tag & 0xFF,
                    expected & 0xFF));
        }
    }
}
