/*
 * Request to create a remote directory. The payload is the path as a UTF-8 SSH string followed by
 * the encoded attributes, so fAttributes must be non-null.
 */
package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.util.Bytes;

@SuppressWarnings({"javadoc"})
public class MKDIR extends ASFTPPacket {
	public static final byte TYPE_CODE = 14;
	private String fPath;
	private FileAttributes fAttributes;
	
	public MKDIR(int id, String path, FileAttributes attributes) {
		super(TYPE_CODE, id);
		fPath = path;
		fAttributes = attributes;
	}
	
	@Override
	protected byte[] encode() {
		return Bytes.concat(Bytes.getSSHUTF8Bytes(fPath), fAttributes.encode());
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SFTP MKDIR: path ");
		sb.append(fPath);
		return sb.toString();
	}
}
