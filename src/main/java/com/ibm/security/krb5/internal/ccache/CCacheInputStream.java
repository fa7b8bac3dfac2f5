package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.util.Krb5InputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a credentials cache in the MIT format, versions 0x0501 to 0x0504: the version, the version 4 header, the
 * cache's principal, then entries (credentials and configuration entries) up to the end.
 */
class CCacheInputStream extends Krb5InputStream {

    CCacheInputStream(InputStream is) {
        super(is);
    }

    /**
     * Reads the file format version; the entries that follow are read as that version lays them out.
     */
    int readVersion() throws IOException {
        return readStoredShort();
    }

    CacheHeader readHeader() throws IOException {
        return new CacheHeader(readNBytes(readShort()));
    }

    /**
     * Reads a principal: its name type (not in version 1), the count of its components (in version 1 counting the
     * realm), its realm and its components.
     */
    PrincipalName readPrincipal() throws IOException, KrbException {
        int type = version == 0x0501 ? 0 : readInt();
        String[] names = new String[version == 0x0501 ? readInt() - 1 : readInt()];
        String realm = readString();
        for (int i = 0; i < names.length; i++) {
            names[i] = readString();
        }
        return new PrincipalName(names, type, realm);
    }

    /**
     * Reads the next entry: a configuration entry as an {@link AuthData}, a credential as a {@link CacheEntry}, or
     * null for a credential whose ticket does not decode.
     */
    Object readEntry() throws IOException, KrbException {
        CacheEntry entry = new CacheEntry();
        entry.client = readPrincipal();
        entry.server = readPrincipal();
        int eType = readShort();
        if (version == 0x0503) {
            readShort(); // version 3 holds the key type twice
        }
        entry.key = new EncryptionKey(eType, readData());
        entry.authTime = readTime();
        entry.startTime = readTime();
        entry.endTime = readTime();
        entry.renewTill = readTime();
        entry.isEncInSKey = read() == 1;
        entry.flags = new TicketFlags(readInt());
        entry.addresses = readTypedValues();
        entry.authorizationData = readTypedValues();
        byte[] ticket = readData();
        entry.secondTicket = readData();
        String[] names = entry.server.getNameStrings();
        if (AuthData.CONF_REALM.equals(entry.server.getRealmString()) && names.length > 1
                && AuthData.CONF_NAME.equals(names[0])) {
            return new AuthData(names[1], ticket);
        }
        try {
            entry.ticket = new Ticket(ticket);
        } catch (IOException e) {
            return null;
        }
        return entry;
    }

    private byte[] readData() throws IOException {
        byte[] data = readBytes();
        return data == null ? new byte[0] : data;
    }

    private KerberosTime readTime() throws IOException {
        return new KerberosTime((readInt() & 0xFFFFFFFFL) * 1000);
    }

    private CacheEntry.TypedValue[] readTypedValues() throws IOException {
        CacheEntry.TypedValue[] values = new CacheEntry.TypedValue[readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new CacheEntry.TypedValue(readShort(), readData());
        }
        return values;
    }
}
