package com.draritra.ssh.compression;

import java.io.IOException;

/**
 * Exception thrown when compression (ZLIB and GZIP) or uncompression fails.
 */
public class JGZException extends IOException
{

	/**
	 * A fixed id keeps serialized instances readable while it stays unchanged.
	 */
	private static final long serialVersionUID = -1378096304255524990L;

	/** Constructs a new {@code JGZException} without its detail message. */
	public JGZException()
	{
	}

	/**
	 * Constructs a new {@code JGZException} with its detail message.
	 *
	 * @param message exception detailed message.
	 */
	public JGZException(String message)
	{
		super(message);
	}
}
