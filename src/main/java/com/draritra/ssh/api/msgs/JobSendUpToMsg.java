/*
 * Tells a job how many bytes it may send. Processing hands that limit to the job's setter.
 */
package com.draritra.ssh.api.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.jobs.AJob;

public class JobSendUpToMsg extends APIJobMsg
{
	///////////////////////////////////////////////////////////////////////////////////////////////
	private long fSendUpTo;

	///////////////////////////////////////////////////////////////////////////////////////////////
	public JobSendUpToMsg(SSHSessionState state, AJob job, long sendUpTo)
	{
		super(state, job);
		fSendUpTo = sendUpTo;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void process()
	{
		// No range check happens here, so any bound on the value is left to the job.
		fJob.setSendUpTo(fSendUpTo);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public String toString()
	{
		// For example, a limit of 4096 prints as the base text followed by ": 4096 bytes".
		return super.toString() + ": " + fSendUpTo + " bytes";
	}
}
