package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.util.Bytes;

public class RENAME	extends ASFTPPacket
{
	/**
	 * SFTP type number for RENAME.
	 */
	public static final byte	TYPE_CODE	= 18;

	private String fOldPath;
	private String fNewPath;

	/**
	 * Constructs an SFTP RENAME packet, which is a request to the target server
	 * to rename a file or directory in place.
	 * 
	 * @param id An unique identification number for this request
	 * @param oldpath The original file or directory path
	 * @param newpath The new file or directory path
	 */
	public RENAME(
				  int id,
				  String oldpath,
				  String newpath
					)
	{
		super(TYPE_CODE, id);

		fOldPath = oldpath;
		fNewPath = newpath;
	}

	@Override
	protected byte[] encode()
	{
		// The old path must be written before the new one. The server reads the two strings by
		// position, so swapping them renames in the other direction.
		return Bytes.concat(Bytes.getSSHUTF8Bytes(fOldPath),
							Bytes.getSSHUTF8Bytes(fNewPath));
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("SFTP RENAME: ");

		sb.append("oldpath ");
		sb.append(fOldPath);

		sb.append(", newpath ");
		sb.append(fNewPath);

		return sb.toString();
	}
}
