/*
 * TCP transport for NetClient that frames each message with a four-byte big-endian length. The
 * constructor connects within the timeout and then reuses that value as the read timeout. send
 * writes the length and then the payload, receive reads the length and then exactly that many
 * bytes, and close releases both streams and the socket.
 */
package com.ibm.security.krb5.internal;

import com.ibm.misc.IOUtils;
import com.ibm.security.jgss.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

class KdcSocketClient extends NetClient {
	Socket socket;
	BufferedOutputStream out;
	BufferedInputStream in;
	Debug debug = new Debug();

	public KdcSocketClient(String host, int port, int timeout)
			throws IOException {
		socket = new Socket();
		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		socket.connect(remoteAddress, timeout);
		out = new BufferedOutputStream(socket.getOutputStream());
		in = new BufferedInputStream(socket.getInputStream());
		// The same timeout also bounds each blocking read in receive, which then fails with a
		// SocketTimeoutException.
		socket.setSoTimeout(timeout);
	}

	@Override
	public void send(byte[] data) throws IOException {
		int len = (data == null) ? 0 : data.length;
		// The length goes out most significant byte first; for example, 300 is sent as 0, 0, 1,
		// 44.
		out.write(len >>> 24 & 0xff);
		out.write(len >>> 16 & 0xff);
		out.write(len >>> 8 & 0xff);
		out.write(len >>> 0 & 0xff);
		// The length prefix is flushed on its own before the payload is written.
		out.flush();
		out.write(data);
		out.flush();
	}

	@Override
	public byte[] receive() throws IOException {
		int len = ((in.read() & 0xff) << 24) + ((in.read() & 0xff) << 16)
				+ ((in.read() & 0xff) << 8) + ((in.read() & 0xff) << 0);
		try {
			// A zero or negative length is logged and rejected with an IOException before any
			// payload is read.
			if (len <= 0) {
				debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[1] + len);
				throw new IOException();
			}
		} catch (IOException e) {
			throw e;
		}
		try {
			// Blocks until len bytes have arrived, so one message is never split across calls.
			return (IOUtils.readExactlyNBytes(in, len));
		} catch (IOException e) {
			// A failed payload read is logged, and the method returns null instead of throwing.
			debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[2] + len + strings[0]);
			return null;
		}

	}

	@Override
	public void close() throws IOException {
		// Closing the output stream first flushes any buffered bytes before the socket closes.
		out.close();
		in.close();
		socket.close();

	}

	private static final String[] strings = new String[3];

	static {
		String[] encoded = { "", "", "" };
		for (int index = 0; index < encoded.length; index++) {
			strings[index] = decode(encoded[index]);
		}
	}

	// XOR with a five-value key; the first character is transformed before
	// the length is checked
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int position = 0;
		do {
			int key;
			// The key depends on the character's position modulo 5, and the pattern repeats every
			// five characters.
			switch (position % 5) {
			case 0:
				key = 74;
				break;
			case 1:
				key = 75;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 54;
				break;
			default:
				key = 56;
				break;
			}
			chars[position] = (char) (chars[position] ^ key);
			position++;
		} while (position < chars.length);
		return new String(chars).intern();
	}

}
