/*
 * Reads an incoming wrap token from a stream rather than from a byte array. The constructor takes
 * the superclass path that stores no token bytes and keeps the stream. newInstance reads the token
 * bytes out of the stream and hands them to the inherited parseToken, which builds the parsed
 * token.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class InputWrapToken extends WrapToken2 
{
	private InputStream stream;
	private static final String[] INPUT_STRINGS;

	static
	{
		// strings are stored masked with a repeating five-char XOR key
		final int[] key = {103, 76, 27, 74, 10};
		final String[] encoded = {"", ""};
		INPUT_STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
				chars[j] = (char) (chars[j] ^ key[j % 5]);
			INPUT_STRINGS[i] = new String(chars).intern();
		}
	}

	protected InputWrapToken(int tokenType, InputStream stream, MessageProp prop, int localSeqNumber, boolean confidential, EncryptionKey encKey, byte[] checksum) throws GSSException
	{
		super(tokenType, prop, localSeqNumber, confidential, encKey, checksum);

		// A null stream is rejected with a FAILURE GSSException instead of being stored.
		if (stream != null)
			this.stream = stream;		
		else
			I18NException.throwGSSException(GSSException.FAILURE, 0, INPUT_STRINGS[1]);
	}

	@Override
	Krb5Token newInstance() throws GSSException 
	{
		// Only token type 2 may be parsed here; any other type raises FAILURE, with the type
		// passed as the message argument.
		if (tokenType != 2)
			I18NException.throwGSSException(GSSException.FAILURE, 0, INPUT_STRINGS[0], new Integer[]{new Integer(tokenType)});
		
		byte[] tmpTok = unwrapTokenStream(stream);
		return parseToken(tmpTok);
	}
	
}
