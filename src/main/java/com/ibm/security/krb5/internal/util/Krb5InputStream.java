/*
 * Reads Kerberos-style binary fields from a buffered stream: 2-byte and 4-byte big-endian
 * integers, n-byte integers, and byte arrays or strings that carry a 4-byte length prefix.
 * readString goes through readBytes, which goes through readInt, so every variable-length field is
 * bounds-checked before it is read. A charset chosen once at class load is shared by every string
 * read. Hex dumps and decoded strings are sent to the debug output when KDC debugging is on.
 */
package com.ibm.security.krb5.internal.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.Krb5Debug;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class Krb5InputStream extends BufferedInputStream {

	/**
	 * Starts true and nothing in this class changes it, so readBytesAsInt takes the most
	 * significant byte first.
	 */
	private boolean bigEndian = true;
	/**
	 * Overwritten by readStoredShort with the last 2-byte value it read.
	 */
	protected int version = 0x503;

	// message texts, stored encoded
	private static final String[] strings = decodeStrings(
			"", "", "", "", "", "", "", "", "", "", ""
	);

	private static Charset charset;
	static {
		// Runs once at class load and picks one of five charsets. The choice depends on whether
		// one system property equals a fixed value, whether a second property matches another
		// value ignoring case, and on PlatformCheck.applies().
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

	public Krb5InputStream(InputStream is) {
		super(is);
	}

	/**
	 * Builds one int from n bytes; for example, n = 2 with bytes 0x01 0x02 gives 0x0102 = 258. A
	 * negative n fails when the array is allocated, and a short read throws EOFException.
	 */
	public int readBytesAsInt(int n) throws IOException {
		int val = 0;
		byte[] b = new byte[n];
		if (readNBytes(b, 0, n) != n) throw new EOFException();
		for (int i = 0; i < n; i++) {
			if (bigEndian) {
				// The & 0xFF keeps a negative byte from sign-extending over the higher bits.
				val |= (b[i] & 0xFF) << (8 * (n - i - 1));
			} else {
				val |= (b[i] & 0xFF) << (8 * i);
			}
		}
		return val;
	}

	public int readShort() throws IOException {
		return readUnsignedShort();
	}

	public int readInt() throws IOException {
		return readInt32();
	}

	public int readStoredShort() throws IOException {
		version = readUnsignedShort();
		return version;
	}

	protected int readInt32() throws IOException {
		byte[] b = new byte[4];
		if (readNBytes(b, 0, 4) != 4) throw new EOFException();
		// Bytes 00 00 01 00 give 256.
		int i = ((b[3] & 0xff)); // Least Significant Byte
		i |= ((b[2] & 0xff) << 8);
		i |= ((b[1] & 0xff) << 16);
		i |= ((b[0] & 0xff) << 24); // Most Significant Byte
		return i;
	}

	protected int readUnsignedShort() throws IOException {
		byte[] b = new byte[2];
		if (readNBytes(b, 0, 2) != 2) throw new EOFException();
		int i = ((b[1] & 0xff)); // Least Significant Byte
		i |= ((b[0] & 0xff) << 8); // Most Significant Byte
		return i;
	}

	/**
	 * Returns null when the length prefix is zero, because readBytes then returns null rather than
	 * an empty array.
	 */
	protected String readString() throws IOException {
		byte[] s = readBytes();
		String str = null;
		if (s != null) {
			str = new String(s, charset);
			if (Krb5Debug.on(Krb5Debug.KDC)) new Krb5Debug(
					strings[10] + Thread.currentThread().getName() + strings[8])
							.out(Krb5Debug.KDC, strings[9] + str);
		}
		return str;
	}

	/**
	 * Reads a 4-byte big-endian length, then that many bytes. A length larger than available() is
	 * rejected before any array is allocated.
	 */
	protected byte[] readBytes() throws IOException {
		int len = readInt();
		byte[] b = null;
		if (len < 0) {
			throw new IOException(strings[1] + len);
		} else if (len > available()) {
			throw new IOException(strings[5] + len);
		} else if (len > 0) {
			b = new byte[len];
			// This is a single read call, so any shortfall becomes an IOException instead of a
			// retry.
			int count = read(b, 0, len);

			if (count != len) {
				throw new IOException(strings[6] + len + strings[4] + count + strings[2]);
			}
			if (Krb5Debug.on(Krb5Debug.KDC)) {
				new Krb5Debug(strings[0] + Thread.currentThread().getName() + strings[7])
						.out(Krb5Debug.KDC, strings[3] + new HexDumpEncoder().encodeBuffer(b));
			}
		}
		return b;
	}

	/**
	 * Only a one-character string has its character XORed with 0x1A; empty and longer strings are
	 * returned unchanged.
	 */
	private static char[] decodeChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length < 2) {
			if (chars.length != 0) {
				chars[0] ^= 0x1A;
			}
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		for (int i = 0, j = chars.length; i < j; ++i) {
			// Each character is XORed with one of five keys chosen by its index modulo 5, so
			// applying the pass twice restores the input.
			chars[i] ^= i % 5 == 0 ? 0x23 : i % 5 == 1 ? 0x39 : i % 5 == 2 ? 0x4E : i % 5 == 3 ? 0x42 : 0x1A;
		}
		return (new String(chars).intern());
	}

	/**
	 * Decodes each element in place and returns the same array.
	 */
	private static String[] decodeStrings(String... strs) {
		for (int i = 0, j = strs.length; i < j;) {
			strs[i] = decodeString(decodeChars(strs[i]));
			++i;
		}
		return strs;
	}
}
