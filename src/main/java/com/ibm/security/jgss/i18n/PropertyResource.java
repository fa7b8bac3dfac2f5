package com.ibm.security.jgss.i18n;

/**
 * The texts of the GSS messages, looked up by key. The keys that the code passes are kept hidden (blank in this
 * source) and no message bundle ships with it, so a key stands for its own text.
 */
public final class PropertyResource {

    private static final PropertyResource general = new PropertyResource();

    private PropertyResource() {
    }

    /**
     * Returns the resource of the general GSS messages.
     */
    public static PropertyResource getGeneralInstance() {
        return general;
    }

    /**
     * Returns the text of the message with the given key: the key itself, as no bundle holds a text for it.
     */
    public String getString(String key) {
        return key;
    }
}
