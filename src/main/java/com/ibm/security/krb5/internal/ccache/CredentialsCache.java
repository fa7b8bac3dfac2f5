/*
 * Abstract credentials cache. Its static factories send file names to FileCredentialsCache,
 * dropping a five-character prefix when it matches case-insensitively, and send streams to
 * StreamCredentialsCache. readFrom parses the shared state in a fixed order: version, an optional
 * header, the client principal, and then the entries. Subclasses provide storage, lookup, saving
 * and the handling of authorization data.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

/**
 * This class represents the credentials cache file.
 *
 */
public abstract class CredentialsCache {

	/**
	 * Default format version, which readFrom replaces with the version read from the stream.
	 */
	public int version = 0x503;
	public CacheHeader header;
	public PrincipalName principal;
	/**
	 * Cache entries parsed by readFrom, in stream order; each call to readFrom replaces this list.
	 */
	Vector<CacheEntry> credentials = new Vector<>();

	static CredentialsCache instance;
	static String defaultName;

	/**
	 * Loads the Credentials Cache only for the principal specified
	 */
	public static CredentialsCache forPrincipal(PrincipalName principal) {
		return FileCredentialsCache.load(principal, null);
	}

	/**
	 * Loads the Credentials Cache given the name of the Cache file.
	 */
	public static CredentialsCache forName(String name) {
		// The length check keeps substring from throwing on short names; when the first five
		// characters match strings[6], ignoring case, only the rest of the name is passed on.
		if (name.length() >= 5
				&& name.substring(0, 5).equalsIgnoreCase(strings[6])) {
			return FileCredentialsCache.load(null, name.substring(5));
		}
		return FileCredentialsCache.load(null, name);
	}

	/**
	 * Loads the Cache specified by the name and only for the Principal
	 * specified.
	 */
	public static CredentialsCache forPrincipalAndName(PrincipalName principal,
			String name) {
		// A null name skips the prefix check and reaches load as null; otherwise the prefix rule
		// is the same as in forName, tested against strings[8].
		if (name == null
				|| name.length() < 5
				|| !name.regionMatches(true, 0, strings[8], 0, 5)) {
			return FileCredentialsCache.load(principal, name);
		}
		return FileCredentialsCache.load(principal, name.substring(5));

	}

	/**
	 * Loads the default Cache file.
	 */
	public static CredentialsCache getDefault() {
		return FileCredentialsCache.loadDefault();
	}

	// Create the CredentialsCache object for InputStream type
	public static CredentialsCache fromStream(PrincipalName principal,
			InputStream input) throws IOException, KrbException {
		return (new StreamCredentialsCache(principal, input));
	}

	public abstract void addCredential(CacheEntry credEntry);

	public abstract void load() throws IOException, KrbException;

	public abstract CacheEntry[] getCredentials();

	public abstract CacheEntry getFirstCredential();

	public abstract Credentials getLatestCredentials();

	public abstract CacheEntry getCredentialFor(PrincipalName krbServer);

	public abstract CacheEntry findCredential(LoginOptions options,
			PrincipalName krbServer);

	public abstract void save();

	public abstract PrincipalName getPrincipal();

	/**
	 * Synchronized so that concurrent calls cannot interleave updates to version, header,
	 * principal and credentials.
	 */
	synchronized void readFrom(CCacheInputStream cis) throws IOException,
			KrbException {
		// read file format version
		version = cis.readVersion();

		if (Krb5Debug.on(Krb5Debug.CCACHE)) {
			Krb5Debug dbg = new Krb5Debug(strings[0]
					+ Thread.currentThread().getName() + strings[5]);
			dbg.out(Krb5Debug.CCACHE, strings[3] + Integer.toHexString(version));
		}
		// Only versions 0x0501 through 0x0504 are accepted; any other version raises an
		// IOException that carries the version in hexadecimal.
		switch (version) {
		case 0x0501: // V1
		case 0x0502: // V2
		case 0x0503: // V3
		case 0x0504: // V4
			break;
		default:
			// raise an invalid version exception
			I18NException.throwIOException(strings[4],
					new String[] { strings[1] + Integer.toHexString(version) });
		}
		// Only version 0x0504 streams carry a header, and for older versions the field is cleared
		// to null.
		header = (version == 0x0504) ? cis.readHeader() : null;
		PrincipalName clientPrincipal = cis.readPrincipal();
		// With no principal preset, the principal from the stream is adopted; otherwise a
		// principal that does not match raises an IOException.
		if (principal == null) {
			//
			// principal was not to be specified
			//
			principal = clientPrincipal;
		} else if (!principal.match(clientPrincipal))
			I18NException.throwIOException(strings[2]);
		// A fresh list drops any entries left from an earlier call.
		credentials = new Vector<CacheEntry>();
		// Reading goes on while the stream reports available bytes, and null results are skipped.
		while ((cis.available() > 0)) {
			Object credObj = cis.readEntry();
			if (credObj == null)
				continue;
			// Any object that is not a CacheEntry is cast to AuthData and passed to the subclass.
			if (credObj instanceof CacheEntry)
				credentials.addElement((CacheEntry) credObj);
			else
				addAuthorizationData((AuthData) credObj);
		}
	}

	public abstract void addAuthorizationData(AuthData authData);

	public abstract List<AuthData> getAuthorizationData();

	/**
	 * Linear search that returns the first AuthData whose type equals the argument, or null when
	 * the list is null or nothing matches.
	 */
	public AuthData findAuthorization(String type) {
		List<AuthData> authDataList = getAuthorizationData();
		if (authDataList != null) {
			for (AuthData authData : authDataList) {
				if (authData.getType().equals(type)) {
					return authData;
				}
			}
		}
		return null;
	}

	public static String getDefaultName() {
		return defaultName;
	}

	public static CredentialsCache createCache(PrincipalName principal,
			String cacheName) {
		// Uses the same prefix handling as forName, against strings[7], before creating the file
		// cache.
		if (cacheName.length() >= 5
				&& cacheName.regionMatches(true, 0, strings[7], 0, 5)) {
			return FileCredentialsCache.create(principal,
					cacheName.substring(5));
		}
		return FileCredentialsCache.create(principal, cacheName);
	}

	public static CredentialsCache createForPrincipal(PrincipalName principal) {
		return FileCredentialsCache.createDefault(principal);
	}

	private static final String[] strings = new String[9];

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "" };
		for (int index = 0; index < encoded.length; index++) {
			strings[index] = decode(encoded[index]);
		}
	}

	// XOR with a five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int position = 0;
		while (position < chars.length) {
			int key;
			switch (position % 5) {
			case 0:
				key = 106;
				break;
			case 1:
				key = 6;
				break;
			case 2:
				key = 89;
				break;
			case 3:
				key = 6;
				break;
			default:
				key = 16;
				break;
			}
			chars[position] = (char) (chars[position] ^ key);
			position++;
		}
		return new String(chars).intern();
	}

}
