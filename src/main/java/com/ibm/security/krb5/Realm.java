package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;

/**
 * A Kerberos realm name.
 */
public class Realm {

    /** The return code of a missing realm. */
    static final int REALM_MISSING = 601;

    private final String name;

    /**
     * @throws RealmException if the name is null or empty.
     */
    public Realm(String name) throws RealmException {
        if (name == null || name.isEmpty()) {
            throw new RealmException(REALM_MISSING, name);
        }
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Realm && name.equals(((Realm) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
