package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.util.Krb5OutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a credentials cache in the MIT format, in the version given (0x0503 unless another is): the version, the
 * version 4 header, the cache's principal, then its entries.
 */
class CCacheOutputStream extends Krb5OutputStream {

    CCacheOutputStream(OutputStream out) {
        super(out);
    }

    CCacheOutputStream(OutputStream out, int version) {
        super(out, version);
    }

    /**
     * Writes the version, for version 4 a header without tags, then the cache's principal.
     */
    void writeHeader(PrincipalName principal) throws IOException {
        writeShort(version);
        if (version == 0x0504) {
            writeShort(0);
        }
        writePrincipal(principal);
    }

    void writeCredential(CacheEntry entry) throws IOException {
        writePrincipal(entry.client);
        writePrincipal(entry.server);
        writeKey(entry.key.getEType(), entry.key.getBytes());
        writeTime(entry.authTime);
        writeTime(entry.startTime);
        writeTime(entry.endTime);
        writeTime(entry.renewTill);
        writeByte(entry.isEncInSKey ? 1 : 0);
        writeInt(entry.flags.toInt());
        writeTypedValues(entry.addresses);
        writeTypedValues(entry.authorizationData);
        writeData(entry.ticket.asn1Encode());
        writeData(entry.secondTicket);
    }

    /**
     * Writes a configuration entry of the cache's principal: no key, times, flags, addresses or authorization
     * data, and the value in place of the ticket.
     */
    void writeAuthData(PrincipalName principal, AuthData authData) throws IOException {
        writePrincipal(principal);
        writeName(PrincipalName.KRB_NT_PRINCIPAL, AuthData.CONF_REALM, AuthData.CONF_NAME, authData.getType());
        writeKey(0, null);
        for (int i = 0; i < 4; i++) {
            writeInt(0); // the times
        }
        writeByte(0);
        writeInt(0); // the flags
        writeInt(0); // no addresses
        writeInt(0); // no authorization data
        writeData(authData.getData());
        writeData(null);
    }

    private void writePrincipal(PrincipalName principal) throws IOException {
        writeName(principal.getNameType(), principal.getRealmString(), principal.getNameStrings());
    }

    private void writeName(int type, String realm, String... names) throws IOException {
        if (version == 0x0501) {
            writeInt(names.length + 1);
        } else {
            writeInt(type);
            writeInt(names.length);
        }
        writeString(realm == null ? "" : realm);
        for (String name : names) {
            writeString(name);
        }
    }

    private void writeKey(int eType, byte[] key) throws IOException {
        writeShort(eType);
        if (version == 0x0503) {
            writeShort(eType);
        }
        writeData(key);
    }

    private void writeTime(KerberosTime time) throws IOException {
        writeInt((int) (time.getTime() / 1000));
    }

    private void writeTypedValues(CacheEntry.TypedValue[] values) throws IOException {
        writeInt(values.length);
        for (CacheEntry.TypedValue v : values) {
            writeShort(v.type);
            writeData(v.data);
        }
    }

    private void writeData(byte[] data) throws IOException {
        writeInt(data == null ? 0 : data.length);
        if (data != null) {
            write(data);
        }
    }
}
