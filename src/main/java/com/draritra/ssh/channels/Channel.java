package com.draritra.ssh.channels;

import com.glide.util.StringUtil;
import com.draritra.ssh.SSHTimer;
import com.draritra.ssh.api.jobs.AJob;
import com.draritra.ssh.api.jobs.JobStatus;
import com.draritra.ssh.api.msgs.APIMsg;
import com.draritra.ssh.api.msgs.JobEOFMsg;
import com.draritra.ssh.api.msgs.JobExitStatusMsg;
import com.draritra.ssh.api.msgs.JobSendUpToMsg;
import com.draritra.ssh.api.msgs.JobStatusMsg;
import com.draritra.ssh.channels.requests.IChannelRequest;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.msgs.ChannelOpenRetryMsg;
import com.draritra.ssh.msgs.TimeoutChannelCommandMsg;
import com.draritra.ssh.msgs.TimeoutChannelMsg;
import com.draritra.ssh.packets.CHANNEL_CLOSE;
import com.draritra.ssh.packets.CHANNEL_DATA;
import com.draritra.ssh.packets.CHANNEL_EOF;
import com.draritra.ssh.packets.CHANNEL_OPEN;
import com.draritra.ssh.packets.CHANNEL_REQUEST;

import java.util.Random;

/**
 *         Defines the general behaviour of a SSH2 Channel. Specialised channel types should not extend this type
 *         directly but rather extend a channel type which is closer to their specific channel architecture, for
 *         example: interactive shell or port forwarding channels have different packet sequences when opening the
 *         channel
 * 
 */
public class Channel {

    /**
     * Our receiving side: its window shrinks as data arrives and grows when the job frees space.
     * The channel number is ours.
     */
    protected final ChannelState fClientState;
    /**
     * The server's receiving side: its window limits what we may send. Its number and limits are
     * filled in from the open confirmation.
     */
    protected final ChannelState fServerState;

    protected final String fChannelType;
    protected AJob fJob;

    protected SSHTimer fTimeout;
    private SSHTimer fCommandTimeout;

    private EChannelState fState = EChannelState.UNINITIALIZED;
    private IChannelRequest fChannelRequest;
    /**
     * True while a JobSendUpToMsg is outstanding. Only onSendData clears it, so the job is told at
     * most once per send.
     */
    private boolean fSentSendUpTo;

    private int fOpenFailRetryCount;
    /**
     * Delay before the next delayed open. Each schedule grows it, up to the configured cap.
     */
    private int fOpenDelayMS = 100;
    private SSHTimer fDelayedOpen;

    private Random fRandom = new Random();

    private boolean fClientEOFSent;

    /**
     * 
     * @param job
     *            (I) JobData that is to be executed by the channel
     * @param number
     *            (I) SSH 2 channel number, this is a client side channel number
     * @param channelType
     *            (I) channelType (shell, forwarding, etc.)
     */
    protected Channel(AJob job, int number, String channelType) {
        fJob = job;
        fClientState = new ChannelState();
        fServerState = new ChannelState();
        fClientState.setChannelNumber(number);
        fChannelType = channelType;
    }

    /**
     * On opening a new channel, ChannelSession calls this
     * 
     * @param msg
     * 
     *            (I) AMsg
     */
    public void onOpen(AMsg msg) {
        if (getState().isClosed()) {
            return;
        }
        setState(msg, EChannelState.ESTABLISHING);
        setTimeout(msg);
        CHANNEL_OPEN co = new CHANNEL_OPEN(this);
        msg.sendPacket(co);
    }

    /**
     * ChannelSession calls this when the server successfully opens the channel for communication and confirms it to
     * client
     * 
     * @param msg
     *            (I) ChannelOpenConfirmPacketMsg
     */
    public void onChannelOpenConfirmed(AMsg msg) {
        cancelTimeout();
        JobStatusMsg jobMsg = new JobStatusMsg(msg.getState(), fJob, JobStatus.OPENED, "Channel opened");
        post(jobMsg);
        setState(msg, EChannelState.CHANNEL_OBTAINED);
        msg.debug("Client channel ", fClientState.getChannelNumber(), " is associated with server channel ",
                fServerState.getChannelNumber());
    }

