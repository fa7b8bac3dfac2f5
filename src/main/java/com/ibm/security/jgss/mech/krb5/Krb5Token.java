package com.ibm.security.jgss.mech.krb5;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * This is an krb5-token base class.
**/

abstract class Krb5Token 
{
    private static final String[] strings = {
      decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode("")
    };

    static final byte[] FF_PAIR = {(byte)-1, (byte)-1};
    static final byte ZERO_BYTE = (byte)0x0;
    static final byte FF_BYTE = (byte)-1;
    static final int FLAG_NONE = 0;
    static final int ID_2 = 2;
    static final int INT_SIZE = 4;
    static final int ID_6 = 6;

    protected static byte[] FLAG_ONE = {0x1};
    protected static byte[] FLAG_TWO = {0x2};
    protected static byte[] FLAG_FOUR = {0x4};

    static final int FLAG_VALUE_ONE = 1;

    static final int SIZE_2 = 2;
    static final int SIZE_3 = 3;

    static final int DES_BLOCK_LEN = 8;
    static final int CONFOUNDER_LEN = 8;
    static final int CHECKSUM_LEN = 8;
    static final int KEY_LEN_16 = 16;

    protected static Debug debug = new Debug();

    protected EncryptionKey key = null;

    protected static final int TAG_A = 0x0f;
    protected static final int TAG_B = 0;
    protected static final int TAG_C = 0x0d;
    protected static final int TAG_D = 0;
    protected static final int TAG_E = 0;
    protected static final int TAG_F = 0x16;
    protected static final int TAG_G = 0x17;
    protected static final int TAG_H = 0x18;
    protected static final int TAG_I = 0x19;

  Krb5Token()  {
  }

  // Removes the per-character XOR mask from a message key
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 14;
          break;
        case 1:
          mask = 24;
          break;
        case 2:
          mask = 98;
          break;
        case 3:
          mask = 81;
          break;
        default:
          mask = 62;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  abstract byte[] getEncodedToken() throws GSSException;

  abstract Krb5Token newInstance() throws GSSException;

  // returns a mech framed token
  byte[] wrapToken(byte[] theToken) throws GSSException  {
    TokenHeader tokenHeader = new TokenHeader(
	GSSManagerImpl.MECH_TYPE_KRB5, theToken);
    return (tokenHeader.asn1Encode());
  }

  /*
   * returns the individual token; throws if this isn't
   * a Krb5 mech token
   */
  static byte[] unwrapToken(byte[] implToken,
                            int startOffset, int len)
                            throws GSSException {
    try  {
      byte[] tmp = new byte[len];
      System.arraycopy(implToken, startOffset, tmp, 0, len);
      TokenHeader tHdr = new TokenHeader(tmp, true);
      Oid oid = tHdr.getMechanism();
      if (!oid.equals(GSSManagerImpl.MECH_TYPE_KRB5))  {
        I18NException.throwGSSException(
          GSSException.DEFECTIVE_TOKEN, 0,
          strings[9], 
          new String[] {oid.toString(),
                        GSSManagerImpl.MECH_TYPE_KRB5.toString()});
      }
      return (tHdr.getMechToken());
    } catch (GSSException e)  {
      throw e;
    } catch (Exception e)  {
      I18NException.throwGSSException(
        GSSException.FAILURE, 0,
        strings[8], new String[] {e.toString()});
      return (null);
    }
  }

  /*
   * Input stream is assumed to contain Kerberos v5 Mechanism token.
   */
  static byte[] unwrapTokenStream(InputStream is)
      throws GSSException  {
    try  {
      TokenHeader tHdr = new TokenHeader(is, true);
      Oid oid = tHdr.getMechanism();
      if (!oid.equals(GSSManagerImpl.MECH_TYPE_KRB5))  {
        I18NException.throwGSSException(
          GSSException.DEFECTIVE_TOKEN, 0,
          strings[3],
          new String[] {oid.toString(),
                        GSSManagerImpl.MECH_TYPE_KRB5.toString()});
      }
      return (tHdr.getMechToken());
    } catch (GSSException e)  {
      throw e;
    } catch (Exception e)  {
      I18NException.throwGSSException(
        GSSException.FAILURE, 0,
        strings[2], new String[] {e.toString()});
      return (null);
    }
  }

// ===================
// Utilities
// ===================

