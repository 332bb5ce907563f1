package com.draritra.ssh.api.jobs.sftp;

import java.nio.ByteBuffer;

/**
 * Reassembles length-prefixed SFTP packets that arrive split across input chunks. The returned
 * array holds the type byte onward, without the 4-byte length.
 */
public class SFTPByteBuffer {
	private static int SFTP_LENGTH_FIELD_LENGTH = 4;
	
	private int fLengthRemaining = -1;
	private final ByteBuffer fBuffer;
	
	public SFTPByteBuffer(int size) {
		fBuffer = ByteBuffer.allocate(size); 
	}
	
	/**
	 * Consumes at most one packet per call. Bytes past it stay in input, so callers loop while
	 * input has remaining bytes.
	 */
	public byte[] getPacketData(ByteBuffer input) {
		byte[] output = null;
		
		//see if we have the length part needed...
		if (fLengthRemaining < 0) {
			
			//move length bytes from input to fBuffer
			while (fBuffer.position() < SFTP_LENGTH_FIELD_LENGTH && input.hasRemaining()) 
				fBuffer.put(input.get());
			
			//if we don't yet have the full length then we won't have anything
			if (fBuffer.position() < SFTP_LENGTH_FIELD_LENGTH) 
				return null;
			
			//record the length
			int length = fBuffer.getInt(0);
			// A negative length drops the buffered state and the rest of this input.
			if (length < 0)
				return discard(input);
			fLengthRemaining = length;
			fBuffer.clear();
		}
		
		//if we have what len claims then we'll assemble the output
		if (fLengthRemaining <= input.remaining()) {
			// Zero, or the part of the body kept from earlier calls, since the length bytes were
			// cleared.
			int bufferLength = fBuffer.position();
			output = new byte[bufferLength+fLengthRemaining];
			fBuffer.flip();
			fBuffer.get(output, 0, bufferLength);
			input.get(output, bufferLength, fLengthRemaining);
			clearBuffer();
		} 

		//otherwise, note the length remaining and place the info in the buffer
		else {
			// A body that cannot fit in the buffer is dropped together with the rest of this
			// input.
			if (input.remaining() > fBuffer.remaining())
				return discard(input);
			// With a length of 10 and 6 bytes of input, 4 remain for the next call.
			fLengthRemaining -= input.remaining();
			fBuffer.put(input);
		}
		
		return output;
	}
	
	private void clearBuffer() {
		fLengthRemaining = -1;
		fBuffer.clear();
	}
	
	private byte[] discard(ByteBuffer input) {
		clearBuffer();
		input.position(input.limit());
		return null;
	}
}
