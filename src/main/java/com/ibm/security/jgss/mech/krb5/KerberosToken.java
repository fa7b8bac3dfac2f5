/*
 * Builds and reads the Kerberos messages carried in GSS context tokens: an AP-REQ, an AP-REP or a
 * KRB-ERROR, chosen by the state field. On the sending side, getEncodedToken writes a 2-byte token
 * ID followed by the DER encoding. For a request with no prebuilt APReq, it first assembles the
 * checksum data with buildInnerToken, places it in an authenticator encrypted with the session
 * key, and only then forms the APReq. On the receiving side, the byte-array constructor keeps a
 * copy of the payload, and newInstance splits off the ID and returns a decoded token in mode 3.
 * parse decodes the checksum data into the bindings, flags and delegated credentials that the
 * mode-3 getters return.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * Krb5 token containing one of: AP-REQ, AP-REP, or KRB-ERROR.
 */
class KerberosToken extends Krb5Token  {

    /**
     * Checksum type given to the authenticator's checksum that wraps the inner token built by
     * buildInnerToken.
     */
    public static final int CHECKSUM_TYPE = 0x8003;
    // length field(4 bytes) + channel bindings(16 bytes) + flags(4 bytes) = minimum checksum length
    public static final int MIN_TOKEN_LENGTH = 24;
    /**
     * Written as the bindings length by buildInnerToken, and the only length parse accepts in that
     * field.
     */
    public static final int CHANNEL_BINDINGS_LENGTH = 16;
    static final byte PAD = 0;
    /**
     * Each ID is the 2-byte prefix that getEncodedToken writes and newInstance compares with
     * Arrays.equals to pick the message type.
     */
    public static final byte[] AP_REQ_ID = new byte[] {1, 0};
    public static final byte[] AP_REP_ID = new byte[] {2, 0};
    public static final byte[] KRB_ERROR_ID = new byte[] {3, 0};
    public static final int TOKEN_ID_LENGTH =     2;
    /**
     * Values of state. STATE_NONE is kept only by the parsing constructor until newInstance
     * produces a typed token.
     */
    static final int STATE_NONE = 0;
    static final int STATE_REQ = 1;
    static final int STATE_REP = 2;
    static final int STATE_ERR = 3;

    /**
     * Only the field matching state is set by the constructors. The getters below check state
     * before returning one of them.
     */
    private APRep rep = null;
    private APReq req = null;
    private KRBError error = null;
    private byte[] rawToken = null;
    /**
     * Selects which message getEncodedToken encodes and which getters are allowed to answer.
     */
    private int state = STATE_NONE;
    private APOptions apOptions = null;
    private int sequenceNumber = 0;
    private ChannelBindings channelBindings = null;
    private byte[] token = null; // the "token" portion of the checksum.
    private int flags = 0;
    private KRBCred delegatedCred = null;
    /**
     * Assigned only when getEncodedToken builds a new AP-REQ, so it stays null on parsed tokens
     * and on tokens given a ready APReq.
     */
    private Authenticator authenticator = null;
    private Credentials creds = null;
    /**
     * Incoming bytes from offset to offset+len, starting with the 2-byte token ID. newInstance
     * reads it.
     */
    private byte[] payload = null;
    private EncryptionKey subkey = null;
    /**
     * Checked by every constructor to be 1, 2 or 3. getEncodedToken needs 1, newInstance needs 2,
     * and tokens it creates get 3.
     */
    private int mode;
    private static final String[] messages;

