/*
 * Maps each SSH channel-open failure code to a constant with a readable description. Each
 * constructor registers its constant in a shared code map, which getByCode then reads.
 */
package com.draritra.ssh.enums;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * The reasons why opening a channel might fail.
 */
public enum EChannelOpenFailureReason
{
	SSH_OPEN_ADMINISTRATIVELY_PROHIBITED("Channel opening administratively prohibited", 1),
	SSH_OPEN_CONNECT_FAILED("Channel open attempt failed", 2),
	SSH_OPEN_UNKNOWN_CHANNEL_TYPE("Attempted to open an unknown channel type", 3),
	SSH_OPEN_RESOURCE_SHORTAGE("Insufficient resources to open requested channel", 4);

	/**
	 * Has no initializer on purpose: enum constants are built before other static initializers
	 * run, so an initializer here would wipe the entries that init added.
	 */
	private static Map<Integer,EChannelOpenFailureReason> fCodeMap;

	private String fDescription;
	private int fCode;

	private EChannelOpenFailureReason(final String description, final int code)
	{
		fDescription = description;
		fCode = code;
		init(code);
	}

	/**
	 * Returns null for any code without a constant, such as 0 or 5.
	 */
	public static EChannelOpenFailureReason getByCode(final int code)
	{
		return fCodeMap.get(code);
	}

	public String getDescription()
	{
		return fDescription;
	}

	public int getCode()
	{
		return fCode;
	}

	/**
	 * Creates the map on first use because the constructors run before any static initializer
	 * could create it.
	 */
	private void init(final int code)
	{
		if(fCodeMap == null)
		{
			fCodeMap = Maps.newHashMap();
		}
		fCodeMap.put(code, this);
	}
}
