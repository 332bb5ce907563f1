/*
 * Checked exception that carries only a message.
 */
package com.draritra.ssh.exceptions;

public class AlreadyExpectedException extends Exception {
	private static final long serialVersionUID = -2336748622555212413L;

	public AlreadyExpectedException(String msg) {
		super(msg);
	}
}
