/*
 * Informs one job of a change in session-level status.
 */
package com.draritra.ssh.api.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.api.jobs.AJob;

public class SessionChangeJobMsg extends APIJobMsg
{
	///////////////////////////////////////////////////////////////////////////////////////////////
	private SSHStatus	fStatus;
	private String		fDescription;

	///////////////////////////////////////////////////////////////////////////////////////////////
	public SessionChangeJobMsg(SSHSessionState state, AJob job, SSHStatus status,
		String description)
	{
		// The status here is the session's status type, not a job status. It is only stored, and
		// only handed out through the getters.
		super(state, job);
		fStatus = status;
		fDescription = description;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void process()
	{
		// The whole message is passed rather than its fields, so the job reads status and
		// description through the getters below.
		fJob.onSessionChange(this);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	public SSHStatus getStatus()
	{
		return fStatus;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	public String getDescription()
	{
		return fDescription;
	}
}
