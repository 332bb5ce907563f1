package com.draritra.ssh.api;

import com.draritra.ssh.SSHCredential;
import com.draritra.ssh.SSHProtocolEngine;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.jobs.ExecJob;
import com.draritra.ssh.api.jobs.GetFileJob;
import com.draritra.ssh.api.jobs.PutFileJob;
import com.draritra.ssh.api.jobs.SFTPJob;
import com.draritra.ssh.api.jobs.ShellJob;
import com.draritra.ssh.api.msgs.APIMsg;
import com.draritra.ssh.msgs.CloseMsg;
import com.draritra.ssh.msgs.OpenMsg;
import com.draritra.ssh.util.DeferrableLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * User's view of the session
 */
public class SSHSession {

	// State of user's session
	private SSHSessionState fState;
	// Interface from SSH Engine
	private SSHProtocolEngine fEngine;

	/**
	 * Create a new session based on a specific state
	 * @param engine Calling Protocol Engine
	 * @param state Initial state
	 */
	public SSHSession(SSHProtocolEngine engine, SSHSessionState state) {
		fState = state;
		fEngine = engine;
	}


	/**
	 * Initiate SecureCopy (SCP) processing
	 * @return Client to control SCP
	 */
	public SCPClient getSCPClient() {
		return new SCPClient(this);
	}

	/**
	 * Initiate SFTP processing
	 * @return Client to control SFTP
	 */
	public SFTPClient getSFTPClient() throws IOException {
		return new SFTPClient(this);
	}

	/**
	 * Connect to a server.
	 * Blocks until completed, whether successful or not.
	 * @param target Target server's IP address and port
	 * @param credential Credential to use for connection attempt
	 * @return Current status indicating success, partial-success, or failure
	 */
	public SSHStatus open (InetSocketAddress target, SSHCredential credential) {
		// Refused only while READY. NOT_READY and every failure state allow a new open.
		if (getStatus().isReady()) {
			return SSHStatus.INVALID_OPERATION;
		}
        fState.getLogger().clear();
		// Reset status to known state to prevent false-positive when processMessages() does not yield any messages
		setStatus(SSHStatus.NOT_READY);
		// Status must already be NOT_READY before posting, or a quickly processed reply could be
		// overwritten.
		fEngine.post(new OpenMsg(fState, target, credential));
		// Blocks with no timeout of its own until a processed message moves the status off
		// NOT_READY, or the thread is interrupted.
		return waitForChangedStatus(SSHStatus.NOT_READY);
	}

	/**
	 * Terminate user session and release resources
	 * @return Base status, once session has been terminated.
	 */
	public SSHStatus close( ) {
		// Accepted only from READY exactly. A failed or unopened session reports
		// INVALID_OPERATION.
		if (getStatus() != SSHStatus.READY) {
			return SSHStatus.INVALID_OPERATION;
		}
        fState.getLogger().clear();
		fEngine.post(new CloseMsg(fState));
		// Returns whatever status the close processing leaves once it is no longer READY.
		return waitForChangedStatus(SSHStatus.READY);
	}

	/**
	 * Retrieve a new job through which to issue remote commands
	 * @param temppass temporary password
	 * @param promptPattern short string with context to identify temporary password prompt
	 * @param passwordFailPrompt short string with context to identify bad password prompt
	 * @return Next job builder
	 */
	public ExecJob getExecJob(String temppass, String promptPattern, String passwordFailPrompt) {
		return new ExecJob(fState, fEngine, temppass, promptPattern, passwordFailPrompt);
	}
	public ExecJob getExecJob() {
		// Passes null for all three temporary-password arguments.
		return getExecJob(null,null,null);
	}
	/**
	 * Fetch job for starting shells if supported
	 * @return Shell job
	 */
	public ShellJob getShellJob( ) {
		return new ShellJob(fState, fEngine);
	}

	/**
	 * Fetch job for putting new files on remote target if supported
	 * @return Put-file job
	 */
	public PutFileJob getPutFileJob( ) {
		return new PutFileJob(fState, fEngine);
	}

	/**
	 * Fetch job for getting files from remote target if supported
	 * @return Get-file job
	 */
	public GetFileJob getGetFileJob( ) {
		return new GetFileJob(fState, fEngine);
	}
	/**
	 * Retrieve a new SFTP job for file transfer operations, if supported.
	 * @return SFTP job builder
	 */
	public SFTPJob getSFTPJob( ) {
		return new SFTPJob(fState, fEngine);
	}

	/**
	 * @return Current status message
	 */
	public String getStatusMessage( ) {
		return fState.getStatusDescription();
	}

	/**
	 * Block until status changes from the current state
	 * @param initial Initial status
	 * @return Current status
	 */
	public SSHStatus waitForChangedStatus(SSHStatus initial) {
		try {
			// Each check drains queued messages through getStatus. take() then blocks for one
			// more, so this loops for as long as no message changes the status.
			while( getStatus() == initial ) {
				APIMsg msg = take();
				msg.process();
			}
		}
		catch( InterruptedException e ) {
			// take() clears the thread's interrupt flag when it throws; the interruption is
			// reported only through the INTERRUPTED status.
			setStatus(SSHStatus.INTERRUPTED);
		}
		return getStatus();
	}

