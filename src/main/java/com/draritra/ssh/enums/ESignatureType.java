package com.draritra.ssh.enums;

/**
 * An enumeration of different signature types possible in SSH.
 */
public enum ESignatureType
{
	/**
	 * Only two signature types; values() and ordinal() follow this declaration order.
	 */
	RSA, DSA;
}
