package com.draritra.ssh.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Utility class to decode/encode basic SSH data
 *
 */
public class Bytes
{
	static final int INT_SIZE = Integer.SIZE / 8;

	/**
	 * Construct an MPInt from a byte buffer, as per <code>6.1 Arbitrary length numbers</code> in RFC4251
	 * @param bb the byte buffer
	 * @return the matching BigInteger
	 */
	public static BigInteger decodeMPInt(ByteBuffer bb)
	{
		return new BigInteger( decodeBinaryString(bb) );
	}

	/**
	 * Construct a binary string from a byte buffer, as per <code>5. Data Type Representations Used in the SSH Protocols</code> in RFC4251
	 * @param bb the input byte buffer
	 * @return the corresponding byte array, or null if input array is too small
	 */
	public static byte[] decodeBinaryString(ByteBuffer bb)
	{
		int len;
		if( bb != null && bb.remaining() >= 4 && (len = bb.getInt()) <= bb.remaining() ) {
			byte[] ba = new byte[len];
			bb.get(ba);
			return ba;
		} else {
			return null;
		}
	}

	public static boolean decodeBoolean(ByteBuffer bb)
	{
		byte value = bb.get();
		return value == 0 ? false : true;
	}

	public static long decodeUnsignedInt(ByteBuffer bb)
	{
		int i = bb.getInt();
		return i & 0x00000000ffffffffL;
	}

	public static int encodedSize(BigInteger value)
	{
		int bits = value.bitLength() + 1;
		int bytes = (bits + 7) / 8;
		bytes += 4;  // add 4-byte int, as per RFC4251, section 5
		return bytes;
	}
	
	
	public static byte[] getBytes(int value)
	{
		byte[] ba = new byte[INT_SIZE];

		for(int i=0;i<INT_SIZE;++i) {
			ba[i] = (byte)( value >> (8 * (INT_SIZE - 1 - i)) );
		}

		return ba;
	}


	public static byte[] getBytes(long value)
	{
		byte[] ba = new byte[8];

		for(int i=0;i<8;++i) {
			ba[i] = (byte) ( value >> (8 * (8 - 1 - i)) );
		}

		return ba;
	}


	public static byte[] getBytesForUnsignedInt(long value)
	{
		byte[] ba = new byte[INT_SIZE];

		for(int i=0;i<INT_SIZE;++i) {
			ba[i] = (byte)( value >> (8 * (INT_SIZE - 1 - i)) );
		}

		return ba;
	}

	
	public static byte[] getBytes(BigInteger value)
	{
		byte[] bv = value.toByteArray();
		byte[] bn = getBytes(bv.length);
		return concat(bn,bv);
	}


	public static byte[] getBytes(boolean value)
	{
		return new byte[] { (byte) ( value == true ? 1 : 0 ) };
	}


	public static byte[] getBytes(ByteBuffer value)
	{
		int oldPos = value.position();

		byte[] result = new byte[ value.remaining() ];
		value.get(result);

		value.position(oldPos);

		return result;
	}


	public static byte[] getASCIIBytes(String value)
	{
		return getBytes(value,Charset.forName("US-ASCII"));
	}


	public static byte[] getUTF8Bytes(String value)
	{
		return getBytes(value,Charset.forName("UTF-8"));
	}


	public static byte[] getSSHASCIIBytes(String value)
	{
		return getBinaryStringBytes(value,Charset.forName("US-ASCII"));
	}


	public static byte[] getSSHUTF8Bytes(String value)
	{
		return getBinaryStringBytes(value,Charset.forName("UTF-8"));
	}


	private static byte[] getBytes(String value,Charset charset)
	{
		return getBytes(charset.encode(value));
	}


	public static byte[] getBinaryStringBytes(String value,Charset charset)
	{
		return getBinaryStringBytes(getBytes(charset.encode(value)));
	}


	public static byte[] getBinaryStringBytes(byte[] value)
	{
		byte[] ln = getBytes(value.length);
		return concat(ln,value);
	}


	public static String decodeASCIIString(ByteBuffer bb)
	{
		return decodeString(bb,Charset.forName("US-ASCII"),bb.remaining());
	}
	
	public static String decodeASCIISSHString(ByteBuffer bb)
	{
		return decodeSSHString(bb,Charset.forName("US-ASCII"));
	}
	
	public static String decodeUTF8String(ByteBuffer bb)
	{
		return decodeString(bb,Charset.forName("UTF-8"),bb.remaining());
	}
	
	public static String decodeUTF8SSHString(ByteBuffer bb)
	{
		return decodeSSHString(bb,Charset.forName("UTF-8"));
	}
	
	protected static String decodeSSHString(ByteBuffer bb, Charset charset)
	{
		final int remaining = bb.remaining();

		// Return null when there is not even 4 bytes
		if ( remaining >= 4 ) {

			// Get the size of the string
			final int size = bb.getInt();

			// And finally the string
			return decodeString(bb, charset, size);
		}

		// Reached end
		bb.position(bb.limit());

		// No data to read
		return null;
	}

	
	private static String decodeString(ByteBuffer bb, Charset charset, int length)
	{
		// If the buffer cannot contains the whole string
		if ( bb.remaining() < length ) {
			// Return null
			return null;
		}

		try {
			CharsetDecoder cd = charset.newDecoder();

			// To handle some really crappy case, lets add non printable char or replace.
			cd.replaceWith( "\u0000" );
			cd.onMalformedInput( CodingErrorAction.REPLACE );
			cd.onUnmappableCharacter( CodingErrorAction.REPLACE );

			CharBuffer cb = null;
			// This avoid an issue when our decoding buffer is larger than the string.
			final int oldLimit = bb.limit();
			bb.limit( bb.position() + length );
			// cd.decode modifies bb.position()
			cb = cd.decode( bb );
			// Restore old limit.
			bb.limit( oldLimit );
			return cb.toString();
		}
		catch( CharacterCodingException e ){
			return "";
		}
	}

	
	public static void encodeBinaryString(ByteBuffer bb,byte[] value)
	{
		bb.putInt( value.length );
		bb.put(value);
	}

	
	public static void encodeBoolean(ByteBuffer bb,boolean value)
	{
		bb.put( (byte) (value == true ? 1 : 0) );
	}
	
	
	public static byte[] concat(byte[] ... bas)
	{
		int len = 0;

		for(int i=0;i<bas.length;++i) {
			len += bas[i].length;
		}

		byte[] result = new byte[len];
		
		int pos = 0;

		for(int i=0;i<bas.length;++i) {
			System.arraycopy(bas[i],0,result,pos,bas[i].length);
			pos += bas[i].length;
		}

		return result;
	}

	
	public static byte[][] split(byte[] data,int splitAt)
	{
		if( data.length <= splitAt ) { return new byte[][] {data,null}; }
		
		byte[] hi = new byte[ data.length - splitAt ];
		System.arraycopy(data,data.length-hi.length,hi,0,hi.length);
		byte[] lo = new byte[splitAt];
		System.arraycopy(data,0,lo,0,lo.length);
		
		return new byte[][] { lo, hi };
	}
	
	
	public static byte[] toFixed(byte[] data,int size)
	{
		if( data.length == size ) { return data; }
		
		byte[] result = new byte[size];
		
		if( data.length < size ) {
			System.arraycopy(data,0,result,size-data.length,data.length);
			return result;
		}
		
		System.arraycopy(data,data.length-size,result,0,size);
		return result;
		
	}

}
