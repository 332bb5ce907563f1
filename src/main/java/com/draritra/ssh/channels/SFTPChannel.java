/*
 * Starts an SFTP subsystem on a session channel: when the server confirms the channel open, the
 * channel cancels its timeout, moves to CHANNEL_OBTAINED, logs the client-to-server channel
 * pairing and sends the subsystem start request, while received data still flows to the job
 * through SessionChannel.
 */
package com.draritra.ssh.channels;

import com.draritra.ssh.api.jobs.AJob;
import com.draritra.ssh.channels.requests.SFTPSubsystemStartRequest;
import com.draritra.ssh.msgs.AMsg;

/**
 * SFTP subsystem channel
 *
 */
public class SFTPChannel extends SessionChannel {

	public SFTPChannel(AMsg msg, AJob job, int number) {
		super(job, number);
	}
	
	@Override
	public void onChannelOpenConfirmed(AMsg msg) {
		cancelTimeout();
		
		setState(msg, EChannelState.CHANNEL_OBTAINED);
		msg.debug("Client channel ", fClientState.getChannelNumber(), " is associated with server channel ",
				fServerState.getChannelNumber());
		
		// Send SFTP subsystem start request
		SFTPSubsystemStartRequest sr = new SFTPSubsystemStartRequest();
		// The request is sent only from the open confirmation, after the state change, so it never
		// goes out before the server's channel exists.
		onSendChannelRequest(msg, sr);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SFTPChannel, channel type: ");
		sb.append(fChannelType);
		sb.append(", channel number: ");
		sb.append(fClientState.getChannelNumber());
		
		return sb.toString();
	}
}
