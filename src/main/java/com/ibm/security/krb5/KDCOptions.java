package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosFlags;

/**
 * The options of a KDC request (RFC 4120 KDCOptions), such as forwardable (1), postdated (6) or renewable (8).
 */
public class KDCOptions extends KerberosFlags {

    public KDCOptions() {
    }
}
