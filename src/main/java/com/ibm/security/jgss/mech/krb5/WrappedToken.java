/*
 * Holds the body of a wrapped Kerberos token and gives it one of three roles, chosen by tokenType.
 * A type 1 token is outgoing: getEncodedToken writes the built header followed by a checksum over
 * the body. A type 2 token is incoming: newInstance hands its bytes to decode, which parses the
 * header, checks the sequence number and builds a new type 3 token over the same bytes. A type 3
 * token carries the decoded parts: processData recomputes and compares the checksum, and
 * unwrapData returns the payload copied by parseBody.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrappedToken extends AbstractKrb5Token {

    /**
     * Body bytes, either the caller's array or a private copy, as chosen in parseBody.
     */
    private byte tokenBytes[];

    /**
     * parseBody only ever leaves this at 0: it is set to 0 after a copy, and the uncopied branch
     * is taken only when msgOffset is 0.
     */
    private int offset;

    private int length;

    /**
     * Copy of the body made only for type 3 tokens; it stays null for other types.
     */
    private byte payload[];

    private void parseBody(byte encTokenBytes[], int msgOffset, int msgLen,
            byte dec[]) throws GSSException {
        // A null array is refused before its length is read below.
        if (encTokenBytes == null)
            I18NException.throwGSSException(
                    GSSException.FAILURE, 0,
                    messages2[11]);
        // Keep the caller's array only when the message fills all of it
        if (msgOffset != 0 || encTokenBytes.length - msgOffset != msgLen)
            if (encTokenBytes.length - msgOffset < msgLen)
                I18NException
                        .throwGSSException(
                                GSSException.FAILURE,
                                0,
                                messages2[10],
                                new Integer[] { new Integer(encTokenBytes.length),
                                        new Integer(msgOffset),
                                        new Integer(msgLen) });
            else {
                byte did[] = new byte[msgLen];
                System.arraycopy(encTokenBytes, msgOffset, did, 0, msgLen);
                tokenBytes = did;
                offset = 0;
                length = msgLen;
            }
        else {
            tokenBytes = encTokenBytes;
            offset = msgOffset;
            length = msgLen;
        }
        // A null dec leaves the flags that the superclass constructor set.
        if (dec != null)
            flags = dec;
        // Only decoded (type 3) tokens keep a separate payload copy, which unwrapData later
        // returns.
        if (tokenType == 3) {
            payload = new byte[length];
            System.arraycopy(tokenBytes, offset, payload, 0, length);
        }
    }

    protected WrappedToken(int tokenType, byte encTokenBytes[], int msgOffset,
            int msgLen, MessageProp msgProp, int seqNumber,
            boolean confidentialityOn, EncryptionKey key, byte dec[])
            throws GSSException {
        super(tokenType, msgProp, seqNumber, confidentialityOn, key, dec);
        parseBody(encTokenBytes, msgOffset, msgLen, dec);
    }

    /**
     * Leaves the body fields unset; StreamedToken uses this constructor and supplies the bytes
     * later through decode.
     */
    protected WrappedToken(int tokenType, MessageProp msgProp, int seqNumber,
            boolean confidentialityOn, EncryptionKey key, byte dec[])
            throws GSSException {
        super(tokenType, msgProp, seqNumber, confidentialityOn, key, dec);
    }

    /**
     * Used by decode to build the type 3 result, passing the encrypted data, encrypted checksum
     * and decrypted data taken from the parsed header on to the superclass.
     */
    private WrappedToken(int tokenType, byte encTokenBytes[], int msgOffset,
            int msgLen, MessageProp msgProp, int seqNumber,
            boolean confidentialityOn, EncryptionKey key, byte enc[],
            byte eChecksum[], byte dec[]) throws GSSException {
        super(tokenType, msgProp, seqNumber, confidentialityOn, key, enc,
                eChecksum, dec);
        parseBody(encTokenBytes, msgOffset, msgLen, dec);
    }

    @Override
    byte[] getEncodedToken() throws GSSException {
        // Only outgoing (type 1) tokens can be encoded; any other type is reported as UNAVAILABLE.
        if (tokenType != 1)
            I18NException.throwGSSException(
                    GSSException.UNAVAILABLE, 0,
                    messages2[15],
                    new Integer[] { new Integer(tokenType) });
        try {
            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                debug.out(
                        Debug.OPTS_CAT_MARSHAL,
                        messages2[14]
                                + length
                                + messages2[13]
                                + offset
                                + messages2[16]);
                debug.out(Debug.OPTS_CAT_MARSHAL, tokenBytes);
            }
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            byte hdr[] = buildHeader();
            baos.write(hdr);
            // The key usage handed to computeChecksum is 25 for confidential tokens and 23
            // otherwise.
            int usage = confidential ? 25 : 23;
            byte enc[] = computeChecksum(hdr, tokenBytes, encKey, usage, true);
            baos.write(enc);
            return baos.toByteArray();
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            I18NException.throwGSSException(
                    GSSException.FAILURE, 0,
                    messages2[12],
                    new String[] { e.toString() });
        }
        return null;
    }

    @Override
    Krb5Token newInstance() throws GSSException {
        // Only received (type 2) tokens are decoded here, and the result is a separate type 3
        // token rather than this one.
        if (tokenType != 2)
            I18NException
                    .throwGSSException(
                            GSSException.FAILURE,
                            0,
                            messages2[18],
                            new Integer[] { new Integer(tokenType) });
        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages2[17]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, tokenBytes);
        }
        return decode(tokenBytes);
    }

    protected Krb5Token decode(byte wtBytes[]) throws GSSException {
        try {
            // The parsed header yields the sequence number, encrypted data, encrypted checksum and
            // decrypted data that are used below.
            TokenContext t = parseHeader(wtBytes);
            SequenceNumberCodec seqCodec = new SequenceNumberCodec();
            // The header's sequence number is checked with the same key and confidentiality flag,
            // and the checked value becomes the new token's sequence number.
            int seqNumber = seqCodec.verifySequenceNumber(t.getSequenceNumber(), confidential,
                    encKey);
            MessageProp msgProp = new MessageProp(false);
            // Offset 0 with the full length makes parseBody keep wtBytes without copying, while
            // type 3 makes it copy the payload.
            Krb5Token joToken = new WrappedToken(3, wtBytes, 0, wtBytes.length,
                    msgProp, seqNumber, confidential, encKey, t.getEncryptedData(),
                    t.getEncryptedChecksum(), t.getDecryptedData());
            return joToken;
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            I18NException.throwGSSException(
                    GSSException.FAILURE, 0,
                    messages2[8],
                    new String[] { e.toString() });
        }
        return null;
    }

    @Override
    void processData(byte buf[], int start, int len) throws GSSException {
        if (tokenType != 3)
            I18NException.throwGSSException(
                    GSSException.UNAVAILABLE, 0,
                    messages2[4],
                    new Integer[] { new Integer(tokenType) });
        // The slice is copied out so that the checksum covers exactly len bytes starting at start.
        byte ba[] = new byte[len];
        System.arraycopy(buf, start, ba, 0, len);
        int usage = confidential ? 23 : 25;
        // The checksum is recomputed over the stored checksum field and the data, using usage 23
        // when confidential and 25 otherwise, and is then compared with encChecksum.
        byte ourChecksum[] = computeChecksum(checksum, ba, encKey, usage, true);
        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(
                    Debug.OPTS_CAT_UNMARSHAL,
                    messages2[2]
                            + Thread.currentThread().getName()
                            + messages2[5]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages2[3]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, ourChecksum);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages2[1]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, ba);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages2[0]);
            debug
                    .out(
                            Debug.OPTS_CAT_UNMARSHAL,
                            messages2[6]
                                    + usage);
        }
        // MessageDigest.isEqual needs equal lengths and equal bytes; any difference is reported as
        // BAD_MIC.
        if (!MessageDigest.isEqual(ourChecksum, encChecksum))
            I18NException.throwGSSException(
                    GSSException.BAD_MIC, 0,
                    messages2[7]);
    }

    @Override
    byte[] unwrapData() throws GSSException {
        // Only decoded (type 3) tokens have a payload.
        if (tokenType != 3) {
            I18NException
                    .throwGSSException(
                            GSSException.UNAVAILABLE,
                            0,
                            messages2[9],
                            new Integer[] { new Integer(tokenType) });
            return null;
        } else
            return payload;
    }

    // Message texts, each XOR-encoded with a five-character key
    private static final String messages2[];

    static {
        String a[] = { "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "" };
        for (int b = 0; b < a.length; b++) {
            char cArray1[] = a[b].toCharArray();
            int k = 0;
            while (k < cArray1.length) {
                // As in the other message table, index modulo 5 selects the key value, so indexes
                // 0, 5 and 10 all use the same one.
                cArray1[k] = (char) (cArray1[k] ^ (k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? 123
                        : 42
                        : 105
                        : 75
                        : 76));
                k++;
            }
            a[b] = new String(cArray1).intern();
        }
        messages2 = a;
    }

}