  /**
   * Converts (up to) the specified int into a by array of the specified 
   * length. If the specified length is greater than 4, it is reset to 
   * 4. This is an unsigned conversion.
   *
   * @param len length of byte array to produce.
   * @return the converted int as a byte array 
   */
  static byte[] intToBytes(int theInt, int len)
  {
    if (len > INT_SIZE || len < 0)
    {
      len = INT_SIZE;
    }
    if (len == 0)
        return null;
    byte[] result = new byte[len];
    int idx = 0;
    do {
       result[idx] = (byte)(theInt & 0xff);
       theInt >>>= 8;
    } while ( ++idx < len);
    return result;
  }

  /**
   * Converts int (4 bytes) into a by array of length 4.
   *
   * @return the converted int as a byte array 
   */
  static byte[] intToBytes(int theInt)
  {
    return intToBytes(theInt, 4);
  }

  /**
   * Converts int (4 bytes) into a byte array beginning 
   * with specified index.
   */
  static void writeIntLE(int theInt, byte[] target, int index)
  {
    int idx = 0;
    do{
      target[idx+index] = (byte)(theInt & 0xff);
      theInt >>>= 8;
    } while (++idx < 4);
    
  }

  /**
   * Converts byte array into a little-endian int.
   * length 4.
   *
   * @return the converted int
   */
  static int readIntLE(byte[] theBytes)
  {
    int answer = 0;
    int idx = INT_SIZE;

    do {
        answer <<= 8;
        answer |= theBytes[--idx] & 0xff;
    } while ( idx > 0 );

    return answer;
  }

  /**
   * Converts up to the first len bytes of the array into a little-endian
   * int. If the specified length is greater than 4, it is reset to 
   * 4; a negative length yields 0.
   *
   * @param len number of bytes to convert.
   * @return the converted int
   */
  static int bytesToIntLE(byte[] theBytes, int len)
  {

    int idx;

    if (len > 4)
    {
      len = INT_SIZE;
    } else if ( len < 0){
      return 0;
    }

    int answer = 0;
    idx = len;

    while (--idx >= 0) {
        answer <<= 8;
        answer |= theBytes[idx] & 0xff;
    }

    return answer;
  }

  /**
   * Creates a DES key from the raw key bytes
   */ 
  static SecretKey makeDesKey(byte[] keyBytes) throws GSSException  {

    try  {
      return SecretKeyFactory.getInstance(strings[5]).generateSecret(
                new DESKeySpec(keyBytes));
    }  catch (Exception e)  {
       I18NException.throwGSSException(
         GSSException.FAILURE, 0,
         strings[4], new String[] {e.toString()});
       return (null);
    }
  }

  /**
   * Creates an AES key from the raw key bytes
   */
  static SecretKey makeAesKey(byte[] keyBytes) throws GSSException  {

    try  {
      return SecretKeyFactory.getInstance(strings[7]).generateSecret(
                new AESKeySpec(keyBytes));
    }  catch (Exception e)  {
       I18NException.throwGSSException(
         GSSException.FAILURE, 0,
         strings[6], new String[] {e.toString()});
       return (null);
    }
  }

  // Write out an (signed) int using network byte order
  static void writeIntBE(int value, byte[] target)  {

    if (target == null)  {
      I18NException.throwIllegalArgumentException(
        strings[11]);
    }

    if (target.length < 4)  {
      I18NException.throwIllegalArgumentException(
        strings[10], new Integer[] {new Integer(4)});
    }

    target[0] = (byte)((value >>> 24) & 0xFF);
    target[1] = (byte)((value >>> 16) & 0xFF);
    target[2] = (byte)((value >>> 8) & 0xFF);
    target[3] = (byte)((value >>> 0) & 0xFF);
  }

  // Read in an (signed) int using network byte order
  static int readIntBE(byte[] source)  {
    if (source == null)  {
      I18NException.throwIllegalArgumentException(
        strings[0]);
    }

    if (source.length < 4)  {
      I18NException.throwIllegalArgumentException(
        strings[1], new Integer[] {new Integer(4)});
    }

    return (((source[0] & 0xFF) << 24) |
            ((source[1] & 0xFF) << 16) |
            ((source[2] & 0xFF) << 8) |
            ((source[3] & 0xFF) << 0));        
  }
}
