package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken2 extends AbstractKrb5Token 
{
	private byte[] token;
	private int offset;
	private int length;
	private byte[] payload;
	private static final String[] STRINGS;

	static
	{
		// strings are stored masked with a repeating five-char XOR key
		final int[] key = {107, 25, 65, 37, 63};
		final String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
				chars[j] = (char) (chars[j] ^ key[j % 5]);
			STRINGS[i] = new String(chars).intern();
		}
	}
		
	/**
	 * Creates a token over the given region of data.
	 */
	protected WrapToken2(final int tokenType, byte[] data, int dataOffset, int dataLength, MessageProp prop, int localSeqNumber, boolean confidential, EncryptionKey encKey, byte[] checksum) throws GSSException 
	{
		super(tokenType, prop, localSeqNumber, confidential, encKey, checksum);

		init(data, dataOffset, dataLength, checksum);
	}

	/**
	 * Creates a token without data.
	 */
	protected WrapToken2(final int tokenType, final MessageProp prop, final int localSeqNumber, final boolean confidential, final EncryptionKey ticketKey, final byte[] dataHash) throws GSSException 
	{
		super(tokenType, prop, localSeqNumber, confidential, ticketKey, dataHash);	
	}
	
	/**
	 * Creates a parsed incoming token together with its sequence number and header.
	 */
	private WrapToken2(final int tokenType, byte[] data, int dataOffset, int dataLength, MessageProp prop, int localSeqNumber, boolean confidential, EncryptionKey encKey, byte[] checksum, byte[] sequenceNumber, byte[] header) throws GSSException 
	{
		super(tokenType, prop, localSeqNumber, confidential, encKey, checksum, sequenceNumber, header);
		
		init(data, dataOffset, dataLength, header);

	}
	
	/** 
	 * Initializes the token data; shared by the constructors.
	 * @param token	byte array holding the incoming token
	 * @param offset	offset within the byte array to start parsing
	 * @param length	length of data to read from the byte array
	 * @param header	the header array if it has been parsed yet
	 * @throws GSSException
	 */
	private void init(byte[] token, int offset, int length, byte[] header) throws GSSException
	{
		if (token == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[3]);

		this.token = token;
		this.offset = offset;
		this.length = length;
		
		if (offset != 0 || (token.length - offset) != length)
		{
			if ((token.length - offset) < length)
				I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[2], new Integer[]{new Integer(token.length), new Integer(offset), new Integer(length)});

			// copy out just the requested region
			byte[] tmp = new byte[length];
			System.arraycopy(token, offset, tmp, 0, length);				
			this.token = tmp;
			this.offset = 0;
		}
		
		if (header != null)
			encrPadCheckSumBytes = header;
			
		if (tokenType == 3)
		{
			this.payload = new byte[this.length];
			System.arraycopy(this.token, this.offset, this.payload, 0, this.length);
		}		
	}
	
	/*
	 * Obtain the encoded token for this object: the header followed by
	 * the checksum computed over the header and the payload.
	 */
	@Override
	byte[] getEncodedToken() throws GSSException
	{
		if (tokenType != 1)
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, STRINGS[7], new Integer[]{new Integer(tokenType)});	
		
		try 
		{
			if (debug.on(Debug.OPTS_CAT_MARSHAL))
			{
				debug.out(Debug.OPTS_CAT_MARSHAL, STRINGS[8] + length + STRINGS[6] + offset + STRINGS[4]);
				debug.out(Debug.OPTS_CAT_MARSHAL, token);
			}

			final ByteArrayOutputStream bs = new ByteArrayOutputStream();
			byte[] unencBytes = buildHeader();
			
			bs.write(unencBytes);
			
			final int usg = confidential ? 25 : 23;
			byte[] chkBytes = calculateChecksum(unencBytes, token, encKey, usg, true);
			
			bs.write(chkBytes);
			
			return bs.toByteArray();
		} 
		catch(GSSException gsse)
		{
			throw gsse;
		}
		catch (Exception e) 
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[5], new String[]{e.toString()});	
			return null;
		}
	}
	
	@Override
	Krb5Token newInstance() throws GSSException 
	{
		if (tokenType != 2)
			I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[0], new Integer[]{new Integer(tokenType)});
			
		if (debug.on(Debug.OPTS_CAT_UNMARSHAL))
		{
			debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[1]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, token);
		}

		return parseToken(token);
	}

	/** 
	 * Parse the incoming token.
	 * @param token	byte taken coming in
	 * @return returns a Krb5Token object
	 * @throws GSSException
	 */
	protected Krb5Token parseToken(byte[] token) throws GSSException 
	{
		try 
		{
			TokenContext finalTokenContext = parseHeader(token);
			
			int localSeqNum = new SequenceNumberCodec().verifySequenceNumber(finalTokenContext.getEncodedSequenceNumber(), confidential, encKey);
			
			MessageProp inProp = new MessageProp(false);
			Krb5Token wToken = new WrapToken2(3, token, 0, token.length, inProp, localSeqNum, confidential, encKey, finalTokenContext.getChecksum(), finalTokenContext.getSequenceNumber(), finalTokenContext.getHeader());

			return wToken;			
		} 
		catch(GSSException gsse)
		{
			throw gsse;
		}
		catch (Exception e) 
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[19], new String[]{e.toString()});
			return null;
		}
	}

	@Override
	void processData(byte[] data, int offset, int length) throws GSSException 
	{
		if (tokenType != 3)
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, STRINGS[10], new Integer[]{new Integer(tokenType)});	
			
		byte[] myData = new byte[length];
		System.arraycopy(data, offset, myData, 0, length);
		
		// the key usage value depends on whether the token is confidential
		int usage = (confidential) ? 23 : 25;

		byte[] tmpChksum = calculateChecksum(headerBytes, myData, encKey, usage, true);
		
		if (debug.on(Debug.OPTS_CAT_UNMARSHAL))
		{
			debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[17] + Thread.currentThread().getName() + STRINGS[11]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[15]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, tmpChksum);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[14]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, myData);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[12]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[16] + usage);
		}
		
		if (MessageDigest.isEqual(tmpChksum, checksum))
			return;

		if (debug.on(Debug.OPTS_CAT_UNMARSHAL))
		{
			debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[9]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, tmpChksum);
		}

		I18NException.throwGSSException(GSSException.BAD_MIC, 0, STRINGS[13]);
	}
	
	/*
	 * Obtain the payload of this token.
	 */
	@Override
	byte[] unwrapData() throws GSSException {
		if (tokenType == 3)
			return payload;
		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, STRINGS[18], new Integer[]{new Integer(tokenType)});
		return null;	
	}	

}
