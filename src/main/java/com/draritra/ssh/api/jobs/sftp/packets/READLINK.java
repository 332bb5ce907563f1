package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.util.Bytes;

public class READLINK	extends ASFTPPacket
{
	/**
	 * SFTP type number for READLINK; the server dispatches on it.
	 */
	public static final byte	TYPE_CODE	= 19;

	private String			fPath;

	/**
	 * Constructs an SFTP READLINK packet, which is used to read the target of a symbolic link
	 * from the remote server.
	 * 
	 * @param id An unique identification number for this request
	 * @param path The symbolic link to read
	 */
	public READLINK(
				   int id,
				   String path
					)
	{
		super(TYPE_CODE, id);

		fPath = path;
	}

	@Override
	protected byte[] encode()
	{
		// The body is only the link path, as an SSH UTF-8 string.
		return Bytes.getSSHUTF8Bytes(fPath);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("SFTP READLINK: ");

		sb.append("path ");
		sb.append(fPath);

		return sb.toString();
	}
}
