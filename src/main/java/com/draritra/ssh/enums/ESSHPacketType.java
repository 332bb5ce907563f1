/*
 * Maps SSH message type codes to constants and, where one exists, to the message class that
 * handles that type. Each constructor calls init, which files the constant under its code in a map
 * of lists and under its class in a second map. Codes are not unique, so lookups by code return
 * every constant sharing that code. getByCodeAndBuffer goes further for channel requests: it reads
 * the request type from the packet and swaps in the exit-status or exit-signal constant.
 */
package com.draritra.ssh.enums;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.msgs.AlgorithmsMsg;
import com.draritra.ssh.msgs.ChannelCloseMsg;
import com.draritra.ssh.msgs.ChannelDataMsg;
import com.draritra.ssh.msgs.ChannelEOFMsg;
import com.draritra.ssh.msgs.ChannelExtendedDataMsg;
import com.draritra.ssh.msgs.ChannelOpenConfirmationMsg;
import com.draritra.ssh.msgs.ChannelOpenFailureMsg;
import com.draritra.ssh.msgs.ChannelOpenMsg;
import com.draritra.ssh.msgs.ChannelRequestExitSignalMsg;
import com.draritra.ssh.msgs.ChannelRequestExitStatusMsg;
import com.draritra.ssh.msgs.ChannelRequestFailureMsg;
import com.draritra.ssh.msgs.ChannelRequestMsg;
import com.draritra.ssh.msgs.ChannelRequestSuccessMsg;
import com.draritra.ssh.msgs.ChannelWindowAdjustMsg;
import com.draritra.ssh.msgs.DebugMsg;
import com.draritra.ssh.msgs.DiffieHellmanFixedGroupReplyMsg;
import com.draritra.ssh.msgs.DiffieHellmanGEXGroupMsg;
import com.draritra.ssh.msgs.DiffieHellmanGEXReplyMsg;
import com.draritra.ssh.msgs.DisconnectMsg;
import com.draritra.ssh.msgs.GlobalRequestFailureMsg;
import com.draritra.ssh.msgs.GlobalRequestMsg;
import com.draritra.ssh.msgs.GlobalRequestSuccessMsg;
import com.draritra.ssh.msgs.IgnoreMsg;
import com.draritra.ssh.msgs.NewKeysMsg;
import com.draritra.ssh.msgs.ServiceAcceptMsg;
import com.draritra.ssh.msgs.UnimplementedMsg;
import com.draritra.ssh.msgs.UserAuthBannerMsg;
import com.draritra.ssh.msgs.UserAuthFailureMsg;
import com.draritra.ssh.msgs.UserAuthInfoRequestMsg;
import com.draritra.ssh.msgs.UserAuthSuccessMsg;
import com.draritra.ssh.packets.CHANNEL_REQUEST;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * An enumeration of all packet type codes possible in SSH.
 */
public enum ESSHPacketType
{
	// Transport Layer Protocol
	DISCONNECT(1, DisconnectMsg.class),
	IGNORE(2, IgnoreMsg.class),
	UNIMPLEMENTED(3, UnimplementedMsg.class),
	DEBUG(4, DebugMsg.class),
	/**
	 * A null class means the type has no entry in the message-class map, so getByMsg can never
	 * return it.
	 */
	SERVICE_REQUEST(5, null),
	SERVICE_ACCEPT(6, ServiceAcceptMsg.class),

	KEXINIT(20, AlgorithmsMsg.class),
	NEWKEYS(21, NewKeysMsg.class),

	// Diffie-Hellman Key Agreement
	KEXDH_INIT(30, null),
	KEXDH_REPLY(31, DiffieHellmanFixedGroupReplyMsg.class),

	KEX_DH_GEX_REQUEST(34, null),
	/**
	 * Shares code 31 with KEXDH_REPLY, so a lookup of 31 yields both, in declaration order:
	 * KEXDH_REPLY first, then KEX_DH_GEX_GROUP.
	 */
	KEX_DH_GEX_GROUP(31, DiffieHellmanGEXGroupMsg.class),
	KEX_DH_GEX_INIT(32, null),
	KEX_DH_GEX_REPLY(33, DiffieHellmanGEXReplyMsg.class),

	// User Authentication Protocol
	USERAUTH_REQUEST(50, null),
	USERAUTH_FAILURE(51, UserAuthFailureMsg.class),
	USERAUTH_SUCCESS(52, UserAuthSuccessMsg.class),
	USERAUTH_BANNER(53, UserAuthBannerMsg.class),
	USERAUTH_INFO_REQUEST(60, UserAuthInfoRequestMsg.class),
	USERAUTH_INFO_RESPONSE(61,null),

