package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/////////////////////////////////////////////////////////////////////////////
//                                                                          /
// Abstract Krb5 GSS Token - defines methods common for all the derived     /
// classes.                                                                 /
//                                                                          /
//////////////////////////////////////////////////////////////////////////////

abstract class AbstractKrb5Token extends Krb5Token {

    protected static final byte[] tokenId = {0x04, 0x04};
    protected byte[] flags = {(byte) 0x00};

    protected static final byte[] filler = {
        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
    };

    /**
     * Sequence number of this token, written into the header.
     */
    protected int seqNumber;

    /**
     * The message properties associated with this token
     */
    protected MessageProp msgProp;

    /**
     * The encryption key to use for token processing.
     */
    protected EncryptionKey encKey;

    /**
     * Indicates whether the token data is to be encrypted (for confidentiality)
     * or not
     */
    protected boolean confidential = true;

    /**
     * Stores the checksum for this token
     */
    protected byte[] checksum = null;

    /**
     * Stores the encrypted checksum for this token
     */
    protected byte[] encChecksum = null;

    /**
     * Identifies the type of this token (1, 2 or 3).
     */
    protected int tokenType;

    protected AbstractKrb5Token(int tokenType,
            MessageProp msgProp,
            int seqNumber,
            boolean confidential,
            EncryptionKey encKey,
            byte[] flagBytes)
            throws GSSException {

        if ((tokenType == 1) || (tokenType == 2)
                || (tokenType == 3)) {
            this.tokenType = tokenType;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, messages[14],
                    new Integer[]{new Integer(tokenType)});
        }

