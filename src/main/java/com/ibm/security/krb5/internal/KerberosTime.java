package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * A Kerberos time (RFC 4120 section 5.2.3): on the wire a GeneralizedTime in UTC to the second,
 * <code>YYYYMMDDHHMMSSZ</code>; the microseconds travel in fields of their own.
 */
public class KerberosTime {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("uuuuMMddHHmmss'Z'");

    private final Instant instant;

    /**
     * Makes the time the given milliseconds after 1 January 1970, 00:00:00 UTC.
     */
    public KerberosTime(long time) {
        this(Instant.ofEpochMilli(time));
    }

    private KerberosTime(Instant instant) {
        this.instant = instant;
    }

    /**
     * Decodes a KerberosTime.
     */
    public KerberosTime(DerValue encoding) throws IOException {
        String text = encoding.getGeneralizedTime();
        try {
            instant = LocalDateTime.parse(text, FORMAT).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            throw new IOException("Bad KerberosTime " + text, e);
        }
    }

    /**
     * Returns the current time, to the microsecond where the clock gives it.
     */
    public static KerberosTime now() {
        return new KerberosTime(Instant.now());
    }

    /**
     * Returns the milliseconds after 1 January 1970, 00:00:00 UTC.
     */
    public long getTime() {
        return instant.toEpochMilli();
    }

    /**
     * Returns the microseconds within the second (0 to 999999).
     */
    public int getMicroSeconds() {
        return instant.getNano() / 1000;
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putGeneralizedTime(
                FORMAT.format(LocalDateTime.ofInstant(instant, ZoneOffset.UTC))).toByteArray();
    }
}
