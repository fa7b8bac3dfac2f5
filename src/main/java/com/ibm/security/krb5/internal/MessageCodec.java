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

    /**
     * Decodes the framing of a message of the given type and returns its remaining fields.
     */
    static DerInputStream open(byte[] encoding, int msgType) throws IOException {
        DerInputStream in = new DerValue(encoding).getInner(DerValue.applicationTag(msgType)).getSequence();
        checkVersion(in.getField(0));
        int type = in.getField(1).getInteger();
        if (type != msgType) {
            throw new IOException("Kerberos message type " + type + " where " + msgType + " was expected");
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
     * Returns the encoding of the message of the given type whose fields the stream holds.
     */
    static byte[] close(DerOutputStream fields, int msgType) {
        return new DerOutputStream().write(DerValue.applicationTag(msgType), fields.toSequence()).toByteArray();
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
