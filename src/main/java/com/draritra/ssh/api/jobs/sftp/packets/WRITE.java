package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.util.Bytes;

public class WRITE	extends ASFTPPacket
{
	public static final byte	TYPE_CODE	= 6;

	private byte[]	fHandle;
	private long	fOffset;
	/**
	 * Like the handle, this is kept by reference, so changes to the array after construction
	 * change the bytes sent.
	 */
	private byte[]  fData;

	/**
	 * Constructs an SFTP WRITE packet, which is a request to the target server
	 * to write certain data to the given handle at an offset.
	 * 
	 * @param id An unique identification number for this request
	 * @param handle The handle to write data to
	 * @param offset The desired offset to write to
	 * @param data The desired data to write
	 */
	public WRITE(
				int id,
	 			byte[] handle,
	 			long offset,
	 			byte[] data
	 			)
	{
		super(TYPE_CODE, id);

		fHandle = handle;
		fOffset = offset;
		fData = data;
	}

	@Override
	protected byte[] encode()
	{
		// The wire order is handle, offset, data. The data is length-prefixed like the handle, so
		// an empty array still sends its length field.
		return Bytes.concat(Bytes.getBinaryStringBytes(fHandle),
							Bytes.getBytes(fOffset),
							Bytes.getBinaryStringBytes(fData));
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("SFTP WRITE: ");

		sb.append(fHandle.length);
		sb.append(" bytes of handle data, ");

		sb.append("offset is ");
		sb.append(fOffset);

		sb.append(", ");
		sb.append("data is: ");
		sb.append(fData);

		return sb.toString();
	}
}