	/**
	 * Process as many messages as can be gotten off the queue without blocking
	 */
	private void processQueuedMessages( ) {
		APIMsg msg;
		BlockingQueue<APIMsg> msgQueue = fState.getMsgQueue();
		// poll() never blocks, so this returns as soon as the queue is momentarily empty.
		while( (msg = msgQueue.poll()) != null ) {
			fState.getLogger().debug( "Received session message: ", msg );
			msg.process();
		}
	}

	/**
	 * Used to extract messages from the message queue, with processing blocked indeterminately.
	 * @return Message that was taken.
	 * @throws InterruptedException Iff flag is set while waiting
	 */
	private APIMsg take() throws InterruptedException {
		APIMsg result = fState.getMsgQueue().take();
		fState.getLogger().debug( "Received session message: ", result );
		return result;
	}

	/*
	 * Properties
	 */

	/**
	 * Retrieve an integer property value
	 *
	 * @param name Property name
	 * @return Value of integer property with name. An Invalid integer is returned (Integer.MIN_VALUE) if property of passed name
	 * is not found.
	 */
	public int getInt(String name) {
		return fState.getConfiguration().getInt(name);
	}

	/**
	 * Retrieve a boolean property value
	 *
	 * @param name Property name
	 * @return Value of boolean property with name. A false value is returned if property of passed name
	 *         is not found.
	 */
	public boolean getBoolean(String name) {
		return fState.getConfiguration().getBoolean(name);
	}

	/**
	 * Set an integer property value
	 *
	 * @param name Property name
	 * @param value Value to set
	 */
	public void setInt(String name, int value) {
		// The boolean result of SSHConfig.setInt is dropped, so an unknown name is ignored without
		// notice.
		fState.getConfiguration().setInt(name, value);
	}

	/**
	 * Set a boolean property value
	 *
	 * @param name Property name
	 * @param value Value to set
	 */
	public void setBoolean(String name, boolean value) {
		// The result of SSHConfig.setBoolean is dropped, so an unknown name is ignored without
		// notice.
		fState.getConfiguration().setBoolean(name, value);
	}

	/**
	 * Get names of all integer-type properties
	 *
	 * @return Names of all properties defined for SSH session which are integer-based
	 */
	public List<String> listIntegerProperties() {
	   return fState.getConfiguration().listIntegerProperties();
	}

	/**
	 * Get names of all boolean-type properties
	 *
	 * @return Names of all properties defined for SSH session which are boolean-based
	 */
	public List<String> listBooleanProperties() {
	   return fState.getConfiguration().listBooleanProperties();
	}

    /**
     * Get names of all properties (both integer and Boolean).
     *
     * @return Names of all properties defined for SSH session
     */
	public List<String> listAllProperties() {
		return fState.getConfiguration().listAllProperties();
	}

    /**
     * Determine whether a property with given name exists
     * for this session.
     *
     * @param name Name to test for
     * @return true iff a property of given name exists
     */
	public boolean exists(String name) {
		return fState.getConfiguration().exists(name);
	}

	/**
	 * Retrieve the session's current status, and process any outstanding messages that may have
	 * come since the last check.
	 *
	 * @return Current SSH status
	 */
	public SSHStatus getStatus() {
		// Not a plain getter: processing messages can change the state, so two calls in a row may
		// return different statuses.
		processQueuedMessages();
		return fState.getStatus();
	}

	/**
	 * Allow setting the status to a fixed state
	 * @param status Status to which to set the session
	 */
	private void setStatus(SSHStatus status) {
		// Writes straight to the state without processing queued messages.
		fState.setStatus(status);
	}

	/*
	 * Logging control
	 */

	/**
	 * Deferred logging enables caching of log output until the operation completes,
	 * so that failures can be diagnosed if the log of such is sent back to the caller.
	 *
	 * @param deferred True iff output is to be kept in buffer
	 */
	public void setDeferredLogging(boolean deferred) {
		fState.getLogger().setDeferred(deferred);
	}

	/**
	 * Control logging level by calling method.
	 */
	public void setDebugLogging() {
	    fState.getLogger().setLevel(DeferrableLogger.ELevel.Debug);
	}

   /**
    * Control logging level by calling method.
    */
	public void setInfoLogging() {
        fState.getLogger().setLevel(DeferrableLogger.ELevel.Info);
    }

   /**
    * Control logging level by calling method.
    */
	public void setWarningLogging() {
        fState.getLogger().setLevel(DeferrableLogger.ELevel.Warning);
    }

   /**
    * Control logging level by calling method.
    */
	public void setErrorLogging() {
        fState.getLogger().setLevel(DeferrableLogger.ELevel.Error);
    }

	/**
	 * @return Log output
	 */
	public String getDeferredLog() {
		return fState.getLogger().getDeferredLog();
	}

	/**
	 * Set the error injector for use during testing
	 * @param errorInjector Injector to use
	 */
	public void setErrorInjector(SSHErrorInjector errorInjector) {
		fState.setErrorInjector(errorInjector);
	}


	/**
	 * Retrieve the server's software version after the exchange.
	 * Requires the session to be open, of course.
	 *
	 * @return Full SSH header with software version, or null of no version yet identified.
	 */
	public String getServerSoftware() {
		return fState.getServerSoftware();
	}

	/**
	 * Retrieve current state.
	 * Returns state object associated with session rather than copying
     * any elements of the state itself.
	 *
	 * @return SSH state object for associated session
	 */
	public SSHSessionState getState( ) {
		return fState;
	}
}
