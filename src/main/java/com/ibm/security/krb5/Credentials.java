package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Ticket;

/**
 * Kerberos credentials: a ticket for a service with the session key that goes with it, and, for a service that
 * acts for its client (a proxy), the credentials it does that with.
 */
public class Credentials {

    private final PrincipalName client;
    private final PrincipalName server;
    private final EncryptionKey sessionKey;
    private final Ticket ticket;
    private Credentials proxy;

    public Credentials(PrincipalName client, PrincipalName server, EncryptionKey sessionKey, Ticket ticket) {
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
        this.ticket = ticket;
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }

    public Ticket getTicket() {
        return ticket;
    }

    /**
     * Attaches the credentials that the service uses to act for its client; returns these credentials.
     */
    public Credentials setProxy(Credentials proxy) {
        this.proxy = proxy;
        return this;
    }
}
