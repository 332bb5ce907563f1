package com.draritra.ssh.api.jobs.sftp.tasks;

import com.draritra.ssh.api.jobs.SFTPJob;
import com.draritra.ssh.api.jobs.sftp.ESFTPStatus;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;
import com.draritra.ssh.api.jobs.sftp.packets.SETSTAT;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The SetStatsTask allows attributes on remote files to be changed. Use this task if, for example,
 * the permissions should change for a given file. Relative paths to the original Job's working
 * path are allowed, though fully qualified paths are preferred.
 */
public class SetStatsTask extends ASFTPTask
{
	private String			fPath;
	private FileAttributes	fAttributes;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Constructs a SetStatsTask to use the provided remote path and file attributes. See the class
	 * documentation for a description of relative vs. fully qualified paths.
	 * 
	 * @param job The job that this task belongs to.
	 * @param id The unique transaction ID for this task
	 * @param path The relative or fully qualified path to use.
	 * @param attributes The attributes to use on the remote path.
	 * @throws IOException 
	 */
	public SetStatsTask(SFTPJob job, int id, String path, FileAttributes attributes)
		throws IOException
	{
		super(job, id);
		// Only the path is translated; the attributes are kept unchanged.
		fPath = translateRelativePath(path);
		// The attributes are kept by reference, not copied; the SETSTAT request is built from this
		// object in start(), not at construction.
		fAttributes = attributes;
	}
	
	@Override
	public void start()
	{
		changeStatus(ESFTPTaskStatus.STARTED);
		
		sendPacket(new SETSTAT(fID, fPath, fAttributes));
	}
	
	/**
	 * A SETSTAT gets only a status reply, so the name, handle, data and attribute callbacks do
	 * nothing.
	 */
	@Override
	public void onName(List<RemoteFileInfo> files) {}

	@Override
	public void onHandle(byte[] fileHandle) {}

	@Override
	public void onStatus(ESFTPStatus status, String errorMsg, String langTag)
	{
		// Only OK finishes the task; any other status goes to handleError with the server's
		// message.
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
