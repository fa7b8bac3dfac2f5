/*
 * Builds and reads Kerberos wrap tokens, with the token type deciding the role. For a type 1
 * token, getEncodedToken lays out a fixed prefix, the header, an 8-byte confounder, the payload
 * and one pad byte. It takes a truncated keyed checksum over that layout, encodes the sequence
 * number with the checksum and optionally encrypts the body, then writes header, encoded sequence
 * number, checksum and body. For a type 2 token, newInstance decodes the received bytes and
 * unwrapToken decrypts, strips the confounder and pad, re-checks the checksum and returns a type 3
 * token whose payload copy computeChecksum returns.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Each public operation accepts one token type and raises FAILURE for any other: 1 for
 * getEncodedToken, 2 for newInstance, 3 for computeChecksum.
 */
class Krb5WrapToken extends WrapToken3 {
    private static final byte TOKEN_ID_WRAP = 0x0001;

    private static final int FLAG_SEALED = 0x0001;

    /**
     * Serves as both the confounder length and the truncated checksum length, so an encrypted body
     * is 8 + payload + 1 bytes.
     */
    private static final int CHECKSUM_LENGTH = 8;

    /**
     * XORed into every raw key byte by deriveKey, so the encryption key differs from the key given
     * to computeHmac.
     */
    private static final byte PAD_MASK = (byte) 0xF0; // 1111 0000

    /*
     * Fixed prefix placed in front of the header when the checksum is computed.
     */
    private static final byte[] tokenHeader;

    /*
     * The user supplied payload in the case of WRAP tokens.
     */
    private byte[] data; // payload byte array

    /**
     * Is 0 after the payload constructor, because a sub-range is copied into its own array.
     */
    private int dataOffset;

    /**
     * Equals data.length after the payload constructor, which getEncodedToken relies on when it
     * mixes the two.
     */
    private int dataLength;

    /* 
     * Copy of the payload, kept for tokens of type 3 and returned by computeChecksum().
     */
    private byte[] payload;

    /**
     * Used for marshal and unmarshal dumps only.
     */
    private Debug debug=new Debug();

    /**
     * Message table read by fixed index for error and debug text; index 19 is the highest one
     * read.
     */
    private static final String[] strings2;

    /**
     * Runs once before any instance exists, so the message table and the checksum prefix are ready
     * for every constructor and method.
     */
    static
    {
        // Decode the message strings
        String[] encoded = new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        String[] sa=new String[20];
        for (int i = 0; i < encoded.length; i++)
        {
            char[] ca=encoded[i].toCharArray();
            for (int j = 0; j < ca.length; j++)
            {
                int key;
                // The key repeats every five characters; for example, character 7 uses the key for
                // 7 % 5 = 2.
                switch (j % 5)
                {
                    case 0:
                        key=27;
                        break;
                    case 1:
                        key=15;
                        break;
                    case 2:
                        key=78;
                        break;
                    case 3:
                        key=121;
                        break;
                    default:
                        key=76;
                        break;
                }
                ca[j]=(char)(ca[j] ^ key);
            }
            // Interning makes entries with the same content share one String instance.
            sa[i]=new String(ca).intern();
        }
        strings2=sa;
        // Placed before the header both when the sender computes the checksum and when the
        // receiver recomputes it, so both sides must see the same bytes.
        tokenHeader=CryptoUtil.toBytes(13);
    }

