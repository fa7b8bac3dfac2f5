/*
 * Shared base for Kerberos v5 wrap tokens. The static factories turn the QOP in a MessageProp,
 * plus the key's encryption type, into a TokenAlgorithm, and use its seal id to choose the
 * standard or RC4 subclass, in byte-array or stream form. Instances keep the settings the
 * constructor checks. They build the 8-byte header when sending and split a received buffer into
 * header, sequence number, checksum and payload. Subclasses supply computeChecksum.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Kerberos v5 GSS-API mechanism wrap token message implementation.
 */
abstract class WrapToken3 extends MessageToken
{
    /**
     * The first two bytes of every header; parseToken rejects any buffer whose first two bytes
     * differ.
     */
    protected static final byte TOKEN_ID[] = {
	0x02, 0x01
    };

    /**
     * Bytes 6-7 of the header. parseToken skips them without checking their value.
     */
    protected static final byte filler[] = {
	(byte)0xFF, (byte)0xFF
    };

    /**
     * Written in place of the seal id when the MessageProp does not ask for privacy.
     */
    protected static final byte emptySeal[] = {
	(byte)0xFF, (byte)0xFF
    };

    protected TokenAlgorithm algorithm = null;

    protected MessageProp msgProp = null;

    protected int flags = 0;

    protected boolean confidential = true;

    protected EncryptionKey encryptionKey = null;

    protected byte extra[] = null;

    /**
     * Only 1, 2 or 3 pass the constructor check.
     */
    protected int tokenType;

    private static Debug debug = new Debug();

    private static final String messages[];

