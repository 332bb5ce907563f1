package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.api.jobs.sftp.Extensions;
import com.draritra.ssh.api.jobs.sftp.tasks.ASFTPTask;
import com.draritra.ssh.api.jobs.sftp.tasks.ESFTPTaskStatus;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

public class VERSION extends ASFTPPacket
{
	public static final byte TYPE_CODE = 2;

	private int			fVersion;
	private Extensions	fExtensions;

	/**
	 * Constructs an SFTP VERSION packet, which conveys the version 
	 * of the SFTP protocol supported (as well as any extensions)
	 * 
	 * @param version The supported version of the SFTP protocol
	 * @param extensions The supported extensions (if any)
	 */
	public VERSION(int version,
				   Extensions extensions)
	{
		// VERSION carries no request id, so 0 fills that slot and the version number travels in
		// the body instead.
		super(TYPE_CODE, 0);

		fVersion = version;
		fExtensions = extensions;
	}
	
	/**
	 * Decodes a new VERSION packet from a network stream
	 * 
	 * @param buf The bytes of the packet
	 */
	public static VERSION decode(ByteBuffer buf)
	{
		try
		{
			int version = buf.getInt();
			// Extensions are parsed from whatever remains after the version. A failure anywhere
			// makes decode return null.
			Extensions exts = new Extensions(buf);
			
			return new VERSION(version, exts);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	@Override
	public void process(ASFTPTask task)
	{
		super.process(task);

		fJob.setServerVersion(fVersion);
		fJob.setExtensions(fExtensions);
		
		// The job receives the version and extensions before the task is marked finished and
		// removed.
		fTask.changeStatus(ESFTPTaskStatus.FINISHED);
		fJob.remove(fTask);
	}

	@Override
	protected byte[] encode()
	{
		return Bytes.getBytes(fVersion);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("SFTP VERSION: ");
		sb.append("version ");
		sb.append(fVersion);

		sb.append(", extensions: ");
		sb.append(fExtensions);

		return sb.toString();
	}

	public int getVersion()
	{
		return fVersion;
	}

	public Extensions getExtensions()
	{
		return fExtensions;
	}
}
