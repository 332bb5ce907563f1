package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.util.Bytes;

public class SYMLINK	extends ASFTPPacket
{
	/**
	 * SFTP type number for SYMLINK.
	 */
	public static final byte	TYPE_CODE	= 20;

	private String fLinkPath;
	private String fTargetPath;

	/**
	 * Constructs an SFTP SYMLINK packet, which is a request to a target server
	 * to symlink a resource with a target resource.
	 * 
	 * @param id An unique identification number for this request
	 * @param linkpath The path from which the target was linked to
	 * @param targetpath The target resource
	 */
	public SYMLINK(
				  int id,
				  String linkpath,
				  String targetpath
					)
	{
		super(TYPE_CODE, id);

		fLinkPath = linkpath;
		fTargetPath = targetpath;
	}

	@Override
	protected byte[] encode()
	{
		// The target path is written before the link path, the reverse of the constructor's
		// argument order. The server reads the strings by position, so keep this order.
		return Bytes.concat(Bytes.getSSHUTF8Bytes(fTargetPath),
							Bytes.getSSHUTF8Bytes(fLinkPath));
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("SFTP SYMLINK: ");

		sb.append("linkpath ");
		sb.append(fLinkPath);

		sb.append(", targetpath ");
		sb.append(fTargetPath);

		return sb.toString();
	}
}
