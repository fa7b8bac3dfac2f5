/*
 * Resolves configuration keys by checking system properties first and falling back to security
 * properties, with the lookup done under doPrivileged. isListed checks whether a key appears in a
 * separated list held in one such property. enabled records that check once, for one fixed entry.
 */
package com.ibm.security.krb5.internal.util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Security;

public class PropertyLookup {
	// name of the property holding the separated list of entries
	private static final String listKey = decode("");
	/**
	 * Computed once at class load, so later property changes do not affect it.
	 */
	public static final boolean enabled = isListed(decode(""));

	public static String getProperty(final String key) {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				return lookupProperty(key);
			}
		});
	}

	/**
	 * Matching ignores case and surrounding whitespace; a missing list property means nothing is
	 * listed.
	 */
	public static boolean isListed(String key) {
		String value = PropertyLookup.getProperty(listKey);
		if (value == null) { return false; }
		for (String str : value.split("")) {
			if (str.trim().equalsIgnoreCase(key)) { return true; }
		}
		return false;
	}

	private static String lookupProperty(String key) {
		String value = System.getProperty(key);

		if (value == null) {
			value = Security.getProperty(key);
		}

		return value;
	}

	private static String decode(String str) {
		char[] chars = str.toCharArray();
		for (int i = 0, j = chars.length; i < j; ++i) {
			chars[i] ^= i % 5 == 0 ? 0x75 : i % 5 == 1 ? 0x48 : i % 5 == 2 ? 0x0C : i % 5 == 3 ? 0x3F : 0x7D;
		}
		return (new String(chars).intern());
	}
}