    /**
     * onChannelOpenRetry() and onChannelOpenFailed() are called when the SSH server returns MSG_CHANNEL_OPEN_FAILURE
     * instead of MSG_CHANNEL_OPEN_CONFIRMATION. onChannelOpenFailed() is called when no further retries are allowed
     * 
     * @param msg
     *            (I) AMsg
     * @param reason
     *            (I) reason Code from CHANNEL_OPEN_FAILURE packet
     * @param description
     *            (I) description from CHANNEL_OPEN_FAILURE packet
     * @return True if if the channel open process should continue and false otherwise.
     */
    public boolean onChannelOpenRetry(AMsg msg, long reason, String description) {
        cancelTimeout();
        // Post-increment: with a maximum of 3, failures 1 to 3 retry and the fourth gives up. With
        // a maximum of 0 the first failure fails the job.
        if (fOpenFailRetryCount++ < msg.getState().getConfiguration().getInt("channel_open_retry_count.max")) {
            // return true to indicate that the retry/open process should
            // continue.
            return true;
        } else {
            // already did the max retries, so we should fail the job.
            msg.debug("Channel open failed, giving up because retry count exhausted. ", this);
            // Fails the job, which ends in done() and frees the channel from Channels.
            onChannelOpenFailed(msg, reason, description);

            // return false to indicate that we should fail the open/retry
            // process.
            return false;
        }
    }

    /**
     * This method is called when the SSH server returns MSG_CHANNEL_OPEN_FAILURE and no further retries are allowed.
     * 
     * @param msg
     *            (I) AMsg
     * @param reason
     *            (I) reason Code from CHANNEL_OPEN_FAILURE packet
     * @param description
     *            (I) description from CHANNEL_OPEN_FAILURE packet
     */
    public void onChannelOpenFailed(AMsg msg, long reason, String description) {
        reportJobFailed(msg, String.format("Could not open SSH channel. Server reports code %d: %s", reason, description));
    }

    /**
     * Called on the job's channel to schedule a delayed reopen of channel, assuming the Channels class told us it was
     * okay. (i.e. we aren't violating rules on how many can be open at the same time
     * 
     * @param msg
     *            (I) AMsg
     */
    protected void scheduleDelayedOpen(AMsg msg) {
        if (fTimeout != null) {
            fTimeout.cancel();
        }

        cancelTimeout();
        cancelCommandTimeout();
        msg.debug(String.format("scheduling channel %d open in %d MS", fClientState.getChannelNumber(), fOpenDelayMS));
        // The open is scheduled with the current delay, and the delay is grown only afterwards for
        // the next attempt.
        fDelayedOpen = msg.setTimeout(fOpenDelayMS, new ChannelOpenRetryMsg(msg.getState(), this));

        // Random backoff between two and four times the last delay: 100 gives 200..399, then
        // 400..799 and so on. nextInt needs a positive bound, so the delay must stay above zero.
        int retryDelayMS = fOpenDelayMS * 2 + fRandom.nextInt(fOpenDelayMS * 2);
        // Cap in milliseconds. A configured maximum of 0 would make the delay 0, and the next
        // call's nextInt(0) would throw.
        int retryDelayMaxMS = msg.getState().getConfiguration()
                .getInt("channel_open_delay_between_retries_secs.max") * 1000;

        fOpenDelayMS = Math.min(retryDelayMS, retryDelayMaxMS);
    }

    /**
     * Cancels the delayed open.
     */
    private void cancelDelayedOpen() {
        if (fDelayedOpen == null) {
            return;
        }
        fDelayedOpen.cancel();
        fDelayedOpen.getMsg().debug("Cancel delayed channel open ", fDelayedOpen);
        fDelayedOpen = null;
    }

