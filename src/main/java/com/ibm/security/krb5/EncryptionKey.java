package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;

/**
 * A Kerberos key: its encryption type (RFC 3961 etype number) and its bytes.
 */
public class EncryptionKey {

    private final int eType;
    private final byte[] keyBytes;

    public EncryptionKey(int eType, byte[] keyBytes) {
        this.eType = eType;
        this.keyBytes = keyBytes.clone();
    }

    public int getEType() {
        return eType;
    }

    public byte[] getBytes() {
        return keyBytes.clone();
    }

    /**
     * Encodes the key as an RFC 4120 EncryptionKey.
     */
    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        out.putField(0, new DerOutputStream().putInteger(eType));
        out.putField(1, new DerOutputStream().putOctetString(keyBytes));
        return out.toSequence();
    }
}
