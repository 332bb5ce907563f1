/*
 * Parses name/value SSH string pairs from a buffer into a map that can be queried by name or
 * printed as comma-separated name=value pairs.
 */
package com.draritra.ssh.api.jobs.sftp;

import com.google.common.collect.Maps;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;
import java.util.Map;

public class Extensions {
	private Map<String, String> fExtensions = Maps.newHashMap();

	public Extensions(ByteBuffer buffer) {
		// Reads pairs until the buffer is empty; a repeated name keeps its last value.
		while (buffer.hasRemaining()) {
			String extension = Bytes.decodeUTF8SSHString(buffer);
			String value = Bytes.decodeUTF8SSHString(buffer);
			fExtensions.put(extension, value);
		}
	}
	
	public boolean has(String extension) {
		return fExtensions.containsKey(extension);
	}
	
	public String get(String extension) {
		// Returns null for a name that was not received.
		return fExtensions.get(extension);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String extension : fExtensions.keySet()) {
			if (sb.length() != 0)
				sb.append(", ");
			sb.append(extension);
			sb.append("=");
			sb.append(fExtensions.get(extension));
		}
		return sb.toString();
	}
}
