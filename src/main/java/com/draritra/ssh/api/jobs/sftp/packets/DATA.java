/*
 * Carries read data to the waiting task without removing the task from the job, unlike ATTRS,
 * HANDLE and NAME.
 */
package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.api.jobs.sftp.tasks.ASFTPTask;

import java.nio.ByteBuffer;

@SuppressWarnings({"javadoc"})
public class DATA extends ASFTPPacket {
	public static final byte TYPE_CODE = 103; 
	private ByteBuffer fData = null;
	
	public DATA(int id, ByteBuffer data) {
		super(TYPE_CODE, id);
		fData = data;
	}
	
	public static DATA decode(int id, ByteBuffer data) {
		// Keeps the caller's buffer as is, positioned after the id, with no copy.
		return new DATA(id, data);
	}
	
	@Override
	protected byte[] encode() {
		return null;
	}
	
	@Override
	public void process(ASFTPTask task) {
		super.process(task);
		fTask.onData(fData);
	}

	@Override
	public String toString() {
		// Subtracts the 4-byte length prefix that precedes the data bytes.
		int length = fData == null ? 0 : fData.remaining() - 4;
		StringBuilder sb = new StringBuilder();
		sb.append("SFTP DATA: ");
		sb.append(length);
		sb.append(" number of bytes present.");
		return sb.toString();
	}
}