	// Connection Protocol
	GLOBAL_REQUEST(80, GlobalRequestMsg.class),
	REQUEST_SUCCESS(81, GlobalRequestSuccessMsg.class),
	REQUEST_FAILURE(82, GlobalRequestFailureMsg.class),

	CHANNEL_OPEN(90, ChannelOpenMsg.class), 
	CHANNEL_OPEN_CONFIRMATION(91, ChannelOpenConfirmationMsg.class),
	CHANNEL_OPEN_FAILURE(92, ChannelOpenFailureMsg.class),
	CHANNEL_WINDOW_ADJUST(93, ChannelWindowAdjustMsg.class),
	CHANNEL_DATA(94, ChannelDataMsg.class),
	CHANNEL_EXTENDED_DATA(95, ChannelExtendedDataMsg.class),
	CHANNEL_EOF(96, ChannelEOFMsg.class),
	CHANNEL_CLOSE(97, ChannelCloseMsg.class),
	CHANNEL_REQUEST(98, ChannelRequestMsg.class),
	/**
	 * Code -1 never matches a received type code; these two constants are reached only through the
	 * substitution in getByCodeAndBuffer, or through getByMsg.
	 */
	CHANNEL_REQUEST_EXIT_STATUS(-1, ChannelRequestExitStatusMsg.class),
	CHANNEL_REQUEST_EXIT_SIGNAL(-1, ChannelRequestExitSignalMsg.class),
	CHANNEL_SUCCESS(99, ChannelRequestSuccessMsg.class),
	CHANNEL_FAILURE(100, ChannelRequestFailureMsg.class);

	/**
	 * A list per code, because several constants can share one code.
	 */
	private static Map<Integer,List<ESSHPacketType>> fCodeMap;
	/**
	 * Lets a message class be mapped back to its type constant; constants with a null class are
	 * never added.
	 */
	private static Map<Class<? extends AMsg>,ESSHPacketType> fMsgMap;

	private int fCode;
	private Class<? extends AMsg> fClass;

	private ESSHPacketType(final int code, final Class<? extends AMsg> msgClass)
	{
		fCode = code;
		fClass = msgClass;
		init();
	}

	/**
	 * Returns the stored list itself, or null when no constant uses the code.
	 */
	public static List<ESSHPacketType> getByCode(final int code)
	{
		return fCodeMap.get(code);
	}

	/** Does not disturb position of incoming ByteBuffer */
	public static List<ESSHPacketType> getByCodeAndBuffer(final int code, final ByteBuffer incomingBuffer)
	{
		// The list is copied into an array before any change, so the substitution below never
		// alters the list stored in the shared map.
		List<ESSHPacketType> result = fCodeMap.get(code);
		if(result == null)
		{
			return null;
		}
		ESSHPacketType[] array = result.toArray(new ESSHPacketType[]{});
		for(int i = 0 ; i < array.length ; i++)
		{
			ESSHPacketType pType = array[i];

			if(pType != ESSHPacketType.CHANNEL_REQUEST)
			{
				continue;
			}

			// Parses a duplicate so the caller's buffer keeps its position and limit.
			CHANNEL_REQUEST channelRequest = new CHANNEL_REQUEST(incomingBuffer.duplicate());
			String requestType = channelRequest.getRequestType();
			// Any other request type leaves CHANNEL_REQUEST in place. For code 98 with request
			// type "exit-status", the result is [CHANNEL_REQUEST_EXIT_STATUS].
			if(requestType.equals("exit-status"))
			{
				pType = ESSHPacketType.CHANNEL_REQUEST_EXIT_STATUS;
			}
			else if(requestType.equals("exit-signal"))
			{
				pType = ESSHPacketType.CHANNEL_REQUEST_EXIT_SIGNAL;
			}

			array[i] = pType;
			// Only the first CHANNEL_REQUEST entry is examined.
			break;
		}
		// The list comes from Arrays.asList over the copy, so it is fixed in size and separate
		// from the map.
		return Arrays.asList(array);
	}

	/**
	 * Returns null for a class that no constant names.
	 */
	public static ESSHPacketType getByMsg(final Class<? extends AMsg> msgClass)
	{
		return fMsgMap.get(msgClass);
	}

	public int getCode()
	{
		return fCode;
	}

	/**
	 * Creates both maps lazily, since this runs inside constructors before any static initializer
	 * could set them.
	 */
	private void init()
	{
		if(fCodeMap == null)
		{
			fCodeMap = Maps.newHashMap();
			fMsgMap = Maps.newHashMap();
		}
		List<ESSHPacketType> types = fCodeMap.get(fCode);
		if(types == null)
		{
			types = Lists.newArrayList();
			fCodeMap.put(fCode, types);
		}
		types.add(this);

		if(fClass == null)
		{
			return;
		}

		fMsgMap.put(fClass, this);
	}

	public Class<? extends AMsg> getMsgClass()
	{
		return fClass;
	}
}