    /**
     * ChannelSession calls this recursively after it receives SSH_MSG_CHANNEL_SUCCESS for each type of request. Based
     * on channel type, uses impl class of AChannelRequest to send one channel request at a time to the Server. In case
     * of other channel types like PortForwarding, specific inherited class must override this method and may call
     * onSendChannelRequest of the parent to send a single channel request at a time to the SSH2 Server
     * 
     * @param msg
     *            (I) AMsg
     * @param request
     *            (I) IChannelRequest
     */
    public void onSendChannelRequest(AMsg msg, IChannelRequest request) {
        // Channel state should allow the channel request.
        if (!request.stateBeforeRequestOK(getState())) {
            // Fails the job and also logs an error with a stack trace.
            reportJobInvalidState(msg,
                    "Attempted to send " + request.getClass().getSimpleName() + " while in state " + getState());
            return;
        }

        CHANNEL_REQUEST cr = new CHANNEL_REQUEST(this, request.getRequestType(), true,
                request.getRequestSpecificData());
        msg.sendPacket(cr);

        // Zero still arms a command timeout. Only a negative value leaves none set.
        if (request.getTimeout() >= 0) {
            setCommandTimeout(msg, request.getTimeout());
        }

        if (request.getWantReply()) {
            setTimeout(msg);
        }

        // Remembered so onChannelRequestSuccess can tell whether a CHANNEL_SUCCESS matches this
        // request.
        fChannelRequest = request;
        // onChannelRequestSuccess accepts a reply only while the channel is still in exactly this
        // state.
        setState(msg, request.getStateAfterRequest());
    }

    /**
     * ChannelSession calls this upon receiving the acknowledgement for each CHANNEL_REQUEST(s)
     * 
     * @param msg
     *            (I) AMsg
     */
    public void onChannelRequestSuccess(AMsg msg) {
        // Channel state should allow the channel request success.
        if (fChannelRequest == null || getState() != fChannelRequest.getStateAfterRequest()) {
            // A success with no pending request, or after the state moved on, fails the job.
            reportJobInvalidState(msg, "Received unexpected CHANNEL_SUCCESS while in state " + getState());
            return;
        }

        // The state advances before the request's callback runs, so the callback sees the
        // post-success state.
        setState(msg, fChannelRequest.getStateAfterSuccess());
        fChannelRequest.onChannelSuccess(msg, this);
        fChannelRequest = null;
    }

    /**
     * onChannelRequestFailed() handles MSG_CHANNEL_FAILURE packet. This indicates that the job should fail.
     * 
     * @param msg
     *            (I) AMsg
     */
    public void onChannelRequestFailed(AMsg msg) {
        // All message failures result in the job failure.
        reportJobFailed(msg, "SSH channel failed");
    }

    /**
     * Called by ChannelSession upon receiving data from the server
     * 
     * @param msg
     *            (I) AMsg
     * @param data
     *            (I) data receiving from the server
     */
    public void onDataReceived(AMsg msg, byte[] data) {
        // Any inbound data counts as activity and restarts the channel timeout.
        setTimeout(msg);
    }

    /**
     * Called by ChannelSession upon receiving extended data from the server
     * 
     * @param msg
     *            (I) AMsg
     * @param data
     *            (I) extended data receiving from the server
     */
    public void onExtendedDataReceived(AMsg msg, byte[] data) {
        setTimeout(msg);
    }

    /**
     * Called by ChannelSession upon data received from JobData that should be sent over the channel to the server
     * 
     * @param msg
     *            (I) AMsg
     * @param data
     *            (I) data to sent over the channel to the server
     */
    public void onSendData(AMsg msg, byte[] data) {
        // We're about to send data. Since we've said something, we no longer
        // care
        // about trying to use spare window size.
        fSentSendUpTo = false;
        // Subclasses override onSendDataInternal, but the send-up-to reset and timeout restart
        // around it still apply.
        onSendDataInternal(msg, data);
        setTimeout(msg);
    }

