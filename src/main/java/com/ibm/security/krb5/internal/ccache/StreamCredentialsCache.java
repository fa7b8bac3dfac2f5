package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;
import com.ibm.security.krb5.internal.util.PropertyLookup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A credentials cache that is read from an input stream and written to an
 * output stream.
 */
public class StreamCredentialsCache extends CredentialsCache {

	private CCacheOutputStream writer = null;
	private List<AuthData> authDataList = new ArrayList<>();

	/**
	 * Creates a <tt>StreamCredentialsCache</tt> object from an
	 * <tt>InputStream</tt> object.
	 * 
	 * @param cname
	 *            the client's PrincipalName.
	 * @param is
	 *            an <tt>InputStream</tt> contains the credentials data. Note
	 *            that the <tt>InputStream</tt> is converted to a
	 *            <tt>CCacheInputStream</tt>.
	 * @exception IOException
	 *                if an error occurs while reading the stream.
	 * @exception KrbException
	 *                if the credentials data cannot be read.
	 */
	public StreamCredentialsCache(PrincipalName cname, InputStream is) throws IOException, KrbException {
		if (is == null) {
			I18NException.throwIllegalArgumentException(strings[37]);
		} else {
			try (CCacheInputStream ccis = new CCacheInputStream(is)) {
				this.principal = cname;

				readFrom(ccis); // Read in the credentials.
			}
		}
	}

	/**
	 * Creates a <tt>StreamCredentialsCache</tt> object from an
	 * <tt>OutputStream</tt>.
	 * 
	 * @param cname
	 *            the client's PrincipalName.
	 * @param os
	 *            an OutputStream to which credentials data will be written.
	 */
	public StreamCredentialsCache(PrincipalName cname, OutputStream os) {
		if (os == null) {
			I18NException.throwIllegalArgumentException(strings[36]);
		} else {
			writer = new CCacheOutputStream(os);
		}

		if (cname == null) {
			I18NException.throwIllegalArgumentException(strings[35]);
		}
		this.principal = cname;
	}

	/**
	 * Creates a <tt>StreamCredentialsCache</tt> object from an
	 * <tt>InputStream</tt> and an <tt>OutputStream</tt>.
	 * 
	 * @param cname
	 *            the client's PrincipalName.
	 * @param is
	 *            an <tt>InputStream</tt> contains the credentials data.
	 * @param os
	 *            an <tt>OutputStream</tt> to which credentials data will be
	 *            written.
	 * @exception IOException
	 *                if an error occurs while reading the stream.
	 * @exception KrbException
	 *                if the credentials data cannot be read.
	 */
	public StreamCredentialsCache(PrincipalName cname, InputStream is, OutputStream os)
			throws IOException, KrbException {
		this(cname, is);
		if (os == null) {
			I18NException.throwIllegalArgumentException(strings[1]);
		} else {
			writer = new CCacheOutputStream(os);
		}
	}

	@Override
	public void addCredential(CacheEntry e) {
		if (e == null) {
			I18NException.throwIllegalArgumentException(strings[29]);
		}

		if (credentials.isEmpty()) {
			credentials.addElement(e);
			return;
		}

		boolean found = false;

		for (int i = credentials.size() - 1; i >= 0; i--) {
			CacheEntry entry = credentials.elementAt(i);

			if (namesEqual(e.server.getNameStrings(), entry.server.getNameStrings())
					&& e.server.getRealmString().equalsIgnoreCase(entry.server.getRealmString())) {
				found = true;

				if (e.endTime.getTime() >= entry.endTime.getTime()) {
					// the cached entry ends no later than the new one
					if (Krb5Debug.on(Krb5Debug.CCACHE)) {
						new Krb5Debug(strings[34] + Thread.currentThread().getName() + strings[32])
								.out(Krb5Debug.CCACHE, strings[30]);
					}
					credentials.removeElementAt(i); // remove it
					if (!credentials.contains(e))
						credentials.addElement(e); // insert it
				}
			}
		}

		if (!found) {
			if (Krb5Debug.on(Krb5Debug.CCACHE)) {
				new Krb5Debug(strings[33] + Thread.currentThread().getName() + strings[31]).out(Krb5Debug.CCACHE, strings[28]);
			}
			credentials.addElement(e);
		}
	}

