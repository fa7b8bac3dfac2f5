package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KDCOptions;

/**
 * The KDC options that a login asks its tickets to carry; a cached ticket serves the login when its
 * {@link TicketFlags} match them.
 */
public class LoginOptions extends KDCOptions {

    public LoginOptions() {
    }
}
