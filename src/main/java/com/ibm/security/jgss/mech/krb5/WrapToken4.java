/*
 * Builds and reads Kerberos V5 GSS-API wrap tokens. wrap emits a 16-byte block, made of the built
 * header and the encrypted sequence number. That block is followed either by the clear data and a
 * keyed checksum, or by one encrypted block holding the data and that 16-byte block; the
 * MessageProp privacy flag picks which. unwrap parses a received token, then checks the checksum
 * or decrypts. It decodes the sequence number and returns a new type-3 token whose getPayload
 * yields the recovered bytes. The token type given at construction decides which of wrap, unwrap
 * and getPayload may run; the others raise a GSSException. Message texts come from a table
 * unmasked once when the class loads.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The Wrap token for the Kerberos V5 GSS-API mechanism.  It builds wrapped
 * messages, with or without confidentiality, and verifies or decrypts
 * received ones.
 * 
 * Token types: 1 is a token to be wrapped, 2 is a received token to be
 * unwrapped, 3 is the result of unwrapping, which carries the payload.
 */
class WrapToken4 extends GssToken {
	
	/**
	 * Size of the header block: wrap fills a buffer of this many bytes, and decryption strips this
	 * many trailing bytes from the decrypted text.
	 */
	static final int HEADER_SIZE = 16;
	private static final int CHECKSUM_SIZE = 16;

	// in
	private byte[] tokenData;
	/**
	 * After construction this is 0 unless data was already exactly length bytes at offset 0, so
	 * tokenData then holds exactly dataLength bytes.
	 */
	private int dataOffset;
	private int dataLength;
	
	// out
	private byte[] payload;
	
	// both
	private	boolean privacy = false;
	
	private Debug debug = new Debug();
	/**
	 * Message texts used by the GSSException and debug calls, filled by the static initializer
	 * before any instance exists.
	 */
	private static final String[] strings;
	
	/**
	 * The message bytes are taken from data[offset, offset+length). A non-null encodedToken
	 * overrides the privacy flag of prop.
	 */
	WrapToken4(int type, byte[] data, int offset, int length, MessageProp prop, int seqNum, boolean useAES, EncryptionKey key, byte[] encodedToken) 
		throws GSSException {
		
		super(type, encodedToken, prop, seqNum, useAES, key);
		
		// Null data is rejected with a FAILURE before any field is read from it.
		if (data == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[19]);
			
		tokenData = data;
		dataOffset = offset;
		dataLength = length;
		privacy = prop.getPrivacy();
		
		// The copy is skipped only when the range already spans the whole array; any other range
		// is copied into a fresh array starting at 0.
		if (!(offset == 0 && data.length - offset == length)) {
            
            // Example: with a 10-byte array and offset 2, 8 bytes remain, so length 5 is copied
            // while length 9 raises FAILURE with the three sizes as parameters.
            if (data.length - offset < length) {
                Integer[] idParam = new Integer[] 
                                              {new Integer(data.length), 
                    new Integer(offset),
                    new Integer(length)};
                
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[20], idParam);
            }
            
			byte[] tmp = new byte[length];
			System.arraycopy(data, offset, tmp, 0, length);
			tokenData = tmp;
			dataOffset = 0;
		}
		
		// A result token keeps its own copy in payload, so later changes to the caller's array do
		// not alter what getPayload returns.
		if (type == 3)
		{
			payload = new byte[dataLength];
			System.arraycopy(tokenData, dataOffset, payload, 0, dataLength);
		} 
		
		if (encodedToken != null) {
			
			// take the privacy flag from the first byte of the encoded token
			tokenBytes = encodedToken;
        	// A set mask bit in the first byte marks a confidential token, and the flag is written
        	// back into the caller's MessageProp.
        	if ((tokenBytes[0] & privacyMask[0]) == privacyMask[0])
        		prop.setPrivacy(true);
        	else
        		prop.setPrivacy(false);
			
		}
		
