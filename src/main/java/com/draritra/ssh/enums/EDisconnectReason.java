/*
 * Maps each SSH disconnect reason code, 1 to 15, to a constant with a readable description. Each
 * constructor adds its constant to a shared static map through init, and getByCode reads that map
 * back when a received code must be turned into a reason.
 */
package com.draritra.ssh.enums;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * An enumeration of reasons a session might be disconnected due to an SSH error (not a TCP error)
 */
public enum EDisconnectReason
{
	HOST_NOT_ALLOWED_TO_CONNECT("Host not allowed to connect", 1),
	PROTOCOL_ERROR("Protocol error", 2),
	KEY_EXCHANGE_FAILED("Key exchange failed", 3),
	RESERVED("Reserved", 4),
	MAC_ERROR("MAC verification error", 5),
	COMPRESSION_ERROR("Compression error", 6),
	SERVICE_NOT_AVAILABLE("Requested service not available", 7),
	PROTOCOL_VERSION_NOT_SUPPORTED("Requested protocol version not supported", 8),
	HOST_KEY_NOT_VERIFIABLE("Host key not verifiable", 9),
	CONNECTION_LOST("Connection lost", 10),
	BY_APPLICATION("Connection closed by application", 11),
	TOO_MANY_CONNECTIONS("Too many simultaneous connections", 12),
	AUTH_CANCELLED_BY_USER("Authentication canceled by user", 13),
	NO_MORE_AUTH_METHODS_AVAILABLE("No more authentication methods available", 14),
	ILLEGAL_USER_NAME("Illegal user name",  15);

	/**
	 * Left without an initializer, since one would run after the constructors and replace the map
	 * they filled.
	 */
	private static Map<Integer,EDisconnectReason> fCodeMap;

	private String fDescription;
	private int fCode;

	private EDisconnectReason(final String description, final int code)
	{
		fDescription = description;
		fCode = code;
		init(code);
	}

	/**
	 * Returns null when the code has no constant, for example 0 or 16.
	 */
	public static EDisconnectReason getByCode(final int code)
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
	 * Builds the map lazily because this is called from constructors, before any static field
	 * initializer has run.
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
