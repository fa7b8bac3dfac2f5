package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessController;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The Kerberos configuration: the <code>[libdefaults]</code> of the krb5.conf file that the system property
 * <code>java.security.krb5.conf</code> names (none when it is not set or names no file), with the default realm
 * overridden by the property <code>java.security.krb5.realm</code>.
 */
public class Config {

    private static Config instance;

    private final String fileName;
    private final Map<String, String> libdefaults = new HashMap<>();

    private Config(String fileName) throws KrbException {
        this.fileName = fileName;
        if (fileName == null || !AccessController.doPrivileged(new FileExistsAction(fileName))) {
            return;
        }
        try {
            String section = "";
            int depth = 0;
            for (String line : Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim();
                    depth = 0;
                } else if (line.startsWith("}")) {
                    depth--;
                } else if (line.endsWith("{")) {
                    depth++;
                } else if (depth == 0 && section.equals("libdefaults") && line.indexOf('=') > 0) {
                    int eq = line.indexOf('=');
                    libdefaults.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new KrbException(e.toString(), 0);
        }
    }

    /**
     * Returns the configuration, read again when the property names another file.
     *
     * @throws KrbException if the file cannot be read.
     */
    public static synchronized Config getInstance() throws KrbException {
        String fileName = AccessController.doPrivileged(new PropertyAction("java.security.krb5.conf"));
        if (instance == null || !Objects.equals(fileName, instance.fileName)) {
            instance = new Config(fileName);
        }
        return instance;
    }

    /**
     * Returns the default realm: the <code>java.security.krb5.realm</code> property, else
     * <code>default_realm</code>; null when neither is set.
     */
    public String getDefaultRealm() {
        String realm = AccessController.doPrivileged(new PropertyAction("java.security.krb5.realm"));
        return realm != null ? realm : libdefaults.get("default_realm");
    }

    /**
     * Tells whether requests carry the client's addresses: only when <code>noaddresses</code> is set false (its
     * default is true).
     */
    public boolean useAddresses() {
        String value = libdefaults.get("noaddresses");
        return value != null && (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")
                || value.equalsIgnoreCase("n") || value.equalsIgnoreCase("off") || value.equals("0"));
    }
}
