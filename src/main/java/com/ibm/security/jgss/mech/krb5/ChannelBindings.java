package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.MessageDigest;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

/**
 * The digest of GSS channel bindings that the Kerberos checksum of an AP-REQ carries (RFC 4121 section 4.1.1.2):
 * the MD5 hash of the initiator's address type and address, the acceptor's, and the application data, each
 * integer as four little-endian bytes and each buffer preceded by its length.
 */
class ChannelBindings {

    private static final int DIGEST_LENGTH = 16;

    private final ChannelBinding binding;
    private MessageDigest md5;

    ChannelBindings(ChannelBinding binding) {
        this.binding = binding;
    }

    /**
     * Returns the bindings field of a token without channel bindings: sixteen zero bytes.
     */
    static byte[] empty() {
        return new byte[DIGEST_LENGTH];
    }

    /**
     * Feeds the channel bindings to the digest.
     *
     * @throws KrbCryptoException if MD5 is not available.
     */
    void update() throws KrbCryptoException {
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        address(binding.getInitiatorAddress());
        address(binding.getAcceptorAddress());
        buffer(binding.getApplicationData());
    }

    /**
     * Returns the digest of the bindings fed by {@link #update()}.
     *
     * @throws GSSException (FAILURE) if nothing was fed.
     */
    byte[] digest() throws GSSException {
        if (md5 == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "Channel bindings not digested");
        }
        return md5.digest();
    }

    private void address(InetAddress address) {
        // address types of RFC 2744: unspecified 0, IPv4 2, IPv6 24
        integer(address == null ? 0 : address instanceof Inet6Address ? 24 : 2);
        buffer(address == null ? null : address.getAddress());
    }

    private void buffer(byte[] data) {
        integer(data == null ? 0 : data.length);
        if (data != null) {
            md5.update(data);
        }
    }

    private void integer(int value) {
        md5.update(new byte[] {(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)});
    }
}