    /**
     * Creates a token around the given payload.
     */
    protected Krb5WrapToken(int tokenType,
                            final byte[] data,
                            final int offset,
                            final int len, 
                            final MessageProp msgProp, 
                            final int seqNumber, 
                            final boolean confidential, 
                            final EncryptionKey encryptionKey,
                            final KerberosContextOptions options) throws GSSException
    {
        super(tokenType, msgProp, seqNumber, confidential, encryptionKey, options);
        // Rejected here, because the data.length checks below would otherwise fail with an
        // unchecked exception.
        if (data == null)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings2[12]); 
        }

        this.data = data;
        this.dataOffset = offset;
        this.dataLength = len;

        // True only when the whole array is the payload; the caller's array is then kept by
        // reference, so later changes to it show up in this token.
        if (offset == 0 && ((data.length - offset) == len))
        {
            // The whole array is the payload, so it is used as is
        }
        else
        {
            // Catches a range that runs past the end; for example, length 10 with offset 4 leaves
            // 6 bytes, so len 8 is refused.
            if ((data.length - offset) < len)
            {
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings2[11],
                                                new Integer[] { new Integer(data.length), new Integer(offset), new Integer(len) });
            }
            // Copies the range into its own array; for example, offset 2 and len 5 take bytes 2 to
            // 6, and the offset becomes 0.
            byte[] modData = new byte[len];
            System.arraycopy(data, offset, modData, 0, len);
            this.data = modData;
            this.dataOffset = 0;
        }

        // Only unwrapped tokens keep a second copy, which computeChecksum hands out.
        if (tokenType == 3)
        {
            payload = new byte[this.dataLength];
            System.arraycopy(this.data, this.dataOffset, payload, 0,
                             this.dataLength);
        }
    }

    /**
     * Creates a token without a payload.
     */
    protected Krb5WrapToken(int tokenType,
                            final MessageProp msgProp, 
                            final int seqNumber, 
                            final boolean confidential, 
                            final EncryptionKey encryptionKey,
                            final KerberosContextOptions options) throws GSSException
    {
        super(tokenType, msgProp, seqNumber, confidential, encryptionKey, options);
    }


    /*
     * Returns the stored payload copy; only tokens of type 3 have one.
     */
    @Override
    byte[] computeChecksum() throws GSSException
    {
        // Any type but 3 raises FAILURE carrying the type.
        if (tokenType == 3)
        {
            return payload;
        }
        I18NException.throwGSSException(GSSException.FAILURE, 0, strings2[10], 
                                        new Integer[] { new Integer(tokenType) });
        return null;
    }

    /**
     * Returns a WRAP token.
     */
    @Override
    byte[] getEncodedToken() throws GSSException
    {
        if (tokenType != 1)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings2[4], 
                                            new Integer[] { new Integer(tokenType) });
            return null;
        }

        try
        {
            // Logs the length and offset, then the raw payload bytes.
            if (debug.on(Debug.OPTS_CAT_MARSHAL))
            {
                debug.out(Debug.OPTS_CAT_MARSHAL, strings2[8]
                                 + dataLength + strings2[7] + 
                                 dataOffset + strings2[5]);
                debug.out(Debug.OPTS_CAT_MARSHAL, data);
            }

            // Build the output buffer
            ByteArrayOutputStream tokenOut = new ByteArrayOutputStream();

            // Build header
            byte[] header = buildHeader();

            // Encrypted part of the token: confounder + buffer + pad
            int ciphertextStart = Krb5WrapToken.tokenHeader.length + header.length + CHECKSUM_LENGTH;
            // Sized for prefix, header, 8-byte confounder, payload and one pad byte; for a 20-byte
            // payload that is ciphertextStart + 21.
            byte[] plaintext = new byte[ciphertextStart + data.length + 1];

            // Assemble plaintext part
            System.arraycopy(Krb5WrapToken.tokenHeader, 0, plaintext, 0, Krb5WrapToken.tokenHeader.length);
            System.arraycopy(header, 0, plaintext, Krb5WrapToken.tokenHeader.length , header.length);
            // The Confounder.bytes output fills the slot between the header and the payload.
            System.arraycopy(Confounder.bytes(CHECKSUM_LENGTH), 0, plaintext, Krb5WrapToken.tokenHeader.length + header.length, CHECKSUM_LENGTH);
            // The byte after the payload is then set to 1; the receiver drops exactly one trailing
            // byte.
            System.arraycopy(this.data, this.dataOffset, plaintext, ciphertextStart, this.dataLength);
            // Single padding byte
            plaintext[ciphertextStart + this.dataLength] = 1;

            // Keyed checksum over the whole plaintext
            byte[] hmac = computeHmac(encryptionKey, plaintext);

            // Encrypted sequence number, keyed with the checksum
            byte[] encryptedSeqNumber = new Checksum2(confidential, hmac, encryptionKey).encodeSequenceNumber(sequenceNumber);

            byte ciphertext[] = null;
            // Sets what feeds key derivation: the plain 4-byte big-end sequence number normally,
            // or the encoded sequence number under is2478Behavior; unwrapToken makes the same
            // choice, so both peers need the same setting.
            if (!GSSUtil.is2478Behavior()) 
            {
                byte[] seqBytes = new byte[4];
                Krb5Token.writeInt(sequenceNumber, seqBytes);
                ciphertext = encryptPayload(encryptionKey, seqBytes, 
                                            plaintext, msgProp.getPrivacy()); 
            } 
            else
            {
                ciphertext = encryptPayload(encryptionKey, encryptedSeqNumber, 
                                            plaintext, msgProp.getPrivacy());
            }
            
            // encryptPayload drops 12 leading bytes, so this check passes only when prefix plus
            // header take exactly 12 bytes and the cipher keeps the length.
            int ciphertextLength = CHECKSUM_LENGTH + data.length + 1;
            if (ciphertext.length != ciphertextLength) 
            {
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings2[9],
                                                new Integer[] { new Integer(ciphertext.length), new Integer(ciphertextLength) });
            } 

            // Field order is header, encoded sequence number, checksum, body; wrapToken then adds
            // the outer framing.
            tokenOut.write(header);
            tokenOut.write(encryptedSeqNumber);
            tokenOut.write(hmac);
            tokenOut.write(ciphertext);

            return wrapToken(tokenOut.toByteArray());
        }
        catch (GSSException gse)
        {
            // Rethrown unchanged to keep its major code; any other exception becomes FAILURE
            // carrying its text.
            throw gse;
        }
        catch (Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings2[6], new String[] { e.toString() });
        }

        return null;
    }

    /**
     * Unwraps the received token data into a new token.
     */
    @Override
    Krb5Token newInstance() throws GSSException
    {
        // Only received tokens of type 2 can be unwrapped.
        if (tokenType != 2)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings2[18],
                                            new Integer[] { new Integer(tokenType) });
        }

        if (debug.on(Debug.OPTS_CAT_UNMARSHAL))
        {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings2[19]
                              + dataLength + strings2[16] + 
                              dataOffset + strings2[17]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, data);
       }

        // Unwraps only the dataOffset to dataOffset + dataLength range.
        return unwrapToken(decodeToken(data, dataOffset, dataLength));
    }
 
    /**
     * Parses, decrypts and verifies a received token.
     */
    protected Krb5Token unwrapToken(final byte[] unwrapMe) throws GSSException
    {
        try
        {
            // First step is to parse and verify the header
            ParsedWrapToken parsedToken = parseToken(unwrapMe);

            // Decoded with the received checksum, which mirrors how the sender encoded it with its
            // computed checksum.
            int seqNumber = new Checksum2(confidential, parsedToken.getChecksum(), encryptionKey)
                                .decodeSequenceNumber(parsedToken.getData());

            boolean confidentiality = true;
            byte[] ciphertext = null;
            int tokenId = parsedToken.getTokenId();
            // Id 7 marks an encrypted body, id 9 a clear body, and any other id is refused with
            // BAD_QOP.
            if (tokenId == 7)
            {
                confidentiality = true;
                if (!GSSUtil.is2478Behavior())
                {
                    byte[] seqBytes = new byte[4];
                    Krb5Token.writeInt(seqNumber, seqBytes);
                    ciphertext = cipherData(encryptionKey, seqBytes, parsedToken.getPayload());
                } 
                else 
                {
                    // Under is2478Behavior, the encoded sequence bytes from the token feed key
                    // derivation, as the sender's encryptedSeqNumber did.
                    ciphertext = cipherData(encryptionKey, parsedToken.getData(), parsedToken.getPayload());
                }
            }
            else if (tokenId == 9)
            {
                ciphertext = parsedToken.getPayload();
                confidentiality = false;
            }
            else
            {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings2[1], 
                                                new Integer[] { new Integer(tokenId) });
            }

            // Strip off the confounder and the padding byte
            byte[] userData = new byte[ciphertext.length - CHECKSUM_LENGTH - 1];
            // Skips the 8-byte confounder and drops the pad byte; a 29-byte body yields 20 bytes,
            // and a clear body under 9 bytes gives a negative size, which the catch below reports
            // as FAILURE.
            System.arraycopy(ciphertext, CHECKSUM_LENGTH, userData, 0, userData.length);

            // Recompute the checksum and compare it with the one in the token
            byte[] header = parsedToken.getHeader();
            // Rebuilds the sender's plaintext layout of prefix, header and body, so any change to
            // the header or body alters the checksum.
            byte[] message = new byte[Krb5WrapToken.tokenHeader.length + header.length + ciphertext.length];
            System.arraycopy(Krb5WrapToken.tokenHeader, 0, message, 0, Krb5WrapToken.tokenHeader.length);
            System.arraycopy(header, 0, message, Krb5WrapToken.tokenHeader.length, header.length);
            System.arraycopy(ciphertext, 0, message, Krb5WrapToken.tokenHeader.length + header.length, ciphertext.length);

            byte[] computedHmac = computeHmac(encryptionKey, message); 
            // Compares the whole arrays, so a checksum that differs in length or in any byte gives
            // BAD_MIC.
            if (! MessageDigest.isEqual(computedHmac, parsedToken.getChecksum()))
            {
                I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings2[2]);
            }

            // Privacy follows the token id, true for 7 and false for 9.
            MessageProp msgProp = new MessageProp(false);
            msgProp.setPrivacy(confidentiality);

            // The result is a type 3 token over the recovered bytes, carrying the decoded sequence
            // number and the options algorithmFor picks for this id and key.
            return new Krb5WrapToken(3, userData, 0, userData.length, 
                                     msgProp, seqNumber, 
                                     confidential, encryptionKey, algorithmFor(tokenId, encryptionKey));
        }
        catch (GSSException gse)
        {
            throw gse;
        }
        catch (Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings2[3], new String[] { e.toString() });
        }

        return null;
    }


    // --------------------------- Utility routines -------------------------------------------


    // Strips the salt and header and encrypts the rest when privacy is requested
    private byte[] encryptPayload(final EncryptionKey key, final byte[] seqBytes, final byte[] plaintext, final boolean privacy) throws Exception
    {
        // Drops the first 12 bytes of the plaintext, which the checksum covered but which are not
        // sent as body.
        int prefixLength = 12;
        byte[] output = new byte[plaintext.length - prefixLength];
        System.arraycopy(plaintext, prefixLength, output, 0, output.length);

        // Integrity only: nothing to encrypt
        if (! privacy)
        {
            // Without privacy the body goes out in the clear; the checksum still protects it.
            return output;
        }

        // Encrypts with a key derived from the sequence bytes, so each sequence number gets its
        // own key.
        return CryptoUtil.cipher(deriveKey(key, seqBytes), output, 0, output.length, true); 
    }

    // Decrypts confounder, payload and padding
    private byte[] cipherData(final EncryptionKey key, final byte[] checksum, final byte[] ciphertext) throws Exception
    {
        // Decrypts with the same derivation the sender used, so the receiver must pick the same
        // sequence bytes.
        byte[] output = CryptoUtil.cipher(deriveKey(key, checksum), ciphertext, 0, ciphertext.length, false);

        // Nine bytes are 8 of confounder plus 1 pad byte, the length of a body with an empty
        // payload.
        int minLength = 9;
        if (output.length < minLength)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings2[0],
                                            new Integer[] { new Integer(output.length), new Integer(minLength)});
        }
        return output;
    }

    /**
     * Flips the top four bits of each key byte, so 0x3A becomes 0xCA, then keeps the key type and
     * version for the derived key.
     */
    private byte[] deriveKey(final EncryptionKey key, final byte[] checksum) throws Exception
    {
        byte[] rawKey = key.getBytes();
        byte[] output = new byte[rawKey.length];
        for (int i = 0; i < rawKey.length; i++)
        {
            output[i] = (byte) ((rawKey[i] ^ PAD_MASK) & 0xff);
        }

        EncryptionKey derivationKey = new EncryptionKey(output, key.getKeyType(), key.getKeyVersionNumber());

        // Derives from the masked key and the given sequence bytes, starting at offset 0 of those
        // bytes.
        return new KeyCipher(derivationKey, checksum, 0).derive();
    }

    private byte[] computeHmac(final EncryptionKey key, final byte[] input) throws Exception
    {
        // First step is to compute a digest over the input
        byte[] digest = MessageDigest.getInstance(strings2[14]).digest(input);

        // Then a keyed MAC over the digest
        Mac mac = Mac.getInstance(strings2[13]);
        // The inner call over the raw key bytes and SIGNING_CONSTANT yields the key for the outer
        // call over the digest.
        byte[] hmac = CryptoUtil.hmac(mac, CryptoUtil.hmac(mac, key.getBytes(), CryptoUtil.SIGNING_CONSTANT), digest); 

        // And we return the first 8 bytes of the result
        if (hmac.length > CHECKSUM_LENGTH)
        {
            // Keeps the first 8 bytes, so a 20-byte result is cut to 8.
            byte[] tempHmac = new byte[CHECKSUM_LENGTH];
            System.arraycopy(hmac, 0, tempHmac, 0, CHECKSUM_LENGTH);
            hmac = tempHmac;
        }
        else if (hmac.length != CHECKSUM_LENGTH)
        {
            // A result shorter than 8 bytes raises FAILURE; an exact 8 is used as is.
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings2[15],
                                            new Integer[] { new Integer(hmac.length), new Integer(CHECKSUM_LENGTH) });
        }
       return hmac;
    }
 }
