package com.draritra.ssh.channels;

import com.draritra.ssh.api.jobs.AJob;
import com.draritra.ssh.api.msgs.JobDataMsg;
import com.draritra.ssh.api.msgs.JobExtendedDataMsg;
import com.draritra.ssh.msgs.AMsg;

/**
 * Session channel
 *
 */
public class SessionChannel extends Channel {

	public SessionChannel(AJob job, int number) {
		super(job, number, "session");
	}

	/**
	 * Data received, send to parent job
	 */
	@Override
	public void onDataReceived(AMsg msg, byte[] data) {
		// The base class runs first, then the window is adjusted. The subclasses here override
		// this, skip super and adjust the window themselves.
		super.onDataReceived(msg, data);
		adjustReceiveWindow(data);
		
		// Send data to job object
		JobDataMsg jobMsg = new JobDataMsg(msg.getState(), fJob, data);
		// Every chunk is forwarded as received, with no buffering.
		post(jobMsg);
	}
	
	/**
	 * Extended data received, send to parent job
	 */
	@Override
	public void onExtendedDataReceived(AMsg msg, byte[] data) {
		super.onExtendedDataReceived(msg, data);
		adjustReceiveWindow(data);
		
		// Send extended data to job object
		JobExtendedDataMsg jobMsg = new JobExtendedDataMsg(msg.getState(), fJob, data);
		// Extended data goes to the job as its own message type, kept apart from regular data.
		post(jobMsg);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SessionChannel, channel type: ");
		sb.append(fChannelType);
		sb.append(", channel number: ");
		sb.append(fClientState.getChannelNumber());
		
		return sb.toString();
	}
	
}
