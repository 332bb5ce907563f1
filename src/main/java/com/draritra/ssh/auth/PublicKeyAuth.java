/*
 * Prepares and encodes a signed public key request. isValid does the work: it decodes the key pair
 * from the credential's private key and passphrase, picks a signature algorithm for the session,
 * builds the public key blob and signs session-bound data, storing each result in fields.
 * encodeRequest only reads those fields, so it must follow an isValid call that returned true.
 * Otherwise the algorithm name, blob or signature may be null or left over from an earlier
 * attempt.
 */
package com.draritra.ssh.auth;

import com.glide.util.StringUtil;
import com.draritra.ssh.SSHCredential;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.algos.SignatureAlgo;
import com.draritra.ssh.algos.SignatureAlgos;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.keys.AKeyProducer;
import com.draritra.ssh.keys.SSHKeyPair;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.util.Bytes;

/**
 * Starts a public key SSH auth.
 */
public class PublicKeyAuth extends Auth {
	/**
	 * Set step by step by isValid; a failed step can leave earlier fields filled and later ones
	 * from a previous run.
	 */
	private String fAlgorithm;
	private SSHKeyPair fKeyPair;
	private byte[] fPublicKeyBlob;
	private byte[] fSignature;

	public PublicKeyAuth(int order, boolean supported) {
		super("publickey", order, supported);
	}

	@Override
	public byte[] encodeRequest(SSHCredential credential) {
		// True marks the request as carrying a signature, rather than only asking whether the key
		// is acceptable.
		byte[] test = Bytes.getBytes(true);
		byte[] algo = Bytes.getSSHASCIIBytes(fAlgorithm);
		return Bytes.concat(test, algo, fPublicKeyBlob, fSignature);
	}

	@Override
	public boolean isValid(AMsg msg, SSHSessionState state) {
		SSHCredential cred = state.getCredential();
		if (StringUtil.nil(cred.getPrivateKey())) {
			return false;
		}
		fKeyPair = AKeyProducer.getKeyPair(cred.getPrivateKey(), cred.getPassphrase());
		if (fKeyPair == null) {
			return false;
		} else {
			msg.debug("Decoded private key: ", fKeyPair.getProducer().getClass().getSimpleName());
		}

		SignatureAlgo signAlgo = SignatureAlgos.choose(state, fKeyPair);
		if (signAlgo == null) {
			msg.debug("Could not find suitable public key algorithm");
			return false;
		} else {
			msg.debug("Selected signature algorithm: ", signAlgo.getSSHTag());
		}
		fAlgorithm = signAlgo.getSSHTag();
		fPublicKeyBlob = signAlgo.getPublicKeyBlob(fKeyPair);
		if (fPublicKeyBlob == null) {
			msg.debug("Failed on attempt to create public key blob");
			return false;
		}

		// Must run after fAlgorithm and fPublicKeyBlob are set, since both are part of the signed
		// bytes.
		byte[] signedData = getSignedData(state);
		fSignature = signAlgo.sign(state, fKeyPair, signedData);

		if (fSignature == null) {
			msg.debug("Failed on attempt to generate verifiable signature");
			return false;
		}
		return true;
	}

	// obtains the data that is going to be signed and verified
	private byte[] getSignedData(SSHSessionState state) {
		byte[] sessionID = Bytes.getBinaryStringBytes(state.getSessionIdentifier());
		// The request message code is cast to a single byte, taking the place of the packet type
		// byte in the signed data.
		byte[] packetNum = new byte[] { (byte) ESSHPacketType.USERAUTH_REQUEST.getCode() };
		byte[] userName = Bytes.getSSHUTF8Bytes(state.getCredential().getUserName());
		// Service, method name and flag must match what the request declares, or the server's
		// check of the signature fails.
		byte[] service = Bytes.getSSHASCIIBytes("ssh-connection");
		byte[] authType = Bytes.getSSHASCIIBytes("publickey");
		byte[] request = Bytes.getBytes(true);
		byte[] algoName = Bytes.getSSHASCIIBytes(fAlgorithm);
		return Bytes.concat(sessionID, packetNum, userName, service, authType, request, algoName, fPublicKeyBlob);
	}

	@Override
	public ESSHPacketType[] getExpected() {
		return new ESSHPacketType[] {ESSHPacketType.USERAUTH_FAILURE, ESSHPacketType.USERAUTH_SUCCESS } ;
	}
}
