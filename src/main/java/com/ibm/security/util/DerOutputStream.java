package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Collects DER encodings. Each put method appends one value and returns this stream.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    /**
     * Appends a value of the given tag and contents.
     */
    public DerOutputStream write(byte tag, byte[] content) {
        write(tag);
        int length = content.length;
        if (length < 0x80) {
            write(length);
        } else {
            int count = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
            write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                write(length >>> (8 * i));
            }
        }
        writeBytes(content);
        return this;
    }

    /**
     * Appends a value of the given tag whose contents are what the other stream holds.
     */
    public DerOutputStream write(byte tag, DerOutputStream content) {
        return write(tag, content.toByteArray());
    }

    /**
     * Appends the explicit field [n] wrapping the given encoded value.
     */
    public DerOutputStream putField(int n, byte[] encoding) {
        return write(DerValue.contextTag(n), encoding);
    }

    /**
     * Appends the explicit field [n] wrapping the values that the other stream holds.
     */
    public DerOutputStream putField(int n, DerOutputStream encoding) {
        return putField(n, encoding.toByteArray());
    }

    public DerOutputStream putInteger(int value) {
        int count = 4;
        // drop leading bytes that only repeat the sign
        while (count > 1 && (value >> (8 * count - 9)) == (value >> 31)) {
            count--;
        }
        byte[] content = new byte[count];
        for (int i = 0; i < count; i++) {
            content[i] = (byte) (value >>> (8 * (count - 1 - i)));
        }
        return write(DerValue.tag_Integer, content);
    }

    public DerOutputStream putGeneralString(String value) {
        return write(DerValue.tag_GeneralString, value.getBytes(StandardCharsets.UTF_8));
    }

    public DerOutputStream putOctetString(byte[] value) {
        return write(DerValue.tag_OctetString, value);
    }

    /**
     * Appends a BIT STRING of all the bits of the bytes given (no unused bits).
     */
    public DerOutputStream putBitString(byte[] bits) {
        byte[] content = new byte[bits.length + 1];
        System.arraycopy(bits, 0, content, 1, bits.length);
        return write(DerValue.tag_BitString, content);
    }

    public DerOutputStream putGeneralizedTime(String time) {
        return write(DerValue.tag_GeneralizedTime, time.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Returns the encoding of a SEQUENCE of the values that this stream holds.
     */
    public byte[] toSequence() {
        return new DerOutputStream().write(DerValue.tag_Sequence, this).toByteArray();
    }
}
