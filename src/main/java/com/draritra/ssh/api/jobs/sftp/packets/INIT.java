/*
 * First packet of an SFTP session, built with id 0 but framed without an id field; its payload is
 * just the requested version as a four-byte integer.
 */
package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.util.Bytes;

@SuppressWarnings({"javadoc"})
public class INIT extends ASFTPPacket {
	public static final byte TYPE_CODE = 1;
	private int fVersion;
	
	public INIT(int version) {
		super(TYPE_CODE, 0);
		fVersion = version;
	}

	@Override
	protected byte[] encode() {
		return Bytes.getBytes(fVersion);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SFTP INIT: version ");
		sb.append(fVersion);
		return sb.toString();
	}
}
