/*
 * Collects network addresses, by default all the ones the local host name resolves to, and encodes
 * them as a DER SEQUENCE of HostAddress entries, each holding the address type in field 0 and the
 * raw address bytes in field 1.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * A list of network addresses (RFC 4120 HostAddresses): IPv4 (address type 2) and IPv6 (24).
 */
public class HostAddresses {

    private final InetAddress[] addresses;

    public HostAddresses(InetAddress[] addresses) {
        this.addresses = addresses.clone();
    }

    /**
     * Returns the addresses of this host's name.
     */
    public static HostAddresses getLocalAddresses() throws IOException {
        return new HostAddresses(InetAddress.getAllByName(InetAddress.getLocalHost().getHostName()));
    }

    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        for (InetAddress a : addresses) {
            DerOutputStream address = new DerOutputStream();
            // Any address that is not IPv6 is typed 2, so an IPv4 address gives 4 octets under
            // type 2 and an IPv6 one gives 16 under type 24.
            address.putField(0, new DerOutputStream().putInteger(a instanceof Inet6Address ? 24 : 2));
            address.putField(1, new DerOutputStream().putOctetString(a.getAddress()));
            out.writeBytes(address.toSequence());
        }
        return out.toSequence();
    }
}
