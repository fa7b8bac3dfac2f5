/*
 * Stand-in for a part of the maker's Java runtime that is not available here: the hex dump encoder that the debug
 * tracing prints byte arrays with. Written from its callers: a plain hex dump, sixteen bytes a line.
 */
package com.ibm.misc;

/**
 * Formats bytes as a hex dump: on each line the offset, up to sixteen bytes in hex, then those bytes as text
 * (a dot for a byte that is not printable ASCII).
 */
public class HexDumpEncoder {

    /**
     * Returns the hex dump of the bytes, its lines separated by line separators, without a final one.
     */
    public String encode(byte[] bytes) {
        String dump = encodeBuffer(bytes);
        return dump.isEmpty() ? dump : dump.substring(0, dump.length() - System.lineSeparator().length());
    }

    /**
     * Returns the hex dump of the bytes, each line, the last included, ended by a line separator.
     */
    public String encodeBuffer(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int offset = 0; offset < bytes.length; offset += 16) {
            int end = Math.min(offset + 16, bytes.length);
            sb.append(String.format("%04X: ", offset));
            for (int i = offset; i < offset + 16; i++) {
                sb.append(i < end ? String.format("%02X ", bytes[i] & 0xFF) : "   ");
                if (i == offset + 7) {
                    sb.append(' ');
                }
            }
            sb.append(' ');
            for (int i = offset; i < end; i++) {
                int b = bytes[i] & 0xFF;
                sb.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
            }
            sb.append(System.lineSeparator());
        }
        return sb.toString();
    }
}
