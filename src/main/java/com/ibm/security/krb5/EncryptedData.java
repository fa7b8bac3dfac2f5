package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.KrbCryptoBase;
import com.ibm.security.krb5.internal.crypto.Rc4HmacCrypto;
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

    /** The return code of an encryption type that is not supported (RFC 4120 KDC_ERR_ETYPE_NOSUPP). */
    static final int ETYPE_NOT_SUPPORTED = 14;

    /**
     * Encrypts the data with the key for the key usage (RFC 4120 section 7.5.1).
     *
     * @throws KrbException if the key's encryption type is neither des3-cbc-sha1-kd (16) nor rc4-hmac (23), or the
     *         encryption fails.
     */
    public EncryptedData(EncryptionKey key, byte[] plainText, int usage) throws KrbException {
        KrbCryptoBase crypto;
        if (key.getEType() == 16) {
            crypto = new Des3EType();
        } else if (key.getEType() == 23) {
            crypto = new Rc4HmacCrypto();
        } else {
            throw new KrbException(ETYPE_NOT_SUPPORTED);
        }
        eType = key.getEType();
        kvno = null;
        cipher = crypto.encrypt(plainText, key.getBytes(), usage);
    }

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
