package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.util.Bytes;

public class SETSTAT	extends ASFTPPacket
{
	/**
	 * SFTP type number for SETSTAT, which targets a path rather than a handle.
	 */
	public static final byte	TYPE_CODE	= 9;
	
	private String 			fPath;
	/**
	 * This must be non-null, because both encode and toString dereference it.
	 */
	private FileAttributes 	fAttributes;

	/**
	 * Constructs an SFTP SETSTAT packet, which is a request to 
	 * the target server to set the attributes of a file path or directory path.
	 * 
	 * @param id The ID number of this request
	 * @param path The directory/file to set attributes of
	 * @param attributes The attributes to apply
	 */
	public SETSTAT(int 				id,
				   String 			path,
				   FileAttributes 	attributes)
	{
		super(TYPE_CODE, id);

		fPath 		= path;
		fAttributes = attributes;
	}

	@Override
	protected byte[] encode()
	{
		// The path comes first, then the attribute block that FileAttributes encodes itself. The
		// wire format fixes this order.
		return Bytes.concat(Bytes.getSSHUTF8Bytes(fPath),
							fAttributes.encode());
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("SFTP SETSTAT: ");

		sb.append("path ");
		sb.append(fPath);

		sb.append(", size: ");
		sb.append(fAttributes.getSize());

		sb.append(", UID: ");
		sb.append(fAttributes.getUID());

		sb.append(", GID: ");
		sb.append(fAttributes.getGID());

		sb.append(", permissions: ");
		sb.append(fAttributes.getPermissions());

		sb.append(", modified time secs: ");
		sb.append(fAttributes.getMTimeSecs());

		sb.append(", access time secs: ");
		sb.append(fAttributes.getATimeSecs());

		return sb.toString();
	}
}
