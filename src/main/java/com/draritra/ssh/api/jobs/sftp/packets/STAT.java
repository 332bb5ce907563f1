package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.util.Bytes;

public class STAT	extends ASFTPPacket
{
	/**
	 * SFTP type number for STAT.
	 */
	public static final byte	TYPE_CODE	= 17;
	
	private String fPath;

	/**
	 * Constructs an SFTP STAT packet, which is a request to the server for the attributes of a path.
	 * 
	 * @param id An unique identification number for this request
	 * @param path The path to get the attributes of
	 */
	public STAT(int 	id,
				String path)
	{
		super(TYPE_CODE, id);

		fPath 		= path;
	}

	@Override
	protected byte[] encode()
	{
		// The body is only the path, as an SSH UTF-8 string.
		return Bytes.getSSHUTF8Bytes(fPath);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("SFTP STAT: ");

		sb.append("path ");
		sb.append(fPath);

		return sb.toString();
	}
}
