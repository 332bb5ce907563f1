/*
 * Holds file attributes in the SFTP layout, where a flags word decides which fields are present.
 * The buffer constructor reads the fields the flags announce, the setters fill fields and set
 * their flag bits, and encode writes back only the flagged fields. analyzeFlags turns fFlags into
 * the fHave booleans that both paths consult.
 */
package com.draritra.ssh.api.jobs.sftp;

import com.google.common.collect.Maps;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;
import java.util.Map;

public class FileAttributes {
	private static final int  SIZE = 0x00000001;
	private static final int  UIDGID = 0x00000002;
	private static final int  PERMISSIONS = 0x00000004;
	private static final int  ACMODTIME = 0x00000008;
	/**
	 * The sign bit, so any flags value carrying extended entries is negative as an int.
	 */
	private static final int  EXTENDED = 0x80000000;
	
	private int fFlags;
	private long fSize;
	private int fUID;
	private int fGID;
	private int fPermissions;
	private int fMTimeSecs; 
	private int fATimeSecs;
	private boolean fHaveSize;
	private boolean fHaveIDs;
	private boolean fHavePerms;
	private boolean fHaveTimes;
	private boolean fHaveExtds;
	private Map<String, byte[]> fExtended;
	
	
	public FileAttributes() {
		fExtended = Maps.newHashMap();
	}

	public FileAttributes(ByteBuffer buffer) {
		this();

		int extCount;
		String name;
		byte[] data;
		
		// Field order must match the wire layout: size, uid, gid, permissions, atime, mtime, then
		// the extension count. Absent size and IDs read as -1, absent permissions and times as 0.
		fFlags = buffer.getInt();
		analyzeFlags();

		fSize = fHaveSize ? buffer.getLong() : -1;
		fUID = fHaveIDs ? buffer.getInt() : -1;
		fGID = fHaveIDs ? buffer.getInt() : -1;
		fPermissions = fHavePerms ? buffer.getInt() : 0;
		fATimeSecs = fHaveTimes ? buffer.getInt() : 0;
		fMTimeSecs = fHaveTimes ? buffer.getInt() : 0;
		
		extCount = fHaveExtds ? buffer.getInt() : 0;
		// Each extension is a UTF-8 name string followed by a binary data string; a repeated name
		// keeps its last data.
		while (extCount>0) {
			name = Bytes.decodeUTF8SSHString(buffer);
			data = Bytes.decodeBinaryString(buffer);
			fExtended.put(name, data);
			extCount--;
		}
	}

	public byte[] encode() {
		// 40 covers the fixed part: 4 flag bytes, plus at most 8 for size and 4 each for uid, gid,
		// permissions, atime and mtime, which is 36.
		int est = 40;
		for (String name : fExtended.keySet()) {
			est += Bytes.getSSHUTF8Bytes(name).length;
			est += Bytes.getBinaryStringBytes(fExtended.get(name)).length;
		}	
		ByteBuffer buffer = ByteBuffer.allocate(est);
		// Resyncs the booleans with flags that setters may have changed since construction.
		analyzeFlags();

		buffer.putInt(fFlags);
		if (fHaveSize) buffer.putLong(fSize);
		if (fHaveIDs) buffer.putInt(fUID);
		if (fHaveIDs) buffer.putInt(fGID);
		if (fHavePerms) buffer.putInt(fPermissions);
		if (fHaveTimes) buffer.putInt(fATimeSecs);
		if (fHaveTimes) buffer.putInt(fMTimeSecs);
		if (fHaveExtds) buffer.putInt(fExtended.size());
		
		for (String key : fExtended.keySet()) {
			buffer.put(Bytes.getSSHUTF8Bytes(key));
			buffer.put(Bytes.getBinaryStringBytes(fExtended.get(key)));
		}
		
		// Copies out only the bytes actually written, since the estimate may exceed them.
		byte[] result = new byte[buffer.position()];
		buffer.flip();
		buffer.get(result);

		return result;
	}
	
	private void analyzeFlags() {
		fHaveSize = (fFlags & SIZE) != 0;
		fHaveIDs = (fFlags & UIDGID) != 0;
		fHavePerms = (fFlags & PERMISSIONS) != 0;
		fHaveTimes = (fFlags & ACMODTIME) != 0;
		fHaveExtds = (fFlags & EXTENDED) != 0;		
	}
	
	public void setSize(long size) {
		fSize = size;
		fFlags |= SIZE;
	}
	
	public void setIDs(int uid, int gid) {
		fUID = uid;
		fGID = gid;
		fFlags |= UIDGID;
	}
	
	public void setPermissions(int permissions) {
		fPermissions = permissions;
		fFlags |= PERMISSIONS;
	}
	
	public void setTimes(int asecs, int msecs) {
		fATimeSecs = asecs;
		fMTimeSecs = msecs;
		fFlags |= ACMODTIME;
	}
	
	public void addExtended(String name, byte[] data) {
		fExtended.put(name, data);
		fFlags |= EXTENDED;
	}

	public int getFlags() {
		return fFlags;
	}

	public long getSize() {
		return fSize;
	}

	public int getUID() {
		return fUID;
	}

	public int getGID() {
		return fGID;
	}

	public int getPermissions() {
		return fPermissions;
	}

	public int getMTimeSecs() {
		return fMTimeSecs;
	}

	public int getATimeSecs() {
		return fATimeSecs;
	}
}
