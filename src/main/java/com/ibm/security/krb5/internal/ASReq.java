package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

/**
 * A KRB_AS_REQ message (RFC 4120 section 5.4.1): a request for an initial ticket, with the pre-authentication data
 * where given.
 */
public class ASReq {

    static final int MSG_TYPE = 10;

    private final PAData[] pAData;
    private final KDCReqBody reqBody;

    /**
     * Makes the request; the pre-authentication data may be null.
     */
    public ASReq(PAData[] pAData, KDCReqBody reqBody) {
        this.pAData = pAData;
        this.reqBody = reqBody;
    }

    public byte[] asn1Encode() {
        // KDC-REQ numbers its fields from 1
        DerOutputStream out = new DerOutputStream();
        out.putField(1, new DerOutputStream().putInteger(MessageCodec.PVNO));
        out.putField(2, new DerOutputStream().putInteger(MSG_TYPE));
        if (pAData != null) {
            DerOutputStream list = new DerOutputStream();
            for (PAData p : pAData) {
                list.writeBytes(p.asn1Encode());
            }
            out.putField(3, list.toSequence());
        }
        out.putField(4, reqBody.asn1Encode());
        return MessageCodec.wrap(out, MSG_TYPE);
    }
}
