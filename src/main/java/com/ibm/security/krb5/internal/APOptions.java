package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The options of an AP-REQ (RFC 4120 APOptions): use-session-key (1) and mutual-required (2).
 */
public class APOptions extends KerberosFlags {

    public APOptions() {
    }

    public APOptions(DerValue encoding) throws IOException {
        super(encoding);
    }
}
