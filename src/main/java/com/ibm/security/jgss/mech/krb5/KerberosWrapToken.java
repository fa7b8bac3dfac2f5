/*
 * Represents a Kerberos wrap token across its stages, keyed by tokenKind: kind 1 encodes outgoing
 * data, kind 2 parses a received framed token, and kind 3 holds the parsed result. Received bytes
 * go through setToken, then newInstance strips the outer framing and parseReceivedToken builds a
 * kind 3 token. On that token, handleData verifies the cipher and build returns the data. Each of
 * these steps checks tokenKind first and fails with a GSSException on the wrong kind.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KerberosWrapToken extends WrapToken {

	private byte[] tokenBytes;

	private int tokenOffset;

	private int tokenLength;

	private byte[] unwrappedData;

	private Debug debug = new Debug();

	protected KerberosWrapToken(
			int tokenKind, 
			byte[] token, 
			int offset, 
			int tokenLength,
			MessageProp msgProp, 
			int seqNum, 
			boolean encryptFlag, 
			EncryptionKey key,
			KerberosContextOptions options) throws GSSException {
		super(tokenKind, msgProp, seqNum, encryptFlag, key, options);
		setToken(token, offset, tokenLength);
	}

	protected KerberosWrapToken(
			int tokenKind, 
			MessageProp msgProp, 
			int seqNum, 
			boolean encryptFlag, 
			EncryptionKey key, 
			KerberosContextOptions options) throws GSSException {
		super(tokenKind, msgProp, seqNum, encryptFlag, key, options);
	}

	private KerberosWrapToken(
			int tokenKind, 
			byte[] token, 
			int offset, 
			int tokenLength, 
			MessageProp msgProp, 
			int seqNumber, 
			boolean confidentialState, 
			EncryptionKey key, 
			byte[] data, 
			byte[] checksum, 
			KerberosContextOptions options) throws GSSException {
		super(
				tokenKind, msgProp, seqNumber, confidentialState, key, 
				data, checksum, options);
		setToken(token, offset, tokenLength);
	}

	/**
	 * Normalizes the input to an array starting at zero, so later code can read tokenBytes from
	 * tokenOffset for tokenLength bytes.
	 */
	private void setToken(byte[] tokenBytes, int offset, int tokenLength) throws GSSException {
		// Initial input checking ...
		if (tokenBytes == null) {
			I18NException.throwGSSException(
					GSSException.FAILURE,
					0,
					messageTable[0]);
		}

		this.tokenBytes = tokenBytes;
		this.tokenOffset = offset;
		this.tokenLength = tokenLength;

		// Fails when the range runs past the array: length 10, offset 4 and tokenLength 7 leave 6
		// bytes, fewer than 7.
		if ((tokenBytes.length - offset) < tokenLength) {
			I18NException
			.throwGSSException(
					GSSException.FAILURE,
					0,
					messageTable[1],
					new Integer[]{
							new Integer(tokenBytes.length),
							new Integer(offset),
							new Integer(tokenLength)});
		} else if (offset != 0 || (tokenBytes.length - offset) != tokenLength) {

			// A slice is copied when the range is not the whole array: length 10, offset 2 and
			// tokenLength 8 give a new 8-byte array with tokenOffset 0. A range covering the whole
			// array is kept by reference.
			byte[] token = new byte[tokenLength];
			System.arraycopy(tokenBytes, offset, token, 0, tokenLength);
			this.tokenBytes = token;
			this.tokenOffset = 0;
		}
		// Kind 3 tokens keep a separate copy of their bytes, which build returns.
		if (tokenKind == 3) {
			unwrappedData = new byte[tokenLength];
			System.arraycopy(this.tokenBytes, this.tokenOffset, unwrappedData, 0,
					this.tokenLength);
		}
	}

	@Override
	byte[] getEncodedToken() throws GSSException {
		// Only kind 1 tokens may be encoded.
		if (tokenKind != 1) {
			I18NException.throwGSSException(
					GSSException.UNAVAILABLE,
					0,
					messageTable[12],
					new Integer[]{new Integer(tokenKind)});
		}
		try {
			if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
				debug.out(
						Debug.OPTS_CAT_MARSHAL,
						messageTable[9]
						             + tokenLength
						             + messageTable[11]
						                            + tokenOffset
						                            + messageTable[10]);
				debug.out(Debug.OPTS_CAT_MARSHAL,this.tokenBytes);
			}
			// The token is assembled as header, then the encoded sequence number, then the
			// encrypted payload, and the whole is passed to wrapToken for the outer framing.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			byte[] header = buildHeader();
			bos.write(header);
			int nextSeqNo = offset;
			KrbCipher kc = new KrbCipher(header, tokenBytes, encryptionKey, nextSeqNo,
					true);
			byte[] kPayload = kc.encrypt();
			// The sequence number encoding takes the encrypted payload, so encryption has to run
			// first.
			byte[] mic = new SequenceNumberCodec().encryptSequenceNumber(
					offset, confidential, kPayload, encryptionKey);
			bos.write(mic);
			bos.write(kPayload);
			byte[] kPayload12 = wrapToken(bos.toByteArray());
			return kPayload12;
		} catch (GSSException ge) {
			throw ge;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE,0,
					messageTable[13],new String [] {e.toString()});
			return null;
		}

	}

	@Override
	Krb5Token newInstance() throws GSSException {
		// Only kind 2 tokens may be parsed.
		if (tokenKind != 2) {
			I18NException
			.throwGSSException(
					GSSException.FAILURE,
					0,
					messageTable[3],
					new Integer[]{new Integer(tokenKind)});
		}

		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
			debug.out(
					Debug.OPTS_CAT_UNMARSHAL,
					messageTable[2]
					             + tokenLength
					             + messageTable[4]
					                            + tokenOffset
					                            + messageTable[5]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL,this.tokenBytes);
		}

		// unwrapToken removes the outer framing from the stored range before the inner fields are
		// read.
		byte[] inToken = unwrapToken(this.tokenBytes, this.tokenOffset,
				this.tokenLength);
		return parseReceivedToken(inToken);

	}

	/**
	 * Accepts inner types 2 and 5 and fails with BAD_QOP on any other. The sequence number is
	 * decoded from the sequence field together with the data. The result is a kind 3 token
	 * carrying the parsed data and checksum, with options chosen by selectType. The method is
	 * protected so the stream subclass can reuse it.
	 */
	protected Krb5Token parseReceivedToken(byte[] buffer) throws GSSException {
		try {

			ParsedToken pt = parseToken(buffer);

			int type = pt.getType();
			if ((type != 2) && (type != 5)) {
				I18NException.throwGSSException(
						GSSException.BAD_QOP,
						0,
						messageTable[8],
						new Integer[]{new Integer(type)});
			}

			int seqNo = new SequenceNumberCodec().decryptSequenceNumber(pt
							.getSequence(), confidential, pt.getData(), encryptionKey);

			// The MessageProp starts with privacy state false.
			MessageProp msgProp = new MessageProp(false);
			// Offset 0 and buffer.length cover the whole buffer, so setToken keeps it by reference
			// and then copies it into unwrappedData.
			return new KerberosWrapToken(3, buffer,
					0, buffer.length, msgProp, seqNo,
					confidential, encryptionKey, pt.getData(), pt.getChecksum(),
					selectType(type, encryptionKey));
		} catch (GSSException ge) {
			throw ge;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE,0,
					messageTable[7],new String [] {e.toString()});
			return null; // Not accessible
		}
	}


	@Override
	void handleData(byte[] buffer, int offset, int length)
	throws GSSException {
		// Only kind 3 tokens, as built by parseReceivedToken, can check data.
		if (tokenKind != 3) {
			I18NException.throwGSSException(
					GSSException.UNAVAILABLE,
					0,
					messageTable[14],
					new Integer[]{new Integer(tokenKind)});
		}
		// The slice is copied so the cipher gets an array of exactly length bytes.
		byte[] encryptedData = new byte[length];
		System.arraycopy(buffer, offset, encryptedData, 0, length);
		KrbCipher kc = new KrbCipher(checksum, encryptedData, encryptionKey,
				getOffset(), true);
		KrbCipher res = kc.decrypt();
		// A failed comparison with payload ends with BAD_MIC.
		if (!res.verify(payload)) {
			I18NException.throwGSSException(
					GSSException.BAD_MIC,
					0,
					messageTable[15]);
		}
	}

	@Override
	byte[] build() throws GSSException {
		// Callers get the stored array itself, not a copy.
		if (tokenKind == 3) {
			return unwrappedData;
		}
		I18NException.throwGSSException(
				GSSException.UNAVAILABLE,
				0,
				messageTable[6],
				new Integer[]{new Integer(tokenKind)});
		return null; // Not accessible
	}

	// Messages reside here:
	private final static String[] messageTable = {
			decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode("")};

	// Removes the XOR mask from a stored message string.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask repeats with period five, so characters i and i+5 are XORed with the same
			// value.
			switch (i % 5) {
			case 0:
				mask = 79;
				break;
			case 1:
				mask = 68;
				break;
			case 2:
				mask = 50;
				break;
			case 3:
				mask = 109;
				break;
			default:
				mask = 51;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}



}
