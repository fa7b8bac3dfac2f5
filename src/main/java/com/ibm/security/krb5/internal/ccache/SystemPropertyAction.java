/*
 * Supplies a PrivilegedAction that returns one system property's value, or null when it is unset;
 * the property name is fixed during class initialization, so every run reads the same key.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction<String> {

	@Override
	public String run() {
		return System.getProperty(propertyName);
	}

	private static final String propertyName;

	static {
		// The literal is XOR-masked with a rotating five-value key
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ keyAt(i));
		}
		propertyName = new String(chars).intern();
	}

	/**
	 * The result repeats every five positions: for example, position 7 gives 7 % 5 = 2, so the key
	 * is 119.
	 */
	private static int keyAt(int position) {
		int key;
		switch (position % 5) {
		case 0: {
			key = 76;
			break;
		}
		case 1: {
			key = 103;
			break;
		}
		case 2: {
			key = 119;
			break;
		}
		case 3: {
			key = 49;
			break;
		}
		default: {
			key = 106;
			break;
		}
		}
		return key;
	}
}
