/*
 * Privileged action that, only when a system property begins with a given prefix, returns an
 * environment variable's value, with its first two characters removed if it starts with another
 * prefix. In every other case it returns null. The property name, the variable name and both
 * prefixes come from the strings table, which the static initializer fills once through decode.
 */
package com.ibm.security.krb5.internal;

import java.security.PrivilegedAction;

class CcacheEnvAction implements PrivilegedAction<String> {

	final Config config;

	CcacheEnvAction(Config config) {
		this.config = config;
	}

	@Override
	public String run() {
		if (System.getProperty(strings[1]).startsWith(strings[2])) {
			String string = System.getenv(strings[3]);
			if (null != string && string.startsWith(strings[0])) {
				// Exactly two characters are removed, whatever the length of the prefix that was
				// matched.
				string = string.substring(2);
			}
			return string;
		}
		return null;
	}

	private static final String[] strings = new String[4];

	static {
		String[] encoded = { "", "", "", "" };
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
				key = 110;
				break;
			case 1:
				key = 62;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 19;
				break;
			default:
				key = 14;
				break;
			}
			chars[position] = (char) (chars[position] ^ key);
			position++;
		}
		return new String(chars).intern();
	}

}
