package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KRBError;

/*****************************************************************************
 * This class provides common utilities:
 * 1) ability to check if the input token byte array is a Kerberos token
 * if yes, then
 * 2) check to see if the token is actually a Krb5 error token
 * if yes, then
 * 3) gets the error code (if any) and the error text (if any)
 *****************************************************************************/

public class Krb5TokenErrorUtil {

	private  KerberosToken parser = null;
	private  KRBError krbError = null;
	public  int errorCode = -1;
	public  String eText = null;
	public  byte[] eData = null;
	static final int tokenType = 2;
	private boolean errorToken = false;

	public Krb5TokenErrorUtil(byte[] inTok, int start, int len) 
	throws Exception {
		try {
			// call the Kerberos token parser; if we make it through
			// the contructor without errors thrown, we know this is
			// a krb5 token.
			parser = new KerberosToken(tokenType,inTok,start,len);
			KerberosToken token = (KerberosToken)parser.newInstance();
			int state = token.getState();

			if (state == KerberosToken.STATE_ERR) {
				krbError = token.getKrbError();
				errorToken = true;
				errorCode = krbError.errorCode;
				eText = krbError.eText;
				eData = krbError.eData;	
			}
			else {
				errorToken = false;
			}
		}
		catch (Exception ex) {
			I18NException.throwException(messageKey,new String[] {ex.toString()});
		}
	}

	public final boolean isErrorToken() {
		return errorToken;
	}

	public final int getErrorCode() {
		return errorCode;
	}

	public final String getErrorString() {
		return eText;
	}      

	public final byte[] getEData() {
		return eData;
	}

	private static final String messageKey = "".intern();
};
