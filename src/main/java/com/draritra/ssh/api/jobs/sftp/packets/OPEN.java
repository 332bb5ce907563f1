/*
 * Request to open a remote path: the payload is the path string, the open flags as a four-byte
 * integer and an attributes block.
 */
package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.util.Bytes;

@SuppressWarnings({"javadoc"})
public class OPEN extends ASFTPPacket {
	public static final byte TYPE_CODE = 3;
	private String fPath;
	private PFLAG fPFlag;

	public static enum PFLAG {
		READ (0x00000001),
		WRITE (0x00000002),
		APPEND (0x00000004),
		CREAT (0x00000008),
		TRUNC (0x00000010),
		EXCL (0x00000020),
		/**
		 * PUT combines WRITE, CREAT and TRUNC: 0x02 + 0x08 + 0x10 = 0x1a.
		 */
		PUT (0x1a); 
		
		private int fValue;
		PFLAG(int value) {
			fValue = value;
		};
		public int getValue() {
			return fValue;
		}
	}
	
	public OPEN(int id, String path, PFLAG pflag) {
		super(TYPE_CODE, id);
		fPath = path;
		fPFlag = pflag;
	}
	
	@Override
	protected byte[] encode() {
		// The final zero is an attribute flags word with no bits set, so no attributes follow it.
		return Bytes.concat(
				Bytes.getSSHUTF8Bytes(fPath), 
				Bytes.getBytes(fPFlag.getValue()), 
				Bytes.getBytes(0));
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SFTP OPEN: path ");
		sb.append(fPath);
		sb.append(", pflag");
		sb.append(fPFlag);
		return sb.toString();
	}
}
