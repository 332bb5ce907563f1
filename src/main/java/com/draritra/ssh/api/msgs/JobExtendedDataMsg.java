/*
 * Carries a block of extended-channel bytes for one job. It is kept apart from ordinary data so
 * that processing reaches the job's extended-data callback instead.
 */
package com.draritra.ssh.api.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.jobs.AJob;

public class JobExtendedDataMsg extends APIJobMsg
{
	///////////////////////////////////////////////////////////////////////////////////////////////
	private byte[] fData;

	///////////////////////////////////////////////////////////////////////////////////////////////
	public JobExtendedDataMsg(SSHSessionState state, AJob job, byte[] data)
	{
		super(state, job);
		// Only the caller's array reference is stored, not a copy.
		fData = data;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void process()
	{
		fJob.onExtendedDataReceived(fData);
	}
}
