package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

/**
 * This class encapsulates a Kerberos AS-REQ message.
 */
public class KrbAsReq {
	private ASReq asReq;

	// Debugging
	static Krb5Debug debug;

	// Decrypted strings
	private static final String[] STRINGS;

	static {
		// Decrypt the strings
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] charArray = encoded[index].toCharArray();
			for (int pos = 0; pos < charArray.length; pos++) {
				int mask;
				switch (pos % 5) {
					case 0:
						mask = 94;
						break;
					case 1:
						mask = 43;
						break;
					case 2:
						mask = 10;
						break;
					case 3:
						mask = 10;
						break;
					default:
						mask = 88;
						break;
				}
				charArray[pos] = (char) (charArray[pos] ^ mask);
			}
			decoded[index] = new String(charArray).intern();
		}
		STRINGS = decoded;
		// Start debugging
		KrbAsReq.debug = new Krb5Debug(STRINGS[10]
				+ Thread.currentThread().getName() + STRINGS[9]);
	}

	/**
	 * Constructs an AS-REQ message.
	 *
	 * @param key
	 *            the key for encrypting the pre-authentication timestamp.
	 * @param options
	 *            the KDC options.
	 * @param princ
	 *            the client's principal name.
	 * @param sname
	 *            the name of the principal that is being
	 *             requested.
	 * @param from
	 *            the start time.
	 * @param till
	 *            the end time.
	 * @param rtime
	 *            the renewable until time.
	 * @param eTypes
	 *            the requested encryption types.
	 * @param addresses
	 *            the client addresses.
	 */
	public KrbAsReq(EncryptionKey key, KDCOptions options,
			PrincipalName princ, PrincipalName sname, KerberosTime from,
			KerberosTime till, KerberosTime rtime, int[] eTypes,
			HostAddresses addresses) throws KrbException, IOException {

		KDCReqBody kdcReqBody = null;
		PAData[] pAData = null;
		byte[] timestamp = null;

		if (options == null)
			options = new KDCOptions();

		// These options are not allowed in an AS-REQ
		if (options.get(2)
				|| options.get(4)
				|| options.get(28)
				|| options.get(30)
				|| options.get(31)) {
			debug.out(Krb5Debug.AS, STRINGS[2]
					+ (options.get(2) ? STRINGS[3] : "")
					+ (options.get(4) ? STRINGS[1] : "")
					+ (options.get(28) ? STRINGS[7] : "")
					+ (options.get(30) ? STRINGS[6] : "")
					+ (options.get(31) ? STRINGS[8] : ""));
			throw new KrbException(101);
		}

		if (!options.get(6))
			from = null;

		if (!options.get(8))
			rtime = null;

		if (key != null) {
			// A key is supplied, so add encrypted-timestamp preauthentication
			debug.out(Krb5Debug.AS, STRINGS[5]);

			timestamp = new PAEncTSEnc().asn1Encode();
			EncryptedData encPAData = new EncryptedData(
					key, timestamp, Des3EType.KD_AS_REQ_PA_ENC_TS);
			pAData = new PAData[1];
			pAData[0] = new PAData(2,
					encPAData.asn1Encode());
		}

		if (princ.getRealm() == null)
			throw new RealmException(601, STRINGS[0]);

		debug.out(Krb5Debug.AS, STRINGS[4]);
		if (addresses == null && Config.getInstance().useAddresses()) {
			addresses = HostAddresses.getLocalAddresses();
		}
		// Without a service name, request a TGT for the client's realm.
		if (sname == null) {
			String realm = princ.getRealmAsString();
			sname = PrincipalName.tgsService(realm, realm);
		}
		if (till == null) {
			till = new KerberosTime(0L); // 00:00:00, 01 Jan, 1970
		}
		kdcReqBody = new KDCReqBody(options, princ, sname, from, till,
				rtime, Nonce.value()/*nonce*/, eTypes, addresses,
				null/*authorization data*/, null);

		asReq = new ASReq(pAData, kdcReqBody);
	}

	/**
	 * Returns the ASN.1 encoding of the request.
	 */
	byte[] encode() throws IOException, Asn1Exception {
		return asReq.asn1Encode();
	}

	ASReq getAsReq() {
		return asReq;
	}

}