    /**
     * Called when the server notifies us it is about to receive data and thus is increasing our ability to send data.
     * 
     * @param msg
     *            (I) AMsg
     * @param adjustment
     *            (I) number of bytes by which to increase the channel window
     */
    public void onWindowAdjustment(AMsg msg, long adjustment) {
        // Unbounded long addition. The server may grant more window at any time.
        fServerState.setWindow(fServerState.getWindow() + adjustment);
        msg.debug("Server window size adjusted up to ", fServerState.getWindow(), " bytes");

        // Extra window may let a new send-up-to reach the job.
        informJobToSendData(msg);
    }

    /**
     * This is a response from {@link Session#sendData(AJob, byte[])}. Now that we've sent data, check to see if the
     * server wants more.
     * 
     * @param msg
     *            (I) AMsg
     */
    public void onDataWritten(AMsg msg) {
        informJobToSendData(msg);
    }

    /**
     * Called by ChannelSession upon SSH_MSG_CHANNEL_REQUEST is received with EXIT_STATUS request type from the server
     * for this channel
     * 
     * @param msg
     *            (I) AMsg
     * @param status
     *            (I) exit status
     */
    public void onExitStatus(AMsg msg, long status) {
        // The exit status reaches the job before onExit can close the channel.
        JobExitStatusMsg jobMsg = new JobExitStatusMsg(msg.getState(), fJob, status, null, null, false, null);
        post(jobMsg);

        onExit(msg);
    }

    /**
     * onExitSignal is received with EXIT_SIGNAL request type from the server for this channel. Posts a
     * JobExitStatusMsg with no exit status. Also calls onExit to possibly close the channel.
     * 
     * @param msg
     *            (I) AMsg
     * @param number
     *            the number of the channel that the message pertains to
     * @param errorMsg
     *            Does any reason this signal was sent (i.e. exception causing it to happen)
     * @param signal
     *            Signal name without the SIG prefix. Predefined Values: ABRT, ALRM, FPE, HUP, ILL, INT, KILL, PIPE,
     *            QUIT, SEGV, TERM, USR1, USR2, and custom signal
     * @param coreDumped
     *            whether or not a core dump was created by the process
     */
    public void onExitSignal(AMsg msg, long number, String errorMsg, String signal, boolean coreDumped) {
        // A signal exit carries no exit status, so Integer.MIN_VALUE is passed in its place. The
        // signal name, error text and core-dump flag carry the detail.
        JobExitStatusMsg jobMsg = new JobExitStatusMsg(msg.getState(), fJob, Integer.MIN_VALUE, signal, errorMsg,
                coreDumped, null);
        post(jobMsg);

        // Exit status is only provided if the process exits normally.
        onExit(msg);
    }

    /**
     * Checks to see if the job is in an "exit" state. This should be called whenever the job posts an exit status
     * message. If the EOF has already been received, we can close it. Otherwise, we should set the timeout and notify
     * the job that we're in the exit state.
     * 
     * @param msg
     *            (I) AMsg
     */
    private void onExit(AMsg msg) {
        // After close has begun, exit notices change nothing.
        if (getState().isClosed()) {
            return;
        }

        // Closing the channel here will cause the client to close the channel
        // without waiting for an EOF from the server.
        if (getState() == EChannelState.EOF_RECEIVED) {
            closeClient(msg);
            return;
        }
        // Exit status came first: wait for the server's EOF under the activity timeout.
        setTimeout(msg);
        setState(msg, EChannelState.EXIT_STATUS_RECEIVED);
    }

    /**
     * Called by ChannelSession when the server sends EOF for this channel
     * 
     * @param msg
     *            (I) AMsg
     */
    public void onServerEOF(AMsg msg) {
        // Ensure the channel is in a state that indicates we haven't already
        // received an EOF from the server.
        if (!getState().isClientReadyToReceiveEOF()) {
            // A second EOF, or one in a state that cannot take it, fails the job.
            reportJobFailed(msg, "Unexpected CHANNEL_EOF");
            return;
        }
        // A closed channel gets no fresh timeout.
        if (!getState().isClosed()) {
            setTimeout(msg);
        }

        // The exit status has already been received, so the channel can be
        // closed now.
        if (getState() == EChannelState.EXIT_STATUS_RECEIVED) {
            // Exit status came first and EOF completes the pair, so the channel closes now.
            closeClient(msg);
        } else {

            // We haven't finished processing this channel yet, so post a message
            // back to the job
            reportJobEOF(msg);
        }
    }

