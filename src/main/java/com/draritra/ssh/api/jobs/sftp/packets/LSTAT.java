/*
 * Request for the attributes of a path; the payload is the path as one UTF-8 SSH string after the
 * type and id header.
 */
package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.util.Bytes;

@SuppressWarnings({"javadoc"})
public class LSTAT extends ASFTPPacket {
	public static final byte TYPE_CODE = 7;
	private String fPath;
	
	public LSTAT (int id, String path) {
		super(TYPE_CODE, id);
		fPath = path;
	}
	
	@Override
	protected byte[] encode() {
		return Bytes.getSSHUTF8Bytes(fPath);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SFTP LSTAT: path: ");
		sb.append(fPath);
		return sb.toString();
	}
}
