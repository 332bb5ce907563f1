package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.util.Bytes;

public class READDIR	extends ASFTPPacket
{
	public static final byte	TYPE_CODE	= 12;

	/**
	 * This is the opaque directory handle, kept by reference, so it must not be modified before
	 * encode runs.
	 */
	private byte[]	fHandle;

	/**
	 * Constructs an SFTP READDIR packet, which is a request to the target server
	 * for its list of files/directories from a directory handle from which the client wishes to gather
	 * a list of files from.
	 * 
	 * @param id An unique identification number for this request
	 * @param handle The directory handle to request data from
	 */
	public READDIR(
				int id,
				byte[] handle
				)
	{
		super(TYPE_CODE, id);

		fHandle = handle;
	}

	@Override
	protected byte[] encode()
	{
		return Bytes.getBinaryStringBytes(fHandle);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("SFTP READDIR: ");

		// Only the handle length is logged, never its bytes.
		sb.append(fHandle.length);
		sb.append(" bytes of handle data");

		return sb.toString();
	}
}
