/*
 * Delivers a file description to one job. Processing passes the stored object to the job's
 * file-info callback unchanged, so the job receives the same instance the sender built.
 */
package com.draritra.ssh.api.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.jobs.AJob;
import com.draritra.ssh.util.FileInfo;

public class JobFileInfoMsg extends APIJobMsg
{
	///////////////////////////////////////////////////////////////////////////////////////////////
	private FileInfo fFileInfo;

	///////////////////////////////////////////////////////////////////////////////////////////////
	public JobFileInfoMsg(SSHSessionState state, AJob job, FileInfo fileInfo)
	{
		super(state, job);
		fFileInfo = fileInfo;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void process()
	{
		fJob.onFileInfoReceived(fFileInfo);
	}
}