    /**
     * This method tells the server that we will never send more input. An SSH_MSG_CHANNEL_EOF is sent at most once
     * per channel.
     * 
     * @param msg
     *            (I) The message that contains an AMsg.
     * 
     */
    public void sendClientEOF(AMsg msg) {
        // A repeat call sends nothing. closeClient also relies on this to send EOF before CLOSE.
        if (!fClientEOFSent) {
            msg.sendPacket(new CHANNEL_EOF(this));
            fClientEOFSent = true;
        }
    }

    /**
     * Called when the server closes the channel.
     * 
     * @param msg
     *            (I) AMsg
     */
    public void onServerClose(AMsg msg) {

        // If we are closing with error, then we are already reporting an
        // error so we don't want to report again.
        if (getState() == EChannelState.CLOSING_WITH_ERROR) {
            return;
        }

        // If the channel is in a state where a close is expected, we can
        // consider the job done.
        if (getState().isClientReadyToReceiveClose()) {
            // reportJobFinished sends our own EOF and CLOSE if still needed, then marks the job
            // FINISHED.
            reportJobFinished(msg);
        } else {

            // The close came earlier than expected, so the job fails.
            reportJobFailed(msg, "Channel unexpectedly closed by server");
        }

    }

    /**
     * This method closes the channel from the client perspective. It sends the EOF and close packets to the server
     * and moves the channel into the closing state.
     * 
     * @param msg
     *            (I) AMsg
     */
    public void closeClient(AMsg msg) {
        closeClient(msg, false, "");
    }

    /**
     * With failed set, the state becomes CLOSING_WITH_ERROR, so a later server CLOSE reports
     * nothing more.
     */
    public void closeClient(AMsg msg, boolean failed, String jobStatusMsg) {

        // If we are closing from the client before the channel has finished its handshake, the job is done with an
        // error status, using the failure description if there is one.
        if (getState().isOpening()) {

            // A null message becomes empty, so the separator is added only when there is earlier
            // text, e.g. "timeout; Channel unexpectedly closed while opening channel".
            jobStatusMsg = StringUtil.nullToEmpty(jobStatusMsg);
            String separator = jobStatusMsg.length() > 0 ? "; " : "";
            if (failed) {
                jobStatusMsg = jobStatusMsg + separator + "Channel unexpectedly closed while opening channel";
            }

            // While opening, no EOF or CLOSE is sent and the job ends as ERROR even if failed is
            // false.
            done(msg, JobStatus.ERROR, jobStatusMsg);
            return;
        }

        if (!getState().isClosed()) {
            setTimeout(msg);
            // EOF always goes before CLOSE, and at most once.
            sendClientEOF(msg);
            CHANNEL_CLOSE cc = new CHANNEL_CLOSE(this);

            msg.sendPacket(cc);

            setState(msg, failed ? EChannelState.CLOSING_WITH_ERROR : EChannelState.CLOSING);
        }

    }

    /**
     * Returns true if this channel is closed. This can be called by the job to see if a close call would result in an
     * immediate response.
     * 
     * @return True if the channel is closed.
     */
    public boolean isClosed() {
        return getState().isClosed();
    }

    /**
     * A null fTimeout means it was cancelled, so a timer firing afterwards is ignored.
     */
    public void onTimeout(AMsg msg, Object attachment) {
        if (fTimeout == null) {
            return;
        }
        // The attachment is the state captured when the timeout was set, not the current state.
        // Anything other than an EChannelState throws ClassCastException.
        EChannelState state = (EChannelState) attachment;
        reportJobFailed(msg, String.format("SSH channel %d activity timeout in state %s. (timeout = %d) %s",
                fClientState.getChannelNumber(), state.toString(), fTimeout.getMS(), fTimeout.toString()));
    }

