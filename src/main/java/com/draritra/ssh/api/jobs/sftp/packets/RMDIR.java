package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.util.Bytes;

public class RMDIR	extends ASFTPPacket
{
	/**
	 * SFTP type number for RMDIR, distinct from REMOVE (13).
	 */
	public static final byte	TYPE_CODE	= 15;

	private String			fPath;

	/**
	 * Constructs an SFTP RMDIR packet, which is a request to the target server
	 * to remove the specified directory.
	 * 
	 * @param id The ID number of this request
	 * @param path The directory to remove
	 */
	public RMDIR(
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
		// The body is the single directory path.
		return Bytes.getSSHUTF8Bytes(fPath);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("SFTP RMDIR: ");

		sb.append("path ");
		sb.append(fPath);

		return sb.toString();
	}
}
