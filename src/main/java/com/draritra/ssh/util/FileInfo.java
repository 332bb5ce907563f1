package com.draritra.ssh.util;

/**
 * Information about a file or folder.  Used to return lists of files/folders.
 */

public class FileInfo {

	private String		fDirPath;
	private String		fFileName;
	private boolean		fIsFile;
	private long		fLength;
	private long		fAccessTimeSecs;
	private int			fAccessTimeNSecs;
	private long		fModifiedTimeSecs;
	private int			fModifiedTimeNSecs;
	private	int			fMode;

	/**
	 * Splits at the last '/': "a/b/c.txt" gives "a/b" and "c.txt", "/etc" gives "/" and "etc", "x"
	 * gives "." and "x", and "dir/" gives an empty file name.
	 */
	public FileInfo(String path, boolean isFile, long len, long aS, int aNs, long mS, int mNs, int mode) {
		int splitAt = path.lastIndexOf('/');
		if (splitAt < 0) {
			// relative path with no "/", current directory:
			fDirPath = ".";
			fFileName = path;
		} else if (splitAt == 0) {
			// absolute path in root directory:
			fDirPath = "/";
			fFileName = path.substring(1);
		} else {
			// normal case:
			fDirPath = path.substring(0, splitAt);
			fFileName = path.substring(splitAt+1);
		}
		fIsFile				= isFile;
		fLength				= len;
		fAccessTimeSecs		= aS;
		fAccessTimeNSecs	= aNs;
		fModifiedTimeSecs	= mS;
		fModifiedTimeNSecs	= mNs;
		fMode				= mode;
	}

	/**
	 * Whole-second times only; both nanosecond parts are set to 0.
	 */
	public FileInfo(String path, boolean isFile, long len, long aS, long mS, int mode) {
		this(path, isFile, len, aS, 0, mS, 0, mode);
	}

	public FileInfo(String path, boolean isFile) {
		this(path, isFile, 0, 0, 0, 0, 0, 0);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(fDirPath);
		sb.append("/");
		sb.append(fFileName);
		sb.append(", length: ");
		sb.append(fLength);
		// Mode is shown in octal with a leading 0, for example 420 prints as "0644".
		sb.append(" bytes, mode: 0");
		sb.append(Integer.toOctalString(fMode));
		sb.append(", mtime: ");
		// "0.0 +" makes this floating-point addition, so 10 s and 500000000 ns print as 10.5
		// instead of being concatenated.
		sb.append(0.0 + fModifiedTimeSecs + (fModifiedTimeNSecs / 1000000000.0));
		sb.append(", atime: ");
		sb.append(0.0 + fAccessTimeSecs + (fAccessTimeNSecs / 1000000000.0));
		return sb.toString();
	}

	/**
	 * return the full path to the file
	 */

	public String getFilePath() {
		return fDirPath + "/" + fFileName;
	}

  /**
   * @return the fDirPath
   */
  public String getDirPath() {
    return fDirPath;
  }

  /**
   * @return the fFileName
   */
  public String getFileName() {
    return fFileName;
  }

  /**
   * @return the fIsFile
   */
  public boolean isFile() {
    return fIsFile;
  }

  /**
   * @return the fLength
   */
  public long getLength() {
    return fLength;
  }

  /**
   * @return the fAccessTimeSecs
   */
  public long getAccessTimeSecs() {
    return fAccessTimeSecs;
  }

  /**
   * @return the fAccessTimeNSecs
   */
  public int getAccessTimeNSecs() {
    return fAccessTimeNSecs;
  }

  /**
   * @return the fModifiedTimeSecs
   */
  public long getModifiedTimeSecs() {
    return fModifiedTimeSecs;
  }

  /**
   * @return the fModifiedTimeNSecs
   */
  public int getModifiedTimeNSecs() {
    return fModifiedTimeNSecs;
  }

  /**
   * @return the fMode
   */
  public int getMode() {
    return fMode;
  }
}
