package com.ibm.security.util;

import java.io.IOException;

/**
 * Reads DER values one after another from a byte array (definite lengths only, as DER requires).
 */
public class DerInputStream {

    private final byte[] data;
    private int pos;

    public DerInputStream(byte[] data) {
        this.data = data;
    }

    /**
     * Returns the number of bytes not read yet.
     */
    public int available() {
        return data.length - pos;
    }

    /**
     * Reads the next value.
     */
    public DerValue getDerValue() throws IOException {
        if (available() < 2) {
            throw new IOException("DER value truncated");
        }
        byte tag = data[pos++];
        if ((tag & 0x1F) == 0x1F) {
            throw new IOException("DER high tag numbers are not supported");
        }
        int length = data[pos++] & 0xFF;
        if (length > 0x7F) {
            int count = length & 0x7F;
            if (count == 0 || count > 4 || count > available()) {
                throw new IOException("Bad DER length");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (data[pos++] & 0xFF);
            }
        }
        if (length < 0 || length > available()) {
            throw new IOException("DER length " + length + " overruns the data");
        }
        byte[] value = new byte[length];
        System.arraycopy(data, pos, value, 0, length);
        pos += length;
        return new DerValue(tag, value);
    }

    /**
     * Reads the explicit field [n], which must come next, and returns the value it wraps.
     */
    public DerValue getField(int n) throws IOException {
        return getDerValue().getInner(DerValue.contextTag(n));
    }

    /**
     * Reads the explicit field [n] if it comes next and returns the value it wraps; null if another value or
     * nothing comes next.
     */
    public DerValue getOptionalField(int n) throws IOException {
        if (available() == 0 || data[pos] != DerValue.contextTag(n)) {
            return null;
        }
        return getField(n);
    }
}
