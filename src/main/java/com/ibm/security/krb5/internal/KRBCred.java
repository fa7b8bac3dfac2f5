package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A KRB-CRED message (RFC 4120 section 5.8.1): tickets sent on to another party, with their session keys in the
 * encrypted part.
 */
public class KRBCred {

    static final int MSG_TYPE = 22;

    private final List<Ticket> tickets = new ArrayList<>();
    private final EncryptedData encPart;

    /**
     * Decodes a KRB-CRED.
     *
     * @throws KrbApErrException if the message is another one.
     * @throws IOException if the encoding is malformed.
     */
    public KRBCred(byte[] encoding) throws IOException, KrbApErrException {
        DerInputStream in = MessageCodec.open(encoding, MSG_TYPE);
        DerInputStream list = in.getField(2).getSequence();
        while (list.available() > 0) {
            tickets.add(new Ticket(list.getDerValue()));
        }
        encPart = new EncryptedData(in.getField(3));
    }

    public byte[] asn1Encode() {
        DerOutputStream list = new DerOutputStream();
        for (Ticket t : tickets) {
            list.writeBytes(t.asn1Encode());
        }
        DerOutputStream out = MessageCodec.header(MSG_TYPE);
        out.putField(2, list.toSequence());
        out.putField(3, encPart.asn1Encode());
        return MessageCodec.wrap(out, MSG_TYPE);
    }
}
