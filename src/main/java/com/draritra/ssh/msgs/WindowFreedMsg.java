/*
 * Passes a count of freed window bytes for a job to the channel registry's windowFreed; toString
 * appends that count, for example " 4096 bytes".
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.jobs.AJob;

public class WindowFreedMsg extends AJobMsg {
	private int fBytesFreed;

	public WindowFreedMsg(SSHSessionState aSS, AJob aJob, int aBytesFreed) {
		super(aSS, aJob);
		fBytesFreed = aBytesFreed;
	}
	
	@Override
	public void process() {
		fSS.getChannels().windowFreed(this, fJob, fBytesFreed);
	}

	@Override
	public String toString() {
		return super.toString() + " " + fBytesFreed + " bytes";
	}
}
