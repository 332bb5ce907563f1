package com.draritra.ssh.api;

import java.util.EnumSet;
import java.util.Set;

/**
 * Status of SSH engine for the session
 */
public enum SSHStatus {
	READY, // Open, Not Busy session
	NOT_READY, // Not yet open
	INVALID_OPERATION, // An operation was attempted that is not allowed in the current state
	SESSION_ABANDONED, // Session put onto an extraneous queue awaiting destruction
	INTERRUPTED, // Session operation interrupted
	TCP_CONNECTION_DROPPED, // Connection closed at TCP level outside of protocol handshake
	TCP_CONNECTION_FAILURE, // Failure to even connect over TCP at first attempt
	SSH_CONNECTION_FAILURE, // Failure to get through SSH-2 handshake
	SSH_PROTOCOL_FAILURE, // Incorrectly formed message of some sort received.
	USER_AUTHENTICATION_FAILURE, // Failure authenticating user or indeterminate in cases where method claim can't be definitively indicated
	UNKNOWN_FAILURE; // General catch-all.

	// Helpful sets and utility routines
	static final Set<SSHStatus> ERROR_STATES = EnumSet.of(TCP_CONNECTION_DROPPED, TCP_CONNECTION_FAILURE, SSH_CONNECTION_FAILURE, SSH_PROTOCOL_FAILURE, UNKNOWN_FAILURE);

	/**
	 * @return True iff can accept new jobs
	 */
	public boolean isReady( ) {
		// True only for READY. NOT_READY and every failure state return false.
		return this == READY;
	}

	/**
	 * @return True iff session closed from an unexpected error
	 */
	public boolean isFailure( ) {
		// ERROR_STATES does not contain READY, NOT_READY, INVALID_OPERATION, SESSION_ABANDONED,
		// INTERRUPTED or USER_AUTHENTICATION_FAILURE, so isFailure is false for those.
		return ERROR_STATES.contains(this);
	}
}
