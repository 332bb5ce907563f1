/*
 * Request for the attributes of an open remote handle; the payload is the handle written as one
 * binary string after the type and id.
 */
package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.util.Bytes;

@SuppressWarnings({"javadoc"})
public class FSTAT extends ASFTPPacket {
	public static final byte TYPE_CODE = 8;
	private byte[] fHandle;
	
	public FSTAT(int id, byte[] handle) {
		super(TYPE_CODE, id);
		fHandle = handle;
	}

	@Override
	protected byte[] encode() {
		return Bytes.getBinaryStringBytes(fHandle);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SFTP FSTAT");
		return sb.toString();
	}
}