        if (encKey == null) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, messages[15]);
        }

        if (msgProp == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP,
                    0, messages[13]);
        }

        /* Private state initialization */
        this.msgProp = msgProp;
        this.seqNumber = seqNumber;
        this.confidential = confidential;
        this.encKey = encKey;

        // Use the given flags, if present
        if (flagBytes != null) {
            this.flags = flagBytes;
        }

    }

    protected AbstractKrb5Token(int tokenType,
            MessageProp msgProp,
            int seqNumber,
            boolean confidential,
            EncryptionKey encKey,
            byte[] checksum,
            byte[] encChecksum,
            byte[] flagBytes)
            throws GSSException {
        this(tokenType, msgProp, seqNumber, confidential, encKey, flagBytes);
        this.checksum = checksum;
        this.encChecksum = encChecksum;
    }

    static AbstractKrb5Token createToken(
            int tokenType,
            byte[] inData,
            int offset,
            int len,
            MessageProp msgProp,
            int seqNumber,
            boolean confidential,
            EncryptionKey encKey, 
            byte[] flagBytes)
            throws GSSException {

        int etype = encKey.getEType();

        switch (etype) {
            case 17:
                return new WrappedToken(tokenType, inData, offset, len, msgProp,
                        seqNumber, confidential, encKey, flagBytes);
            case 18:
                return new WrapToken2(tokenType, inData, offset, len, msgProp,
                        seqNumber, confidential, encKey, flagBytes);
        }

        I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                messages[11], new Integer[]{new Integer(etype)});
        return null;
    }

    /**
     * This is the factory method to construct an instance of derived Krb5Token
     * class from the given input stream.
     *
     * @param p is the data input stream containing the bytes of the token
     * object
     * @param msgProp contains parameteres associated with the context
     * @param seqNumber to be assigned with this token
     * @param encKey is the key used for encryption/decryption of the token data
     */
    static AbstractKrb5Token createStreamToken(
            int tokenType,
            InputStream p,
            MessageProp msgProp,
            int seqNumber,
            boolean confidential,
            EncryptionKey encKey, byte[] flagBytes)
            throws GSSException {

        int etype = encKey.getEType();

        switch (etype) {
            case 17:
                return new StreamedToken(tokenType, p, msgProp,
                        seqNumber, confidential, encKey, flagBytes);

            case 18:
                return new InputWrapToken(tokenType, p, msgProp,
                        seqNumber, confidential, encKey, flagBytes);

        }

        I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                messages[0], new Integer[]{new Integer(etype)});
        return null;
    }

    /**
     * Build the header for this token. We do this by writing all the parts of
     * the header. NOTE: this.seqNumber is not set here.
     */
    protected byte[] buildHeader() throws GSSException {
        byte[] hdr = new byte[16];
        int currPtr = 0;

        System.arraycopy(tokenId, 0, hdr, currPtr, tokenId.length);
        currPtr += tokenId.length;

        System.arraycopy(flags, 0, hdr, currPtr, flags.length);
        currPtr += flags.length;

        System.arraycopy(filler, 0, hdr, currPtr, filler.length);
        currPtr += filler.length;

        byte[] buf = new SequenceNumberCodec().makeSequenceNumber(seqNumber, confidential, encKey);
        System.arraycopy(buf, 0, hdr, currPtr, buf.length);
        currPtr += buf.length;

        return hdr;
    }

    protected void writeHeader(ByteArrayOutputStream outBuf) throws GSSException {
        if (outBuf == null) {
            I18NException.throwIllegalArgumentException(messages[10]);
        }
        byte[] hdr = buildHeader();
        outBuf.write(hdr, 0, hdr.length);
    }

    /**
     * This method parses the header of the given token data and checks
     * its token id.
     *
     * @param data contains the bytes of the token
     */
    protected TokenContext parseHeader(byte[] data) throws Exception {
        int currPtr = 0;
        boolean ok = true;
        byte[] recdTokId = new byte[tokenId.length];
        int calcSize = 0;

        /*
         * read in the header first byte stream will be s.t.
         *
         * 04 04 flags filler(FF 0xFF) SND_SEQ (8 bytes) checksum data
         */
        byte[] hdr = new byte[16];
        System.arraycopy(data, 0, hdr, 0, 16);

        System.arraycopy(data, currPtr, recdTokId, 0, tokenId.length);
        if (ok) {
            ok = Arrays.equals(recdTokId, tokenId);
            if (!ok) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                        0, messages[9]);
            }
        }
        currPtr += tokenId.length;

        byte[] flagBytes = new byte[1];
        System.arraycopy(data, currPtr, flagBytes, 0, 1);
        currPtr += 1;
        this.flags = flagBytes;

        /*
         * The filler is skipped without being checked.
         */
        currPtr += filler.length;

        byte[] sndSeqBytes = new byte[8];
        System.arraycopy(data, currPtr, sndSeqBytes, 0, 8);
        currPtr += 8;

        /*
         * The checksum size is set based on the session key type
         */
        int initChecksumSize = 0;
        switch (encKey.getEType()) {
            case 17:
                initChecksumSize = 12;
                break;
            case 18:
                initChecksumSize = 12;
                break;
            default:
                initChecksumSize = 8;
                break;
        }

        /* Perform Range check */
        if (currPtr + initChecksumSize > data.length) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[8]);
        }

        byte[] digBytes = new byte[initChecksumSize];
        System.arraycopy(data, currPtr, digBytes, 0, digBytes.length);
        currPtr += digBytes.length;
        int encType = encKey.getEType();
        return new TokenContext(encType, hdr, sndSeqBytes, digBytes, flagBytes);
    }

    byte[] getChecksum() throws GSSException {
        if (this.tokenType == 3) {
            return checksum;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                messages[16], new Integer[]{new Integer(tokenType)});
        return null;
    }

    int getSeqNumber() {
        return seqNumber;
    }

    MessageProp getMsgProp() {
        return msgProp;
    }

    byte[] getEncChecksum() throws GSSException {
        if (this.tokenType == 3) {
            return encChecksum;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                messages[12], new Integer[]{new Integer(tokenType)});
        return null;
    }

    abstract void processData(byte[] inBuf, int offset, int len)
            throws GSSException;

    abstract byte[] unwrapData()
            throws GSSException;

    /**
     * Create a checksum to be set in the header of the token
     */
    protected byte[] calculateChecksum(byte[] trailer, byte[] hdr,
            EncryptionKey encKey, final int keyUsage,
            final boolean confidential) throws GSSException {
        return computeChecksum(trailer, hdr, encKey, keyUsage, confidential);
    }

    /**
     * Computes the checksum over the given data and header, tracing the
     * inputs and the result when debugging is on.
     */
    protected byte[] computeChecksum(byte[] trailer, byte[] hdr,
            EncryptionKey encKey, final int keyUsage,
            final boolean confidential) throws GSSException {
        ChecksumCalculator checksumCalculator;
        byte[] finalChecksum;
        checksumCalculator = new ChecksumCalculator(trailer, hdr,
                encKey, confidential, keyUsage);
        finalChecksum = checksumCalculator.calculate();

        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL,
                    messages[2]
                    + Thread.currentThread().getName()
                    + messages[4]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[5]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, trailer);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[1]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, hdr);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[7]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, finalChecksum);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[6] + keyUsage);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[3]);

        }

        return finalChecksum;
    }

    private static final String[] messages;
    
    static {
        messages = new String[]{
                    "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", ""
               };
    }      
};
