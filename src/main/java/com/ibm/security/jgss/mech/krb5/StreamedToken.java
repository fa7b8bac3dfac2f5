/*
 * Turns an incoming wrapped token that arrives as an InputStream into a decoded token. The
 * constructor passes the header settings to WrappedToken and stores the stream. newInstance later
 * reads the stream through unwrapTokenStream and hands those bytes to the inherited decode, so the
 * stream is read only at that point.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamedToken extends WrappedToken {

    private InputStream stream;

    protected StreamedToken(int tokenType, InputStream streamedTknBytes,
            MessageProp msgProp, int seqNumber, boolean confidentialityOn,
            EncryptionKey key, byte dec[]) throws GSSException {
        super(tokenType, msgProp, seqNumber, confidentialityOn, key, dec);
        // A null stream is rejected here, because newInstance would otherwise have nothing to
        // read.
        if (streamedTknBytes != null)
            stream = streamedTknBytes;
        else
            I18NException.throwGSSException(
                    GSSException.FAILURE, 0,
                    messages[0]);
    }

    @Override
    Krb5Token newInstance() throws GSSException {
        // Only type 2 tokens are decoded from a stream; any other type is refused with its number
        // placed in the message.
        if (tokenType != 2) {
            I18NException
                    .throwGSSException(
                            GSSException.FAILURE,
                            0,
                            messages[1],
                            new Integer[] { new Integer(tokenType) });
        }
        byte wtBytes[] = unwrapTokenStream(stream);
        return decode(wtBytes);
    }

    // Message texts, each XOR-encoded with a five-character key
    private static final String messages[];

    static {
        String a[] = { "", "" };
        for (int b = 0; b < a.length; b++) {
            char cArray0[] = a[b].toCharArray();
            int k = 0;
            while (k < cArray0.length) {
                // The key value is picked by index modulo 5, so index 7 (7 % 5 = 2) uses the same
                // key value as index 2.
                cArray0[k] = (char) (cArray0[k] ^ (k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? 40
                        : 47
                        : 112
                        : 60
                        : 108));
                k++;
            }
            a[b] = new String(cArray0).intern();
        }
        messages = a;
    }

}
