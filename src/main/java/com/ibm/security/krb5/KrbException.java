package com.ibm.security.krb5;

/**
 * A Kerberos failure, with its return code (an RFC 4120 error code, or a code of this library above those).
 */
public class KrbException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int returnCode;

    public KrbException(int returnCode) {
        this(null, returnCode);
    }

    public KrbException(String message, int returnCode) {
        super(message);
        this.returnCode = returnCode;
    }

    public int returnCode() {
        return returnCode;
    }

    @Override
    public String toString() {
        return super.toString() + " (" + returnCode + ")";
    }
}
