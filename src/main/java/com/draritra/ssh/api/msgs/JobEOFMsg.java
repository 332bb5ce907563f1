/*
 * Tells a job that the server has sent end of file. The message holds no data of its own, and
 * processing only triggers the job's callback.
 */
package com.draritra.ssh.api.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.jobs.AJob;

public class JobEOFMsg extends APIJobMsg
{
	///////////////////////////////////////////////////////////////////////////////////////////////
	public JobEOFMsg(SSHSessionState state, AJob job)
	{
		super(state, job);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void process()
	{
		fJob.onServerEOF();
	}
}
