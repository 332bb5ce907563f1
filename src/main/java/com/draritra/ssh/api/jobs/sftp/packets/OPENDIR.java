package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.util.Bytes;

public class OPENDIR	extends ASFTPPacket
{
	/**
	 * SFTP type number for OPENDIR; the server picks the request kind from it, so it must not
	 * change.
	 */
	public static final byte	TYPE_CODE	= 11;

	private String			fPath;

	/**
	 * Constructs an SFTP OPENDIR packet, which is a request to the target server
	 * for a handle to a remote directory we wish to read.
	 * 
	 * @param id The ID number of this request
	 * @param path The directory to open
	 */
	public OPENDIR(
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
		// The body is only the path.
		return Bytes.getSSHUTF8Bytes(fPath);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("SFTP OPENDIR: ");

		sb.append("path ");
		sb.append(fPath);

		return sb.toString();
	}
}
