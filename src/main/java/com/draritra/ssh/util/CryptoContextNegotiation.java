package com.draritra.ssh.util;

import com.draritra.ssh.SSHPendingEncryptionContext;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.algos.Algorithms;
import com.draritra.ssh.algos.KeyExchangeAlgo;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.exceptions.NoAlgorithmException;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.packets.KEXINIT;

/**
 * Handle cryptographic context negotiation between the two ends of an SSH client/server relationship.
 * The handler enforces the correct state machine.
 */
public class CryptoContextNegotiation
{

	/**
	 * Current state of the handler.
	 */
	private CCState fState = CCState.IDLE;

	public CryptoContextNegotiation()
	{
	}

	/**
	 * Initiate the key negotiation from the client. If the key negotiation is already underway
	 * (perhaps by an asynchronous KEXINIT packet from the Server), then do nothing.
	 * @param msg message
	 */
	public void clientInitiate(AMsg msg)
	{
		switch(fState) {

		case IDLE:
			msg.debug("Client initiating cryptographic context negotiation");
			msg.expectOneOf( msg.getTimeoutMS("timeout.connection_step"), "KEXINIT message", ESSHPacketType.KEXINIT);

			// *** Move to state clientInitiated...
			fState = CCState.CLIENT_INITIATED;
			sendKEXINIT(msg);
			break;

		case CLIENT_INITIATED:
			msg.debug("Ignoring unexpected duplicate client initiation of key negotiation");
			break;

		case SERVER_INITIATED:
			// *** Nothing to do...
			break;
		}
	}

	/**
	 * Handler to invoke when the Server's key negotiation packet is received.
	 * @param msg message
	 */
	public void onServerKEXINIT(AMsg msg)
	{
		switch(fState) {

		case IDLE:
			// *** Server has initiated the key negotiation...
			msg.debug("Server initiating cryptographic context negotiation");
			fState = CCState.SERVER_INITIATED;
			sendKEXINIT(msg);
			concludeKEXINIT(msg);
			break;

		case SERVER_INITIATED:
			msg.failure(SSHStatus.SSH_PROTOCOL_FAILURE,"Unexpected KEXINIT packet received from server");
			break;

		case CLIENT_INITIATED:
			concludeKEXINIT(msg);
			break;
		}
	}

	/**
	 * Handler to invoke when NEWKEYS packet being sent.
	 */
	public void onSentNEWKEYS()
	{
		fState = CCState.IDLE;
	}

	/**
	 * Conclude the key exchange, by selecting context, and then transferring control to the required
	 * key exchange protocol session object.
	 * @param msg message
	 */
	private void concludeKEXINIT(AMsg msg)
	{
		msg.debug("Concluding cryptographic context negotiation");

		SSHSessionState state = msg.getState();

		KEXINIT skp = state.getSendingContext().getKeyExchangeInitializationPacket();
		KEXINIT rkp = state.getReceivingContext().getKeyExchangeInitializationPacket();

		// *** Choose contexts, end if fail...
		try {
			Algorithms.choose(msg,skp,rkp);
		} catch(NoAlgorithmException noalgo) {
			msg.failure(SSHStatus.SSH_CONNECTION_FAILURE,noalgo.getMessage());
			return;
		}

		// *** Log the chosen algorithms for debug purposes...
		SSHPendingEncryptionContext sc = state.getPendingSendingContext();
		SSHPendingEncryptionContext rc = state.getPendingReceivingContext();

		msg.debug("Chose key exchange algorithm: ",state.getKeyExchangeAlgorithm().getSSHTag());
		msg.debug("Chose signature algorithm: ",state.getSigningAlgorithm().getSSHTag());
		msg.debug("Chose client-to-server algorithms: cipher: ",sc.getCipher().getSSHTag(),", MAC: ",sc.getMAC().getSSHTag(),", Compression: ",sc.getCompression().getSSHTag());
		msg.debug("Chose server-to-client algorithms: cipher: ",rc.getCipher().getSSHTag(),", MAC: ",rc.getMAC().getSSHTag(),", Compression: ",rc.getCompression().getSSHTag());

		// *** Hand off to key exchange handler...
		KeyExchangeAlgo kex = state.getKeyExchangeAlgorithm();
		kex.init(msg);
	}

	/**
	 * Send a KEXINIT packet
	 * @param msg message
	 */
	private void sendKEXINIT(AMsg msg)
	{
		KEXINIT kex = new KEXINIT( msg.getState().getConfiguration() );
		msg.getState().getSendingContext().setKeyExchangeInitializationPacket(kex);
		msg.sendPacket(kex);
	}

	/**
	 * States of the class's internal state machine used for keeping track of the overall cryptographic context negotiation.
	 *
	 */
	private enum CCState {

		/** Initial and interstitial state */
		IDLE,

		/** 
		 * Client has initiated cryptographic context exchange by sending KEXINIT, 
		 * and is now waiting for response. If a KEXINIT is received from Server in this
		 * state, then it is assumed that the two KEXINITs "cross in the post-office".
		 *
		 * Key negotiation may begin immediately upon receipt of the Server's KEXINIT packet.
		 */
		CLIENT_INITIATED,

		/**
		 * State when Server initiates the cryptographic context exchange from its end.
		 * After Server's KEXINIT is received, key negotiation may begin immediately.
		 */
		SERVER_INITIATED
		
	}

}
