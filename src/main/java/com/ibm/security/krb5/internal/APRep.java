package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * A KRB_AP_REP message (RFC 4120 section 5.5.2): the service's encrypted answer to an AP-REQ that asked for mutual
 * authentication.
 */
public class APRep {

    static final int MSG_TYPE = 15;

    private final EncryptedData encPart;

    /**
     * Decodes a KRB_AP_REP.
     *
     * @throws KrbApErrException if the message is another one.
     * @throws IOException if the encoding is malformed.
     */
    public APRep(byte[] encoding) throws IOException, KrbApErrException {
        encPart = new EncryptedData(MessageCodec.open(encoding, MSG_TYPE).getField(2));
    }

    public byte[] asn1Encode() {
        DerOutputStream out = MessageCodec.header(MSG_TYPE);
        out.putField(2, encPart.asn1Encode());
        return MessageCodec.wrap(out, MSG_TYPE);
    }
}
