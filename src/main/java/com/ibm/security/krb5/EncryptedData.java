package com.ibm.security.krb5;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Encrypted Kerberos data (RFC 4120 EncryptedData): the encryption type, the key version where given, and the
 * cipher text.
 */
public class EncryptedData {

    private final int eType;
    private final Integer kvno;
    private final byte[] cipher;

    /**
     * Decodes an EncryptedData.
     */
    public EncryptedData(DerValue encoding) throws IOException {
        DerInputStream in = encoding.getSequence();
        eType = in.getField(0).getInteger();
        DerValue version = in.getOptionalField(1);
        kvno = version == null ? null : version.getInteger();
        cipher = in.getField(2).getOctetString();
    }

    /**
     * Tells whether the encryption type is one of the single-DES types (RFC 3961: des-cbc-crc, des-cbc-md4,
     * des-cbc-md5).
     */
    public static boolean isDesEncType(int eType) {
        return eType == 1 || eType == 2 || eType == 3;
    }

    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        out.putField(0, new DerOutputStream().putInteger(eType));
        if (kvno != null) {
            out.putField(1, new DerOutputStream().putInteger(kvno));
        }
        out.putField(2, new DerOutputStream().putOctetString(cipher));
        return out.toSequence();
    }
}
