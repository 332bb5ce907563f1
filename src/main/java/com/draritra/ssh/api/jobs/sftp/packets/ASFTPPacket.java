/*
 * Base for SFTP packets: subclasses supply the payload via encode, and encodedMessage frames it
 * with length, type and id. On received packets, process passes the results to the task that
 * awaits them.
 */
package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.api.jobs.SFTPJob;
import com.draritra.ssh.api.jobs.sftp.tasks.ASFTPTask;
import com.draritra.ssh.util.Bytes;

@SuppressWarnings({"javadoc"})
public abstract class ASFTPPacket {
	protected int fID;
	protected byte fType;
	protected ASFTPTask fTask;
	protected SFTPJob fJob;
	
	protected ASFTPPacket(byte type, int id) {
		fType = type;
		fID = id;
	}
	
	public byte[] encodedMessage() {
		boolean noID = (this instanceof INIT || this instanceof VERSION);
		byte[] ps = encode();
		
		byte[] type = { fType };
		byte[] id = Bytes.getBytes(fID);
		// The length counts the type byte plus, when present, the 4-byte id: a 10-byte payload
		// gives 15, or 11 for INIT and VERSION.
		byte[] len = Bytes.getBytes((noID ? 1 : 5) + ps.length);

		return noID ? Bytes.concat(len,type,ps) : Bytes.concat(len,type,id,ps);
	}
	
	protected abstract byte[] encode();
	
	public void process(ASFTPTask task) {
		fTask = task;
		fJob = task.getJob();		
	}
	
	@Override
	public abstract String toString();

	public int getID() {
		return fID;
	}

	public byte getType() {
		return fType;
	}
}
