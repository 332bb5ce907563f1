/*
 * Carries file attributes received in reply to a request, handing them to the waiting task and
 * ending that task.
 */
package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.tasks.ASFTPTask;

import java.nio.ByteBuffer;

@SuppressWarnings({"javadoc"})
public class ATTRS extends ASFTPPacket {
	public static final byte TYPE_CODE = 105; 
	private FileAttributes fAttributes;
	
	public ATTRS(int id, FileAttributes attrs) {
		super(TYPE_CODE, id);
		fAttributes = attrs;
	}
	
	public static ATTRS decode(int id, ByteBuffer buffer) {
		try {
			FileAttributes attrs = new FileAttributes(buffer);
			return new ATTRS(id, attrs);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void process(ASFTPTask task) {
		super.process(task);
		fTask.onAttrs(fAttributes);
		// Removed only after onAttrs, so the task has the attributes before the job drops it.
		fJob.remove(fTask);
	}
	
	@Override
	protected byte[] encode() {
		return null;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SFTP ATTRS");
		return sb.toString();
	}

	public FileAttributes getAttributes() {
		return fAttributes;
	}

}
