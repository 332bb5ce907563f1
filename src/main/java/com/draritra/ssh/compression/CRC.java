package com.draritra.ssh.compression;

/**
 * Class which provides facilities for CRC
 * calculations used in ZIP and Gzip compression.
 */
public final class CRC
{

	// Prevent instantiation
	private CRC()
	{
	}

	// crc lookup table
	private static final int[] crcTab = new int[256];
	/**
	 * Each entry is the CRC of one byte value after eight shift steps with the reflected
	 * polynomial 0xedb88320.
	 */
	static
	{
		for (int n = 0; n < 256; n++)
		{
			int c = n;

			for (int k = 0; k < 8; k++)
			{
				int d = c >>> 1;

				if ((c & 1) != 0)
				{
					d ^= 0xedb88320;
				}

				c = d;
			}

			crcTab[n] = c;
		}
	}

	/** The start value for CRCs computations. */
	public static final int START = 0xffffffff;

	/**
	 * Update CRC.
	 *
	 * @param  crc CRC value to be updated
	 * @param  v   byte value to be updated in CRC.
	 * @return     returned value for next update(the updated CRC value).
	 */
	public static int updateCRC(int crc, int v)
	{
		// Only the low 8 bits of crc ^ v index the table, so bits of v above 0xff are ignored. No
		// final inversion is applied here; callers seed with START.
		return crcTab[(crc ^ v) & 0xff] ^ (crc >>> 8);
	}

	/**
	 * Update CRC.
	 *
	 * @param  crc CRC value to be updated
	 * @param  buf buffer containing bytes to be updated in CRC
	 * @return     returned value for next update(the updated CRC value).
	 */
	public static int updateCRC(int crc, byte[] buf)
	{
		return updateCRC(crc, buf, 0, buf.length);
	}

	/**
	 * Update CRC.
	 *
	 * @param  crc CRC value to be updated
	 * @param  buf buffer containing bytes to be updated in CRC
	 * @param  off index of first byte in buffer to be updated in CRC
	 * @param  len number of bytes in buffer to be updated in CRC.
	 * @return     returned value for next update(the updated CRC value).
	 */
	public static int updateCRC(int crc, byte[] buf, int off, int len)
	{
		while (len-- > 0)
		{
			// The mask keeps negative bytes in the table range.
			crc = updateCRC(crc, buf[off++] & 0xff);
		}

		return crc;
	}
}
