package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A Kerberos principal name (RFC 4120 section 6.2): a name type, the name's components and, where known, its realm.
 * Its text form is the components joined by '/', then '@' and the realm.
 */
public class PrincipalName {

    /** A user or other client (RFC 4120 name type NT-PRINCIPAL). */
    public static final int KRB_NT_PRINCIPAL = 1;
    /** A service instance, such as the ticket-granting service (NT-SRV-INST). */
    public static final int KRB_NT_SRV_INST = 2;
    /** The first component of the ticket-granting service's name (RFC 4120 section 7.3). */
    public static final String TGS_DEFAULT_SRV_NAME = "krbtgt";

    private final int nameType;
    private final String[] nameStrings;
    private final Realm realm;

    /**
     * Makes a name of the given components, type and realm (null for none).
     *
     * @throws RealmException if the realm is empty.
     */
    public PrincipalName(String[] nameStrings, int nameType, String realm) throws RealmException {
        if (nameStrings == null || nameStrings.length == 0) {
            I18NException.throwIllegalArgumentException("Principal name without components");
        }
        for (String s : nameStrings) {
            if (s == null || s.isEmpty()) {
                I18NException.throwIllegalArgumentException("Empty principal name component");
            }
        }
        this.nameStrings = nameStrings.clone();
        this.nameType = nameType;
        this.realm = realm == null ? null : new Realm(realm);
    }

    /**
     * Parses the text form of a client name, such as <code>user@EXAMPLE.COM</code> or <code>user</code> (no
     * realm).
     *
     * @throws RealmException if the name ends with an empty realm.
     */
    public PrincipalName(String name) throws RealmException {
        this(components(name), KRB_NT_PRINCIPAL, realmOf(name));
    }

    /**
     * Decodes a name in the given realm (null for none).
     */
    public PrincipalName(DerValue encoding, Realm realm) throws IOException {
        DerInputStream in = encoding.getSequence();
        nameType = in.getField(0).getInteger();
        List<String> names = new ArrayList<>();
        DerInputStream strings = in.getField(1).getSequence();
        while (strings.available() > 0) {
            names.add(strings.getDerValue().getGeneralString());
        }
        if (names.isEmpty()) {
            throw new IOException("Principal name without components");
        }
        nameStrings = names.toArray(new String[0]);
        this.realm = realm;
    }

    /**
     * Returns the name of the ticket-granting service of the given realm, in the given realm.
     */
    public static PrincipalName tgsService(String serviceRealm, String realm) throws RealmException {
        return new PrincipalName(new String[] {TGS_DEFAULT_SRV_NAME, serviceRealm}, KRB_NT_SRV_INST, realm);
    }

    private static String[] components(String name) {
        if (name == null) {
            I18NException.throwIllegalArgumentException("No principal name");
        }
        int at = name.lastIndexOf('@');
        return (at < 0 ? name : name.substring(0, at)).split("/", -1);
    }

    private static String realmOf(String name) {
        int at = name.lastIndexOf('@');
        return at < 0 ? null : name.substring(at + 1);
    }

    public int getNameType() {
        return nameType;
    }

    public String[] getNameStrings() {
        return nameStrings.clone();
    }

    /**
     * Returns the realm, or null if the name has none.
     */
    public Realm getRealm() {
        return realm;
    }

    /**
     * Returns the realm's name, or null if the name has none.
     */
    public String getRealmAsString() {
        return realm == null ? null : realm.toString();
    }

    /**
     * Returns the realm's name, or null if the name has none.
     */
    public String getRealmString() {
        return getRealmAsString();
    }

    /**
     * Tells whether the other name has the same components and, where both names have a realm, the same realm
     * (ignoring case, as realms are compared when credentials are looked up). The name types are not compared.
     */
    public boolean match(PrincipalName other) {
        return other != null && Arrays.equals(nameStrings, other.nameStrings)
                && (realm == null || other.realm == null || realm.toString().equalsIgnoreCase(other.realm.toString()));
    }

    /**
     * Encodes the name type and components (the realm travels in a field of its own).
     */
    public byte[] asn1Encode() {
        DerOutputStream names = new DerOutputStream();
        for (String s : nameStrings) {
            names.putGeneralString(s);
        }
        DerOutputStream out = new DerOutputStream();
        out.putField(0, new DerOutputStream().putInteger(nameType));
        out.putField(1, names.toSequence());
        return out.toSequence();
    }

    /**
     * Names are equal when their components and realms are; the name types are not compared.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof PrincipalName && Arrays.equals(nameStrings, ((PrincipalName) o).nameStrings)
                && Objects.equals(realm, ((PrincipalName) o).realm);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(nameStrings) * 31 + Objects.hashCode(realm);
    }

    @Override
    public String toString() {
        String name = String.join("/", nameStrings);
        return realm == null ? name : name + "@" + realm;
    }
}
