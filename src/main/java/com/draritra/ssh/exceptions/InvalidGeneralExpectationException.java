package com.draritra.ssh.exceptions;

/**
 *
 * Exception thrown when the user enters an invalid General Expectation
 *
 *
 */
public class InvalidGeneralExpectationException extends Exception {

	/**
	 * The same value as in AlreadyExpectedException; it only needs to be stable per class.
	 */
	private static final long serialVersionUID = -2336748622555212413L;

	public InvalidGeneralExpectationException(String msg) {
		super(msg);
	}
}
