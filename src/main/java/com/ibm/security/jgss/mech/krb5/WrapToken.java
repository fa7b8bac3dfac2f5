/*
 * Frames and parses the header of Kerberos GSS wrap tokens and picks which concrete token class
 * handles a message. The factories fromBytes and fromStream read the QOP from a MessageProp, turn
 * it into a KerberosContextOptions through selectType, and build the matching token class from it.
 * Subclasses share the state checked and stored by the constructor, and they supply handleData and
 * build. writeTo emits the header from buildHeader, and parseToken reads that header back along
 * with a sequence field and a trailer. The messages table is filled once in the static initializer
 * and supplies the message for each error raised here.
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

abstract class WrapToken extends Krb5Token {
   /**
    * Two-byte marker that starts every header written by buildHeader and that parseToken requires
    * byte for byte.
    */
   protected static final byte[] tokenId = new byte[]{1, 1};
   /**
    * Four 0xFF bytes that close the header; parseToken skips over them without checking their
    * value.
    */
   protected static final byte[] filler = new byte[]{-1, -1, -1, -1};
   /**
    * Stored by the constructor and handed out by getOffset; nothing else in this class reads it.
    */
   protected int offset;
   protected KerberosContextOptions keyInfo;
   protected MessageProp messageProp;
   protected EncryptionKey encryptionKey;
   /**
    * Starts true, but both constructors overwrite it with the caller's value.
    */
   protected boolean confidential = true;
   /**
    * Payload and checksum stay null unless the eight-argument constructor supplies them; the
    * getters hand them out only for token kind 3.
    */
   protected byte[] payload = null;
   protected byte[] checksum = null;
   /**
    * One of 1, 2 or 3, as checked in the constructor; only kind 3 unlocks the payload, checksum
    * and size getters.
    */
   protected int tokenKind;
   private static Debug debug = new Debug();
   private static final String[] messages;

   /**
    * Builds an in-memory token. The QOP in msgProp picks the option type: types 2 and 5 go to
    * KerberosWrapToken, type 4 goes to WrapTokenData, and any other type raises BAD_QOP.
    */
   static WrapToken fromBytes(int type, byte[] buf, int offset, int len, MessageProp msgProp, int qop, boolean confidential, EncryptionKey keys) throws GSSException {
      KerberosContextOptions keyInfo = selectTypeForProp(msgProp, keys);

      try {
         switch(keyInfo.getType()) {
         case 2:
         case 5:
            return new KerberosWrapToken(type, buf, offset, len, msgProp, qop, confidential, keys, keyInfo);
         case 4:
            return new WrapTokenData(type, buf, offset, len, msgProp, qop, confidential, keys, keyInfo);
         default:
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[4], new Integer[]{new Integer(keyInfo.getType())});
            return null;
         }
      } catch (GSSException e) {
         throw e;
      }
   }

   /**
    * Uses the same dispatch as fromBytes, but the chosen classes read the token from the stream
    * instead of from a buffer.
    */
   static WrapToken fromStream(int type, InputStream is, MessageProp msgProp, int qop, boolean confidential, EncryptionKey keys) throws GSSException {
      KerberosContextOptions keyInfo = selectTypeForProp(msgProp, keys);

      try {
         switch(keyInfo.getType()) {
         case 2:
         case 5:
            return new KerberosWrapTokenStream(type, is, msgProp, qop, confidential, keys, keyInfo);
         case 4:
            return new WrapTokenStreamData(type, is, msgProp, qop, confidential, keys, keyInfo);
         default:
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[0], new Integer[]{new Integer(keyInfo.getType())});
            return null;
         }
      } catch (GSSException e) {
         throw e;
      }
   }

   /**
    * Maps a QOP to an option pair. QOP 0 lets the key decide: etype 16 gives (5, 8), an RC4-HMAC
    * etype gives (4, 7), and any other etype gives (2, 6). A nonzero QOP must be 5, 2 or 4; it
    * keeps its value and is paired with 8, 6 or 7. For example, QOP 4 yields (4, 7) whatever the
    * key's etype is. Any other QOP raises BAD_QOP.
    */
   static KerberosContextOptions selectType(int type, EncryptionKey keys) throws GSSException {
      KerberosContextOptions keyInfo = null;

      try {
         if (type == 0) {
            // Keys are needed only on the QOP 0 path, because the explicit QOP branch below never
            // reads the key.
            if (keys == null) {
               I18NException.throwGSSException(GSSException.FAILURE, 0, messages[9]);
            }

            int etype = keys.getEType();
            if (etype == 16) {
               keyInfo = new KerberosContextOptions(5, 8);
            } else if (EncryptedData.isRc4HMacEncType(etype)) {
               keyInfo = new KerberosContextOptions(4, 7);
            } else {
               keyInfo = new KerberosContextOptions(2, 6);
            }

            debug.out(Debug.OPTS_CAT_MARSHAL, messages[10] + keyInfo + messages[11] + etype);
            return keyInfo;
         }

         int integToken = 0;
         if (type == 5) {
            integToken = 8;
         } else if (type == 2) {
            integToken = 6;
         } else if (type == 4) {
            integToken = 7;
         } else {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[13], new Integer[]{new Integer(type)});
         }

         keyInfo = new KerberosContextOptions(type, integToken);
         debug.out(Debug.OPTS_CAT_MARSHAL, messages[12] + keyInfo);
      } catch (GSSException e) {
         throw e;
      }

      return keyInfo;
   }

   /**
    * Guards both factories, so a missing MessageProp is reported as BAD_QOP before its QOP is
    * read.
    */
   private static KerberosContextOptions selectTypeForProp(MessageProp msgProp, EncryptionKey keys) throws GSSException {
      try {
         if (msgProp == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[6]);
         }
      } catch (GSSException e) {
         throw e;
      }

      return selectType(msgProp.getQOP(), keys);
   }

   /**
    * Checks every argument before any field is written. The type must be 1, 2 or 3, and keys,
    * msgProp and keyInfo must be present. A bad type or missing keys raises FAILURE, while a
    * missing msgProp or keyInfo raises BAD_QOP.
    */
   protected WrapToken(int type, MessageProp msgProp, int offset, boolean confidential, EncryptionKey keys, KerberosContextOptions keyInfo) throws GSSException {
      try {
         if (type == 1 || type == 2 || type == 3) {
            this.tokenKind = type;
         } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[17], new Integer[]{new Integer(type)});
         }

         if (keys == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[16]);
         }

         if (msgProp == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[15]);
         }

         if (keyInfo == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[14]);
         }
      } catch (GSSException e) {
         throw e;
      }

      this.messageProp = msgProp;
      this.keyInfo = keyInfo;
      this.offset = offset;
      this.confidential = confidential;
      this.encryptionKey = keys;
   }

   /**
    * For tokens whose payload and checksum are already known; it runs the same checks through the
    * first constructor before storing them.
    */
   protected WrapToken(int type, MessageProp msgProp, int offset, boolean confidential, EncryptionKey keys, byte[] payload, byte[] checksum, KerberosContextOptions keyInfo) throws GSSException {
      this(type, msgProp, offset, confidential, keys, keyInfo);
      this.payload = payload;
      this.checksum = checksum;
   }

   /**
    * Lays out tokenId, then the bytes of keyInfo.toBytes(), then filler. parseToken reads the
    * middle field as two bytes, so the two methods agree only when toBytes yields two bytes, which
    * gives an 8-byte header.
    */
   protected byte[] buildHeader() throws GSSException {
      byte[] size = this.keyInfo.toBytes();
      byte[] header = new byte[tokenId.length + size.length + filler.length];
      System.arraycopy(tokenId, 0, header, 0, tokenId.length);
      System.arraycopy(size, 0, header, tokenId.length, size.length);
      System.arraycopy(filler, 0, header, tokenId.length + size.length, filler.length);
      return header;
   }

   /**
    * Rejects a null stream with IllegalArgumentException, then appends a header rebuilt from
    * keyInfo on each call.
    */
   protected void writeTo(ByteArrayOutputStream bos) throws GSSException {
      if (bos == null) {
         I18NException.throwIllegalArgumentException(messages[1]);
      }

      byte[] header = this.buildHeader();
      bos.write(header, 0, header.length);
   }

   /**
    * Reads an 8-byte header, an 8-byte sequence field and a trailer, and returns them with the
    * kind found in the header. A token id that does not match raises DEFECTIVE_TOKEN. Kind 5 takes
    * a 20-byte trailer and any other kind takes 8 bytes. So a kind 5 token needs at least
    * 2+2+4+8+20 = 36 bytes, and other kinds need 24.
    */
   protected ParsedToken parseToken(byte[] buf) throws Exception {
      int pos = 0;
      // The first 8 bytes hold the token id, the type and the filler; they are parsed in place below.
      byte[] dir = new byte[8];
      System.arraycopy(buf, pos, dir, 0, 8);
      byte[] fieldBytes = new byte[tokenId.length];

      try {
         System.arraycopy(buf, pos, fieldBytes, 0, tokenId.length);
         if (!Arrays.equals(fieldBytes, tokenId)) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[3]);
         }
      } catch (Exception e) {
         throw e;
      }

      pos += tokenId.length;
      fieldBytes = new byte[2];
      System.arraycopy(buf, pos, fieldBytes, 0, 2);
      pos += 2;
      int tokenKind = KerberosContextOptions.parseType(fieldBytes);
      // The filler is skipped, not compared with the expected bytes.
      pos += filler.length;
      byte[] endSeqNum = new byte[8];
      System.arraycopy(buf, pos, endSeqNum, 0, 8);
      pos += 8;
      byte[] trailer = null;
      int trailLen;
      if (tokenKind == 5) {
         trailLen = 20;
      } else {
         trailLen = 8;
      }

      try {
         // This check covers only the trailer; the copies above already need at least 16 bytes in
         // buf.
         if (pos + trailLen > buf.length) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2]);
         }
      } catch (Exception e) {
         throw e;
      }

      trailer = new byte[trailLen];
      System.arraycopy(buf, pos, trailer, 0, trailLen);
      pos += trailer.length;
      return new ParsedToken(tokenKind, dir, endSeqNum, trailer);
   }

   /**
    * Works only for kind 3 tokens; other kinds raise UNAVAILABLE with the kind as the message
    * argument. It returns null when no payload was supplied.
    */
   byte[] getPayload() throws GSSException {
      try {
         if (this.tokenKind != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[8], new Integer[]{new Integer(this.tokenKind)});
         }
      } catch (GSSException e) {
         throw e;
      }

      return this.payload;
   }

   int getOffset() {
      return this.offset;
   }

   MessageProp getMessageProp() {
      return this.messageProp;
   }

   /**
    * Follows the same kind 3 rule as getPayload and returns null when no checksum was supplied.
    */
   byte[] getChecksum() throws GSSException {
      try {
         if (this.tokenKind != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[7], new Integer[]{new Integer(this.tokenKind)});
         }
      } catch (GSSException e) {
         throw e;
      }

      return this.checksum;
   }

   /**
    * Follows the same kind 3 rule; the value returned is the option type held in keyInfo.
    */
   int getTokenSize() throws GSSException {
      try {
         if (this.tokenKind != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[5], new Integer[]{new Integer(this.tokenKind)});
         }
      } catch (GSSException e) {
         throw e;
      }

      return this.keyInfo.getType();
   }

   abstract void handleData(byte[] data, int offset, int len) throws GSSException;

   abstract byte[] build() throws GSSException;

   // Decodes the message keys used with I18NException.
   static {
      // Holds 18 entries, which matches the indexes 0 to 17 used by the methods above.
      String[] ms = new String[18];

      for(int index = 0; index < ms.length; ++index) {
         String mx = "";
         char[] cs = mx.toCharArray();

         for(int i = 0; i < cs.length; ++i) {
            switch(i % 5) {
            case 0:
               cs[i] = (char)(cs[i] ^ 60);
               break;
            case 1:
               cs[i] = (char)(cs[i] ^ 87);
               break;
            case 2:
               cs[i] = (char)(cs[i] ^ 45);
               break;
            case 3:
               cs[i] = (char)(cs[i] ^ 100);
               break;
            default:
               cs[i] = (char)(cs[i] ^ 117);
            }
         }

         mx = new String(cs);
         ms[index] = mx.intern();
      }

      messages = ms;
   }
}
