package com.ibm.security.jgss.mech.krb5;

import java.util.HexFormat;

/**
 * The library's example: tells whether a Kerberos token is an error token and, if so, prints its error code, text
 * and e-data.
 * <p>
 * Usage: <code>Krb5TokenErrorCheck &lt;hex&gt;</code>, the token in hex: its two-byte token id, then the DER of the
 * message (AP-REQ, AP-REP or KRB-ERROR).
 */
public final class Krb5TokenErrorCheck {

    private Krb5TokenErrorCheck() {
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: Krb5TokenErrorCheck <token in hex>");
            System.exit(2);
        }
        try {
            byte[] token = HexFormat.of().parseHex(args[0]);
            Krb5TokenErrorUtil util = new Krb5TokenErrorUtil(token, 0, token.length);
            System.out.println("error token: " + util.isErrorToken());
            if (util.isErrorToken()) {
                System.out.println("error code: " + util.getErrorCode());
                System.out.println("error text: " + util.getErrorString());
                byte[] eData = util.getEData();
                System.out.println("e-data: " + (eData == null ? null : HexFormat.of().formatHex(eData)));
            }
        } catch (Exception e) {
            System.err.println("Not a readable Kerberos token: " + e);
            System.exit(1);
        }
    }
}