		// Read again because the encoded token above may have replaced the value taken earlier.
		privacy = prop.getPrivacy();
	}
	
	/**
	 * Used when only the encoded form is known; no data range is stored, so privacy is the only
	 * state set here beyond the superclass.
	 */
	protected WrapToken4(int type, byte[] encodedToken, MessageProp prop, int seqNum, boolean useAES, EncryptionKey key) 
		throws GSSException {

		super(type, encodedToken, prop, seqNum, useAES, key);
		
		if (encodedToken != null) {

			// take the privacy flag from the first byte of the encoded token
			tokenBytes = encodedToken;
			if ((tokenBytes[0] & privacyMask[0]) == privacyMask[0]) 
				prop.setPrivacy(true);
			else
				prop.setPrivacy(false);
		}
		
		privacy = prop.getPrivacy();
	}

	@Override
	byte[] getPayload() throws GSSException {
		
		// Only a token produced by decodeToken (type 3) carries a payload.
		if (tokenType == 3) 
			return payload;

		I18NException.throwGSSException(GSSException.FAILURE, 0, strings[16], new Integer[]{new Integer(tokenType)}); 
		return null;
	}

	@Override
	byte[] wrap() throws GSSException {

		// Only type-1 tokens, built from outgoing data, may be wrapped.
		if (tokenType != 1)
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[34], new Integer[]{new Integer(tokenType)});
		
		try {
		    
		    if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
		        debug.out(Debug.OPTS_CAT_MARSHAL, strings[31]+ dataLength +strings[24]+ dataOffset + strings[30]);
		        debug.out(Debug.OPTS_CAT_MARSHAL, tokenData);
		    }
			
			// build header
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] tmp = buildHeader();
			
			// generate sequence number
			SequenceNumberCodec codec = new SequenceNumberCodec();
			// The sequence number is encrypted with the session key and placed right after the
			// built header inside the 16-byte block n.
			byte[] encryptedSeqNum = codec.makeSequenceNumber(sequenceNumber, isAES, key);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[26]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, encryptedSeqNum);
			byte[] n = new byte[16];
			int index=0;
			System.arraycopy(tmp, 0, n, 0, tmp.length); index+=tmp.length;
			System.arraycopy(encryptedSeqNum, 0, n, index, encryptedSeqNum.length);
			
			final int KEY_USAGE_DES = 22;
			final int KEY_USAGE_AES = 24;
			// Wrapping uses 22 for DES keys and 24 for AES keys; decodeToken expects the opposite
			// value from the peer.
			int keyUsage = KEY_USAGE_DES;
			
			if (isAES) 
				keyUsage = KEY_USAGE_AES;
			
			byte[] checksum = null;
			byte[] encryptedData = null;
			
			if (!privacy) {
			    
			    if (debug.on(Debug.OPTS_CAT_MARSHAL))
			        debug.out(Debug.OPTS_CAT_MARSHAL, strings[32]);
			    
				// Integrity only: a keyed checksum is computed over the header block and the
				// message range.
				checksum = cipher(n, tokenData, dataOffset, dataLength, keyUsage, key);
				// The checksum length is stored big-endian in header bytes 4 and 5; a 12-byte
				// checksum gives 0x00 then 0x0C.
				n[4] = (byte)(checksum.length >>> 8);
				n[5] = (byte)(checksum.length);
				
			} else {
			    
			    if (debug.on(Debug.OPTS_CAT_MARSHAL))
			        debug.out(Debug.OPTS_CAT_MARSHAL, strings[33]);
			    
				// the data is encrypted together with the header that follows it
				byte[] datatobeencrypted = new byte[dataLength + n.length];
				System.arraycopy(tokenData, dataOffset, datatobeencrypted, 0, dataLength);
				System.arraycopy(n, 0, datatobeencrypted, dataLength, n.length);
				com.ibm.security.krb5.EncryptedData tmpenc = new com.ibm.security.krb5.EncryptedData(key, datatobeencrypted, null, keyUsage);
				encryptedData = tmpenc.getBytes();
			}
			
			// The header block always leads the output, in clear form.
			bos.write(n);		
			if (encryptedData == null) {
			    bos.write(tokenData);  // the data is sent in the clear, followed by its checksum
				bos.write(checksum);
			} else
				bos.write(encryptedData);
			
			if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                
				debug.out(Debug.OPTS_CAT_MARSHAL, strings[25]);
				debug.out(Debug.OPTS_CAT_MARSHAL, n);
				debug.out(Debug.OPTS_CAT_MARSHAL, strings[21]);
				debug.out(Debug.OPTS_CAT_MARSHAL, checksum);
				debug.out(Debug.OPTS_CAT_MARSHAL, strings[27]);
				debug.out(Debug.OPTS_CAT_MARSHAL, (encryptedData != null) ? encryptedData : tokenData);
				debug.out(Debug.OPTS_CAT_MARSHAL, strings[29]);
				debug.out(Debug.OPTS_CAT_MARSHAL, strings[22]+keyUsage);
			}
			
			// return the bytes
			return bos.toByteArray();

		} catch (GSSException e) {
			// Rethrown as is, so that the general catch below does not wrap it as a second
			// FAILURE.
			throw e;
			
		} catch (KrbException e) {

			// Kerberos errors keep their return code as the minor status of the GSSException.
			I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), strings[28], new String[]{e.toString()});

		} catch (Exception e) {

			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[23], new String[]{e.toString()});
		}

		return null;
	}

	@Override
	Krb5Token unwrap() throws GSSException {
		
		// Only received tokens (type 2) may be unwrapped.
		if (tokenType != 2) 
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[17], new Integer[]{new Integer(tokenType)});
		
		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
			
			debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[18]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, tokenData);
		}
		
		return decodeToken(tokenData);
	}

	/**
	 * The token is split into header, sequence number and body by parseFields. The body is then
	 * verified or decrypted, and a type-3 token is built from the recovered text.
	 */
	protected Krb5Token decodeToken(byte[] krbToken) throws GSSException {

		final int CHECKSUM_LENGTH = 12;
		final int KEY_USAGE_DES = 22;
		final int KEY_USAGE_AES = 24;
		
		try {
			
		    // parse the data
		    TokenFields decodedFields = parseFields(krbToken);
	
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[12]);
		    
		    byte[] encryptedData = null;
		    byte[] clearText = null;
		    byte[] encodedToken = decodedFields.getEncodedToken();
		    byte[] token = decodedFields.getData();
		    
		    // the peer's key usage is the opposite of the one used when wrapping
		    int keyUsage = KEY_USAGE_AES;
		    if (isAES) 
		        keyUsage = KEY_USAGE_DES;
		    
		    // import the privacy flag
		    privacy = decodedFields.isConfidential();
		    
		    if (!privacy) {
		        
		        if (debug.on(Debug.OPTS_CAT_UNMARSHAL))
		            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[13]);
		        
		        // The body ends with a 12-byte checksum; e.g. a 30-byte body gives 18 bytes of
		        // data. A body under 12 bytes leads to a negative array size, which the general
		        // catch reports as FAILURE.
		        int tokenDataLength = token.length - CHECKSUM_LENGTH;
		        clearText = new byte[tokenDataLength];
		        
		        System.arraycopy(token, 0, clearText, 0, tokenDataLength);
		        
		        byte[] checksum = new byte[CHECKSUM_LENGTH];
		        
		        System.arraycopy(token, tokenDataLength, checksum, 0, CHECKSUM_LENGTH);
		        
		        // The checksum is recomputed over the received header and the data, using the same
		        // cipher helper that wrap uses.
		        byte[] computed = cipher(decodedFields.getHeader(), clearText, 0, clearText.length, keyUsage, key);
		        
		        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
		            
		            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[14] + Thread.currentThread().getName() + strings[2]);
		            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[3]);
		            debug.out(Debug.OPTS_CAT_UNMARSHAL, decodedFields.getHeader()); // header
		            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[4]);
		            debug.out(Debug.OPTS_CAT_UNMARSHAL, clearText);	// tokenData
		            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[10]);
		            debug.out(Debug.OPTS_CAT_UNMARSHAL, computed);
		            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[11]+ dataOffset + strings[0] + dataLength);
		            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[9]);
		            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[15]+keyUsage);
		        }
		        
		        // the checksums must be identical
		        if (decodedFields.getChecksumLength() != computed.length)
		            I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[1]);
		        
		        // MessageDigest.isEqual compares the whole arrays and returns false when their
		        // lengths differ.
		        if (!MessageDigest.isEqual(computed, checksum)) {
		            
		            if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
		                
		                debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[6]);
		                debug.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
		                debug.out(Debug.OPTS_CAT_UNMARSHAL, computed);
		            }
		            
		            I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[8]);
		        }
		    
		    } else {
		        
		        encryptedData = token;
		        
		        com.ibm.security.krb5.internal.crypto.Decryptor enc = 
		            new com.ibm.security.krb5.internal.crypto.Decryptor();
		        
		        // This performs the cipher using the key, the encrypted data, and the key usage
		        enc.decrypt(encryptedData, key.getBytes(), null, keyUsage);
		        // Decryption uses the raw key bytes with the peer's key usage; a failure surfaces
		        // as an exception caught below.
		        byte[] decrypted = enc.decryptedData(null);
		        
		        // the decrypted data ends with the 16-byte header, which is dropped
		        clearText = new byte[decrypted.length - HEADER_SIZE];
		        // Example: 40 decrypted bytes give 24 bytes of message. Fewer than 16 bytes give a
		        // negative size, which is reported as FAILURE.
		        System.arraycopy(decrypted, 0, clearText, 0, clearText.length);
		    }
		    
		    if (debug.on()) 
		        debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[5]);
		    
		    // decode the sequence number
		    SequenceNumberCodec codec = new SequenceNumberCodec();	
		    // The sequence number is decoded with the same key and algorithm family as the rest of
		    // the token.
		    int sn = codec.decodeSequenceNumber(decodedFields.getSequenceNumber(), isAES, key);
		    MessageProp prop = new MessageProp(privacy);
		    
		    // The original encoded token is passed on so that the new token's constructor sets the
		    // privacy flag of prop from its first byte.
		    return new WrapToken4(3, clearText, 0, clearText.length, prop, sn, isAES, key, encodedToken);

		} catch (GSSException e) {
			throw e;

		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[7], new String[]{e.toString()});
		}
		return null;
	}
	
	static {
		
		// the string table is kept XOR-masked and unmasked when the class is loaded
		String[] masked = new String[] {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", ""
		};
		
		// Each entry is unmasked once and kept for the life of the class.
		strings = new String[masked.length];
		for (int i = 0; i < masked.length; i++)
			strings[i] = unmask(masked[i]);
	}
	
	/**
	 * Each char is XORed with a key chosen by its position modulo 5, so the key sequence repeats
	 * every five chars. For example, chars 0 and 5 both use 34. XOR is its own inverse, so masking
	 * and unmasking are the same operation.
	 */
	private static String unmask(String value) {
		
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 34;
				break;
			case 1:
				mask = 37;
				break;
			case 2:
				mask = 67;
				break;
			case 3:
				mask = 15;
				break;
			default:
				mask = 33;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// The result is interned, so equal texts share one String instance.
		return new String(chars).intern();
	}
	
}
