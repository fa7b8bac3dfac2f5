/*
 * Holds a Kerberos checksum's type and value and encodes them as a DER SEQUENCE, with the type in
 * context field 0 and the value octets in field 1.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;

/**
 * A Kerberos checksum (RFC 4120 Checksum): its type and value.
 */
public class Checksum {

    private final byte[] checksum;
    private final int type;

    public Checksum(byte[] checksum, int type) {
        // Copied, so later changes by the caller don't reach the encoding.
        this.checksum = checksum.clone();
        this.type = type;
    }

    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        out.putField(0, new DerOutputStream().putInteger(type));
        out.putField(1, new DerOutputStream().putOctetString(checksum));
        return out.toSequence();
    }
}
