/*
 * Turns one SFTP packet body, without its length field, into a packet object. It reads the type
 * byte and, except for INIT and VERSION, a four-byte request id, then passes the rest of the
 * buffer to the matching decode.
 */
package com.draritra.ssh.api.jobs.sftp;

import com.draritra.ssh.api.jobs.sftp.packets.ASFTPPacket;
import com.draritra.ssh.api.jobs.sftp.packets.ATTRS;
import com.draritra.ssh.api.jobs.sftp.packets.DATA;
import com.draritra.ssh.api.jobs.sftp.packets.HANDLE;
import com.draritra.ssh.api.jobs.sftp.packets.INIT;
import com.draritra.ssh.api.jobs.sftp.packets.NAME;
import com.draritra.ssh.api.jobs.sftp.packets.STATUS;
import com.draritra.ssh.api.jobs.sftp.packets.VERSION;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SFTPPacketFactory {
	public static ASFTPPacket get(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		
		byte type;
		int id;
		try {
			type = buffer.get();
			
			//INIT and VERSION packets carry no request id
			if (type == INIT.TYPE_CODE || type == VERSION.TYPE_CODE)
				id = 0;
			else
				id = buffer.getInt();
		} catch (BufferUnderflowException e) {
			// A body too short for the type or id yields null instead of an exception.
			return null;
		}
		
		switch(type) {
			case VERSION.TYPE_CODE:
				return VERSION.decode(buffer);
			case HANDLE.TYPE_CODE:
				return HANDLE.decode(id, buffer);
			case STATUS.TYPE_CODE:
				return STATUS.decode(id, buffer);
			case NAME.TYPE_CODE:
				return NAME.decode(id, buffer);
			case DATA.TYPE_CODE:
				return DATA.decode(id, buffer);
			case ATTRS.TYPE_CODE:
				return ATTRS.decode(id, buffer);
			
			//does not recognize the packet
			default:
				// Unlisted types, INIT included, give null, so callers must check the result.
				return null;
		}
	}
}
