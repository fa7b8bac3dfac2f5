/*
 * Privileged action that reports whether a file or directory exists at the given path.
 */
package com.ibm.security.krb5.internal;

import java.io.File;
import java.security.PrivilegedAction;

class FileExistsAction implements PrivilegedAction<Boolean> {
	private String path;

	public FileExistsAction(String path) {
		this.path = path;
	}

	@Override
	public Boolean run() {
		return new File(path).exists();
	}

}
