package com.ibm.security.krb5.internal.ccache;

/**
 * A cache configuration entry (MIT credential cache format): a value that the cache keeps under a name beside its
 * credentials, stored as an entry whose server is <code>krb5_ccache_conf_data/</code><i>name</i> in the realm
 * <code>X-CACHECONF:</code> and whose ticket is the value.
 */
public class AuthData {

    /** The first component of a configuration entry's server name. */
    static final String CONF_NAME = "krb5_ccache_conf_data";
    /** The realm of a configuration entry's server name. */
    static final String CONF_REALM = "X-CACHECONF:";

    private final String type;
    private final byte[] data;

    public AuthData(String type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Returns the entry's name.
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the entry's value.
     */
    public byte[] getData() {
        return data;
    }
}
