/*
 * Checks core Kerberos value types. Principal names are checked for parsing, realm-tolerant
 * matching, stricter equality and DER encoding. Times are checked as whole UTC seconds in
 * GeneralizedTime, and flag sets as bits numbered from the most significant bit. Encodings are
 * compared as hex and then decoded back through DerValue to check round trips.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.LoginOptions;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class KerberosTypesTest {

    @Test
    void principalNamesParseTheirComponentsAndRealm() throws Exception {
        // Components are split on '/' and the realm is what follows '@'.
        PrincipalName service = new PrincipalName("host/server.example.com@EXAMPLE.COM");
        assertArrayEquals(new String[] {"host", "server.example.com"}, service.getNameStrings());
        assertEquals("EXAMPLE.COM", service.getRealmString());
        assertEquals("host/server.example.com@EXAMPLE.COM", service.toString());
        // Without '@' there is no realm, and toString shows only the components.
        PrincipalName user = new PrincipalName("alice");
        assertNull(user.getRealm());
        assertEquals("alice", user.toString());
        // An empty realm after '@' is a RealmException, while an empty component between slashes
        // is an IllegalArgumentException.
        assertThrows(RealmException.class, () -> new PrincipalName("alice@"));
        assertThrows(IllegalArgumentException.class, () -> new PrincipalName("host//x@R"));
    }

    @Test
    void principalNamesMatchAcrossAMissingRealmButEqualOnlyWithTheSameRealm() throws Exception {
        PrincipalName cached = new PrincipalName("alice@EXAMPLE.COM");
        // A missing realm still matches, and realms match regardless of case.
        assertTrue(new PrincipalName("alice").match(cached));
        assertTrue(new PrincipalName("alice@example.com").match(cached));
        assertFalse(new PrincipalName("alice@OTHER.ORG").match(cached));
        // A different number of components never matches, even in the same realm.
        assertFalse(new PrincipalName("alice/admin@EXAMPLE.COM").match(cached));
        // equals is stricter than match: a name without a realm is not equal to one with a realm.
        assertNotEquals(new PrincipalName("alice"), cached);
        assertEquals(new PrincipalName(new String[] {"alice"}, PrincipalName.KRB_NT_SRV_INST, "EXAMPLE.COM"), cached);
    }

    @Test
    void principalNamesEncodeTypeAndComponents() throws Exception {
        // The first argument becomes the second component and the second argument becomes the
        // realm.
        PrincipalName tgs = PrincipalName.tgsService("A.ORG", "B.ORG");
        assertEquals("krbtgt/A.ORG@B.ORG", tgs.toString());
        // SEQUENCE { [0] INTEGER 2, [1] SEQUENCE { "krbtgt", "A.ORG" } }
        assertEquals("3018a003020102a111300f1b066b72627467741b05412e4f5247",
                HexFormat.of().formatHex(tgs.asn1Encode()));
        // The realm is not part of the encoding, so it is passed in separately when decoding.
        assertEquals(tgs, new PrincipalName(new DerValue(tgs.asn1Encode()), tgs.getRealm()));
    }

    @Test
    void kerberosTimesAreUtcSecondsOnTheWire() throws Exception {
        // Zero milliseconds encodes as the epoch, in UTC with a trailing Z.
        assertEquals("19700101000000Z", new DerValue(new KerberosTime(0L).asn1Encode()).getGeneralizedTime());
        KerberosTime t = new KerberosTime(1767225601234L);
        // 1767225601234 ms is 234 ms past a whole second, reported as 234000 µs.
        assertEquals(234000, t.getMicroSeconds());
        // The encoding keeps only whole seconds, so the round trip gives 1767225601000.
        assertEquals(1767225601000L, new KerberosTime(new DerValue(t.asn1Encode())).getTime());
        // The bad strings have no Z, one digit too few, and month 13.
        for (String bad : new String[] {"20260101000000", "2026010100000Z", "20261301000000Z"}) {
            byte[] encoding = new DerOutputStream().putGeneralizedTime(bad).toByteArray();
            assertThrows(IOException.class, () -> new KerberosTime(new DerValue(encoding)), bad);
        }
    }

    @Test
    void flagsAreNumberedFromTheHighBitAndTicketsMatchRequestedOptions() throws IOException {
        KDCOptions options = new KDCOptions();
        options.set(1, true); // forwardable
        options.set(27, true); // renewable-ok
        // With 32 flags numbered from the high bit, flag 1 is 0x40000000 and flag 27 is
        // 0x00000010. The BIT STRING is tag 03, length 05 and 00 unused bits, followed by
        // 40000010.
        assertEquals("030500" + "40000010", HexFormat.of().formatHex(options.asn1Encode()));

        LoginOptions login = new LoginOptions();
        login.set(1, true); // forwardable
        login.set(8, true); // renewable
        // Flag 1 is 0x40000000 and flag 8 is 0x00800000, which OR to 0x40800000; without flag 8
        // the ticket fails the renewable request.
        assertTrue(new TicketFlags(0x40800000).match(login)); // forwardable, renewable
        assertFalse(new TicketFlags(0x40000000).match(login)); // not renewable
        // Flags run from 0 to 31, so index 32 is out of range.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> options.get(32));
    }
}
