/*
 * Unwraps a Kerberos v5 wrap token read from an InputStream; WrapToken3.createFromStream builds it
 * for seal ids 6, 8 and 9. The superclass constructor validates the token settings, then this
 * constructor keeps the stream. unwrap() later accepts only token type 2, reads the token with
 * unwrapTokenStream and passes the bytes to unwrapToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This class handles reading an entire Kerberos v5 GSS-API
 * mechanism token before unwrapping it.
 */
class StandardWrapToken3Stream extends StandardWrapToken3
{
    private InputStream stream;

    private static final String messages[];

    static {
        // per-position XOR key of the encoded message strings
        final int key[] = { 96, 76, 34, 96, 43 };
        final String encoded[] = {
            "", "",
        };
        messages = new String[encoded.length];
        // Each messages entry is built by XOR-ing character i of its encoded string with key[i %
        // 5], then interning the result.
        for (int n = 0; n < encoded.length; n++) {
            char chars[] = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++)
                chars[i] = (char) (chars[i] ^ key[i % key.length]);
            messages[n] = new String(chars).intern();
        }
    }


    protected StandardWrapToken3Stream(int msgType, InputStream in,
						  MessageProp msgProp, int contextFlags, boolean confidential,
						  EncryptionKey encryptionKey,
						  TokenAlgorithm algorithm) throws GSSException
    {
        super(msgType, msgProp, contextFlags, confidential, encryptionKey, algorithm);
        // A null stream is refused here, at construction, so unwrap() always has a stream to read
        // from.
        if (in != null)
            this.stream = in;
        else
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
    }

    /**
     * Reads the whole token from the InputStream and unwraps it.
     */
    @Override
    MessageToken unwrap() throws GSSException
    {

        {
            // Only token type 2 may be unwrapped from a stream; any other type raises FAILURE
            // carrying that type number.
            if (tokenType != 2)
            {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[1],
                    new Integer[] {new Integer(tokenType)});
            }
        }

        return unwrapToken(unwrapTokenStream(stream));
    }
}
