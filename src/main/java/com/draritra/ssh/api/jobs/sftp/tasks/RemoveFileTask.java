package com.draritra.ssh.api.jobs.sftp.tasks;

import com.draritra.ssh.api.jobs.SFTPJob;
import com.draritra.ssh.api.jobs.sftp.ESFTPStatus;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;
import com.draritra.ssh.api.jobs.sftp.packets.REMOVE;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The RemoveFileTask deletes the provided file from the remote server. A relative path based from
 * the original Job's path can be provided if desired, though a fully qualified one is preferred.
 */
public class RemoveFileTask extends ASFTPTask
{
	private String	fPath;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Constructs a remove file task for the remote path provided. See the class documentation for
	 * a description of relative vs. fully qualified paths.
	 * 
	 * @param job The job that this task belongs to.
	 * @param id The unique transaction ID for this task
	 * @param path The relative or fully qualified path to remove.
	 * @throws IOException 
	 */
	public RemoveFileTask(SFTPJob job, int id, String path) throws IOException
	{
		super(job, id);
		// The path is translated once, here, so start() sends this result and never re-reads the
		// argument.
		fPath = translateRelativePath(path);
	}
	
	@Override
	public void start()
	{
		changeStatus(ESFTPTaskStatus.STARTED);
		
		sendPacket(new REMOVE(fID, fPath));
	}
	
	/**
	 * A REMOVE is answered by a status reply alone, so the name, handle, data and attribute
	 * callbacks do nothing.
	 */
	@Override
	public void onName(List<RemoteFileInfo> files) {}

	@Override
	public void onHandle(byte[] fileHandle) {}

	@Override
	public void onStatus(ESFTPStatus status, String errorMsg, String langTag)
	{
		// Only OK finishes the task; any other status goes to handleError with the server's
		// message, and the language tag is dropped.
		if (status == ESFTPStatus.OK)
			changeStatus(ESFTPTaskStatus.FINISHED);
		else
			handleError(status, errorMsg);
	}

	@Override
	public void onData(ByteBuffer data) {}

	@Override
	public void onAttrs(FileAttributes attributes) {}
}
