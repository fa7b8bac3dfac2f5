package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A failure of an application exchange, with its RFC 4120 KRB_AP_ERR code, such as 31 (integrity check failed)
 * or 40 (wrong message type).
 */
public class KrbApErrException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KrbApErrException(int returnCode) {
        super(returnCode);
    }

    public KrbApErrException(int returnCode, String message, Throwable cause) {
        super(message, returnCode);
        initCause(cause);
    }
}
