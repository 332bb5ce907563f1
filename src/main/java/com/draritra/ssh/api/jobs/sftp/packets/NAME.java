/*
 * Carries a list of names returned by the server, such as directory entries, and hands them to the
 * waiting task before removing it from the job.
 */
package com.draritra.ssh.api.jobs.sftp.packets;

import com.google.common.collect.Lists;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;
import com.draritra.ssh.api.jobs.sftp.tasks.ASFTPTask;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;
import java.util.List;

@SuppressWarnings({"javadoc"})
public class NAME extends ASFTPPacket {
	public static final byte TYPE_CODE = 104; 
	private List<RemoteFileInfo> fFiles;
	
	public NAME(int id, List<RemoteFileInfo> files) {
		super(TYPE_CODE, id);
		fFiles = files;
	}
	
	public static NAME decode(int id, ByteBuffer buffer) {
		try {
			// Layout is a count followed by that many entries of name, listing line and
			// attributes; a count of 0 or less gives an empty list.
			int count = buffer.getInt();
			List<RemoteFileInfo> files = Lists.newArrayList();
			while (count>0) {
				String name = Bytes.decodeUTF8SSHString(buffer);
				String listing = Bytes.decodeUTF8SSHString(buffer);
				FileAttributes attrs = new FileAttributes(buffer);
				RemoteFileInfo rfi = new RemoteFileInfo(name, listing, attrs); 
				files.add(rfi);
				count--;
			}		
			return new NAME(id, files);
		} catch (Exception e) {
			// A failure in any entry discards the whole packet, returning null rather than a
			// partial list.
			return null;
		}
	}

	@Override
	public void process(ASFTPTask task) {
		super.process(task);
		fTask.onName(fFiles);
		fJob.remove(fTask);
	}
	
	@Override
	protected byte[] encode() {
		return null;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SFTP NAME: info on ");
		sb.append(fFiles.size());
		sb.append(" files");
		return sb.toString();
	}

	public List<RemoteFileInfo> getFiles() {
		return fFiles;
	}

}
