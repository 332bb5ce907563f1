package com.draritra.ssh.api.jobs.sftp.tasks;

import com.draritra.ssh.api.jobs.SFTPJob;
import com.draritra.ssh.api.jobs.sftp.ESFTPStatus;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;
import com.draritra.ssh.api.jobs.sftp.packets.WRITE;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The WriteFileTask writes the data provided to the open remote file identified by the handle
 * provided, at the offset provided.
 */
public class WriteFileTask extends ASFTPTask
{
	private ByteBuffer	fData = null;
	/**
	 * Handle of a remote file that is already open; this task neither opens nor closes it.
	 */
	private byte[]		fHandle;
	private long		fOffset;
	private byte[]		fSendData;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Constructs a WriteFileTask to write data to the remote file associated with the handle
	 * provided.
	 * 
	 * @param job The job that this task belongs to.
	 * @param id The unique transaction ID for this task
	 * @param handle The handle to the open file on the remote server
	 * @param offset The offset in the file
	 * @param data The data to write
	 * @throws IOException 
	 */
	public WriteFileTask(SFTPJob job, int id, byte[] handle, long offset, byte[] data)
		throws IOException
	{
		super(job, id);
		fHandle = handle;
		// Offset in the remote file, passed on without any range check.
		fOffset = offset;
		// The array is stored without copying and read only when start() builds the WRITE, so it
		// must not change before then.
		fSendData = data;
	}
	
	@Override
	public void start()
	{
		changeStatus(ESFTPTaskStatus.STARTED);
		
		sendPacket(new WRITE(fID, fHandle, fOffset, fSendData));
	}
	
	@Override
	public void onName(List<RemoteFileInfo> files) {}

	@Override
	public void onHandle(byte[] fileHandle) {}

	@Override
	public void onAttrs(FileAttributes attributes) {}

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

	///////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * @return The data buffer of this task; never filled by this task, so always null.
	 */
	public ByteBuffer getData()
	{
		return fData;
	}

	@Override
	public void onData(ByteBuffer data) {}
}
