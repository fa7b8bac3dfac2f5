/*
 * Turns a 32-bit GSS sequence number into the 8-byte sequence field of a Krb5 token and back,
 * choosing the treatment from the key's encryption type. Every path starts from the same block:
 * the number little-endian in bytes 0-3, and, in the encrypt path, bytes 4-7 holding a direction
 * filler. Etype 16 goes through the DES3 helper, etypes 17 and 18 pass the block through
 * unchanged, and any other etype uses a DES CBC cipher with the first 8 bytes of the caller's base
 * key as IV. Failures surface as GSSException with message keys from the masked string table.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

/**
 * Handles encoding/decoding Krb5 sequence numbers.
**/

class SequenceNumberCodec {

  private Debug debug = new Debug();
  private HexDumpEncoder hexEncoder = new HexDumpEncoder();
  /**
   * Message keys and the cipher transformation names, unmasked once at class load; code refers to
   * them only by index.
   */
  private static final String[] strings = {
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode("")
  };

  // Removes the per-character XOR mask from a message key
  private static String decode(String encoded) {
    // Each character is XORed with one of five masks picked by its index mod 5, so the mask
    // pattern repeats every five characters; interning lets equal keys share one instance.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 63;
          break;
        case 1:
          mask = 119;
          break;
        case 2:
          mask = 14;
          break;
        case 3:
          mask = 72;
          break;
        default:
          mask = 29;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  byte[] encryptSequenceNumber(int sequence,
                               boolean senderIsInitiator,
                               byte[] baseKey,
                               EncryptionKey key)  throws GSSException {
    try  {

      // Worked example: sequence 0x01020304 from the initiator yields 04 03 02 01 00 00 00 00, and
      // from the acceptor yields 04 03 02 01 FF FF FF FF.
      byte[] outBuf = new byte[8];
      Krb5Token.writeIntLE(sequence, outBuf, 0);
      byte fillerByte = (senderIsInitiator?Krb5Token.ZERO_BYTE:Krb5Token.FF_BYTE);
      for (int i=4; i < outBuf.length; i++)  {
        outBuf[i] = fillerByte;
      }

      debug.out(Debug.OPTS_CAT_MARSHAL,
        strings[4] + sequence);
      debug.out(Debug.OPTS_CAT_MARSHAL, outBuf);
      Cipher seqNumCipher = null;
      byte[] retVal = null;
      // des3-cbc-sha1-kd
      if (key.getEType() == 16)  {
        // For DES3 the base key acts as the IV source; des3Encrypt copies only its first 8 bytes.
        retVal = des3Encrypt(outBuf, key.getBytes(), baseKey,
                             Cipher.ENCRYPT_MODE);
      } else if (key.getEType() == 17 ||
                 key.getEType() == 18)  {
        // No encryption is done for AES
        retVal = outBuf;
      } else  {
        seqNumCipher =
          Cipher.getInstance(strings[2]);
        // Only bytes 0-7 of baseKey are used as IV, so baseKey must hold at least 8 bytes or the
        // spec constructor throws.
        IvParameterSpec ivSpec = new IvParameterSpec(baseKey, 0, 8);
        seqNumCipher.init(Cipher.ENCRYPT_MODE,
                          Krb5Token.makeDesKey(key.getBytes()),
                          ivSpec,
                          new SecureRandom());

        /* Encrypt Sequence Number */
        retVal = seqNumCipher.doFinal(outBuf);
      }
      // Every branch must yield exactly one DES block, the fixed width of the sequence field in
      // the token.
      if (retVal.length != Krb5Token.DES_BLOCK_LEN)  {
        I18NException.throwGSSException(
          GSSException.FAILURE, 0,
          strings[3],
          new Integer[] {new Integer(retVal.length),
                         new Integer(Krb5Token.DES_BLOCK_LEN)});
      }

      debug.out(Debug.OPTS_CAT_MARSHAL,
          strings[1] + hexEncoder.encode(retVal));

      return (retVal);

    } catch (Exception e)  {
      // Reached by any exception from the block above, so the caller sees a FAILURE status.
      I18NException.throwGSSException(
        GSSException.FAILURE, 0,
        strings[5], new String[] {e.toString()});
      return (null);
    }
  }

  /**
   * Unlike encryptSequenceNumber, no direction filler is written here: bytes 4-7 stay zero
   * whatever senderIsInitiator says, and no etype changes the bytes returned.
   */
  byte[] makeSequenceNumber(int sequence,
      boolean senderIsInitiator,
      EncryptionKey key)  throws GSSException {

    byte[] outBuf = new byte[8];
    Krb5Token.writeIntLE(sequence, outBuf, 0);

    // The etype only decides whether the block is logged.
    if ((key.getEType() == 17) ||
        (key.getEType() == 18)) {

        debug.out(Debug.OPTS_CAT_MARSHAL, strings[0] + hexEncoder.encode(outBuf));
    }

    return (outBuf);
  }

  int decryptSequenceNumber(byte[] encryptedSequenceNumber,
                            boolean initiatorIsLocal,
                            byte[] baseKey,
                            EncryptionKey key)  throws GSSException {
    try  {

      // Works on a copy, so the caller's token bytes are never handed to the cipher or returned.
      byte[] inBuf = new byte[encryptedSequenceNumber.length];
      System.arraycopy(encryptedSequenceNumber, 0, inBuf, 0,
                       encryptedSequenceNumber.length);

      Cipher seqNumCipher = null;
      byte[] plainSeq = null;
      // des3-cbc-sha1-kd
      if (key.getEType() == 16)  {
        plainSeq = des3Encrypt(inBuf, key.getBytes(), baseKey,
                               Cipher.DECRYPT_MODE);
      } else if (key.getEType() == 17 ||
                 key.getEType() == 18)  {
        // No decryption is done for AES
        plainSeq = inBuf;
      } else  {
        seqNumCipher =
          Cipher.getInstance(strings[12]);
        IvParameterSpec ivSpec = new IvParameterSpec(baseKey, 0, 8);
        seqNumCipher.init(Cipher.DECRYPT_MODE,
                          Krb5Token.makeDesKey(key.getBytes()),
                          ivSpec,
                          new SecureRandom());
        plainSeq = seqNumCipher.doFinal(inBuf);
      }
      // A decrypted field of any length but 8 is rejected before the filler and integer are read
      // from it.
      if (plainSeq.length != Krb5Token.DES_BLOCK_LEN)  {
        I18NException.throwGSSException(
          GSSException.FAILURE,
          0,
          strings[10],
          new Integer[] {new Integer(plainSeq.length),
                         new Integer(Krb5Token.DES_BLOCK_LEN)});
      }

      debug.out(Debug.OPTS_CAT_UNMARSHAL,
                strings[14] + hexEncoder.encode(plainSeq));

      // the filler was written by the peer, so it is the opposite of the local side's
      byte fillerByte = (initiatorIsLocal?Krb5Token.FF_BYTE:Krb5Token.ZERO_BYTE);
      // A mismatch in any of bytes 4-7 is reported as BAD_MIC rather than yielding a sequence
      // number.
      for (int i = 4; i < 8; i++) {
        if (plainSeq[i] != fillerByte) {
          I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                                          strings[15]);
        }
      }
      // Only bytes 0-3 are read as the little-endian sequence number; the filler has already been
      // checked.
      int sequence = Krb5Token.readIntLE(plainSeq);
      debug.out(Debug.OPTS_CAT_UNMARSHAL,
                strings[13] + sequence);
      return sequence;

    } catch (Exception e)  {
      I18NException.throwGSSException(
        GSSException.FAILURE, 0,
        strings[11], new String[] {e.toString()});
      return -1;
    }
  } 