    /**
     * Handle command timeout. Timing out means we will no longer send more data and we are dead.
     * 
     * @param msg
     */
    public void onCommandTimeout(AMsg msg) {
        // Same stale-timer guard as onTimeout, for the command timeout.
        if (fCommandTimeout == null) {
            return;
        }
        reportJobFailed(msg, String.format("SSH channel %d command timeout in state %s. (timeout = %d) %s",
                fClientState.getChannelNumber(), getState(), fCommandTimeout.getMS(), fCommandTimeout.toString()));
    }

    /**
     * Reports an error when an operation is not allowed in the current state.
     * 
     * @param msg
     * @param errMsg
     */
    private void reportJobInvalidState(AMsg msg, String errMsg) {
        // The exception is created only to log a stack trace. It is never thrown.
        reportJobFailed(msg, errMsg);
        // This indicates a programming error. Report it.
        msg.error(errMsg + ": ", new IllegalStateException());
    }

    /**
     * Reports that an EOF was received. The channel state only changes if the channel is not closed yet.
     * 
     * @param msg
     *            (I) AMsg
     */
    private void reportJobEOF(AMsg msg) {
        // The EOF notice is posted even after close has begun. Only the state change is skipped.
        if (!getState().isClosed()) {
            setState(msg, EChannelState.EOF_RECEIVED);
        }
        post(new JobEOFMsg(msg.getState(), fJob));
    }

    /**
     * Reports that the job is finished. Not to be used if in "closing with error" state; for that the job is already
     * reported.
     * 
     * @param msg
     *            (I) AMsg
     */
    protected void reportJobFinished(AMsg msg) {
        // A job already failed through CLOSING_WITH_ERROR must not also be marked finished.
        if (getState() == EChannelState.CLOSING_WITH_ERROR) {
            reportJobInvalidState(msg, "reportJobFinished() called while in state " + getState());
            return;
        }

        // Close the client side of the channel before done(), since done() returns early on a second call.
        closeClient(msg);

        done(msg, JobStatus.FINISHED, "Job completed");
    }

    /**
     * Reports that the job failed.
     * 
     * @param msg
     * @param descr
     */

    protected void reportJobFailed(AMsg msg, String descr) {
        // Captured before closeClient moves the state, so the message names the state where the
        // failure happened.
        EChannelState state = getState();
        String statusMsg = descr + " while in state " + state;
        closeClient(msg, true, statusMsg);

        // If the channel was still opening, closeClient already finished the job with a longer
        // message, and this call returns early on DONE.
        done(msg, JobStatus.ERROR, statusMsg);
    }

    /**
     * Performs the send operation to the server. This function should be overridden by subclasses of channel that
     * perform a specialized type of data write. For example, PortForwarding.
     * 
     * @param msg
     *            (I) channel that wants to send data
     * @param data
     *            (I) data to be sent
     */
    public void onSendDataInternal(AMsg msg, byte[] data) {
        // No check against the send window here. The caller must keep data within the last
        // send-up-to amount.
        CHANNEL_DATA packet = new CHANNEL_DATA(this, data);
        msg.sendPacket(packet);
        // data.length is never negative, so the mask just widens it to long. The window can go
        // below zero if the caller overruns it.
        fServerState.setWindow(fServerState.getWindow() - (0xFFFFFFFFL & data.length));
        msg.debug("Server window size adjusted down to: ", fServerState.getWindow(), " bytes");
    }

    /**
     * Call informJobToSendData whenever there is a change in window size and see if we can feed it to job
     * 
     * @param msg
     *            (I) AMsg
     */
    public void informJobToSendData(AMsg msg) {
        // The job may send at most one packet within the window, e.g. window 2097152 and max
        // packet 32768 give 32768.
        long sendUpTo = Math.min(fServerState.getWindow(), fServerState.getMaxPacketSize());
        if (sendUpTo <= 0) {
            return;
        }

        // Data is offered only once the channel is ready for transfer. Window changes in other
        // states are recorded but not announced.
        if (getState() != EChannelState.READY_FOR_DATA_TRANSFER) {
            return;
        }

        if (fSentSendUpTo) {
            return;
        }
        post(new JobSendUpToMsg(msg.getState(), fJob, sendUpTo));
        fSentSendUpTo = true;
    }

