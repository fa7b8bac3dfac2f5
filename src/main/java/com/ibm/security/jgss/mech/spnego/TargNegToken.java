/*
 * Builds and reads a DER-encoded negotiation response that holds an optional result code, a chosen
 * mechanism OID, a response token and a mechListMIC. An instance comes either from the
 * field-taking constructor or from parse, which reads a DER SEQUENCE of context-tagged fields, and
 * encode writes the non-null fields back in tag order 0 to 3. Interop mode, checked through
 * GSSUtil.useMSInterop, changes both directions: parsing drops the tag 3 field, and encoding fills
 * tag 3 with the response token when no mechListMIC is set. toString and the debug output show
 * byte fields through one shared hex dump encoder.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

class TargNegToken {

    private Integer negResult;
    public static final int ACCEPT_COMPLETED = 0;
    public static final int ACCEPT_INCOMPLETE = 1;
    public static final int REJECT = 2;

    private static Debug debug = new Debug ();
    /**
     * Read once per instance when it is created, so a later change to the debug setting does not
     * affect an existing token.
     */
    private boolean debugEnabled = debug.on (Debug.OPTS_CAT_CONTEXT);

    private static HexDumpEncoder hexEncoder = new HexDumpEncoder ();

    // Optional
    private Oid mechanism;

    // Optional
    private byte[] responseToken;

    // Optional
    private byte[] mechListMIC;

    /**
     * Message texts for the parse error (index 0), debug output (1 and 8) and toString (2 to 7),
     * each run through decode once when the class loads.
     */
    private static final String[] strings = {
        decode (""),
        decode (""),
        decode (""),
        decode (""),
        decode (""),
        decode (""),
        decode (""),
        decode (""),
        decode ("")
        };

    // Strings are stored XOR-masked with a repeating five-value key
    private static String decode (String s) {
        // Each character is XORed with the key chosen by its index modulo 5, so index 7 uses the
        // case 2 key, and passing the result through again restores the input; interning lets
        // equal texts share one instance.
        char[] cs = s.toCharArray ();
        for (int k = 0; k < cs.length; k++) {
            int key;
            switch (k % 5) {
                case 0: key = 91; break;
                case 1: key = 58; break;
                case 2: key = 49; break;
                case 3: key = 123; break;
                default: key = 85; break;
            }
            cs[k] = (char) (cs[k] ^ key);
        }
        return new String (cs).intern ();
    }

    /**
     * The byte arrays are cloned, so later changes to the caller's arrays do not alter this token;
     * a null argument leaves its field null, which keeps that field out of encode.
     */
    public TargNegToken (Integer negResult,
                         Oid mechanism,
                         byte[] responseToken,
                         byte[] mechListMIC) {
        this.negResult = negResult;
        this.mechanism = mechanism;
        if (responseToken != null)
            this.responseToken = responseToken.clone ();
        if (mechListMIC != null)
            this.mechListMIC = mechListMIC.clone ();
    }

    public TargNegToken (DerInputStream targNegToken)
            throws IOException, GSSException
    {
        parse (targNegToken);
    }

    private void parse (DerInputStream targNegToken)
            throws IOException, GSSException
    {
        // Elements may arrive in any order here, and an empty sequence leaves every field null.
        DerValue[] seq = targNegToken.getSequence (3);

        if (seq.length > 0) {
            for (int i=0; i < seq.length; i++) {
                // Only the low five bits, the tag number, pick the field, so the constructed
                // context tag 0xA2 gives 2, the response token; a repeated tag overwrites the
                // earlier value.
                switch ((seq[i].getTag() & 0x1F)) {
                    case 0x00:
                        DerInputStream s = seq[i].getData ();
                        negResult = new Integer (s. getEnumerated ().intValue ());
                        break;
                    case 0x01:
                        s = seq[i].getData ();
                        mechanism = new Oid (s.getOID ().toString ());
                        break;
                    case 0x02:
                        s = seq[i].getData ();
                        responseToken = s.getOctetString ();
                        break;
                    case 0x03:
                        // In MS interop mode the mechListMIC is ignored
                        if (!GSSUtil.useMSInterop ()) {
                            s = seq[i].getData ();
                            mechListMIC = s.getOctetString ();
                            if (debugEnabled)
                                debug.out (Debug.OPTS_CAT_CONTEXT,
                                        strings[1] + hexDump(mechListMIC));
                        }
                        break;
                    default:
                        // Any tag number above 3 ends parsing with an IOException, and fields read
                        // before it stay set on this object.
                        throw new IOException(strings[0]);
                }
            }
        }
    }


    /**
     * Fields are emitted in fixed order 0 to 3, whatever order they were parsed in, each wrapped
     * in an explicit constructed context tag around its own DER encoding.
     */
    public byte[] encode ()
            throws IOException {

        ArrayList toBeEncoded = new ArrayList ();
        if (negResult != null) {
            DerOutputStream negResultToken = new DerOutputStream ();
            // The Integer passes through its decimal text into a BigInteger, so 1 is written as
            // ENUMERATED bytes 0A 01 01.
            negResultToken.putEnumerated (
                    new BigInteger (negResult.toString ()));

            toBeEncoded.add (
                new DerValue (
                        DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)0),
                        negResultToken.toByteArray ()
                    )
                );
        }

        if (mechanism != null) {

            DerOutputStream mechToken = new DerOutputStream ();
            mechToken.putOID (new ObjectIdentifier (mechanism.toString ()));

            toBeEncoded.add (
                new DerValue (
                        DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)0x01),
                        mechToken.toByteArray ()
                    )
                );
        }

        if (responseToken != null) {

            DerOutputStream resToken = new DerOutputStream ();
            resToken.putOctetString (responseToken);

            toBeEncoded.add (
                new DerValue (
                        DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)0x02),
                        resToken.toByteArray ()
                    )
                );
        }

        if (mechListMIC != null) {
            DerOutputStream micToken = new DerOutputStream ();
            micToken.putOctetString (mechListMIC);

            toBeEncoded.add (
                new DerValue (
                        DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)0x03),
                        micToken.toByteArray ()
                    )
                );
        } else if (GSSUtil.useMSInterop ()) {
            // In MS interop mode the response token is repeated in the mechListMIC slot

            if (responseToken != null) {
                // This copy is made only when interop mode is on, no mechListMIC is set and a
                // response token exists; otherwise tag 3 is left out.
                if (debugEnabled)
                    debug.out (Debug.OPTS_CAT_CONTEXT, strings[8]);
                DerOutputStream resToken = new DerOutputStream ();
                resToken.putOctetString (responseToken);
    
                toBeEncoded.add (
                    new DerValue (
                            DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte)0x03),
                            resToken.toByteArray ()
                        )
                    );
            }
        }

        DerValue[] result = new DerValue[toBeEncoded.size()];
        toBeEncoded.toArray (result);

        DerOutputStream sequence = new DerOutputStream ();
        // With every field null the output is an empty SEQUENCE.
        sequence.putSequence (result);

        return sequence.toByteArray ();
    }

    public Integer getNegResult () { return negResult; }
    public Oid getMechanism () { return mechanism; }
    public byte[] getResponseToken () { return responseToken; }
    public byte[] getMechListMIC () { return mechListMIC; }


    /**
     * Only non-null fields are listed between the opening and closing texts, with byte arrays
     * shown as hex dumps.
     */
    public String toString () {

        StringBuffer sb = new StringBuffer();

        sb.append (strings[4]);

        if (negResult!=null) sb.append (strings[5] + negResult.toString ());
        if (mechanism!=null) sb.append (strings[2] + mechanism.toString ());
        if (responseToken!=null) sb.append (strings[6] +
                                            hexDump (responseToken));
        if (mechListMIC!=null) sb.append (strings[7] +
                                          hexDump (mechListMIC));
        sb.append (strings[3]);
        return sb.toString ();
    }

    private String hexDump (byte[] b) {
        return hexEncoder.encode (b).toString ();
    }
}
