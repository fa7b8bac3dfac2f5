/*
 * Checks the DER encoder and decoder. Integers must use the fewest two's-complement bytes and
 * lengths over 127 the long form. Explicitly tagged fields are read in order and may be absent.
 * Malformed or wrongly tagged encodings must be refused with IOException.
 */
package com.ibm.security.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class DerTest {

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    @Test
    void integersTakeTheFewestTwosComplementBytes() throws IOException {
        // 128 needs a leading 00, since 80 alone has its top bit set and would read as negative.
        // -128 fits in the single byte 80, while -129 needs ff7f.
        String[] expected = {"020100", "02017f", "02020080", "020180", "0202ff7f", "02047fffffff", "020480000000"};
        int[] values = {0, 127, 128, -128, -129, Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (int i = 0; i < values.length; i++) {
            byte[] encoding = new DerOutputStream().putInteger(values[i]).toByteArray();
            assertEquals(expected[i], HexFormat.of().formatHex(encoding));
            assertEquals(values[i], new DerValue(encoding).getInteger());
        }
    }

    @Test
    void longContentsTakeTheLongLengthForm() throws IOException {
        byte[] encoding = new DerOutputStream().putOctetString(new byte[300]).toByteArray();
        // 300 is 0x012c, which needs two length bytes, so 0x82 (long form, two bytes follow) comes
        // before them.
        assertArrayEquals(hex("0482012c"), java.util.Arrays.copyOf(encoding, 4));
        assertEquals(300, new DerValue(encoding).getOctetString().length);
    }

    @Test
    void explicitFieldsAreReadInOrderAndMayBeAbsent() throws IOException {
        DerOutputStream fields = new DerOutputStream();
        fields.putField(0, new DerOutputStream().putInteger(5));
        fields.putField(2, new DerOutputStream().putGeneralString("R"));
        DerInputStream in = new DerValue(fields.toSequence()).getSequence();
        assertEquals(5, in.getField(0).getInteger());
        // Reading an absent field gives null and leaves field 2 unread, so it can still be read
        // next.
        assertNull(in.getOptionalField(1));
        assertEquals("R", in.getOptionalField(2).getGeneralString());
        assertNull(in.getOptionalField(3));
        // getField throws where getOptionalField would return null.
        assertThrows(IOException.class, () -> in.getField(3));
    }

    @Test
    void malformedEncodingsAreRefused() {
        String[] bad = {
            "0203", // truncated
            "020401", // length past the end
            "020101ff", // a byte after the value
            "3080020100", // indefinite length
            "1f0101", // high tag number
            "0285000000000100", // five-byte length
            "0200"}; // INTEGER without contents
        for (String s : bad) {
            assertThrows(IOException.class, () -> new DerValue(hex(s)).getInteger(), s);
        }
        // A well-formed OCTET STRING read as an INTEGER is refused because of its tag.
        assertThrows(IOException.class, () -> new DerValue(hex("0401ff")).getInteger()); // wrong tag
    }
}
