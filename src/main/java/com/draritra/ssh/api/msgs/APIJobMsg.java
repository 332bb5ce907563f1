/*
 * Base for messages tied to one job. It keeps the session state through the parent constructor and
 * the job in a protected field, which each subclass's process step uses to call back into that
 * job.
 */
package com.draritra.ssh.api.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.jobs.AJob;

public abstract class APIJobMsg extends APIMsg
{
	///////////////////////////////////////////////////////////////////////////////////////////////
	protected AJob fJob;

	///////////////////////////////////////////////////////////////////////////////////////////////
	protected APIJobMsg(SSHSessionState state, AJob job)
	{
		super(state);
		fJob = job;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	public AJob getJob()
	{
		return fJob;
	}
}
