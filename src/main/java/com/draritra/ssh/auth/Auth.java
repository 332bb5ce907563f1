package com.draritra.ssh.auth;

import com.draritra.ssh.SSHCredential;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.msgs.AMsg;

/**
 * Abstract the authentication scheme for each supported auth method.
 */

public abstract class Auth {
	private String fName;		// our name for the auth type
	private int fOrder;			// order in which we should try this authentication method
	private boolean fSupported;	// is this one of the auth methods supported by the server?

	/**
	 * The order is the try position; AuthMethods lists supported methods sorted by it, so a
	 * lower value is offered earlier.
	 */
	protected Auth(String name, int order, boolean supported) {
		fName = name;
		fOrder = order;
		fSupported = supported;
	}

	public abstract byte[] encodeRequest(SSHCredential credential);			// encode a user auth request for this auth type
	public abstract boolean isValid(AMsg msg, SSHSessionState state);		// validates and initializes the credential against this auth method
	public abstract ESSHPacketType[] getExpected();							// what are the valid response message types for this auth method?

	public String toString() {
		return fName;
	}
	public void setSupported(boolean b) {
		fSupported = b;
	}
	/**
	 * Only methods with this flag set are returned by AuthMethods.getSupported and can ever be
	 * chosen.
	 */
	public boolean isSupported() {
		return fSupported;
	}
	/**
	 * The name is the key in AuthMethods and is matched against method names in the
	 * remaining-methods list.
	 */
	public String getName() {
		return fName;
	}
	public int getOrder() {
		return fOrder;
	}
	public void setOrder(int order) {
		fOrder = order;
	}
}
