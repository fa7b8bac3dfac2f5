/*
 * Checks the building of an AS-REQ. Each request is encoded and its DER structure is walked field
 * by field. The body helper checks the outer framing and returns the body positioned after the
 * options. Each test then reads the client name, realm, TGS service, till time, nonce and etype
 * list in tag order. Inputs the request refuses are checked for a KrbException with a given return
 * code, or for a RealmException.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import org.junit.jupiter.api.Test;

class KrbAsReqTest {

    /**
     * The test expects these etypes in the request in this same order, with nothing after them.
     */
    private static final int[] ETYPES = {18, 17, 23};

    /** Decodes the AS-REQ framing (RFC 4120 KDC-REQ, no pre-authentication) and returns the body's fields. */
    private static DerInputStream body(KrbAsReq req) throws Exception {
        // Unwraps application tag 10 and then the sequence inside it.
        DerInputStream asReq = new DerValue(req.encode()).getInner(DerValue.applicationTag(10)).getSequence();
        assertEquals(5, asReq.getField(1).getInteger());
        assertEquals(10, asReq.getField(2).getInteger());
        // Field 3, the pre-authentication data, must be absent here.
        assertNull(asReq.getOptionalField(3));
        DerInputStream body = asReq.getField(4).getSequence();
        // The options are read and skipped so that callers start at field 1. Fields are read in
        // ascending tag order, so a caller must read every earlier field before a later one.
        body.getField(0); // the options
        return body;
    }

    @Test
    void asReqCarriesClientRealmTgsServiceNonceEtypesAndTill() throws Exception {
        PrincipalName client = new PrincipalName("alice@EXAMPLE.COM");
        KerberosTime till = new KerberosTime(1767225600000L);
        // the start and renewal times go: the postdated (6) and renewable (8) options are not set
        DerInputStream body = body(new KrbAsReq(null, null, client, null, till, till, till, ETYPES, null));
        // The encoded client name carries no realm, so the client's realm is supplied when
        // rebuilding it.
        assertEquals(client, new PrincipalName(body.getField(1), client.getRealm()));
        assertEquals("EXAMPLE.COM", body.getField(2).getGeneralString());
        PrincipalName service = new PrincipalName(body.getField(3), null);
        // The service is krbtgt followed by the client's realm, with the service-instance name
        // type.
        assertArrayEquals(new String[] {"krbtgt", "EXAMPLE.COM"}, service.getNameStrings());
        assertEquals(PrincipalName.KRB_NT_SRV_INST, service.getNameType());
        assertNull(body.getOptionalField(4));
        assertEquals(till.getTime(), new KerberosTime(body.getField(5)).getTime());
        assertNull(body.getOptionalField(6));
        // The nonce is kept so the second request can be checked for a different one.
        int nonce = body.getField(7).getInteger();
        DerInputStream etypes = body.getField(8).getSequence();
        for (int etype : ETYPES) {
            assertEquals(etype, etypes.getDerValue().getInteger());
        }
        assertEquals(0, etypes.available());
        assertEquals(0, body.available()); // no addresses, as the configuration does not ask for them

        // without a till time, the request asks for 1970-01-01 00:00:00; each request has its own nonce
        body = body(new KrbAsReq(null, null, client, null, null, null, null, ETYPES, null));
        // These reads only move the stream on to field 5.
        body.getField(1);
        body.getField(2);
        body.getField(3);
        assertEquals("19700101000000Z", body.getField(5).getGeneralizedTime());
        assertNotEquals(nonce, body.getField(7).getInteger());
    }

    @Test
    void optionsNotAllowedInAnAsReqGive101() throws Exception {
        PrincipalName client = new PrincipalName("alice@EXAMPLE.COM");
        // Each of these options, set on its own, makes the constructor refuse the request with
        // code 101.
        for (int option : new int[] {2, 4, 28, 30, 31}) {
            KDCOptions options = new KDCOptions();
            options.set(option, true);
            KrbException e = assertThrows(KrbException.class,
                    () -> new KrbAsReq(null, options, client, null, null, null, null, ETYPES, null));
            assertEquals(101, e.returnCode());
        }
    }

    @Test
    void clientWithoutRealmGivesRealmException() throws Exception {
        // This client has no realm, which the constructor refuses.
        PrincipalName client = new PrincipalName("alice");
        assertThrows(RealmException.class,
                () -> new KrbAsReq(null, null, client, null, null, null, null, ETYPES, null));
    }

    @Test
    void keyOfAnUnsupportedTypeGives14() throws Exception {
        PrincipalName client = new PrincipalName("alice@EXAMPLE.COM");
        // A key of etype 18 is refused with code 14, even though 18 is in the etype list.
        EncryptionKey aes = new EncryptionKey(18, new byte[32]);
        KrbException e = assertThrows(KrbException.class,
                () -> new KrbAsReq(aes, null, client, null, null, null, null, ETYPES, null));
        assertEquals(14, e.returnCode());
    }
}