    static {
        // masked strings, unmasked once at class load
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        // Fills the message table once at class load. The indexes used throughout this class refer
        // to this array.
        messages = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            messages[i] = decode(encoded[i]);
        }
    }

    /**
     * Reverses the XOR masking of a string literal.
     */
    private static String decode(String masked) {
        // Each char is XORed with one of five keys, chosen by its position modulo 5, so positions
        // 0 and 5 share a key. Applying the same XOR again yields the input, and an empty input
        // returns an empty string.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 76;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Constructor to be used for creating an AP_REQ from a GSSContextImpl.
     * 
     * @param mode
     *        the mode of this token: either InitSecContext or AcceptSecContext.
     * @param apOptions
     *        the APOptions for the APReq (which needs this object).
     * @param creds
     *        the client credentials.
     * @param sequenceNumber
     *        initial sequence number.
     * @param chBindings
     *        channel bindings (may be null).
     * @param flags
     *        the context flags.
     * @param delegatedCreds
     *        any delegated credentials (may be null).
     * @param subkey
     *        the subkey for the authenticator.
     * @throws GSSException if an error occurs.
     */
    KerberosToken(int mode,
                  APOptions apOptions,
                  Credentials creds,
                  int sequenceNumber,
                  ChannelBindings chBindings,
                  int flags,
                  KRBCred delegatedCreds,
                  EncryptionKey subkey) throws GSSException {

        // Any other mode fails immediately, before fields are set, so no half-built token escapes.
        if ((mode != 1) &&
            (mode != 2) &&
            (mode != 3)) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[15],
                                            new Integer[] {new Integer(mode)});
        }
        this.mode = mode;

        // With req left null, getEncodedToken later builds the APReq from these fields instead of
        // encoding a prebuilt one.
        this.state = STATE_REQ; // assume AP_REQ for now.
        this.apOptions = apOptions;
        this.creds = creds;
        this.sequenceNumber = sequenceNumber;
        this.channelBindings = chBindings;
        this.flags = flags;
        this.delegatedCred = delegatedCreds;
        this.subkey = subkey;
    }

    /**
     * Constructor to be used to create an AP_REQ.
     * 
     * @param mode
     *        the mode of this token: either InitSecContext or AcceptSecContext.
     * @param req
     *        an APReq object to init with.
     * @throws GSSException if an error occurs.
     */
    KerberosToken(final int mode, APReq req) throws GSSException {

        // Same mode check as the other constructors; only the message reported differs.
        if ((mode != 1) &&
            (mode != 2) &&
            (mode != 3)) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[2],
                                            new Integer[] {new Integer(mode)});
        }
        this.mode = mode;

        // The APReq is taken as is, so getEncodedToken encodes it directly and never creates an
        // authenticator.
        this.req = req;
        this.state = STATE_REQ;
    }

    /**
     * Constructor to be used to create an AP_REP.
     * 
     * @param mode
     *        the mode of this token: either InitSecContext or AcceptSecContext.
     * @param rep
     *        an APRep object to init with.
     * @throws GSSException if an error occurs.
     */
    KerberosToken(int mode, APRep rep) throws GSSException {

        // Rejects any mode other than 1, 2 or 3, as in every constructor.
        if ((mode != 1) &&
            (mode != 2) &&
            (mode != 3)) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[13],
                                            new Integer[] {new Integer(mode)});
        }
        this.mode = mode;

        // Marks the token as AP-REP, so getApRep answers and the AP-REQ getters refuse.
        this.rep = rep;
        this.state = STATE_REP;
    }

    /**
     * Constructor to be used to create a KRB_ERROR.
     * 
     * @param mode
     *        the mode of this token: either InitSecContext or AcceptSecContext.
     * @param error
     *        an KrbError object to init with.
     * @throws GSSException if an error occurs.
     */
    KerberosToken(int mode, KRBError error) throws GSSException {

        // Rejects any mode other than 1, 2 or 3, as in every constructor.
        if ((mode != 1) &&
            (mode != 2) &&
            (mode != 3)) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[22],
                                            new Integer[] {new Integer(mode)});
        }
        this.mode = mode;

        // Marks the token as KRB-ERROR, so only getKrbError returns its object.
        this.error = error;
        this.state = STATE_ERR;
    }

    /**
     * Constructor to be used when parsing an incoming token.
     * 
     * @param mode
     *        the mode of this token: either InitSecContext or AcceptSecContext.
     * @param token
     *        the incoming binary token to parse (in DER format).
     * @param offset
     *        start of the token data within the array.
     * @param len
     *        length of the token data.
     * @throws GSSException if an error occurs.
     */
    KerberosToken(int mode, byte[] token, int offset, int len) throws GSSException {

        // Rejects any mode other than 1, 2 or 3 before touching the byte array.
        if ((mode != 1) &&
            (mode != 2) &&
            (mode != 3)) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[11],
                                            new Integer[] {new Integer(mode)});
        }
        this.mode = mode;

        // state stays STATE_NONE here; the message type is known only after newInstance reads the
        // token ID.
        rawToken = token;
        payload = new byte[len];
        // Copies just the given slice, so later changes to the caller's array do not affect
        // payload. An offset or len outside the array makes arraycopy throw here.
        System.arraycopy(rawToken, offset, payload, 0, len);
    }

    /**
     * getEncodedToken() : perform specific marshalling logic to return the encoded form of this
     * Kerberos token.
     */
    @Override
    byte[] getEncodedToken() throws GSSException {

        // Only mode 1 tokens may be encoded; all others fail before any work is done.
        if (mode != 1) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[26],
                                            new Integer[] {new Integer(mode)});
        }

        try {
            byte[] tokenID = null;
            byte[] res = null;
            // An AP-REQ is encoded whenever state is REQ, either from the prebuilt req or by
            // building one now.
            if (state == STATE_REQ) {
                tokenID = AP_REQ_ID;
                if (req != null) {
                    res = req.asn1Encode();
                } else {
                    // The checksum data must exist before the authenticator, because the Checksum
                    // built from it goes inside the authenticator.
                    byte[] innerTokenData = buildInnerToken();

                    // create the authenticator carrying the GSS checksum.
                    KerberosTime ctime = KerberosTime.now();
                    // If the client principal has no realm, the configured default realm is tried.
                    // Failures to read it are ignored, leaving realm null.
                    Realm realm = creds.getClient().getRealm();
                    if (realm == null) {
                        try {
                            String defaultRealm = Config.getInstance().getDefaultRealm();
                            realm = new Realm(defaultRealm);
                        } catch (RealmException re) {
                        } catch (KrbException e) {}

                        if (realm == null) {
                            creds.getServer().getRealm();
                        }
                    }

                    // The authenticator carries the client, the checksum of type CHECKSUM_TYPE,
                    // the current time with its microseconds, the subkey and the sequence number
                    // boxed as an Integer.
                    authenticator
                                    = new Authenticator(creds.getClient(),
                                                        new Checksum(innerTokenData, CHECKSUM_TYPE),
                                                        ctime.getMicroSeconds(),
                                                        ctime,
                                                        subkey,
                                                        new Integer(sequenceNumber),
                                                        null);

                    EncryptedData encAuthenticator = null;
                    // The authenticator is encrypted under the ticket's session key with key usage
                    // KD_AP_REQ_AUTH.
                    EncryptionKey sessKey = creds.getSessionKey();
                    if (EncryptedData.isDesEncType(sessKey.getEType())) {
                        encAuthenticator = new EncryptedData(sessKey,
                                                             authenticator.asn1Encode(),
                                                             Des3EType.KD_AP_REQ_AUTH);
                    } else {
                        encAuthenticator = new EncryptedData(sessKey,
                                                             authenticator.asn1Encode(),
                                                             Des3EType.KD_AP_REQ_AUTH);
                    }
                    // Storing req means getApReq returns this request, and a later call encodes it
                    // again rather than creating a new authenticator.
                    req = new APReq(apOptions, creds.getTicket(), encAuthenticator);
                    res = req.asn1Encode();
                }
            } else if ((state == STATE_REP) && (rep != null)) {
                tokenID = AP_REP_ID;
                res = rep.asn1Encode();
            } else if ((state == STATE_ERR) && (error != null)) {
                tokenID = KRB_ERROR_ID;
                res = error.asn1Encode();
            } else
                I18NException.throwGSSException(GSSException.FAILURE,
                                                0,
                                                messages[27],
                                                new Integer[] {new Integer(state)});

            // Output is the 2-byte ID followed by the DER bytes. For example, a 100-byte AP-REP
            // encoding gives 102 bytes starting 2, 0.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(tokenID, 0, TOKEN_ID_LENGTH); // write 2 bytes: token ID
            baos.write(res, 0, res.length); // write payload: token data.
            return baos.toByteArray();
        } catch (GSSException ge) {
            // Rethrown unchanged, so GSSExceptions from buildInnerToken or the state check are not
            // rewrapped by the generic handler below.
            throw ge;
        } catch (KrbException krbe) {
            // Kerberos failures keep their return code as the GSS minor code.
            I18NException.throwGSSException(GSSException.FAILURE,
                                            krbe.returnCode(),
                                            messages[25],
                                            new String[] {krbe.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[28],
                                            new String[] {e.toString()});
        }

        return null;
    }

    /**
     * newInstance() : factory method creating a new instance of a specific Krb5Token.
     */
    @Override
    Krb5Token newInstance() throws GSSException {

        // Only a mode 2 token made from incoming bytes may be turned into a typed token.
        if (mode != 2) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[17],
                                            new Integer[] {new Integer(mode)});
        }

        try {
            // A payload shorter than 2 bytes makes arraycopy throw, which the generic handler
            // below reports as FAILURE.
            byte[] tokenID = new byte[TOKEN_ID_LENGTH];
            System.arraycopy(payload, 0, tokenID, 0, TOKEN_ID_LENGTH);

            // Everything after the 2-byte ID is the DER message. For example, a 50-byte payload
            // gives 48 bytes of token data.
            int claimedLen = payload.length - TOKEN_ID_LENGTH;
            byte[] tokenData = new byte[claimedLen];
            System.arraycopy(payload, TOKEN_ID_LENGTH, tokenData, 0, tokenData.length);
            // The ID picks the decoder, and each resulting token gets mode 3, which is what
            // getFlags, getDelegatedCred and getToken require.
            if (Arrays.equals(tokenID, AP_REQ_ID)) {
                return new KerberosToken(3, new APReq(tokenData));
            } else if (Arrays.equals(tokenID, AP_REP_ID)) {
                return new KerberosToken(3, new APRep(tokenData));
            } else if (Arrays.equals(tokenID, KRB_ERROR_ID)) {
                return new KerberosToken(3, new KRBError(tokenData));
            } else
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                                0,
                                                messages[19],
                                                new String[] {Byte.toString(tokenID[0])
                                                              + Byte.toString(tokenID[1])});
        } catch (GSSException ge) {
            // Keeps the DEFECTIVE_TOKEN status for an unknown ID instead of turning it into
            // FAILURE.
            throw ge;
        } catch (KrbException krbe) {
            // Decoding errors in APReq, APRep or KRBError surface here with their Kerberos return
            // code.
            I18NException.throwGSSException(GSSException.FAILURE,
                                            krbe.returnCode(),
                                            messages[16],
                                            new String[] {krbe.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[18],
                                            new String[] {e.toString()});
        }

        return null;
    }

    /* ************************** Krb-specific "API" methods. */

    /**
     * getState() : returns the state.
     */
    int getState() {

        return state;
    }

    /**
     * getApRep() : returns the APRep.
     */
    APRep getApRep() throws GSSException {

        // Asking for the AP-REP of a token in any other state raises UNAVAILABLE with the current
        // state.
        if (state == STATE_REP) return rep;
        else
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0,
                                            messages[21],
                                            new Integer[] {new Integer(state)});

        return null;
    }

    /**
     * getApReq() : returns the APReq.
     */
    APReq getApReq() throws GSSException {

        // Asking for the AP-REQ in any other state raises UNAVAILABLE with the current state.
        if (state == STATE_REQ) return req;
        else
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0,
                                            messages[14],
                                            new Integer[] {new Integer(state)});

        return null;
    }

    /**
     * getKrbError() : returns the KrbError object.
     */
    KRBError getKrbError() throws GSSException {

        // Asking for the KRB-ERROR in any other state raises UNAVAILABLE with the current state.
        if (state == STATE_ERR) return error;
        else
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0,
                                            messages[1],
                                            new Integer[] {new Integer(state)});

        return null;
    }

    /**
     * Raises UNAVAILABLE whenever it is called; its message argument also comes from the table.
     */
    byte[] encodeUnsupported() throws GSSException {

        I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                        0,
                                        messages[29],
                                        new String[] {messages[30]});
        return null;
    }

    /* ******************************************** private methods. */

    /**
     * buildInnerToken() : build this part of the checksum according to the following scheme:
     * 
     * 4 bytes length of the channel bindings, 16 bytes channel bindings, 4 bytes flags and,
     * if there are delegated credentials, 2 bytes option, 2 bytes length and the KRB-CRED.
     */
    private byte[] buildInnerToken() throws GSSException {

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The 4-byte length field always holds CHANNEL_BINDINGS_LENGTH, which parse checks on
            // the receiving side.
            byte[] bindingsLength = intToBytes(CHANNEL_BINDINGS_LENGTH);
            // writing the channel bindings length
            baos.write(bindingsLength, 0, bindingsLength.length);

            byte[] clientBnd = null;
            if (channelBindings == null) {
                clientBnd = channelBindings.empty();
            } else {
                // The digest of the bindings supplies the bytes that follow the length field.
                channelBindings.update();
                clientBnd = channelBindings.digest();
            }

            baos.write(clientBnd, 0, clientBnd.length);

            // Context flags follow the bindings as a 4-byte value, giving the 24-byte minimum that
            // parse expects.
            byte[] flagBytes = intToBytes(this.flags);
            baos.write(flagBytes, 0, flagBytes.length);

            // With delegation, a 2-byte 1, a 2-byte length and the KRB-CRED are appended. For
            // example, a 300-byte KRB-CRED gives 24 + 4 + 300 = 328 bytes.
            if (delegatedCred != null) {
                byte[] credTableEntryLength = intToBytes(1, 2); // 2 bytes, always 1.
                baos.write(credTableEntryLength, 0, credTableEntryLength.length);
                byte[] credData = delegatedCred.asn1Encode();
                byte[] credLen = intToBytes(credData.length, 2); // 2 bytes length.
                baos.write(credLen, 0, 2);
                baos.write(credData, 0, credData.length);
            }

            return baos.toByteArray();
        } catch (GSSException ge) {
            // Lets GSSExceptions from the bindings or the encoding pass unchanged to
            // getEncodedToken, which also rethrows them.
            throw ge;
        } catch (KrbException krbe) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            krbe.returnCode(),
                                            messages[24],
                                            new String[] {krbe.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[23],
                                            new String[] {e.toString()});
        }

        return null;
    }

    /**
     * parse(): parse and decode the incoming checksum data of an AP_REQ structure:
     * 
     * int32 length (must be CHANNEL_BINDINGS_LENGTH), byte[length] channel bindings, int32 flags;
     * optionally int16 option, int16 credLen, byte[credLen] KRB-CRED.
     */
    void parse(byte[] token) throws GSSException {

        // Anything below 24 bytes cannot hold the length, bindings and flags, and is rejected as
        // DEFECTIVE_TOKEN.
        if (token.length < MIN_TOKEN_LENGTH) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                            0,
                                            messages[3],
                                            new Integer[] {new Integer(token.length),
                                                           new Integer(MIN_TOKEN_LENGTH)});
        }

        try {
            int pos = 0;
            byte[] data = null;
            // The length is read from the first 4 bytes of the token and must equal
            // CHANNEL_BINDINGS_LENGTH, otherwise DEFECTIVE_TOKEN is thrown.
            int claimedLen = readIntLE(token);
            if (claimedLen != CHANNEL_BINDINGS_LENGTH)
                throw new GSSException(GSSException.DEFECTIVE_TOKEN,
                                       0,
                                       messages[7] + claimedLen + messages[5] + CHANNEL_BINDINGS_LENGTH);

            // pos moves from the length field to the bindings, which are stored in the token field
            // for getToken.
            pos += 4;
            this.token = new byte[claimedLen];
            System.arraycopy(token, pos, this.token, 0, this.token.length);
            pos += claimedLen;

            // Flags
            data = new byte[4];
            // Flags occupy bytes 20 to 23, right after the 16 binding bytes.
            System.arraycopy(token, pos, data, 0, data.length);
            flags = readIntLE(data);
            pos += 4;

            // Exactly 24 bytes means no delegation part; delegatedCred keeps its previous value.
            if (token.length == MIN_TOKEN_LENGTH) return;

            // Any extension must hold at least the 2-byte option and the 2-byte length, so 25 to
            // 27 bytes are defective.
            if (token.length < MIN_TOKEN_LENGTH + 4) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                                0,
                                                messages[6],
                                                new Integer[] {new Integer(token.length),
                                                               new Integer(MIN_TOKEN_LENGTH + 4)});
            }

            // The option value is not checked, only skipped.
            pos += 2; // skip the 2-byte option field.
            byte[] len = new byte[2];
            System.arraycopy(token, pos, len, 0, len.length);
            claimedLen = bytesToIntLE(len, len.length);
            pos += 2;

            // The credential length must match the remaining bytes exactly. For example, a
            // 128-byte token needs a length of 100, read from offset 28.
            if (claimedLen != token.length - MIN_TOKEN_LENGTH - 4)
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                                0,
                                                messages[9],
                                                new Integer[] {new Integer(claimedLen),
                                                               new Integer(token.length
                                                                           - MIN_TOKEN_LENGTH
                                                                           - 4)});

            byte[] credData = new byte[claimedLen];
            System.arraycopy(token, pos, credData, 0, credData.length);
            // Decoding failures of the KRB-CRED reach the KrbException handler with their return
            // code.
            delegatedCred = new KRBCred(credData);
        } catch (GSSException ge) {
            // Length errors raised above keep their DEFECTIVE_TOKEN status instead of becoming
            // FAILURE.
            throw ge;
        } catch (KrbException krbe) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            krbe.returnCode(),
                                            messages[4],
                                            new String[] {krbe.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[8],
                                            new String[] {e.toString()});
        }
    }

    /**
     * Needs state REQ; it still returns null unless getEncodedToken built the authenticator.
     */
    Authenticator getAuthenticator() throws GSSException {

        if (state != STATE_REQ) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0,
                                            messages[20],
                                            new Integer[] {new Integer(state)});
        }
        return authenticator;
    }

    /**
     * Only a mode 3 AP-REQ answers. The value comes from parse, or from the constructor argument
     * if parse was not run.
     */
    int getFlags() throws GSSException {

        if ((state != STATE_REQ) || (mode != 3)) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0,
                                            messages[12],
                                            new Integer[] {new Integer(state), new Integer(mode)});
        }
        return flags;
    }

    /**
     * Only a mode 3 AP-REQ answers. The value is null unless parse found a delegation part.
     */
    KRBCred getDelegatedCred() throws GSSException {

        if ((state != STATE_REQ) || (mode != 3)) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0,
                                            messages[0],
                                            new Integer[] {new Integer(state), new Integer(mode)});
        }
        return delegatedCred;
    }

    /**
     * Only a mode 3 AP-REQ answers. The result is the 16 binding bytes stored by parse, or null
     * before parse.
     */
    byte[] getToken() throws GSSException {

        if ((state != STATE_REQ) || (mode != 3)) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0,
                                            messages[10],
                                            new Integer[] {new Integer(state), new Integer(mode)});
        }
        return token;
    }

}
