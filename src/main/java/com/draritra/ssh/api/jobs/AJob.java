/*
 * Base for a job that runs on one channel of an SSH session. The calling thread posts protocol
 * messages to the engine and then blocks, taking job messages from its own queue and running each
 * one until the job's status changes. Posted job messages, the data and exit callbacks,
 * onSessionChange and setStatus all update the shared status, stderr text and exit status that the
 * wait loops check. Outgoing data is limited by an allowance set through setSendUpTo, and each
 * sendDataChunk spends it in full. close posts a channel close and then keeps processing messages
 * until the status is terminal.
 */
package com.draritra.ssh.api.jobs;

import com.draritra.ssh.SSHProtocolEngine;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.SSHErrorInjector;
import com.draritra.ssh.api.msgs.APIJobMsg;
import com.draritra.ssh.api.msgs.SessionChangeJobMsg;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.msgs.SendCloseMsg;
import com.draritra.ssh.msgs.SendEOFMsg;
import com.draritra.ssh.msgs.SendJobDataMsg;
import com.draritra.ssh.msgs.WindowFreedMsg;
import com.draritra.ssh.util.DeferrableLogger;
import com.draritra.ssh.util.FileInfo;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class AJob implements Closeable {
	
	/**
	 * Extra bytes added to the configured maximum packet size to get BUFFER_SIZE.
	 */
	private static int FUDGE_FACTOR = 100;
	
	protected SSHSessionState       fState;
	protected SSHProtocolEngine     fEngine;
	/**
	 * A blocking queue, so post can add messages while the job's thread waits in take or a timed
	 * poll.
	 */
	private LinkedBlockingQueue<APIJobMsg> fMsgQueue;
	protected StringBuilder	        fStdErr;
	protected long 		            fExitStatus;
	protected DeferrableLogger      fLogger;
	protected long                  fChannelTimeoutMS;
	
	//Prefix of the exit status line appended to stderr for a positive exit status
	public static final String ERROR_PREFIX = "Exit status: ";
	
	protected JobStatus             fStatus;
	protected boolean               fClosed;
	//optional description of status
	protected String				fStatusDescription;
	
	/**
	 * Bytes the next sendDataChunk may send; zero or less means there is no allowance, and
	 * waitForChangedStatusOrSendData keeps waiting.
	 */
	protected long 					fSendUpTo;
	
	/**
	 * Static, so each new job overwrites it for every job with its own configured packet size plus
	 * FUDGE_FACTOR; it stays -1 until the first job is constructed.
	 */
	protected static int            BUFFER_SIZE = -1; 
	
	public AJob(SSHSessionState connection, SSHProtocolEngine engine) {
		fState = connection;
		fEngine = engine;
		// The configuration value is in seconds; for example, 30 becomes 30000 ms.
		fChannelTimeoutMS = 1000L * connection.getConfiguration().getInt(
				"timeout.channel_ready");
		BUFFER_SIZE = connection.getConfiguration().getInt(
				"packet_size.max") + FUDGE_FACTOR;
		fMsgQueue = new LinkedBlockingQueue<>();
		fLogger = fState.getLogger();
		fStdErr = new StringBuilder();
		fExitStatus = 0L;
	}

	
	public abstract JobStatus open();
	
	@Override
	public void close() {
		// A second call posts no second close and does not wait again.
		if (fClosed)
			return;
		
		sendClose();
		fClosed = true;

		// Must process queued messages until the job reaches a final status
		waitForFinalStatus();
	}

	public abstract void onDataReceived(byte[] data);
	public abstract void onExtendedDataReceived(byte[] data);
	public void onServerEOF() {}

	public void sendEOF() {
		fEngine.post(new SendEOFMsg(fState, this));
	}

	private void sendClose() {
		fEngine.post(new SendCloseMsg(fState, this));
	}

	public void onExitStatus(long exitStatus, String signal, String errMsg, boolean coreDumped, String languageTag) {
		fExitStatus = exitStatus;
		// Integer.MIN_VALUE takes the signal branch, which writes only the signal, the error
		// message and the core-dump note; zero and other negative statuses add nothing to stderr.
		if(exitStatus == Integer.MIN_VALUE) {
			if(signal != null) {
				fStdErr.append("Received Signal: ").append(signal).append("\n");
			}
			if(errMsg != null) {
				fStdErr.append("Error: ").append(errMsg).append("\n");
			}
			if(coreDumped) {
				fStdErr.append("Core Dumped\n");
			}
		} else if (exitStatus > 0) {
			if(errMsg != null) {
				fStdErr.append("Error: ").append(errMsg).append("\n");
			}
			// For example, exit status 2 appends "Exit status: 2\n" after any error line.
			fStdErr.append(ERROR_PREFIX).append(exitStatus).append("\n");
		}
	}

	public void onFileInfoReceived(FileInfo fileInfo){

	}
	
	public int sendDataChunk(ByteBuffer data) {
		// Sends the smaller of the allowance and the bytes left; for example, an allowance of 1000
		// with 10 bytes left sends 10. The cast is applied only when the allowance is below an int
		// count.
		int bytesToSend = fSendUpTo < data.remaining() ? (int) fSendUpTo : data.remaining();
		final byte[] chunk = new byte[bytesToSend];
		data.get(chunk);
		SendJobDataMsg jobMsg = new SendJobDataMsg(fState, this, chunk);
		fEngine.post(jobMsg);
		// The whole allowance is used up even when fewer bytes were sent, so the next chunk waits
		// for a new setSendUpTo.
		fSendUpTo = 0;
		return bytesToSend;
	}
	
	public void post(APIJobMsg msg) {
		fLogger.debug("Posting ", msg);
		fMsgQueue.add(msg);
	}
	
	public void windowFreed(int bytes) {
		AMsg msg = new WindowFreedMsg(fState, this, bytes);
		fEngine.post(msg);
	}

	public void onSessionChange(SessionChangeJobMsg msg) {
		//default handling puts the job in error state on session failure
		if (msg.getStatus() != null && msg.getStatus().isFailure()) {
			fStatusDescription = "Problem in SSH session, job aborted: " + msg.getDescription();
			fStatus = JobStatus.ERROR;
		}
	}
	
	public JobStatus waitForFinalStatus() {
		// Blocks in processMessage for each message; an interrupt sets INTERRUPTED, which is
		// terminal and ends the loop.
		while (! fStatus.isTerminal()) {
			processMessage();
		}
		return fStatus;
	}

	public JobStatus waitForChangedStatus(JobStatus initialStatus) {
		// Returns the first status that differs from initialStatus, which need not be terminal.
		while (fStatus == initialStatus) {
			processMessage();
		}
		return fStatus;
	}

	public JobStatus waitForChangedStatusOrSendData() {
		return waitForChangedStatusOrSendData(JobStatus.DATA_TRANSFER);
	}
	
	public JobStatus waitForChangedStatusOrSendData(JobStatus initialStatus) {
		// Also returns as soon as a positive send allowance exists, even if the status has not
		// changed.
		while (fStatus == initialStatus && fSendUpTo <= 0) {
			processMessage();
		}
		return fStatus;
	}
	
	
	/**
	 * Does not block: it runs only the messages already queued.
	 */
	public void processQueuedMessages() {
		APIJobMsg msg;
		while ((msg = fMsgQueue.poll()) != null) {
			fState.getLogger().debug("Received job message: ", msg);
			msg.process();
		}
	}
	
	protected void processMessage() {
		try {
			APIJobMsg msg = fMsgQueue.take();
			fState.getLogger().debug("Received job message: ", msg);
			msg.process();
		} catch (InterruptedException e) {
			// INTERRUPTED is terminal, so any loop waiting on a different status ends.
			fStatus = JobStatus.INTERRUPTED;
			fState.getLogger().debug(String.format("Process message interrupted: %s", e.toString()));
		}
	}
	
	protected void processMessage(long timeout, TimeUnit unit) {
		try {
			// After the timeout nothing is processed, and callers recheck their own loop
			// condition.
			APIJobMsg msg = fMsgQueue.poll(timeout, unit);
			if (msg != null) {
				fState.getLogger().debug("Received job message: ", msg);
				msg.process();
			}
		} catch (InterruptedException e) {
			fStatus = JobStatus.INTERRUPTED;
			fState.getLogger().debug(String.format("Process message interrupted: %s", e.toString()));
		}
	}
	
	public void injectError(SSHErrorInjector errorInjector) {
		fState.setErrorInjector(errorInjector);
	}
	
	public void error(Object...args) {
		fLogger.error(args);
	}

	public void warn(Object...args) {
		fLogger.warn(args);
	}
	
	public void info(Object...args) {
		fLogger.info(args);
	}

	public void debug(Object...args) {
		fLogger.debug(args);
	}

	public void setStatusDescription(String statusDescription) {
		fStatusDescription = statusDescription;
	}

	public void setStatus(JobStatus status) {
		this.fStatus = status;
	}
	
	public String getStatusDescription() {
		return fStatusDescription;
	}

	/**
	 * @return JobStatus
	 */
	public JobStatus getStatus() {
		// Runs queued messages first so that the status reflects them without blocking.
		processQueuedMessages();
		return fStatus;
	}

	
	public DeferrableLogger getLogger() {
		return fLogger;
	}

	public void setSendUpTo(long sendUpTo) {
		fSendUpTo = sendUpTo;
	}

	public  long getChannelTimeoutMS() {
		return fChannelTimeoutMS;
	}
	
	public void setChannelTimeoutMS(long timeout) {
		fChannelTimeoutMS = timeout;
	}
}