  /**
   * Reads the plain sequence field that AES tokens carry; unlike decryptSequenceNumber it applies
   * no cipher and does not check bytes 4-7.
   */
  int verifySequenceNumber(byte[] plainSequence,
          boolean initiatorIsLocal,
          EncryptionKey key)  throws GSSException {
    try  {
      byte[] inBuf = new byte[plainSequence.length];
      System.arraycopy(plainSequence, 0, inBuf, 0,
              plainSequence.length);

      // plainSeq is assigned only for etypes 17 and 18.
      byte[] plainSeq = null;
      // no decryption required for AES
      if ((key.getEType() == 17) ||
         (key.getEType() == 18)) {
        plainSeq = inBuf;
      }

      if (plainSeq.length != Krb5Token.DES_BLOCK_LEN)  {
        I18NException.throwGSSException(
          GSSException.FAILURE,
          0,
          strings[7],
          new Integer[] {new Integer(plainSeq.length),
             new Integer(Krb5Token.DES_BLOCK_LEN)});
      }

      debug.out(Debug.OPTS_CAT_UNMARSHAL,
              strings[6] + hexEncoder.encode(plainSeq));

      int sequence = Krb5Token.readIntLE(plainSeq);
      debug.out(Debug.OPTS_CAT_UNMARSHAL,
               strings[8] + sequence);
      return sequence;

    } catch (Exception e)  {
      I18NException.throwGSSException(
       GSSException.FAILURE, 0,
       strings[9], new String[] {e.toString()});
      return -1;
    }
  }

  /*
   * Implements the GSS_DES3_Encrypt function for Sequence Numbers
   */
  private byte[] des3Encrypt(byte[] data,  byte[] the_key,
                             byte[] the_ivec, int the_direction)
                             throws Exception {

    // The IV source must cover a full DES block; a shorter array is rejected before any copying.
    if (the_ivec.length < Krb5Token.DES_BLOCK_LEN)  {
      I18NException.throwGSSException(
        GSSException.FAILURE,
        0,
        strings[16],
        new Integer[] {new Integer(the_ivec.length),
                       new Integer(Krb5Token.DES_BLOCK_LEN)});
    }

    // Copying exactly one block lets a longer base key be passed in while only its leading 8 bytes
    // reach the DES3 routine.
    byte[] newIV = new byte[Krb5Token.DES_BLOCK_LEN];
    System.arraycopy(the_ivec, 0, newIV, 0, newIV.length);
    return (Des3EType.des3encrypt(data, newIV, the_key, the_direction));

  }
}
