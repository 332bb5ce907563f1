/*
 * Adapts a caller-supplied ByteBuffer as an OutputStream, writing each byte at the buffer's
 * current position. Any write that needs more than the remaining space throws IOException and
 * writes nothing.
 */
package com.draritra.ssh.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Buffer based OutputStream
 */
public class ByteBufferOutputStream extends OutputStream {

	/**
	 * Held by reference, so the caller sees the written bytes and the advanced position directly.
	 */
	private ByteBuffer fBuffer;

	public ByteBufferOutputStream( ByteBuffer buffer ) {
		fBuffer = buffer;
	}

	@Override
	public void write(int b) throws IOException {
		if ( fBuffer.remaining() < 1 ) {
			throw new IOException("Buffer doesn't have enough capacity");
		}
		fBuffer.put((byte) b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		if ( fBuffer.remaining() < b.length ) {
			throw new IOException("Buffer doesn't have enough capacity");
		}
		fBuffer.put(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Checking first turns an overflow into the IOException that streams declare, instead of
		// ByteBuffer's BufferOverflowException.
		if ( fBuffer.remaining() < len ) {
			throw new IOException("Buffer doesn't have enough capacity");
		}
		fBuffer.put(b,off,len);
	}

}
