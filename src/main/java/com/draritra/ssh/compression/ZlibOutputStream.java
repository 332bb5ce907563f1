package com.draritra.ssh.compression;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * Writes bytes zlib compressed to the underlying stream. The deflater's state lasts for the life
 * of the stream; flushPartial() ends each SSH packet on a byte boundary without ending the stream.
 */
public class ZlibOutputStream extends FilterOutputStream
{
	private final Deflater fDeflater = new Deflater();
	private final byte[] fOutput = new byte[4096];

	public ZlibOutputStream(OutputStream out) throws IOException
	{
		super(out);
	}

	@Override
	public void write(int b) throws IOException
	{
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		fDeflater.setInput(b, off, len);
		while(!fDeflater.needsInput())
		{
			deflate(Deflater.NO_FLUSH);
		}
	}

	/**
	 * Writes out all the compressed bytes of what has been written so far, so that the peer can
	 * uncompress them at once.
	 */
	public void flushPartial() throws IOException
	{
		while(deflate(Deflater.SYNC_FLUSH) == fOutput.length)
		{
		}
		out.flush();
	}

	private int deflate(int flush) throws IOException
	{
		int count = fDeflater.deflate(fOutput, 0, fOutput.length, flush);
		if(count > 0)
		{
			out.write(fOutput, 0, count);
		}
		return count;
	}
}
