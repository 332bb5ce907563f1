/*
 * Buffers bytes and hands them to the subclass's write(ByteBuffer) in chunks of at most bufferSize
 * bytes. Each writing path flips the one shared buffer before that call and clears it after for
 * reuse.
 */
package com.draritra.ssh.api.jobs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public abstract class SNCOutputStream extends OutputStream {
	private int fBufferSize = 0;
	private ByteBuffer fBuffer;

	public SNCOutputStream(int bufferSize) {
		fBufferSize = bufferSize;
		fBuffer = ByteBuffer.allocate(fBufferSize);
	}

	/**
	 * Receives the shared buffer flipped; it is cleared right after return, so its contents must
	 * be used or copied before returning.
	 */
	public abstract void write(ByteBuffer buffer) throws IOException;

	@Override
	public void write(int b) throws IOException {
		if (fBuffer.hasRemaining() == false) {
			fBuffer.flip();
			write(fBuffer);
			fBuffer.clear();
		}
		fBuffer.put((byte) b);
	}
	
	@Override
	public void write(byte[] bytes, int offset, int length) throws IOException {
		// Sends pending single bytes first so they reach the subclass before these.
		flush();
		while (length > 0) {
			int chunkSize = Math.min(fBufferSize, length);
			fBuffer.put(bytes, offset, chunkSize);
			fBuffer.flip();
			write(fBuffer);
			fBuffer.clear();
			length -= chunkSize;
			offset += chunkSize;
		}
	}

	@Override
	public void close() throws IOException {
		flush();
		super.close();
	}

	@Override
	public void flush() throws IOException {
		if (fBuffer.position() > 0) {
			fBuffer.flip();
			write(fBuffer);
			fBuffer.clear();
		}
	}
}