    /**
     * Adjust the receive window size based on the provided data.
     * 
     * @param data
     */
    protected void adjustReceiveWindow(byte[] data) {
        // Counterpart of Channels.windowFreed, which adds the freed bytes back.
        fClientState.setWindow(fClientState.getWindow() - (0xFFFFFFFFL & data.length));
    }

    /**
     * Posts a message to the channel's session.
     * 
     * @param msg
     *            (I) msg to be posted
     */
    public void post(APIMsg msg) {
        // Routed through the message's own session state, not through a stored session.
        msg.getState().post(msg);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Channel, channel type: ");
        sb.append(fChannelType);
        sb.append(", channel number: ");

        sb.append(fClientState.getChannelNumber());
        return sb.toString();
    }

    /**
     * Provides the type specific open data. This should be overridden by a channel that supports CHANNEL_OPEN type
     * specific data.
     * 
     * @return The type specific data.
     */
    public byte[] getTypeSpecificOpenData() {
        // By default there is no type specific open data.
        return new byte[0];
    }

    public String getChannelType() {
        return fChannelType;
    }

    public ChannelState getClientState() {
        return fClientState;
    }

    public ChannelState getServerState() {
        return fServerState;
    }

    public AJob getJob() {
        return fJob;
    }

    public void setState(AMsg msg, EChannelState state) {
        // A disallowed transition fails the job and leaves fState unchanged.
        if (!fState.isChangeAllowed(state)) {
            String errMsg = "Changing SSH Channel state " + fState + " to " + state + " is not allowed";
            reportJobInvalidState(msg, errMsg);
            return;
        }
        msg.debug("Channel state " + fState + "-->" + state);
        fState = state;
    }

    public EChannelState getState() {
        return fState;
    }

    protected void setCommandTimeout(AMsg msg, long timeoutMS) {
        cancelCommandTimeout();
        fCommandTimeout = msg.setTimeout(timeoutMS, new TimeoutChannelCommandMsg(msg.getState(), this));
        msg.debug(String.format("Set command timeout %d msecs ", timeoutMS), fCommandTimeout);
    }

    protected void cancelCommandTimeout() {
        if (fCommandTimeout != null) {
            fCommandTimeout.cancel();
            fCommandTimeout.getMsg().debug("Cancel command timeout ", fCommandTimeout);
            fCommandTimeout = null;
        }
    }

    public void setTimeout(AMsg msg) {
        if (fTimeout != null) {
            fTimeout.cancel();
        }
        // Restarting always replaces the previous timer. The state at this moment is attached so
        // the timeout report names it.
        fTimeout = msg.setTimeout(fJob.getChannelTimeoutMS(), new TimeoutChannelMsg(msg.getState(), this, getState()));

        msg.debug(String.format("Set timeout %d msecs ", fJob.getChannelTimeoutMS()), fTimeout);
    }

    public void cancelTimeout() {
        if (fTimeout == null) {
            return;
        }
        fTimeout.cancel();
        fTimeout.getMsg().debug("Cancel timeout ", fTimeout);
        fTimeout = null;
    }

    /**
     * Runs once: the DONE state makes later calls no-ops. A non-terminal status is posted as
     * ERROR.
     */
    private void done(AMsg msg, JobStatus status, String statusDescr) {
        if (getState() == EChannelState.DONE) {
            return;
        }

        // All three timers are cancelled so none can fire against a finished channel.
        cancelDelayedOpen();
        cancelTimeout();
        cancelCommandTimeout();
        // Freeing can start a deferred open of another channel before this job's status is posted.
        msg.getState().getChannels().free(msg, this);

        if (!status.isTerminal()) {
            post(new JobStatusMsg(msg.getState(), fJob, JobStatus.ERROR,
                    "Internal error; Channel.done() called with non-final job status"));
        } else {
            post(new JobStatusMsg(msg.getState(), fJob, status, statusDescr));
        }
        setState(msg, EChannelState.DONE);
    }
}
