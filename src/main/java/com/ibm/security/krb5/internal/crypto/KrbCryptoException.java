package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.KrbException;

/**
 * A failure of a Kerberos cryptographic operation. It has no RFC 4120 error code; its return code is 0.
 */
public class KrbCryptoException extends KrbException {

    private static final long serialVersionUID = 1L;

    /**
     * Makes the exception of the message with the given key and parameters.
     */
    public KrbCryptoException(String key, Object[] params) {
        super(I18NException.getText(key, params), 0);
    }

    /**
     * Makes the exception of the given text: the text itself when <code>literal</code>, else the message with that
     * key.
     */
    public KrbCryptoException(String text, boolean literal) {
        super(literal ? text : I18NException.getText(text, null), 0);
    }
}
