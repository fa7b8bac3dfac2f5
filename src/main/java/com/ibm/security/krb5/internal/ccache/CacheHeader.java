package com.ibm.security.krb5.internal.ccache;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The header of a version 4 credentials cache: its tags by number, each with its data (tag 1, the KDC time offset,
 * holds seconds and microseconds).
 */
public class CacheHeader {

    final Map<Integer, byte[]> tags = new LinkedHashMap<>();

    /**
     * Reads the tags of the header's bytes: each a 16-bit tag, a 16-bit length and that many bytes.
     */
    CacheHeader(byte[] header) {
        ByteBuffer in = ByteBuffer.wrap(header);
        while (in.remaining() >= 4) {
            int tag = in.getShort() & 0xFFFF;
            byte[] data = new byte[Math.min(in.getShort() & 0xFFFF, in.remaining())];
            in.get(data);
            tags.put(tag, data);
        }
    }
}
