package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.util.Bytes;

public class REMOVE	extends ASFTPPacket
{
	/**
	 * SFTP type number for REMOVE; a wrong value would send a different request.
	 */
	public static final byte	TYPE_CODE	= 13;

	private String			fPath;

	/**
	 * Constructs an SFTP REMOVE packet, which is a request to the target server
	 * to delete the specified path.
	 * 
	 * @param id The ID number of this request
	 * @param path The file to remove
	 */
	public REMOVE(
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
		// The body is the single path; directories go through RMDIR.
		return Bytes.getSSHUTF8Bytes(fPath);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("SFTP REMOVE: ");

		sb.append("path ");
		sb.append(fPath);

		return sb.toString();
	}
}
