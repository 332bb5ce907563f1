package com.draritra.ssh.util;

import com.draritra.ssh.exceptions.ASNException;

import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Parse a <a href="http://en.wikipedia.org/wiki/Abstract_Syntax_Notation_One">Abstract Syntax Notation One</a> (ASN)
 * blob of data.
 *
 * For details about ASN, see http://en.wikipedia.org/wiki/Abstract_Syntax_Notation_One
 *
 */
public class ASN_Parser
{

	/** Local storage for the data to parse */
	private ByteBuffer fData;

	/**
	 * Constructor for parser, taking the data to parse as an argument.
	 * @param data The data to parse
	 */
	public ASN_Parser(byte[] data)
	{
		fData = ByteBuffer.wrap(data);
	}

	/**
	 * Parse a Sequence marker in ASN, returning the number of bytes following the marker in the Sequence.
	 * @return The number of bytes following the marker
	 * @throws ASNException if there is a protocol error, such as ASN data missing where expected
	 */
	public int getSequence()
		throws ASNException
	{
		try {
			if( fData.get() != 0x30 ) {
				throw new ASNException("Expected sequence indicator in ASN data, got something else");
			}
			return getLength();
		} catch(BufferUnderflowException bue) {
			throw new ASNException("Unexpected end-of-data while decoding ASN");
		}
	}

	/**
	 * Parse the next block of ASN data as a Big Integer
	 * @return The next ASN data, as a Big Integer
	 * @throws ASNException if there is a protocol error, such as ASN data missing where expected
	 */
	public BigInteger getBigInteger()
		throws ASNException
	{
		try {
			if( fData.get() != 0x02 ) {
				throw new ASNException("Expected integer indicator in ASN data, got something else");
			}
			byte[] data = new byte[ getLength() ];
			fData.get(data);
			return new BigInteger(data);
		} catch(BufferUnderflowException bue) {
			throw new ASNException("Unexpected end-of-data while decoding ASN");
		}
	}

	/**
	 * Get the next ASN data, as a raw integer
	 * @return the next ASN data
	 * @throws ASNException if there is a protocol error, such as ASN data missing where expected
	 */
	public byte[] getRawInteger()
		throws ASNException
	{
		try {
			if( fData.get() != 0x02 ) {
				throw new ASNException("Expected integer indicator in ASN data, got something else");
			}
			byte[] data = new byte[ getLength() ];
			fData.get(data);
			return data;
		} catch(BufferUnderflowException bue) {
			throw new ASNException("Unexpected end-of-data while decoding ASN");
		}
	}

	private int getLength()
		throws ASNException
	{
		try {
			int firstByte = fData.get() & 0xff;
			if( firstByte < 0x80 ) {
				return firstByte;
			} else {
				int lengthBytes = firstByte & 0x7f;
				if( lengthBytes > 4 ) {
					throw new ASNException("Invalid length encoding in ASN data");
				}
				long result = 0;
				for(int i=0;i<lengthBytes;++i) {
					result <<= 8;
					result |= fData.get() & 0xff;
				}
				if( result > fData.remaining() ) {
					throw new ASNException("Length in ASN data exceeds available data");
				}
				return (int) result;
			}
		} catch(BufferUnderflowException bue) {
			throw new ASNException("Unexpected end-of-data while decoding ASN");
		}
	}

}
