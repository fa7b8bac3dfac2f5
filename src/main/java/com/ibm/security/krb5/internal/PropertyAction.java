/*
 * Privileged action that returns the named system property, or null when it is not set.
 */
package com.ibm.security.krb5.internal;

import java.security.PrivilegedAction;

final class PropertyAction implements PrivilegedAction<String> {
	final String name;

	PropertyAction(String name) {
		this.name = name;
	}

	@Override
	public String run() {
		return System.getProperty(name);
	}
}
