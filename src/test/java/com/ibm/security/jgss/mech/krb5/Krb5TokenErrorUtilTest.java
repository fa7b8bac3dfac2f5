/*
 * Checks inner Kerberos mechanism tokens, each a two-byte token id followed by a KRB-ERROR or
 * AP-REP message. Krb5TokenErrorUtil is built over a slice given as array, offset and length. It
 * reports whether the token is an error, and if so its code, text and e-data, and malformed input
 * throws from the constructor. The last test wraps an inner token in GSS framing with the
 * mechanism OID, then unwraps it from both an array and a stream.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.jgss.TokenHeader;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HexFormat;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

class Krb5TokenErrorUtilTest {

    /** Token id 03 00, then a KRB-ERROR: code 25 from krbtgt/EXAMPLE.COM, with e-text and e-data (the README's). */
    static final String KRB_ERROR = "03007e818b308188a003020105a10302011ea411180f32303236303130313030303030305aa503"
            + "020100a603020119a90d1b0b4558414d504c452e434f4daa20301ea003020102a11730151b066b72627467741b0b4558414d"
            + "504c452e434f4dab1d1b1b5072652d61757468656e7469636174696f6e207265717569726564ac0f040d300b3009a1030201"
            + "02a2020400";
    /** Token id 02 00, then an AP-REP whose part is encrypted with etype 23. */
    static final String AP_REP = "02006f1d301ba003020105a10302010fa20f300da003020117a206040401020304";

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    @Test
    void errorTokenGivesCodeTextAndEData() throws Exception {
        // The two filler bytes show that parsing starts at the given offset and reads only the
        // given length, not the whole array.
        byte[] token = hex("ffff" + KRB_ERROR); // read from offset 2
        Krb5TokenErrorUtil util = new Krb5TokenErrorUtil(token, 2, token.length - 2);
        assertTrue(util.isErrorToken());
        assertEquals(25, util.getErrorCode());
        assertEquals("Pre-authentication required", util.getErrorString());
        assertEquals("300b3009a103020102a2020400", HexFormat.of().formatHex(util.getEData()));
    }

    @Test
    void apRepTokenIsNoErrorToken() throws Exception {
        byte[] token = hex(AP_REP);
        Krb5TokenErrorUtil util = new Krb5TokenErrorUtil(token, 0, token.length);
        assertFalse(util.isErrorToken());
        // -1 is the code reported for a token that is not an error.
        assertEquals(-1, util.getErrorCode());
    }

    @Test
    void malformedTokensThrow() {
        byte[] error = hex(KRB_ERROR);
        // Each entry is wrong in one way only, so each case tests one rejection; any exception
        // type counts.
        byte[][] tokens = {
            Arrays.copyOf(error, error.length - 1), // truncated
            hex("0300" + AP_REP.substring(4)), // an AP-REP under the KRB-ERROR id
            hex("0400" + KRB_ERROR.substring(4)), // unknown token id
            hex(KRB_ERROR + "00"), // trailing byte
            hex("03")}; // no room for the id
        for (byte[] token : tokens) {
            assertThrows(Exception.class, () -> new Krb5TokenErrorUtil(token, 0, token.length));
        }
    }

    @Test
    void mechFramingRoundTripsAndChecksTheMechanism() throws Exception {
        byte[] inner = hex(KRB_ERROR);
        byte[] framed = new KerberosToken(2, inner, 0, inner.length).wrapToken(inner);
        // There are 3 bytes of outer tag and length, where 0x81 says one length byte follows and
        // 0x9b is 155, then the 11-byte OID. Worked check: the inner token is 2 id bytes plus 3
        // header bytes plus 0x8b = 139, which makes 144, and 144 + 11 = 155.
        assertArrayEquals(hex("60819b" + "06092a864886f712010202"), Arrays.copyOf(framed, 14));
        assertArrayEquals(inner, Krb5Token.unwrapToken(framed, 0, framed.length));
        assertArrayEquals(inner, Krb5Token.unwrapTokenStream(new ByteArrayInputStream(framed)));

        // This frame is well formed but carries a different OID, and it is refused with
        // DEFECTIVE_TOKEN, so unwrapping checks the mechanism and not just the framing.
        byte[] spnego = new TokenHeader(new Oid("1.3.6.1.5.5.2"), inner).asn1Encode();
        assertEquals(GSSException.DEFECTIVE_TOKEN,
                assertThrows(GSSException.class, () -> Krb5Token.unwrapToken(spnego, 0, spnego.length)).getMajor());
        // Dropping the last byte leaves the outer length pointing past the end, which must also
        // throw.
        assertThrows(GSSException.class, () -> Krb5Token.unwrapToken(framed, 0, framed.length - 1));
    }
}
