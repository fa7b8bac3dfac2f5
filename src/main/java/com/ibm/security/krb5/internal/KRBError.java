/*
 * Decodes and re-encodes a KRB-ERROR through MessageCodec. open checks the APPLICATION tag and the
 * version and type fields [0] and [1], the constructor reads fields [2] to [12], and asn1Encode
 * writes them back after header and wraps them with the same type. Optional fields decode to null
 * and are left out when encoding. The service realm [9] is not stored on its own but carried
 * inside sName.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A KRB-ERROR message (RFC 4120 section 5.9.1): the error code, with the optional text and data that explain it.
 */
public class KRBError {

    /**
     * Serves both as the APPLICATION tag number and as the msg-type field [1]; open rejects a
     * message with code 40 when either differs.
     */
    static final int MSG_TYPE = 30;

    private final KerberosTime cTime;
    /**
     * Boxed so that an absent [3] stays null and is skipped on encoding, while the required suSec
     * [5] is a plain int.
     */
    private final Integer cuSec;
    private final KerberosTime sTime;
    private final int suSec;
    public final int errorCode;
    private final Realm cRealm;
    private final PrincipalName cName;
    private final PrincipalName sName;
    public final String eText;
    public final byte[] eData;

    /**
     * Decodes a KRB-ERROR.
     *
     * @throws KrbApErrException if the message is another one.
     * @throws IOException if the encoding is malformed.
     */
    public KRBError(byte[] encoding) throws IOException, KrbApErrException {
        DerInputStream in = MessageCodec.open(encoding, MSG_TYPE);
        DerValue v = in.getOptionalField(2);
        cTime = v == null ? null : new KerberosTime(v);
        v = in.getOptionalField(3);
        cuSec = v == null ? null : v.getInteger();
        sTime = new KerberosTime(in.getField(4));
        suSec = in.getField(5).getInteger();
        errorCode = in.getField(6).getInteger();
        v = in.getOptionalField(7);
        cRealm = v == null ? null : MessageCodec.realm(v);
        v = in.getOptionalField(8);
        // cRealm may be null here when field [7] is absent.
        cName = v == null ? null : new PrincipalName(v, cRealm);
        Realm realm = MessageCodec.realm(in.getField(9));
        sName = new PrincipalName(in.getField(10), realm);
        v = in.getOptionalField(11);
        eText = v == null ? null : v.getGeneralString();
        v = in.getOptionalField(12);
        eData = v == null ? null : v.getOctetString();
    }

    public byte[] asn1Encode() {
        DerOutputStream out = MessageCodec.header(MSG_TYPE);
        if (cTime != null) {
            out.putField(2, cTime.asn1Encode());
        }
        if (cuSec != null) {
            out.putField(3, new DerOutputStream().putInteger(cuSec));
        }
        out.putField(4, sTime.asn1Encode());
        out.putField(5, new DerOutputStream().putInteger(suSec));
        out.putField(6, new DerOutputStream().putInteger(errorCode));
        if (cRealm != null) {
            out.putField(7, new DerOutputStream().putGeneralString(cRealm.toString()));
        }
        if (cName != null) {
            out.putField(8, cName.asn1Encode());
        }
        // The realm comes from sName, so decoding and then encoding writes back the realm that
        // field [9] held.
        out.putField(9, new DerOutputStream().putGeneralString(sName.getRealmString()));
        out.putField(10, sName.asn1Encode());
        if (eText != null) {
            out.putField(11, new DerOutputStream().putGeneralString(eText));
        }
        if (eData != null) {
            out.putField(12, new DerOutputStream().putOctetString(eData));
        }
        return MessageCodec.wrap(out, MSG_TYPE);
    }
}
