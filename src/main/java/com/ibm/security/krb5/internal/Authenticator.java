package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerOutputStream;

/**
 * An authenticator (RFC 4120 section 5.5.1): the client's proof, encrypted in the session key, that it sent an
 * AP-REQ just now.
 */
public class Authenticator {

    private final PrincipalName cname;
    private final Checksum cksum;
    private final int cusec;
    private final KerberosTime ctime;
    private final EncryptionKey subKey;
    private final Integer seqNumber;
    private final byte[] authorizationData;

    /**
     * Makes an authenticator; the checksum, subkey, sequence number and authorization data (an encoded RFC 4120
     * AuthorizationData) may be null.
     *
     * @throws RealmException if the client name has no realm.
     */
    public Authenticator(PrincipalName cname, Checksum cksum, int cusec, KerberosTime ctime, EncryptionKey subKey,
            Integer seqNumber, byte[] authorizationData) throws RealmException {
        if (cname.getRealm() == null) {
            throw new RealmException(601, cname.toString());
        }
        this.cname = cname;
        this.cksum = cksum;
        this.cusec = cusec;
        this.ctime = ctime;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
        this.authorizationData = authorizationData;
    }

    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        out.putField(0, new DerOutputStream().putInteger(MessageCodec.PVNO));
        out.putField(1, new DerOutputStream().putGeneralString(cname.getRealmString()));
        out.putField(2, cname.asn1Encode());
        if (cksum != null) {
            out.putField(3, cksum.asn1Encode());
        }
        out.putField(4, new DerOutputStream().putInteger(cusec));
        out.putField(5, ctime.asn1Encode());
        if (subKey != null) {
            out.putField(6, subKey.asn1Encode());
        }
        if (seqNumber != null) {
            out.putField(7, new DerOutputStream().putInteger(seqNumber));
        }
        if (authorizationData != null) {
            out.putField(8, authorizationData);
        }
        return MessageCodec.wrap(out, 2);
    }
}
