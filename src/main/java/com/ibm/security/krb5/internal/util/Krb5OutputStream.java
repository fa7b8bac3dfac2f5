/*
 * Writes big-endian 2-byte and 4-byte integers, single bytes, and strings with a 4-byte length
 * prefix to a buffered stream, in the layout Krb5InputStream reads back. Strings are encoded with
 * a charset picked once at class load, using the same branching on properties and
 * PlatformCheck.applies() as the reader.
 */
package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class Krb5OutputStream extends BufferedOutputStream {

	/**
	 * Only the two-argument constructor changes this from its default.
	 */
	protected int version = 0x503;
	private static Charset charset;
	static {
		if (System.getProperty(decodeString(decodeChars(""))).equals(decodeString(decodeChars("")))) {
			String property = System.getProperty(decodeString(decodeChars("")));
			if (property != null && property.equalsIgnoreCase("")) {
				charset = Charset.forName(decodeString(decodeChars("")));
			} else if (PlatformCheck.applies()) {
				charset = Charset.forName(decodeString(decodeChars("")));
			} else {
				charset = Charset.forName(decodeString(decodeChars("")));
			}
		} else if (PlatformCheck.applies()) {
			charset = Charset.forName(decodeString(decodeChars("")));
		} else {
			charset = Charset.forName(decodeString(decodeChars("")));
		}
	}

	public Krb5OutputStream(OutputStream out) {
		super(out);
	}

	public Krb5OutputStream(OutputStream out, int version) {
		super(out);
		this.version = version;
	}

	public void writeInt(int i) throws IOException {
		writeFourBytes(i);
	}

	public void writeShort(int i) throws IOException {
		writeTwoBytes(i);
	}

	public void writeByte(int i) throws IOException {
		i &= 0xFF;
		write(i);
	}

	// -----------------------------------------------
	// Protected Methods
	// -----------------------------------------------

	protected void writeFourBytes(int i) throws IOException {
		// Writes the most significant byte first, matching Krb5InputStream.readInt32; for example,
		// 256 becomes 00 00 01 00.
		byte[] b = new byte[4];
		b[0] = (byte) ((i >>> 24) & 0xFF); // MostSignificantByte
		b[1] = (byte) ((i >>> 16) & 0xFF);
		b[2] = (byte) ((i >>> 8) & 0xFF);
		b[3] = (byte) (i & 0xFF); // LeastSignificantByte
		write(b, 0, 4);
	}

	protected void writeTwoBytes(int i) throws IOException {
		byte[] b = new byte[2];
		// Only the low 16 bits are kept, so 0x12345 is written as 0x23 0x45.
		b[0] = (byte) (((i & 0xFF00) >>> 8) & 0xFF); // MostSignificantByte
		b[1] = (byte) (i & 0xFF); // LeastSignificantByte
		write(b, 0, 2);
	}

	/**
	 * A null string writes nothing, not even a length. An empty string writes just a zero length,
	 * which Krb5InputStream.readString reads back as null.
	 */
	protected void writeString(String str) throws IOException {
		if (str == null) { return; }

		// The prefix counts encoded bytes, not characters.
		byte[] b = str.getBytes(charset);
		writeInt(b.length);
		if (b.length > 0) {
			this.write(b);
		}

	}

	private static char[] decodeChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length < 2) {
			if (chars.length != 0) {
				// Only a one-character string is changed, by an XOR with 0x17.
				chars[0] ^= 0x17;
			}
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		for (int i = 0, j = chars.length; i < j; ++i) {
			// Each character is XORed with one of five keys chosen by its index modulo 5.
			chars[i] ^= i % 5 == 0 ? 0x57 : i % 5 == 1 ? 0x29 : i % 5 == 2 ? 0x71 : i % 5 == 3 ? 0x10 : 0x17;
		}
		return (new String(chars).intern());
	}
}
