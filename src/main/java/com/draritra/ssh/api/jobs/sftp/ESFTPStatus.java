package com.draritra.ssh.api.jobs.sftp;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * The status codes that an SFTP server sends in a STATUS packet.
 */
public enum ESFTPStatus
{
	OK(0),
	EOF(1),
	NO_SUCH_FILE(2),
	PERMISSION_DENIED(3),
	FAILURE(4),
	BAD_MESSAGE(5),
	NO_CONNECTION(6),
	CONNECTION_LOST(7),
	OP_UNSUPPORTED(8);

	/**
	 * Each constructor fills this map, so it must have no initializer.
	 */
	private static Map<Integer,ESFTPStatus> fCodeMap;

	private int fCode;

	private ESFTPStatus(final int code)
	{
		fCode = code;
		init(code);
	}

	/**
	 * Returns null for a code that is not listed.
	 */
	public static ESFTPStatus get(final int code)
	{
		return fCodeMap.get(code);
	}

	public int getCode()
	{
		return fCode;
	}

	private void init(final int code)
	{
		if(fCodeMap == null)
		{
			fCodeMap = Maps.newHashMap();
		}
		fCodeMap.put(code, this);
	}
}
