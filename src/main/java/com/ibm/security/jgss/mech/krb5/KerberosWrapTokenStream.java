/*
 * Reads a received wrap token from an InputStream rather than a byte array. It then hands the
 * unframed bytes to the parent's parseReceivedToken, so stream and array input share one parsing
 * and checking path.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KerberosWrapTokenStream extends KerberosWrapToken {

	private InputStream stream;

	protected KerberosWrapTokenStream(int type, InputStream s, MessageProp msgProp, int seqNum,
			boolean encrypt, EncryptionKey key, KerberosContextOptions options) throws GSSException {
		super(type, msgProp, seqNum, encrypt, key, options);
		// A null stream is rejected at construction, so newInstance can read without a null check.
		if (s != null) {
			stream = s;
		} else {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[0]);
		}
	}

	@Override
	Krb5Token newInstance() throws GSSException {
		// Only kind 2 tokens can be read; the messageTable here is this class's own two-entry
		// table, not the parent's.
		if (tokenKind != 2) {
			I18NException.throwGSSException(
					GSSException.FAILURE,
					0,
					messageTable[1],
					new Integer[]{new Integer(tokenKind)});
		}
		// unwrapTokenStream takes the framed token from the stream before parsing.
		return parseReceivedToken(unwrapTokenStream(stream));
	}

	// Messages reside here:
	private final static String[] messageTable = {decode(""), decode("")};

	// Removes the XOR mask from a stored message string.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 50;
				break;
			case 1:
				mask = 80;
				break;
			case 2:
				mask = 28;
				break;
			case 3:
				mask = 103;
				break;
			default:
				mask = 69;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
