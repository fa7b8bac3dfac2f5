/*
 * Checks that getInstance reads the file named by the java.security.krb5.conf property, and sees
 * that property change between calls. The java.security.krb5.realm property overrides the file's
 * default realm. A file that does not exist gives no default realm and addresses off. Both
 * properties are cleared in finally so that other tests do not see them.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @Test
    void configIsReadFromTheFileThatThePropertyNames(@TempDir Path dir) throws Exception {
        Path conf = Files.writeString(dir.resolve("krb5.conf"), String.join("\n",
                "# a comment",
                "[libdefaults]",
                "  default_realm = EXAMPLE.COM",
                "  noaddresses = false",
                "[realms]",
                "  EXAMPLE.COM = {",
                "    kdc = kdc.example.com",
                "  }"));
        try {
            System.setProperty("java.security.krb5.conf", conf.toString());
            assertEquals("EXAMPLE.COM", Config.getInstance().getDefaultRealm());
            // noaddresses = false turns addresses on, so the file setting and useAddresses are
            // opposites.
            assertTrue(Config.getInstance().useAddresses());
            System.setProperty("java.security.krb5.realm", "OTHER.ORG");
            // The realm property wins over the default_realm in the file.
            assertEquals("OTHER.ORG", Config.getInstance().getDefaultRealm());

            System.clearProperty("java.security.krb5.realm");
            System.setProperty("java.security.krb5.conf", dir.resolve("missing.conf").toString());
            assertNull(Config.getInstance().getDefaultRealm());
            // With no file to read, addresses stay off.
            assertFalse(Config.getInstance().useAddresses());
        } finally {
            System.clearProperty("java.security.krb5.conf");
            System.clearProperty("java.security.krb5.realm");
        }
    }
}
