/*
 * Changes one job's status and its description together. Processing writes both values onto the
 * job object itself, not onto the session state.
 */
package com.draritra.ssh.api.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.jobs.AJob;
import com.draritra.ssh.api.jobs.JobStatus;

public class JobStatusMsg extends APIJobMsg
{
	///////////////////////////////////////////////////////////////////////////////////////////////
	private JobStatus	fNewStatus;
	private String		fDescription;

	///////////////////////////////////////////////////////////////////////////////////////////////
	public JobStatusMsg(SSHSessionState state, AJob job, JobStatus newStatus, String descr)
	{
		super(state, job);
		fNewStatus = newStatus;
		fDescription = descr;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void process()
	{
		// The status is set before its description. A reader that checks the job between the two
		// calls would see the new status next to the old description.
		fJob.setStatus(fNewStatus);
		fJob.setStatusDescription(fDescription);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public String toString()
	{
		// For example, a status value and the text "done" print as the base text, a space, the
		// status, a space, then "done".
		return super.toString() + " " + fNewStatus + " " + fDescription;
	}
}
