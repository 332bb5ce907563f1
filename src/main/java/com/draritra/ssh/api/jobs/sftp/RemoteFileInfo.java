/*
 * Pairs a remote file's name and listing line with its FileAttributes. Its attribute getters
 * delegate to that object, so they need a non-null attributes argument.
 */
package com.draritra.ssh.api.jobs.sftp;

public class RemoteFileInfo {
	private String fName;
	private String fListing;
	private FileAttributes fAttributes;
	
	public RemoteFileInfo(String name, String listing, FileAttributes attributes) {
		fName = name;
		fListing = listing;
		fAttributes = attributes;
	}
	
	public String getName() {
		return fName;
	}

	public String getListing() {
		return fListing;
	}

	public FileAttributes getAttributes() {
		return fAttributes;
	}


	public int getFlags() {
		return fAttributes.getFlags();
	}

	public long getSize() {
		return fAttributes.getSize();
	}

	public int getUID() {
		return fAttributes.getUID();
	}

	public int getGID() {
		return fAttributes.getGID();
	}

	public int getPermissions() {
		return fAttributes.getPermissions();
	}

	public int getMTimeSecs() {
		return fAttributes.getMTimeSecs();
	}

	public int getATimeSecs() {
		return fAttributes.getATimeSecs();
	}

	/**
	 * Printing shows the listing line only, not the name or attributes.
	 */
	@Override
	public String toString() {
		return fListing;
	}
}
