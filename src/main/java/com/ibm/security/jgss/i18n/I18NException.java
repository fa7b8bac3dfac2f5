package com.ibm.security.jgss.i18n;

import java.io.IOException;
import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose texts are the GSS messages of the given keys (see {@link PropertyResource}), with their
 * parameters filled in.
 */
public class I18NException extends Exception {

    private static final long serialVersionUID = 1L;

    private I18NException(String message) {
        super(message);
    }

    /**
     * Returns the text of the message with the given key, its parameters filled in.
     */
    public static String getMessage(String key, Object[] params) {
        String text = PropertyResource.getGeneralInstance().getString(key);
        return params == null ? text : MessageFormat.format(text, params);
    }

    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] params) throws GSSException {
        throw new GSSException(major, minor, getMessage(key, params));
    }

    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] params) {
        throw new IllegalArgumentException(getMessage(key, params));
    }

    public static void throwIOException(String key) throws IOException {
        throwIOException(key, null);
    }

    public static void throwIOException(String key, Object[] params) throws IOException {
        throw new IOException(getMessage(key, params));
    }

    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(getMessage(key, null));
    }

    public static void throwException(String key, Object[] params) throws I18NException {
        throw new I18NException(getMessage(key, params));
    }
}
