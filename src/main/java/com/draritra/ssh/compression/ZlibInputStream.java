package com.draritra.ssh.compression;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads zlib compressed bytes from the underlying stream and returns them uncompressed. The
 * inflater's state lasts for the life of the stream, so one stream can take the compressed
 * payloads of many SSH packets in turn.
 */
public class ZlibInputStream extends FilterInputStream
{
	private final Inflater fInflater = new Inflater();
	private final byte[] fInput = new byte[4096];
	private final boolean fPartial;

	/**
	 * @param in the compressed bytes
	 * @param partial when true, a read that runs out of input returns what it has (even 0)
	 *            instead of the end of the stream, as the rest may come later
	 */
	public ZlibInputStream(InputStream in, boolean partial)
	{
		super(in);
		fPartial = partial;
	}

	@Override
	public int read() throws IOException
	{
		byte[] one = new byte[1];
		return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int total = 0;
		try
		{
			while(total < len)
			{
				int n = fInflater.inflate(b, off + total, len - total);
				total += n;
				if(fInflater.finished())
					break;
				if(n > 0)
					continue;
				if(fInflater.needsDictionary())
					throw new JGZException("A preset dictionary is not supported");
				int count = in.read(fInput);
				if(count <= 0)
					break;
				fInflater.setInput(fInput, 0, count);
			}
		}
		catch(DataFormatException e)
		{
			throw new JGZException(e.getMessage());
		}
		return (total == 0 && !fPartial) ? -1 : total;
	}
}
