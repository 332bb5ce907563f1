/*
 * Changes the status of the whole session rather than of one job. Processing writes the new status
 * and its description into the shared session state inherited from the base message. The getters
 * expose the same values without applying them.
 */
package com.draritra.ssh.api.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.SSHStatus;

public class StatusMsg extends APIMsg
{
	///////////////////////////////////////////////////////////////////////////////////////////////
	private SSHStatus	fNewStatus;
	private String		fDescription;

	///////////////////////////////////////////////////////////////////////////////////////////////
	public StatusMsg(SSHSessionState state, SSHStatus newStatus, String descr)
	{
		super(state);
		fNewStatus = newStatus;
		fDescription = descr;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void process()
	{
		// These two writes go to the session state that every message built with it shares. They
		// run in this order, so the status changes before its description.
		fState.setStatus(fNewStatus);
		fState.setStatusDescription(fDescription);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public String toString()
	{
		// For example, a status value and the text "connected" print as the base text, a space,
		// the status, a space, then "connected".
		return super.toString() + " " + fNewStatus + " " + fDescription;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	public SSHStatus getNewStatus()
	{
		return fNewStatus;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	public String getDescription()
	{
		return fDescription;
	}
}
