package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This class represents a Kerberos 5 context level General Security Service 
 * (GSS) WRAP token.
 */
class WrapToken5 extends GssToken {
    // fields
    private Debug debug = new Debug();
    private byte[] buffer;
    private int offset, length;
    private byte[] payload;
    private boolean privacy = false;
    // constructors

    /**
     * Constructor
     * @param tokenType The type of this token, 1, 2 or 3.
     * @param buffer A buffer containing the clear text or cipher text of the
     * message. It must not be null.
     * @param offset The offset where the message starts.
     * @param length The length of the message.
     * @param prop The message properties requested by the application or the default settings.
     * Its privacy flag is updated from the token bytes if these are given.
     * @param sequenceNumber The sequence number of this token.
     * @param isAes A boolean value indicating whether AES encryption is used for this context.
     * @param key The encryption key.
     * @param tokenBytes The original token cipher text bytes, which can be null.
     * @exception GSSException Thrown if the buffer is null or shorter than
     * offset + length.
     */
    WrapToken5(int tokenType, byte[] buffer, int offset, int length,
	    MessageProp prop, int sequenceNumber, boolean isAes, EncryptionKey key,
	    byte[] tokenBytes) throws GSSException {
	// invoke parent class' constructor
	super(tokenType, tokenBytes, prop, sequenceNumber, isAes, key);
	// check the buffer
	if (buffer == null) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[34]);
	}
	try {
	    // save the buffer
	    this.buffer = buffer;
	    this.offset = offset;
	    this.length = length;
	    // check the length
	    if (offset != 0 || buffer.length - offset != length) {
		// validate parameters
		if (buffer.length - offset < length) {
		    I18NException.throwGSSException(GSSException.FAILURE, 0,
			    strings[35], new Integer[] { new Integer(buffer.length),
				    new Integer(offset), new Integer(length) });
		}
		// we have to trim the buffer
    		byte[] temp = new byte[length];
    		System.arraycopy(buffer, offset, temp, 0, length);
    		this.buffer = temp;
    		this.offset = 0;
	    }
	    // set the payload of a type 3 token
	    if (tokenType == 3) {
    		payload = new byte[this.length];
    		System.arraycopy(this.buffer, this.offset, payload, 0, this.length);
	    }
	    // initialize the tokenBytes
	    if (tokenBytes != null) {
		this.tokenBytes = tokenBytes;
		// set privacy -- privacy is the first flag
		if ((this.tokenBytes[0] & PRIVACY_FLAGS[0]) == PRIVACY_FLAGS[0]) {
		    prop.setPrivacy(true);
		} else {
		    prop.setPrivacy(false);
		}
	    }
	    this.privacy = prop.getPrivacy();
	} catch (GSSException e) {
	    throw e;
	}
    }

    /**
     * Constructor
     * @param tokenType The type of this token, 1, 2 or 3.
     * @param tokenBytes Original token cipher text bytes, which can be null.
     * @param prop The message properties; its privacy flag is updated from the token bytes if these are given.
     * @param sequenceNumber The sequence number of this token.
     * @param isAes A boolean parameter which tells whether AES encryption is used.
     * @param key The encryption key.
     * @exception GSSException Thrown if an illegal token type is used or an
     * invalid reference is passed in.
     */
    protected WrapToken5(int tokenType, byte[] tokenBytes, MessageProp prop,
	    int sequenceNumber, boolean isAes, EncryptionKey key) throws GSSException {
	// invoke parent class' constructor
	super(tokenType, tokenBytes, prop, sequenceNumber, isAes, key);
	// initialize the tokenBytes
	if (tokenBytes != null) {
	    this.tokenBytes = tokenBytes;
	    // set privacy -- privacy is the first flag
	    if ((this.tokenBytes[0] & PRIVACY_FLAGS[0]) == PRIVACY_FLAGS[0]) {
		prop.setPrivacy(true);
	    } else {
		prop.setPrivacy(false);
	    }
	}
	this.privacy = prop.getPrivacy();
    }

    /**
     * Returns the message data obtained from a token. If this is a token of
     * type 3, the message is the original clear text message.  If the token
     * is of any other type, an exception is thrown.
     * @return the message data
     */
    @Override
    byte[] getPayload() throws GSSException {
	if (tokenType == 3) {
	    return payload;
	}
	I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0],
		new Integer[] { new Integer(tokenType) });
	return null;
    }

    /**
     * Creates the WRAP token from the message specified in the constructor.
     * With privacy the message is encrypted, otherwise it is followed by a checksum.
     * @return the token in cipher text.
     * @exception GSSException Thrown if the token contains invalid fields.
     */
    @Override
    byte[] encode() throws GSSException {
	// only tokens of type 1 can be encoded
	try {
	    if (tokenType != 1) {
		I18NException.throwGSSException(GSSException.FAILURE, 0, strings[24],
			new Integer[] { new Integer(tokenType) });
	    }
	} catch (GSSException e) {
	    throw e;
	}
	try {
	    if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
		debug.out(Debug.OPTS_CAT_MARSHAL, strings[30] + length + strings[27] + offset + strings[29]);
		debug.out(Debug.OPTS_CAT_MARSHAL, buffer);
	    }
	    // allocate a buffer which is large enough to hold the token
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();

	    // set the header
	    byte[] header = buildHeader();
	    // build the sequence number
	    SequenceNumberCodec snc = new SequenceNumberCodec();
	    byte[] seqNumber = snc.makeSequenceNumber(sequenceNumber, isAes, key);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[25]);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, seqNumber);
	    // pseudo header: the token header followed by the sequence number
	    int pseudoSize = 16;
	    int keyUsage;
	    byte[] pseudo = new byte[pseudoSize];
	    System.arraycopy(header, 0, pseudo, 0, header.length);
	    System.arraycopy(seqNumber, 0, pseudo, header.length, seqNumber.length);
	    keyUsage = isAes ? 24 : 22;
	    byte[] checksum = null;
	    byte[] encryptedData = null;
	    if (privacy) {
		if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
		    debug.out(Debug.OPTS_CAT_MARSHAL, strings[20]);
		}
		// encrypt the message followed by the pseudo header
		byte[] newBuffer = new byte[length + pseudo.length];
		System.arraycopy(buffer, offset, newBuffer, 0, length);
		System.arraycopy(pseudo, 0, newBuffer, length, pseudo.length);
		EncryptedData ed = new EncryptedData(key, newBuffer, null, keyUsage);
		encryptedData = ed.getBytes();
	    } else {
		if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
		    debug.out(Debug.OPTS_CAT_MARSHAL, strings[22]);
		}
		// compute the checksum over the pseudo header and the message
		checksum = calculateChecksum(pseudo, buffer, offset, length, keyUsage, key);
		// store the checksum size in the header part (upper and lower byte)
		pseudo[4] = (byte) (checksum.length >>> 8);
		pseudo[5] = (byte) (checksum.length);
	    }
	    // write the pseudo header
	    baos.write(pseudo);
	    // write the user message and its checksum, or the encrypted data
	    if (encryptedData == null) {
		baos.write(buffer);
		baos.write(checksum);
	    } else {
		baos.write(encryptedData);
	    }
	    if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
		debug.out(Debug.OPTS_CAT_MARSHAL, strings[32]);
		debug.out(Debug.OPTS_CAT_MARSHAL, pseudo);
		debug.out(Debug.OPTS_CAT_MARSHAL, strings[23]);
		debug.out(Debug.OPTS_CAT_MARSHAL, checksum);
		debug.out(Debug.OPTS_CAT_MARSHAL, strings[21]);
		debug.out(Debug.OPTS_CAT_MARSHAL, encryptedData != null ? encryptedData : buffer);
		debug.out(Debug.OPTS_CAT_MARSHAL, strings[26]);
		debug.out(Debug.OPTS_CAT_MARSHAL, strings[28] + keyUsage);
	    }

	    // convert the token to bytes
	    return baos.toByteArray();
	} catch (GSSException e) {
	    throw e;
	} catch (KrbException e) {
	    I18NException.throwGSSException(GSSException.FAILURE, e
		    .returnCode(), strings[31], new String[] { e.toString() });
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[33],
		    new String[] { e.toString() });
	}
	return null;
    }

    /**
     * Decrypts the received token. The original message is available from
     * getPayload() of the returned token.  Any error during this process causes
     * a GSSException to be thrown.
     * @return the decrypted Krb5Token
     * @exception GSSException Thrown if an error occurs during the decryption process.
     */
    @Override
    Krb5Token decode() throws GSSException {
	// only tokens of type 2 can be decoded
	try {
	    if (tokenType != 2) {
		I18NException.throwGSSException(GSSException.FAILURE, 0, strings[18],
			new Integer[] { new Integer(tokenType) });
	    }
	} catch (GSSException e) {
	    throw e;
	}
	if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[19]);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, buffer);
	}
	return decrypt(buffer);
    }

    /**
     * Creates a Krb5Token with the message. This is called from the decode() method.
     * @return the decrypted Krb5Token
     * @exception GSSException Thrown if the checksum does not match or the
     * token cannot be decrypted.
     */
    protected Krb5Token decrypt(byte[] buffer) throws GSSException {
	TokenFields fields = null;
	byte[] checksum = null;
	byte[] message = null;
	byte[] clearText = null;
	message = buffer;
	int receivedSeqNumber = 0;
	int keyUsage = 0;
	byte[] trailerChecksum = null;
	try {
	    // extract the token fields
	    fields = parseFields(message);
	    if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
		debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[16]);
	    }
	    EncryptedData encryptData = null;
	    // get the tokenBytes
	    byte[] tokenBytes = fields.getTokenBytes();
	    // get the payload
	    byte[] payload = fields.getPayloadBytes();
	    // set keyusage
	    keyUsage = isAes ? 22 : 24;
	    // the privacy flag tells whether the payload is encrypted
	    privacy = fields.isPrivacy();
	    if (privacy) {
		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[8]);
		}
		com.ibm.security.krb5.internal.crypto.Decryptor decryptor = new com.ibm.security.krb5.internal.crypto.Decryptor();
		decryptor.decrypt(payload, key.getBytes(), null, keyUsage);
		byte[] decrypted = decryptor.decryptedData(null);
		// drop the 16 trailing bytes of the decrypted data
		clearText = new byte[decrypted.length - 16];
		System.arraycopy(decrypted, 0, clearText, 0, clearText.length);
			
	    } else {
		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[13]);
		}
		// split the payload into the message and its 12-byte checksum
		int tMessageLength = payload.length - 12;
		byte[] tMessage = new byte[tMessageLength];
		System.arraycopy(payload, 0, tMessage, 0, tMessage.length);
		trailerChecksum = new byte[12];
		System.arraycopy(payload, tMessageLength, trailerChecksum, 0,
			trailerChecksum.length);
		// recompute the checksum over the received message
		checksum = calculateChecksum(fields.getKeyBytes(), tMessage, 0, tMessage.length,
			keyUsage, key);
		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[10] + Thread.currentThread().getName() + strings[9]);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[3]);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, fields.getKeyBytes());
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[17]);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, tMessage);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[5]);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[15] + offset + strings[1] + length);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[11]);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[4] + keyUsage);
		}
		if (fields.getChecksumLength() != checksum.length) {
		    I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[6]);
		}
		if (!MessageDigest.isEqual(checksum, trailerChecksum)) {
		    if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
			debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[7]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, trailerChecksum);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
		    }
		    I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[12]);
		}
		// set the verified message
		clearText = tMessage;

	    }
	    if (debug.on()) {
		debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[14]);
	    }
	    // get the sequence number
	    SequenceNumberCodec snc = new SequenceNumberCodec();
	    receivedSeqNumber = snc
		    .verifySequenceNumber(fields.getSeqBytes(), isAes, key);
	    // create a new Krb5Token
	    MessageProp newProp = new MessageProp(privacy);
	    WrapToken5 newToken = new WrapToken5(3, clearText, 0,
		    clearText.length, newProp, receivedSeqNumber, isAes, key,
		    tokenBytes);
	    return newToken;
	} catch (GSSException e) {
	    throw e;
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[2],
		    new String[] { e.toString() });
	}
	return null;
    }
    private final static String[] strings;
    static {
	String[] t = new String[36];
        char[] b;
        int k, i;
        String s = "";
        int state = -1;
        loop: for (;;) {
            b = s.toCharArray();
            i = 0;
            // xor each character with a rolling five-value key
            while (i < b.length) {
                switch (i % 5) {
                case 0:
                    k = 91;
                    break;
                case 1:
                    k = 45;
                    break;
                case 2:
                    k = 118;
                    break;
                case 3:
                    k = 69;
                    break;
                default:
                    k = 14;
                    break;
                }
                b[i] = (char) (b[i] ^ k);
                i++;
            }
            s = new String(b).intern();
            switch (state) {
            case 0:
                t[1] = s;
                s = "";
                state = 1;
                continue loop;
case 1:
                t[2] = s;
                s = "";
                state = 2;
                continue loop;
case 2:
                t[3] = s;
                s = "";
                state = 3;
                continue loop;
case 3:
                t[4] = s;
                s = "";
                state = 4;
                continue loop;
case 4:
                t[5] = s;
                s = "";
                state = 5;
                continue loop;
case 5:
                t[6] = s;
                s = "";
                state = 6;
                continue loop;
case 6:
                t[7] = s;
                s = "";
                state = 7;
                continue loop;
case 7:
                t[8] = s;
                s = "";
                state = 8;
                continue loop;
case 8:
                t[9] = s;
                s = "";
                state = 9;
                continue loop;
case 9:
                t[10] = s;
                s = "";
                state = 10;
                continue loop;
case 10:
                t[11] = s;
                s = "";
                state = 11;
                continue loop;
case 11:
                t[12] = s;
                s = "";
                state = 12;
                continue loop;
case 12:
                t[13] = s;
                s = "";
                state = 13;
                continue loop;
case 13:
                t[14] = s;
                s = "";
                state = 14;
                continue loop;
case 14:
                t[15] = s;
                s = "";
                state = 15;
                continue loop;
case 15:
                t[16] = s;
                s = "";
                state = 16;
                continue loop;
case 16:
                t[17] = s;
                s = "";
                state = 17;
                continue loop;
case 17:
                t[18] = s;
                s = "";
                state = 18;
                continue loop;
case 18:
                t[19] = s;
                s = "";
                state = 19;
                continue loop;
case 19:
                t[20] = s;
                s = "";
                state = 20;
                continue loop;
case 20:
                t[21] = s;
                s = "";
                state = 21;
                continue loop;
case 21:
                t[22] = s;
                s = "";
                state = 22;
                continue loop;
case 22:
                t[23] = s;
                s = "";
                state = 23;
                continue loop;
case 23:
                t[24] = s;
                s = "";
                state = 24;
                continue loop;
case 24:
                t[25] = s;
                s = "";
                state = 25;
                continue loop;
case 25:
                t[26] = s;
                s = "";
                state = 26;
                continue loop;
case 26:
                t[27] = s;
                s = "";
                state = 27;
                continue loop;
case 27:
                t[28] = s;
                s = "";
                state = 28;
                continue loop;
case 28:
                t[29] = s;
                s = "";
                state = 29;
                continue loop;
case 29:
                t[30] = s;
                s = "";
                state = 30;
                continue loop;
case 30:
                t[31] = s;
                s = "";
                state = 31;
                continue loop;
case 31:
                t[32] = s;
                s = "";
                state = 32;
                continue loop;
case 32:
                t[33] = s;
                s = "";
                state = 33;
                continue loop;
case 33:
                t[34] = s;
                s = "";
                state = 34;
                continue loop;
case 34:
                t[35] = s;
                break loop;
default:
                t[0] = s;
                s = "";
                state = 0;
                continue loop;
            }
        }
        strings = t;
    }
}
