/*
 * Adapts a ByteBuffer to an InputStream by consuming it directly: each read moves the shared
 * buffer's position, and available() reports what is left.
 */
package com.draritra.ssh.util;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Buffer based InputStream. It reads the live buffer and advances its position.
 */
public class ByteBufferInputStream extends InputStream {

	private ByteBuffer fBuffer;

	public ByteBufferInputStream( ByteBuffer buffer ) {
		fBuffer = buffer;
	}

	@Override
	public int read() {
		if ( !fBuffer.hasRemaining() ) {
			return -1;
		}
		return fBuffer.get() & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if ( len == 0 ) {
			return 0;
		}
		if ( !fBuffer.hasRemaining() ) {
			return -1;
		}
		// ByteBuffer.get throws BufferUnderflowException when fewer bytes remain than asked, so
		// the length is capped to give a short read instead.
		len = Math.min(len, fBuffer.remaining());
		fBuffer.get(b, off, len);
		return len;
	}

	@Override
	public int available() {
		return fBuffer.remaining();
	}
}
