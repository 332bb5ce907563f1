package com.draritra.ssh.api.jobs.sftp.tasks;

import com.draritra.ssh.api.jobs.SFTPJob;
import com.draritra.ssh.api.jobs.sftp.ESFTPStatus;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;
import com.draritra.ssh.api.jobs.sftp.packets.RENAME;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The RenameFileTask renames the provided file to the name provided. Relative paths based from
 * the original Job's path are allowed, though fully qualified remote paths are preferred.
 */
public class RenameFileTask extends ASFTPTask
{
	private String	fOldPath;
	private String	fNewPath;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Constructs a rename file task using the two paths provided. See the class documentation for
	 * a description of relative vs. fully qualified paths.
	 * 
	 * @param job The job that this task belongs to.
	 * @param id The unique transaction ID for this task
	 * @param oldPath The relative or fully qualified path that should be renamed.
	 * @param newPath The relative or fully qualified path that it should be renamed to.
	 * @throws IOException 
	 */
	public RenameFileTask(SFTPJob job, int id, String oldPath, String newPath) throws IOException
	{
		super(job, id);
		
		// Each path is translated on its own, so one may be relative and the other fully
		// qualified.
		fOldPath = translateRelativePath(oldPath);
		fNewPath = translateRelativePath(newPath);
	}
	
	@Override
	public void start()
	{
		changeStatus(ESFTPTaskStatus.STARTED);
		
		sendPacket(new RENAME(fID, fOldPath, fNewPath));
	}
	
	/**
	 * A RENAME gets only a status reply, so the name, handle, data and attribute callbacks are
	 * empty.
	 */
	@Override
	public void onName(List<RemoteFileInfo> files) {}

	@Override
	public void onHandle(byte[] fileHandle) {}

	@Override
	public void onStatus(ESFTPStatus status, String errorMsg, String langTag)
	{
		// Only OK finishes the task; any other status goes to handleError with the server's
		// message. The language tag is unused.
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