    static {
        // per-position XOR key of the encoded message strings
        final int key[] = { 87, 75, 71, 81, 90 };
        final String encoded[] = {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
        };
        messages = new String[encoded.length];
        // Each messages entry is built by XOR-ing character i of its encoded string with key[i %
        // 5] and interning it. The code below refers to these entries by index.
        for (int n = 0; n < encoded.length; n++) {
            char chars[] = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++)
                chars[i] = (char) (chars[i] ^ key[i % key.length]);
            messages[n] = new String(chars).intern();
        }
    }

    protected WrapToken3()
    {
    }

    /**
     * Constructs a token message object.
     *
     * @see com.ibm.security.jgss.mech.krb5.MessageToken
     */
    protected WrapToken3(int tokenType,
                       MessageProp msgProp,
                       int contextFlags,
                       boolean confidential,
                       EncryptionKey encryptionKey,
                       TokenAlgorithm algorithm)
        throws GSSException
    {
	// Checks run in a fixed order: token type, then msgProp, then algorithm, then key. All of them
	// run before any field other than tokenType is assigned.
	if (tokenType != 1
	    && tokenType != 2
	    && tokenType != 3)
	    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[6], new Integer[] {new Integer(tokenType)});
	else
	{

            this.tokenType = tokenType;
        }

	if (msgProp == null)
	    I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[4]);
	{{

            if (algorithm == null)
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[5]);
        }

	if (encryptionKey == null)
	    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[7]);
	}

        this.msgProp = msgProp;
        this.algorithm = algorithm;

        // Kept as given and returned unchanged by getFlags.
        this.flags = contextFlags;

        this.confidential = confidential;
        this.encryptionKey = encryptionKey;
    }

    /**
     * Constructs a token message object to be received.
     * @see com.ibm.security.jgss.mech.krb5.MessageToken
     */
    static WrapToken3 create (int tokenType, byte[] buf, int offset, int len,
					 MessageProp msgProp, int contextFlags,
		     boolean confidential, EncryptionKey encryptionKey)
        throws GSSException
    {
        TokenAlgorithm algorithm = null;

        // The QOP picks the algorithm, and the algorithm's seal id picks the class: 6, 8 and 9 go
        // to StandardWrapToken3, 7 goes to Rc4WrapToken3, and any other id raises BAD_QOP.
        algorithm = algorithmFromProp(msgProp, encryptionKey);

        switch (algorithm.getSealId())
        {
        case 6:
        case 8:
        case 9:
            return new StandardWrapToken3(tokenType, buf, offset, len,
                    msgProp, contextFlags, confidential, encryptionKey, algorithm);
        case 7:
            return new Rc4WrapToken3(tokenType, buf, offset, len,
                    msgProp, contextFlags, confidential, encryptionKey, algorithm);
        default:
		I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[3],
						new Integer[] {new Integer(algorithm.getSealId())});
            return null; // should not reach here.
        }
    }

    /**
     * Constructs a token message object to be received.
     * @see com.ibm.security.jgss.mech.krb5.MessageToken
     */
    static WrapToken3 createFromStream(int tokenType,
							  InputStream in, MessageProp msgProp, int contextFlags, boolean confidential,
							  EncryptionKey encryptionKey)
		throws GSSException
	{
		TokenAlgorithm algorithm = null;

		// Same mapping as create, but it builds the stream-reading subclasses, which take the
		// InputStream in place of a buffer and offsets.
		algorithm = algorithmFromProp(msgProp, encryptionKey);

		switch (algorithm.getSealId())
		{
			case 6:
			case 8:
			case 9:
				return new StandardWrapToken3Stream(tokenType, in,
					msgProp, contextFlags, confidential, encryptionKey, algorithm);
			case 7:
				return new Rc4WrapToken3Stream(tokenType, in,
					msgProp, contextFlags, confidential, encryptionKey, algorithm);
			default:
				I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[0],
								new Integer[] {new Integer(algorithm.getSealId())});
				return null; // should not reach here.
		}
	}

    static TokenAlgorithm
		algorithmFor(int msgType, EncryptionKey encryptionKey) throws GSSException
	{
		TokenAlgorithm algorithm = null;
		// QOP 0 derives both ids from the key's encryption type. Etype 16 gives TokenAlgorithm(5,
		// 8), an RC4-HMAC etype gives (4, 7), and every other etype gives (2, 6). A null key fails
		// with FAILURE.
		if (msgType == 0)
		{
			{
				if (encryptionKey == null)
				{
					I18NException.throwGSSException(
						GSSException.FAILURE, 0, messages[8]);
				}
			}

			// the key's encryption type decides the algorithm
			int etype = encryptionKey.getEType();

			if (etype == 16) {
				algorithm = new TokenAlgorithm(5, 8);
			} else if (EncryptedData.isRc4HMacEncType(etype)) {
				algorithm = new TokenAlgorithm(4, 7);
			} else {
				algorithm = new TokenAlgorithm(2, 6);
			}
			{
				debug.out(Debug.OPTS_CAT_MARSHAL, messages[12] + algorithm + messages[11] + etype);
			}
		}
		else
		{
			int algType = 0;

			// For explicit QOPs, the QOP value itself is the second constructor argument and only
			// algType is derived: 8 gives 5, 6 gives 2 and 7 gives 4. QOP 9 picks algType from the
			// etype as QOP 0 does, so etype 16 with QOP 9 yields TokenAlgorithm(5, 9).
			if (msgType == 8)
			{
				algType = 5;
			}
			else if (msgType == 6)
			{
				algType = 2;
			}
			else if (msgType == 7)
			{
				algType = 4;
			}
			else if (msgType == 9)
			{
				int etype = encryptionKey.getEType();
				if (etype == 16) {
					algType = 5;
				} else if (EncryptedData.isRc4HMacEncType(etype)) {
					algType = 4;
				} else {
					algType = 2;
				}
			}
			else
			{
				// Any QOP other than 0, 6, 7, 8 or 9 raises BAD_QOP carrying the QOP value.
				I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[9],
								new Integer[] {new Integer(msgType)});
			}

			algorithm = new TokenAlgorithm(algType, msgType);
			{
				debug.out(Debug.OPTS_CAT_MARSHAL, messages[10] + algorithm);
			}
		}
		return algorithm;
	}

    private static TokenAlgorithm algorithmFromProp(MessageProp msgProp,
            EncryptionKey encryptionKey) throws GSSException
    {
        {
            // A missing MessageProp is reported as BAD_QOP before its QOP is read.
            if (msgProp == null)
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[2]);
        }
        return algorithmFor(msgProp.getQOP(), encryptionKey);
    }

    protected byte[] buildHeader() throws GSSException
    {
        // Layout: 2 bytes of token id, 2 of algorithm id, 2 of seal id and 2 of filler, 8 bytes in
        // all. The check fails if these constants stop adding up to 8.
        int len = TOKEN_ID.length + 2 + 2 + filler.length;
        byte[] header = new byte[len];
        {
            if (header.length != 8)
            {
                // shouldn't reach here.
                    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[13],
                                    new Integer[] {new Integer(header.length), new Integer(8)});
            }
        }

        int index = 0;

        // Copy the token_id
        System.arraycopy(TOKEN_ID, 0, header, index, TOKEN_ID.length);
        index += TOKEN_ID.length;

        // Copy the algorithm id
        byte[] algBytes = algorithm.getAlgorithmBytes();
        // index moves forward by the number of bytes actually copied, so the seal bytes follow
        // right after them.
        System.arraycopy(algBytes, 0, header, index, algBytes.length);
        index += algBytes.length;

        // Copy the seal algorithm id
        byte[] sealBytes = (msgProp.getPrivacy()?
                            algorithm.getSealBytes():
                            emptySeal);
        System.arraycopy(sealBytes, 0, header, index, sealBytes.length);
        index += sealBytes.length;

        // Copy the filler
        System.arraycopy(filler, 0, header, index, filler.length);

        return header;
    }

    /**
     * Writes the token header to the given stream.
     */
    protected void writeHeader(ByteArrayOutputStream out) throws GSSException
    {
        {
            // A null stream raises IllegalArgumentException rather than a GSSException.
            if (out == null)
                I18NException.throwIllegalArgumentException(messages[1]);
        }
        // The header is fully built before anything is written, so a header failure leaves out
        // untouched.
        byte[] header = buildHeader();
        out.write(header, 0, header.length);
    }

    /**
     * Picks up the token bytes from the byte array buf and parses them into
     * header, algorithm identifiers, sequence number, checksum and message.
     *
     *
     * @param buf the input buffer.
     * @return a ParsedWrapToken object that contains the parts of the token.
     */
    protected ParsedWrapToken parseToken(byte buf[]) throws Exception
    {
        byte tokenHeader[] = null;
        byte tokenID[];
        byte algBytes[];
        byte wrapType[];
        byte seqNum[];
        byte checksum[];
        byte message[];
        int  checksumLen;
        int index = 0;
        int algorithmId;
        int signAlgID;

	{
	    if (buf == null)
		I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[16]);
        }

	// The first 8 bytes of buf are taken as the header. A buffer shorter than that makes arraycopy
	// throw IndexOutOfBoundsException.
	tokenHeader = new byte[8];

	System.arraycopy(buf, index, tokenHeader, 0, tokenHeader.length);

        tokenID = new byte[TOKEN_ID.length];

        System.arraycopy(tokenHeader, 0, tokenID, 0, TOKEN_ID.length);
        {
            debug.out(Debug.OPTS_CAT_UNMARSHAL,messages[14]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL,tokenID);
        }

	// On a mismatch, the error message carries both received bytes as decimal text joined
	// together.
	if (!Arrays.equals(tokenID, TOKEN_ID))
        {
		I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[17],
						new String[] {Byte.toString(tokenID[0])+Byte.toString(tokenID[1])});
        }

	index += TOKEN_ID.length;

        algBytes = new byte[2];
        System.arraycopy(tokenHeader, index, algBytes, 0, algBytes.length);
        // The algorithm and seal ids are decoded from the received header, not taken from this
        // object's algorithm.
        algorithmId = TokenAlgorithm.algorithmIdOf(algBytes);
        {
            debug.out(Debug.OPTS_CAT_UNMARSHAL,messages[19]+algorithmId);
        }

        index += algBytes.length;

        wrapType = new byte[2];
        System.arraycopy(tokenHeader, index, wrapType, 0, wrapType.length);
        signAlgID = TokenAlgorithm.sealIdOf(wrapType);
        {
            debug.out(Debug.OPTS_CAT_UNMARSHAL,messages[21]+signAlgID);
        }

        index += wrapType.length;

        // After the filler, index is 8: the sequence number takes bytes 8-15.
        index += filler.length;

        seqNum = new byte[8];

        System.arraycopy(buf, index, seqNum, 0, seqNum.length);
        {
            debug.out(Debug.OPTS_CAT_UNMARSHAL,messages[18]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL,seqNum);
        }

        index += seqNum.length;

        // the checksum length depends on the seal algorithm
        checksumLen = 8;
        if (signAlgID == 8) {
            checksumLen = 20;
        } else if (signAlgID == 9) {
            if (algorithm.getSealId() == 8) {
                checksumLen = 20;
            }
        }

        checksum = new byte[checksumLen];
        System.arraycopy(buf, index, checksum, 0, checksum.length);
        {
            debug.out(Debug.OPTS_CAT_UNMARSHAL,messages[20]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL,checksum);
        }

        index += checksum.length;

        // Everything after the checksum is the payload. If buf ends before the checksum does, this
        // length is negative and NegativeArraySizeException is thrown.
        message = new byte[buf.length - index];

        System.arraycopy(buf, index, message, 0, message.length);
        {
            debug.out(Debug.OPTS_CAT_UNMARSHAL,messages[15]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL,message);
        }

        // Only the raw pieces are returned; this method verifies neither the checksum nor the
        // sequence number.
        return new ParsedWrapToken(algorithmId, signAlgID,
				   tokenHeader, seqNum, checksum, message);
    }

    /**
     * Returns flags that were set in the GSS flags field.
     */
    int getFlags()
    {
        // Returns the contextFlags passed to the constructor, unchanged.
        return flags;
    }

    /**
     * Computes the checksum.
     */
    abstract byte[] computeChecksum() throws GSSException;


}
