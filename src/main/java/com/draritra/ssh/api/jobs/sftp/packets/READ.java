package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.util.Bytes;

public class READ	extends ASFTPPacket
{
	public static final byte	TYPE_CODE	= 5;

	/**
	 * The array is kept by reference, not copied, so changing it after construction changes what
	 * encode sends.
	 */
	private byte[]	fHandle;
	private long	fOffset;
	private int		fLength;

	/**
	 * Constructs an SFTP READ packet, which is a request to the target server
	 * to read data from the file/directory handle/resource at the desired offset.
	 * 
	 * @param id An unique identification number for this request
	 * @param handle The handle to read data from
	 * @param offset The desired offset to read data from
	 * @param length The desired length one wishes to read
	 */
	public READ(
				int id,
				byte[] handle,
				long offset,
				int length
				)
	{
		super(TYPE_CODE, id);

		fHandle = handle;
		fOffset = offset;
		fLength = length;
	}

	@Override
	protected byte[] encode()
	{
		// SFTP fixes the field order: handle, offset, length. Offset is long and length is int, so
		// each goes through a different getBytes overload.
		return Bytes.concat(Bytes.getBinaryStringBytes(fHandle),
							Bytes.getBytes(fOffset),
							Bytes.getBytes(fLength));
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("SFTP READ: ");

		sb.append(fHandle.length);
		sb.append(" bytes of handle data, ");

		sb.append("offset is ");
		sb.append(fOffset);

		sb.append(", ");
		sb.append("length is ");
		sb.append(fLength);

		return sb.toString();
	}
}
