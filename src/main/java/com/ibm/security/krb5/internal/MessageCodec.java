package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The framing that the RFC 4120 messages share: an APPLICATION tag around a SEQUENCE that starts with the protocol
 * version [0] and the message type [1].
 */
final class MessageCodec {

    /** The Kerberos protocol version. */
    static final int PVNO = 5;

    private MessageCodec() {
    }

    /** The return code of a message of another type than expected (RFC 4120 KRB_AP_ERR_MSG_TYPE). */
    static final int WRONG_MESSAGE_TYPE = 40;

    /**
     * Decodes the framing of a message of the given type and returns its remaining fields.
     *
     * @throws KrbApErrException if the message is of another type.
     * @throws IOException if the encoding is malformed.
     */
    static DerInputStream open(byte[] encoding, int msgType) throws IOException, KrbApErrException {
        DerValue message = new DerValue(encoding);
        if (message.tag != DerValue.applicationTag(msgType)) {
            throw new KrbApErrException(WRONG_MESSAGE_TYPE);
        }
        DerInputStream in = message.getInner(message.tag).getSequence();
        checkVersion(in.getField(0));
        if (in.getField(1).getInteger() != msgType) {
            throw new KrbApErrException(WRONG_MESSAGE_TYPE);
        }
        return in;
    }

    /**
     * Returns a stream that holds the framing fields of a message of the given type.
     */
    static DerOutputStream header(int msgType) {
        DerOutputStream out = new DerOutputStream();
        out.putField(0, new DerOutputStream().putInteger(PVNO));
        out.putField(1, new DerOutputStream().putInteger(msgType));
        return out;
    }

    /**
     * Returns the encoding of a SEQUENCE of the fields that the stream holds, in an APPLICATION tag (for a
     * message, its type).
     */
    static byte[] wrap(DerOutputStream fields, int applicationTag) {
        return new DerOutputStream().write(DerValue.applicationTag(applicationTag), fields.toSequence())
                .toByteArray();
    }

    static void checkVersion(DerValue version) throws IOException {
        int pvno = version.getInteger();
        if (pvno != PVNO) {
            throw new IOException("Kerberos protocol version " + pvno);
        }
    }

    static Realm realm(DerValue encoding) throws IOException {
        try {
            return new Realm(encoding.getGeneralString());
        } catch (RealmException e) {
            throw new IOException(e);
        }
    }
}
