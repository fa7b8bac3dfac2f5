package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos ticket (RFC 4120 section 5.3): the service's name and realm and the encrypted part, which only the
 * service can read.
 */
public class Ticket {

    private final PrincipalName sname;
    private final EncryptedData encPart;

    /**
     * Decodes a Ticket.
     */
    public Ticket(byte[] encoding) throws IOException {
        this(new DerValue(encoding));
    }

    /**
     * Decodes a Ticket.
     */
    public Ticket(DerValue encoding) throws IOException {
        DerInputStream in = encoding.getInner(DerValue.applicationTag(1)).getSequence();
        MessageCodec.checkVersion(in.getField(0));
        Realm realm = MessageCodec.realm(in.getField(1));
        sname = new PrincipalName(in.getField(2), realm);
        encPart = new EncryptedData(in.getField(3));
    }

    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        out.putField(0, new DerOutputStream().putInteger(MessageCodec.PVNO));
        out.putField(1, new DerOutputStream().putGeneralString(sname.getRealmString()));
        out.putField(2, sname.asn1Encode());
        out.putField(3, encPart.asn1Encode());
        return new DerOutputStream().write(DerValue.applicationTag(1), out.toSequence()).toByteArray();
    }
}
