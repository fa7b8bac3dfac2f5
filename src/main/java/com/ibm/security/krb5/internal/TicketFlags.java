package com.ibm.security.krb5.internal;

/**
 * The flags of a ticket (RFC 4120 TicketFlags), such as forwardable (1), proxiable (3), may-postdate (5) or
 * renewable (8).
 */
public class TicketFlags extends KerberosFlags {

    /** The flags that a login can ask for; each has the same number as the KDC option that asks for it. */
    private static final int[] REQUESTABLE = {1, 3, 5, 8};

    public TicketFlags() {
    }

    /**
     * Makes the flags of a 32-bit value in which flag 0 is the high-order bit (as a credential cache holds them).
     */
    public TicketFlags(int bits) {
        super(bits);
    }

    /**
     * Tells whether the ticket has each of the forwardable, proxiable, may-postdate and renewable flags that the
     * options ask for.
     */
    public boolean match(LoginOptions options) {
        for (int flag : REQUESTABLE) {
            if (options.get(flag) && !get(flag)) {
                return false;
            }
        }
        return true;
    }
}
