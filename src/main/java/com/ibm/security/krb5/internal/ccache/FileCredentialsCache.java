/*
 * Keeps a Kerberos credentials cache in one file on disk and mirrors it in memory. The static
 * factories find a path from an explicit argument, the shared defaultName field or the environment
 * and home-directory lookups. They then either parse an existing file or write a fresh header and
 * parse that back. Callers add, look up and pick credentials in memory, and the overriding load()
 * writes the whole cache back to the file. save() drops the in-memory state and may delete the
 * file.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;
import com.ibm.security.krb5.internal.util.PropertyLookup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileCredentialsCache extends CredentialsCache
        implements CredentialsCache2 {

    /**
     * Authorization entries kept in insertion order; load() writes them after the credentials, and
     * getLatestCredentials looks one up to find a proxy principal.
     */
    private List<AuthData> configEntries = new ArrayList<>();
    /**
     * Canonical path of the backing file, set by load(principal, path) or saveTo; load() and
     * save() both act on it.
     */
    private String cacheName;

    /**
     * Text table built once in the static initializer and indexed by fixed positions for debug
     * messages, property names and mode values.
     */
    private static final String[] strings;

    static {
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""
        };
        final String[] decoded = new String[43];
        for (int index = 0; index < decoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // each character is XOR-masked with a five-value rotating key
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 30;
                        break;
                    case 1:
                        key = 3;
                        break;
                    case 2:
                        key = 32;
                        break;
                    case 3:
                        key = 94;
                        break;
                    default:
                        key = 26;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Interning makes equal entries share one instance; the mode comparisons still use
            // equals, so they do not rely on identity.
            String holder = new String(chars).intern();
            decoded[index] = holder;
        }
        strings = decoded;
    }

    /**
     * Returns null instead of throwing when no path resolves, the file does not exist, or reading
     * fails with IOException or KrbException.
     */
    public static FileCredentialsCache load(
            PrincipalName principal, String path) {
        FileCredentialsCache fcc = null;
        try {

            fcc = new FileCredentialsCache();
            // A null path falls back to the environment or default location; either branch also
            // overwrites the shared static defaultName.
            if (path == null) {
                defaultName = getDefaultPath();
                if (Krb5Debug.on(Krb5Debug.CCACHE))
                    new Krb5Debug(strings[8] + Thread.currentThread().getName() +
                            strings[6]).out(
                            Krb5Debug.CCACHE, strings[7] + defaultName);
            } else {
                defaultName = resolvePath(path);
            }
            if (defaultName == null || (!new File(defaultName).exists()))
                return null;

            fcc.cacheName = defaultName;
            // The caller's principal is set before parsing, so anything readFrom stores from the
            // file header can replace it.
            if (principal != null)
                fcc.principal = principal;
            try (CCacheInputStream cis = new CCacheInputStream(
                    new FileInputStream(defaultName))) {
                fcc.readFrom(cis);
            }

        } catch (IOException e) {
            if (Krb5Debug.on(Krb5Debug.CCACHE))
                System.out.println(e);
            return null;
        } catch (KrbException e2) {
            if (Krb5Debug.on(Krb5Debug.CCACHE))
                System.out.println(e2);
            return null;
        }

        return (fcc);
    }

    public static FileCredentialsCache loadDefault() {
        return (load(null, null));
    }

    /**
     * Builds a new cache at the default path holding only a header for the given principal; any
     * I/O or Kerberos failure yields null.
     */
    static FileCredentialsCache createDefault(PrincipalName principal) {
        FileCredentialsCache fcc = null;
        try {
            fcc = new FileCredentialsCache();
            defaultName = getDefaultPath();
            fcc.saveTo(principal, defaultName);
        } catch (IOException e) {
            fcc = null;
        } catch (KrbException e2) {
            fcc = null;
        }
        return fcc;
    }

    static FileCredentialsCache create(PrincipalName principal,
                                       String path) {
        FileCredentialsCache fcc = null;
        try {
            fcc = new FileCredentialsCache();
            // resolvePath returns null when the parent directory is missing, so no file is created
            // in that case.
            defaultName = resolvePath(path);
            if (defaultName == null)
                return null;
            fcc.saveTo(principal, defaultName);
        } catch (IOException e) {
            fcc = null;
        } catch (KrbException e2) {
            fcc = null;
        }
        return fcc;
    }

    boolean fileExists(String filepath) {
        File f = new File(filepath);
        return f.exists();
    }

    /**
     * Writes a header-only file in format 0x0503, truncating any existing file, and then reads it
     * back so the in-memory fields match what is on disk.
     */
    synchronized void saveTo(PrincipalName principal, String ccachepath)
            throws IOException, KrbException {
        this.principal = principal;
        cacheName = ccachepath;
        // Create a new empty cache, with version "0x0503"
        version = 0x0503;
        try (CCacheOutputStream cos = new CCacheOutputStream(
                new FileOutputStream(ccachepath), version)) {
            cos.writeHeader(this.principal);
        }
        try (CCacheInputStream cis = new CCacheInputStream(new FileInputStream(
                ccachepath))) {
            readFrom(cis);
        }
    }

    /**
     * Replaces every cached entry for the same server (names and realm compared
     * case-insensitively) whose end time is not later than the new one. For example, a cached end
     * time of 100 with a new one of 200 swaps the entry, while a new end time of 50 leaves the old
     * entry and discards the new one.
     */
    @Override
    public void addCredential(CacheEntry newEntry) {
        if (credentials.isEmpty()) {
            credentials.addElement(newEntry);
        } else {
            CacheEntry cached = null;
            boolean found = false;
            // Walking backwards keeps removeElementAt(i) from shifting entries that have not yet
            // been visited.
            for (int i = credentials.size() - 1; i >= 0; i--) {
                cached = credentials.elementAt(i);
                if (namesEqual(newEntry.server
                        .getNameStrings(), cached.server
                        .getNameStrings())
                        && newEntry.server.getRealmString().equalsIgnoreCase(
                        cached.server.getRealmString())) {
                    found = true;
                    // Found matching cred. newEntry and cached. Now is newEntry holding
                    // renewed ticket?
                    if (newEntry.endTime.getTime() >= cached.endTime
                            .getTime()) {
                        if (Krb5Debug.on(Krb5Debug.CCACHE))
                            new Krb5Debug(strings[5] + Thread
                                    .currentThread().getName() + strings[0])
                                    .out(Krb5Debug.CCACHE,
                                            strings[2]);
                        credentials.removeElementAt(i);
                        // When several stale matches are removed, this check stops newEntry from
                        // being appended more than once.
                        if (!credentials.contains(newEntry))
                            credentials.addElement(newEntry);
                    }
                }
            }
            if (!found) {
                if (Krb5Debug.on(Krb5Debug.CCACHE))
                    new Krb5Debug(strings[4] + Thread.currentThread()
                            .getName() + strings[1]).out(
                            Krb5Debug.CCACHE, strings[3]);
                credentials.addElement(newEntry);
            }
        }
        return;
    }

    @Override
    public PrincipalName getPrincipal() {
        return principal;
    }

    @Override
    public synchronized void load() throws IOException, Asn1Exception {

        try (CCacheOutputStream cos = new CCacheOutputStream(new FileOutputStream(
                cacheName), version)) {

            cos.writeHeader(principal);

            CacheEntry[] creds = getCredentials();
            // getCredentials returns null for an empty cache, so a header-only file is written in
            // that case.
            if (creds != null)
                for (int i = 0; i < creds.length; i++) {
                    cos.writeCredential(creds[i]);
                }

            for (AuthData authData : getAuthorizationData()) {
                cos.writeAuthData(principal, authData);
            }
        }
    }

    /**
     * Compares two names ( arrays of strings ).
     *
     * @param names1 the first name.
     * @param names2 the second name.
     * @return true if name's are equal, false otherwise.
     */
    boolean namesEqual(String[] names1, String[] names2) {
        if (names1.length != names2.length)
            return false;

        for (int i = 0; i < names1.length; i++)
            if (!names1[i].equalsIgnoreCase(names2[i]))
                return false;

        return true;
    }

    @Override
    public CacheEntry[] getCredentials() {
        if (credentials.isEmpty()) {
            return null;
        }

        CacheEntry[] result = new CacheEntry[credentials.size()];
        for (int i = 0; i < credentials.size(); i++)
            result[i] = credentials.elementAt(i);
        return result;
    }

    @Override
    public CacheEntry findCredential(LoginOptions options, PrincipalName service) {
        // With no options this behaves exactly like getCredentialFor; otherwise the first entry
        // whose server and flags both match wins.
        if (options == null)
            return getCredentialFor(service);

        CacheEntry[] creds = getCredentials();
        if (creds == null)
            return null;
        for (int i = 0; i < creds.length; i++)
            if (service.match(creds[i].server)
                    && creds[i].flags.match(options))
                return creds[i];
        return null;
    }

    @Override
    public void addAuthorizationData(AuthData authData) {
        configEntries.add(authData);
    }

    @Override
    public List<AuthData> getAuthorizationData() {
        return Collections.unmodifiableList(configEntries);
    }

    @Override
    public CacheEntry getCredentialFor(PrincipalName service) {
        CacheEntry[] creds = getCredentials();
        if (creds == null)
            return null;
        for (int i = 0; i < creds.length; i++) {
            if (service.match(creds[i].server))
                return creds[i];
        }
        return null;
    }

    @Override
    public Credentials getLatestCredentials() {
        CacheEntry ce = getFirstCredential();
        if (ce == null)
            return null;
        Credentials primaryCreds = ce.toCredentials();

        // a configured authorization entry may name a principal whose proxy ticket is used
        AuthData authData = findAuthorization(strings[34]);
        if (authData == null) {
            if (Krb5Debug.on(Krb5Debug.CCACHE))
                new Krb5Debug(strings[38] + Thread.currentThread()
                        .getName() + strings[32]).out(
                        Krb5Debug.CCACHE, strings[37]);
            return primaryCreds;
        }

        String mode = PropertyLookup.getProperty(strings[20]);
        if (mode == null)
            mode = strings[33];

        boolean onlyDelegated = false;
        if (mode.equals(strings[19])) {
            onlyDelegated = false;
        } else if (mode.equals(strings[41])) {
            onlyDelegated = true;
        } else if (mode.equals(strings[21])) {
            if (Krb5Debug.on(Krb5Debug.CCACHE))
                new Krb5Debug(strings[35] + Thread.currentThread()
                        .getName() + strings[30]).out(
                        Krb5Debug.CCACHE, strings[26]);
            return primaryCreds;
        } else {
            throw new RuntimeException(strings[42]);
        }

        try {
            // The authorization bytes are decoded as UTF-8 into a principal name; a malformed name
            // raises KrbException and lands in the catch below.
            PrincipalName pn = new PrincipalName(new String(authData.getData(), StandardCharsets.UTF_8));
            // A proxy is only looked up when the primary ticket's client is exactly the principal
            // named in the authorization entry.
            if (primaryCreds.getClient().equals(pn)) {

                final PrincipalName cli = getPrincipal();
                CacheEntry foundEntry = null;
                // getCredentials is not null here, because getFirstCredential already found an
                // entry.
                for (CacheEntry entry: getCredentials()) {
                    // The proxy entry must have the cache's own principal as client and the named
                    // principal as server; the first such entry in insertion order is used.
                    if (entry.getClient().equals(cli) &&
                            entry.getServer().equals(pn)) {
                        foundEntry = entry;
                        break;
                    }
                }
                if (foundEntry == null) {
                    if (Krb5Debug.on(Krb5Debug.CCACHE))
                        new Krb5Debug(strings[22] + Thread
                                .currentThread().getName() + strings[24]).out(
                                Krb5Debug.CCACHE, strings[27]);

                    if (onlyDelegated)
                        return null;
                    else
                        return primaryCreds;
                }
                if (Krb5Debug.on(Krb5Debug.CCACHE))
                    new Krb5Debug(strings[36] + Thread.currentThread()
                            .getName() + strings[25]).out(
                            Krb5Debug.CCACHE, strings[40]);
                return primaryCreds.setProxy(foundEntry.toCredentials());
            } else {

                if (Krb5Debug.on(Krb5Debug.CCACHE))
                    new Krb5Debug(strings[29] + Thread.currentThread()
                            .getName() + strings[31]).out(
                            Krb5Debug.CCACHE, strings[28]);
                if (onlyDelegated)
                    return null;
                else
                    return primaryCreds;
            }
        } catch (KrbException krbEx) {
            if (Krb5Debug.on(Krb5Debug.CCACHE))
                new Krb5Debug(strings[23] + Thread
                        .currentThread().getName() + strings[39]).out(
                        Krb5Debug.CCACHE, strings[18]);
            if (onlyDelegated) {
                return null;
            } else {
                return primaryCreds;
            }
        }
    }

    @Override
    public CacheEntry getFirstCredential() {
        CacheEntry[] entries = getCredentials();
        if (entries == null) {
            return null;
        }

        // Scans from the newest entry back, so the most recently added qualifying entry is
        // returned.
        for (int i = entries.length - 1; i >= 0; i--) {
            String serverName = entries[i].server.toString();
            // Only entries whose server name starts with the table's prefix are considered.
            if (!serverName.startsWith(strings[9])) {
                continue;
            }

            String[] nameStrings = entries[i].server.getNameStrings();
            // The entry qualifies when its second server name component equals its own realm.
            if (nameStrings[1].equals(
                    entries[i].server.getRealm().toString())) {
                return entries[i];
            }
        }

        return null;
    }

    @Override
    public void save() {
        // drop the in-memory state, then delete the cache file if the privileged lookup asks for it
        credentials = null;
        principal = null;
        String property = AccessController.doPrivileged(
                new SystemPropertyAction());

        // The file is deleted only when the privileged lookup returns a value that starts with the
        // expected prefix; a missing file ends the call silently.
        if (property != null && property.startsWith(strings[16])) {
            File cacheFile = new File(cacheName);
            if (!cacheFile.exists())
                return;
            cacheFile.delete();
            if (Krb5Debug.on(Krb5Debug.CCACHE))
                new Krb5Debug(strings[17] + Thread
                        .currentThread().getName() + strings[15]).out(
                        Krb5Debug.CCACHE, strings[14] + cacheName);
        }
        return;
    }

    /**
     * Path precedence: the cache-name environment lookup, if it resolves; otherwise a directory
     * from the credentials-directory lookup, falling back to the home directory. The file name is
     * the fixed prefix followed by the user id when one is available. For example, directory /d
     * and user id 1000 give /d, the separator, the prefix and then 1000.
     */
    public static String getDefaultPath() {
        String ccName = strings[12];

        String path = AccessController.doPrivileged(
                new CacheNameEnvAction());
        // An environment path whose parent directory does not exist resolves to null and drops
        // through to the directory-based default.
        if (path != null)
            path = resolvePath(path);
        if (path == null) {
            path = AccessController
                    .doPrivileged(new UserIdAction());
            String directory = AccessController
                    .doPrivileged(new CredentialsDirectoryAction());
            if (directory == null)
                directory = AccessController
                        .doPrivileged(new HomeDirectoryAction());
            if (path != null)
                path = directory + File.separator + ccName + path;
            else
                path = directory + File.separator + ccName;
        }

        if (Krb5Debug.on(Krb5Debug.CCACHE))
            new Krb5Debug(strings[11] + Thread
                    .currentThread().getName() + strings[10]).out(
                    Krb5Debug.CCACHE, strings[13] + path);
        return path;
    }

    /**
     * Returns the canonical path (symlinks resolved) when the file exists or when its parent is an
     * existing directory, and null otherwise. For example, a missing /tmp/x with an existing /tmp
     * yields /tmp/x, but /nodir/x yields null. An IOException while canonicalizing also yields
     * null.
     */
    static String resolvePath(String path) {
        String p = null;
        if (path == null)
            return null;

        // Use File.getCanonicalPath to resolve and get rid
        // of symlinks if needed
        try {
            p = (new File(path)).getCanonicalPath();
            if (!((new File(p)).exists())) {
                if (!(new File((new File(p)).getParent())).isDirectory())
                    p = null;
            }
        } catch (IOException e1) {
            p = null;
        }
        return p;
    }

}
