package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

/**
 * The timestamp that encrypted-timestamp pre-authentication encrypts (RFC 4120 PA-ENC-TS-ENC): the time of its
 * making, to the microsecond.
 */
public class PAEncTSEnc {

    private final KerberosTime time = KerberosTime.now();

    public PAEncTSEnc() {
    }

    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        out.putField(0, time.asn1Encode());
        out.putField(1, new DerOutputStream().putInteger(time.getMicroSeconds()));
        return out.toSequence();
    }
}
