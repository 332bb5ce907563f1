package com.draritra.ssh.channels;

/**
 * Channel states
 */
public enum EChannelState {

	// Channel has been created, but is not fully open ready to allow use
	UNINITIALIZED,
	ESTABLISHING,
	CHANNEL_OBTAINED,
	TERMINAL_REQUESTED,
	TERMINAL_OBTAINED,
	EXEC_REQUESTED,
	SHELL_REQUESTED,
	SFTP_REQUESTED,
	EXECUTING,
	REQUEST_SUCCEEDED,
	READY_FOR_TIME_MSG,
	READY_FOR_PUT_MSG,		// File transfer only
	READY_FOR_DATA_TRANSFER,	// File transfer and shell
	DATA_TRANSFERRED,		// File transfer only
	READY_FOR_EXIT_STATUS,
	EOF_RECEIVED,
	EXIT_STATUS_RECEIVED,
	CLOSING,
	CLOSING_WITH_ERROR,
	DONE;
	
	/**
	 * States indicating that channel is opening (opened) for client
	 */
	public boolean isOpening() {
		// Only the two states before the channel is obtained count as opening. CHANNEL_OBTAINED
		// and every later state return false.
		return (this == UNINITIALIZED) || (this == ESTABLISHING);
	}
	
	/**
	 * States indicating client already received close
	 */
	public boolean isClosed() {
		return (this == CLOSING) || (this == CLOSING_WITH_ERROR) || (this == DONE);
	}
	
	/**
	 * States indicating client is ready to receive EOF
	 */
	public boolean isClientReadyToReceiveEOF() {
		// EOF_RECEIVED is not in this set, so an EOF that arrives after one was already received
		// is not treated as expected.
		return (this == CLOSING) || (this == CLOSING_WITH_ERROR) || (this == EXIT_STATUS_RECEIVED) || (this == EXECUTING) || (this == READY_FOR_EXIT_STATUS) ||
				(this == READY_FOR_DATA_TRANSFER);
	}
	
	/**
	 * States indicating client is ready to receive close
	 */
	public boolean isClientReadyToReceiveClose() {
		// This is the EOF set plus EOF_RECEIVED, so close is accepted both before and after EOF.
		return (this == CLOSING) || (this == CLOSING_WITH_ERROR) || (this == EXIT_STATUS_RECEIVED) || (this == EXECUTING) || (this == READY_FOR_EXIT_STATUS) || 
				(this == EOF_RECEIVED);
	}
	
	/**
	 * Check if state change is allowed
	 * @param targetState
	 * @return true if channel state change is allowed
	 */
	public boolean isChangeAllowed(EChannelState targetState) {
		// establishing -> establishing change is always allowed
		if(this == ESTABLISHING && targetState == ESTABLISHING)
			return true;
		
		// no-op state transitions are not allowed
		if(targetState == this)
			return false;
		
		// closing -> closing_with_error is always OK
		if(this == CLOSING && targetState == CLOSING_WITH_ERROR)
			return true;
		
		// From the closing states only a change to DONE is allowed
		if(((this == CLOSING) || (this == CLOSING_WITH_ERROR)) && (targetState != DONE))
			return false;

		// Any other change passes, including moves back to earlier states and moves out of DONE.
		return true;
	}

}
