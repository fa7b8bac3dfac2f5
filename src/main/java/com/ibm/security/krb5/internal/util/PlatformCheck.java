package com.ibm.security.krb5.internal.util;

import java.nio.charset.Charset;

/**
 * Tells whether this runtime is on an EBCDIC platform, where Kerberos strings are converted with a charset of
 * their own.
 */
public final class PlatformCheck {

    private PlatformCheck() {
    }

    /**
     * Returns whether the operating system is z/OS (formerly OS/390).
     */
    public static boolean applies() {
        String os = System.getProperty("os.name", "");
        return os.equals("z/OS") || os.equals("OS/390");
    }

    /**
     * Returns whether the default charset is an EBCDIC one, that is, does not encode 'A' as 0x41.
     */
    public static boolean isActive() {
        return "A".getBytes(Charset.defaultCharset())[0] != 0x41;
    }
}
