package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * A KRB_AP_REQ message (RFC 4120 section 5.5.1): the ticket and the encrypted authenticator with which a client
 * authenticates to a service.
 */
public class APReq {

    static final int MSG_TYPE = 14;

    private final APOptions apOptions;
    private final Ticket ticket;
    private final EncryptedData authenticator;

    /**
     * Makes the request; null options stand for none set.
     */
    public APReq(APOptions apOptions, Ticket ticket, EncryptedData authenticator) {
        this.apOptions = apOptions == null ? new APOptions() : apOptions;
        this.ticket = ticket;
        this.authenticator = authenticator;
    }

    /**
     * Decodes a KRB_AP_REQ.
     *
     * @throws KrbApErrException if the message is another one.
     * @throws IOException if the encoding is malformed.
     */
    public APReq(byte[] encoding) throws IOException, KrbApErrException {
        DerInputStream in = MessageCodec.open(encoding, MSG_TYPE);
        apOptions = new APOptions(in.getField(2));
        ticket = new Ticket(in.getField(3));
        authenticator = new EncryptedData(in.getField(4));
    }

    public byte[] asn1Encode() {
        DerOutputStream out = MessageCodec.header(MSG_TYPE);
        out.putField(2, apOptions.asn1Encode());
        out.putField(3, ticket.asn1Encode());
        out.putField(4, authenticator.asn1Encode());
        return MessageCodec.wrap(out, MSG_TYPE);
    }
}