	/**
	 * Gets Client's principal name.
	 */
	@Override
	public PrincipalName getPrincipal() {
		return principal;
	}

	@Override
	public synchronized void load() throws IOException, KrbException {
		if (writer == null) {
			I18NException.throwIOException(strings[2]);
		}

		writer.writeHeader(principal);
		CacheEntry[] entries = getCredentials();
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				writer.writeCredential(entries[i]);
			}
		}

		List<AuthData> authDataList = getAuthorizationData();
		for(AuthData ad : authDataList) {
			writer.writeAuthData(principal, ad);
		}
		writer.flush();
	}

	boolean namesEqual(String[] a, String[] b) {
		if (a.length != b.length) { // Server principal
			return false;
		}
		for (int i = 0; i < a.length; i++) {
			if (!a[i].equalsIgnoreCase(b[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Gets an array of all the credentials in the cache, or null if the cache
	 * is empty.
	 */
	@Override
	public CacheEntry[] getCredentials() {
		if (credentials.isEmpty()) {
			return null;
		}

		CacheEntry[] ents = null;

		ents = new CacheEntry[credentials.size()];
		for (int i = 0; i < credentials.size(); i++) {
			ents[i] = credentials.elementAt(i);
		}
		return ents;
	}

	/**
	 * Gets credentials for a service principal saved in the cache.
	 * 
	 * @param options
	 *            specifies the login options required by the application with
	 *            respect to the ticket to find from the cache; if null, the
	 *            options are not checked.
	 * @param service
	 *            name of the principal to get accessed.
	 */
	@Override
	public CacheEntry findCredential(LoginOptions options, PrincipalName service) {
		if (options == null) {
			return getCredentialFor(service);
		}

		CacheEntry[] entries = getCredentials();

		if (entries == null) {
			return null;
		}

		for (int i = 0; i < entries.length; i++) {
			if (service.match(entries[i].server) && entries[i].flags.match(options)) {
				return entries[i];
			}
		}
		return null;
	}

	@Override
	public void addAuthorizationData(AuthData ad) {
		authDataList.add(ad);
	}

	@Override
	public List<AuthData> getAuthorizationData() {
		return Collections.unmodifiableList(authDataList);
	}

	/**
	 * This gets the service credentials saved in a ticket cache for the given
	 * server principal.
	 * 
	 * @param service
	 *            name of the principal to get accessed.
	 */
	@Override
	public CacheEntry getCredentialFor(PrincipalName service) {
		CacheEntry[] entries = getCredentials();
		if (entries == null) {
			return null;
		}

		for (int i = 0; i < entries.length; i++) {
			if (service.match(entries[i].server)) {
				return entries[i];
			}
		}
		return null;
	}

	/**
	 * Gets the credentials of the entry returned by
	 * <tt>getFirstCredential</tt>, replaced by a proxy credential when the
	 * cache holds matching authorization data.
	 */
	@Override
	public Credentials getLatestCredentials() {
		CacheEntry head = getFirstCredential();
		Credentials c = null;

		if (null == head) {
			return null;
		}

		c = head.toCredentials();

		AuthData authData = findAuthorization(strings[16]);
		if (authData == null) {
			if (Krb5Debug.on(Krb5Debug.CCACHE)) {
				new Krb5Debug(strings[11] + Thread.currentThread().getName() + strings[24]).out(Krb5Debug.CCACHE,
						strings[19]);
			}
			return c;
		}
		// The property decides whether the proxy credential is skipped,
		// optional or required
		String S4U2proxyStr = PropertyLookup.getProperty(strings[3]);
		if (S4U2proxyStr == null) {
			S4U2proxyStr = strings[23];
		}
		boolean S4U2proxy = false;
		if (S4U2proxyStr.equals(strings[15])) {
			if (Krb5Debug.on(Krb5Debug.CCACHE)) {
				new Krb5Debug(strings[6] + Thread.currentThread().getName() + strings[21])
						.out(Krb5Debug.CCACHE, strings[17]);
			}
			return c;
		} else if (S4U2proxyStr.equals(strings[13])) {
			S4U2proxy = false;
		} else if (S4U2proxyStr.equals(strings[8])) {
			S4U2proxy = true;
		} else {
			throw new RuntimeException(strings[4]);
		}
		try {
			PrincipalName serviceName = new PrincipalName(new String(authData.getData(), StandardCharsets.UTF_8));
			if (!c.getClient().equals(serviceName)) {
				if (Krb5Debug.on(Krb5Debug.CCACHE)) {
					new Krb5Debug(strings[25] + Thread.currentThread().getName() + strings[14])
							.out(Krb5Debug.CCACHE, strings[22]);
				}
				return S4U2proxy ? null : c;
			}
			// Find the cached ticket from this cache's principal to the
			// service named in the authorization data.
			PrincipalName backTo = getPrincipal();
			CacheEntry ticket = null;
			for (CacheEntry ce : getCredentials()) {
				if (ce.getClient().equals(backTo) && ce.getServer().equals(serviceName)) {
					ticket = ce;
					break;
				}
			}

			if (ticket == null) {
				if (Krb5Debug.on(Krb5Debug.CCACHE)) {
					new Krb5Debug(strings[12] + Thread.currentThread().getName() + strings[5])
							.out(Krb5Debug.CCACHE, strings[18]);
				}
				return S4U2proxy ? null : c;
			}
			if (Krb5Debug.on(Krb5Debug.CCACHE)) {
				new Krb5Debug(strings[26] + Thread.currentThread().getName() + strings[7]).out(
						Krb5Debug.CCACHE, strings[10]);
			}
			return c.setProxy(ticket.toCredentials());
		} catch (KrbException ke) {
			if (Krb5Debug.on(Krb5Debug.CCACHE)) {
				new Krb5Debug(strings[27] + Thread.currentThread().getName() + strings[20])
						.out(Krb5Debug.CCACHE, strings[9]);
			}
			return S4U2proxy ? null : c;
		}
	}

	/**
	 * Gets the most recently added entry whose server name has the expected
	 * prefix.
	 */
	@Override
	public CacheEntry getFirstCredential() {
		CacheEntry[] entries = getCredentials();
		if (entries == null) {
			return null;
		}

		for (int i = entries.length - 1; i >= 0; i--) {
			if (entries[i].server.toString().startsWith(strings[0])) {
				return entries[i];
			}
		}
		return null;
	}

	/**
	 * Clears the references held by this cache.
	 */
	@Override
	public void save() {
		credentials = null;
		principal = null;
		writer = null;
	}

	private static final String[] strings;

	static {
		// Each literal is XOR-masked with a rotating five-value key
		String[] masked = new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "" };
		strings = new String[38];
		for (int n = 0; n < strings.length; n++) {
			char[] charArray = masked[n].toCharArray();
			for (int i = 0; i < charArray.length; i++) {
				charArray[i] = (char) (charArray[i] ^ keyAt(i));
			}
			strings[n] = new String(charArray).intern();
		}
	}

	private static int keyAt(int position) {
		int key;
		switch (position % 5) {
		case 0: {
			key = 51;
			break;
		}
		case 1: {
			key = 17;
			break;
		}
		case 2: {
			key = 80;
			break;
		}
		case 3: {
			key = 82;
			break;
		}
		default: {
			key = 25;
			break;
		}
		}
		return key;
	}
}
