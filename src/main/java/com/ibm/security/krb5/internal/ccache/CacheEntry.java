package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * A credential of a credentials cache (MIT format): client and server, session key, the ticket's times and flags,
 * the addresses and authorization data that the cache keeps with it, the ticket and the second ticket (of a
 * user-to-user ticket). The stream classes of this package fill it in and write it out.
 */
public class CacheEntry {

    PrincipalName client;
    PrincipalName server;
    EncryptionKey key;
    KerberosTime authTime;
    KerberosTime startTime;
    KerberosTime endTime;
    KerberosTime renewTill;
    boolean isEncInSKey;
    TicketFlags flags;
    TypedValue[] addresses;
    TypedValue[] authorizationData;
    Ticket ticket;
    byte[] secondTicket;

    CacheEntry() {
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    /**
     * Returns the client, server, session key and ticket of this entry as credentials.
     */
    public Credentials toCredentials() {
        return new Credentials(client, server, key, ticket);
    }

    /**
     * An address or authorization data element as a cache holds it: a 16-bit type and its data.
     */
    static final class TypedValue {
        final int type;
        final byte[] data;

        TypedValue(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }
}
