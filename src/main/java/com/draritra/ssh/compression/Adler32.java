package com.draritra.ssh.compression;

/**
 * Class which provides an Adler32 checksum implementation
 * used in compression.
 */
public final class Adler32
{

	// largest prime number smaller than 65536
	private static final int BASE = 65521;

	// the current checksum
	private int s1;
	/**
	 * s2 is the running sum of s1 values; both stay in 0..BASE-1.
	 */
	private int s2;

	/** Constructs a new {@link Adler32} object. Initializes the algorithm. */
	public Adler32()
	{
		init();
	}

	/** Initializes the algorithm. */
	public void init()
	{
		// s1 starts at 1 so that leading zero bytes still change s2.
		s1 = 1;
		s2 = 0;
	}

	/**
	 * Initializes the algorithm with specified checksum.
	 * 
	 * @param adler Adler checksum to used with init.
	 */
	public void init(int adler)
	{
		// The inverse of getSum: 0x00020003 gives s1 = 3 and s2 = 2.
		s1 = adler & 0xffff;
		s2 = adler >>> 16;
	}

	/**
	 * Updates the checksum with a single value.
	 *
	 * @param val value to be updated in checksum
	 */
	public void update(int val)
	{
		s1 += val;

		// One subtraction is enough because s1 < BASE and byte values are at most 255.
		if (s1 >= BASE)
		{
			s1 -= BASE;
		}

		s2 += s1;

		if (s2 >= BASE)
		{
			s2 -= BASE;
		}
	}

	/**
	 * Compute checksum for bytes in buf.
	 *
	 * @param buf buffer containing bytes to be updated in checksum
	 */
	public void update(byte[] buf)
	{
		update(buf, 0, buf.length);
	}

	/**
	 * Compute checksum for bytes in buf.
	 *
	 * @param buf buffer containing bytes to be updated in checksum
	 * @param off index of first byte in buffer to be used in the checksum computation
	 * @param len number of bytes in buffer to be used in the checksum computation
	 */
	public void update(byte[] buf, int off, int len)
	{
		while (len-- > 0)
		{
			// The mask maps bytes to 0..255 instead of negative values.
			update(buf[off++] & 0xff);
		}
	}

	/**
	 * Return the the calculated Adler-32 checksum.
	 *
	 * @return the calculated Adler-32 checksum.
	 */
	public int getSum()
	{
		// s2 goes in the high 16 bits and s1 in the low ones; empty input yields 1.
		return s1 + (s2 << 16);
	}
}
