/*
 * Carries the handle a server returns for an open request. decode reads one binary string, and
 * process gives the handle to the task, marks the task FINISHED and removes it from the job.
 */
package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.api.jobs.sftp.tasks.ASFTPTask;
import com.draritra.ssh.api.jobs.sftp.tasks.ESFTPTaskStatus;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

@SuppressWarnings({"javadoc"})
public class HANDLE extends ASFTPPacket {
	public static final byte TYPE_CODE = 102; 
	private byte[] fHandle;
	
	public HANDLE(int id, byte[] handle) {
		super(TYPE_CODE, id);
		fHandle = handle;
	}
	
	public static HANDLE decode(int id, ByteBuffer buffer) {
		try {
			byte[] handle = Bytes.decodeBinaryString(buffer);
			return new HANDLE(id, handle);
		} catch (Exception e) {
			// A malformed handle string makes decode return null.
			return null;
		}
	}

	@Override
	public void process(ASFTPTask task) {
		super.process(task);
		// The task stores the handle before its status changes, so the handle is set by the time
		// the status reads FINISHED.
		task.onHandle(fHandle);
		fTask.changeStatus(ESFTPTaskStatus.FINISHED);
		fJob.remove(fTask);
	}
	
	@Override
	protected byte[] encode() {
		return Bytes.getBinaryStringBytes(fHandle);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SFTP HANDLE: id ");
		sb.append(fID);
		sb.append(", ");
		sb.append(fHandle.length);
		sb.append(" bytes of handle data");
		return sb.toString();
	}
	
	public byte[] getHandle() {
		return fHandle;
	}
}
