package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The framing of an initial context token (RFC 2743 section 3.1): the tag 0x60, the DER length of what follows, the
 * mechanism's DER object identifier, then the mechanism's own token.
 */
public class TokenHeader {

    private static final byte TOKEN_TAG = DerValue.applicationTag(0);

    private final Oid mechanism;
    private byte[] mechToken;

    /**
     * Frames the mechanism's token.
     */
    public TokenHeader(Oid mechanism, byte[] mechToken) {
        this.mechanism = mechanism;
        this.mechToken = mechToken.clone();
    }

    /**
     * Reads a framed token; see {@link #TokenHeader(InputStream, boolean)}.
     */
    public TokenHeader(byte[] token, boolean readMechToken) throws GSSException {
        this(new ByteArrayInputStream(token), readMechToken);
    }

    /**
     * Reads the framing of a token and, if <code>readMechToken</code>, the mechanism's token; else the stream is left
     * at the start of the mechanism's token and {@link #getMechToken()} returns null.
     *
     * @throws GSSException (DEFECTIVE_TOKEN) if the framing is malformed or the stream ends early.
     */
    public TokenHeader(InputStream in, boolean readMechToken) throws GSSException {
        try {
            if (in.read() != TOKEN_TAG) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Token does not start with 0x60");
            }
            int length = in.read();
            if (length > 0x7F) {
                int count = length & 0x7F;
                if (count == 0 || count > 4) {
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Bad token length");
                }
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | readByte(in);
                }
            }
            mechanism = new Oid(in);
            int mechLength = length - mechanism.getDER().length;
            if (length < 0 || mechLength < 0) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Bad token length");
            }
            if (readMechToken) {
                mechToken = in.readNBytes(mechLength);
                if (mechToken.length != mechLength) {
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Token ends early");
                }
            }
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("Token ends early");
        }
        return b;
    }

    public Oid getMechanism() {
        return mechanism;
    }

    public byte[] getMechToken() {
        return mechToken;
    }

    /**
     * Returns the framed token.
     */
    public byte[] asn1Encode() throws GSSException {
        DerOutputStream content = new DerOutputStream();
        content.writeBytes(mechanism.getDER());
        content.writeBytes(mechToken);
        return new DerOutputStream().write(TOKEN_TAG, content).toByteArray();
    }
}
