/*
 * Carries a block of bytes for one job. Processing hands that block to the job's data callback.
 */
package com.draritra.ssh.api.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.jobs.AJob;

public class JobDataMsg extends APIJobMsg
{
	///////////////////////////////////////////////////////////////////////////////////////////////
	private byte[] fData;

	///////////////////////////////////////////////////////////////////////////////////////////////
	public JobDataMsg(SSHSessionState state, AJob job, byte[] data)
	{
		super(state, job);
		// Only the caller's array reference is stored, not a copy, so later writes to that array
		// show up in what the job receives.
		fData = data;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void process()
	{
		fJob.onDataReceived(fData);
	}
}
