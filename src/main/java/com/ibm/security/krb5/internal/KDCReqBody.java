package com.ibm.security.krb5.internal;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerOutputStream;

/**
 * The body of a KDC request (RFC 4120 KDC-REQ-BODY): what ticket is asked for, for whom, for how long and with which
 * encryption types.
 */
public class KDCReqBody {

    private final KDCOptions options;
    private final PrincipalName cname;
    private final PrincipalName sname;
    private final KerberosTime from;
    private final KerberosTime till;
    private final KerberosTime rtime;
    private final int nonce;
    private final int[] eTypes;
    private final HostAddresses addresses;
    private final EncryptedData encAuthorizationData;
    private final Ticket[] additionalTickets;

    /**
     * Makes the body. The client name, service name (one of the two), start time, renewal time, addresses,
     * encrypted authorization data and additional tickets may be null.
     */
    public KDCReqBody(KDCOptions options, PrincipalName cname, PrincipalName sname, KerberosTime from,
            KerberosTime till, KerberosTime rtime, int nonce, int[] eTypes, HostAddresses addresses,
            EncryptedData encAuthorizationData, Ticket[] additionalTickets) {
        if (eTypes == null) {
            I18NException.throwIllegalArgumentException("No encryption types");
        }
        this.options = options;
        this.cname = cname;
        this.sname = sname;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
        this.nonce = nonce;
        this.eTypes = eTypes.clone();
        this.addresses = addresses;
        this.encAuthorizationData = encAuthorizationData;
        this.additionalTickets = additionalTickets;
    }

    /**
     * Encodes the body; its realm is the client's, or the service's when there is no client name.
     */
    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        out.putField(0, options.asn1Encode());
        if (cname != null) {
            out.putField(1, cname.asn1Encode());
        }
        out.putField(2, new DerOutputStream().putGeneralString(
                (cname != null ? cname : sname).getRealmString()));
        if (sname != null) {
            out.putField(3, sname.asn1Encode());
        }
        if (from != null) {
            out.putField(4, from.asn1Encode());
        }
        out.putField(5, till.asn1Encode());
        if (rtime != null) {
            out.putField(6, rtime.asn1Encode());
        }
        out.putField(7, new DerOutputStream().putInteger(nonce));
        DerOutputStream types = new DerOutputStream();
        for (int t : eTypes) {
            types.putInteger(t);
        }
        out.putField(8, types.toSequence());
        if (addresses != null) {
            out.putField(9, addresses.asn1Encode());
        }
        if (encAuthorizationData != null) {
            out.putField(10, encAuthorizationData.asn1Encode());
        }
        if (additionalTickets != null) {
            DerOutputStream tickets = new DerOutputStream();
            for (Ticket t : additionalTickets) {
                tickets.writeBytes(t.asn1Encode());
            }
            out.putField(11, tickets.toSequence());
        }
        return out.toSequence();
    }
}
