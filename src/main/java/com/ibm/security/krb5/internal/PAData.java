package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

/**
 * Pre-authentication data of a KDC request (RFC 4120 PA-DATA), such as an encrypted timestamp (type 2).
 */
public class PAData {

    private final int type;
    private final byte[] value;

    public PAData(int type, byte[] value) {
        this.type = type;
        this.value = value.clone();
    }

    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        out.putField(1, new DerOutputStream().putInteger(type));
        out.putField(2, new DerOutputStream().putOctetString(value));
        return out.toSequence();
    }
}
