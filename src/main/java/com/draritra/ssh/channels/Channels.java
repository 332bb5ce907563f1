package com.draritra.ssh.channels;

import com.google.common.collect.Maps;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.SSHConfig;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.api.jobs.AJob;
import com.draritra.ssh.api.msgs.APIMsg;
import com.draritra.ssh.api.msgs.SessionChangeJobMsg;
import com.draritra.ssh.api.msgs.StatusMsg;
import com.draritra.ssh.channels.requests.IChannelRequest;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.packets.CHANNEL_OPEN_CONFIRMATION;
import com.draritra.ssh.packets.CHANNEL_WINDOW_ADJUST;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Channels is the central class to manage channels. Channels should always be acquired through this class for a given
 * session.
 * 
 */
public class Channels {

    /**
     * Shared by every Channels instance. In this code it feeds only debug output and the static
     * getter.
     */
    private static volatile int fGlobalChannelCount;

    /**
     * Overwritten from "channels.max" on every open.
     */
    private int fMaxChannels = 8;

    /**
     * allocate pre-increments, so the first number handed out is 1 and numbers are never reused.
     */
    private int fNextChannelNumber;

    private Map<Long, Channel> fByNumber = Maps.newHashMap();

    private Map<AJob, Channel> fByJob = Maps.newHashMap();

    /**
     * Raised on open confirmation and lowered on free. It decides whether a failed open waits for
     * a close or uses a timed retry.
     */
    private int fOpenChannelCount;

    /**
     * FIFO of channels waiting to open. Each freed channel releases exactly one.
     */
    private Queue<Channel> fRetryQueue = new LinkedList<Channel>();

    /**
     * Adds the channel and proceeds to start the handshake for channel opening.
     * 
     * @param msg
     *            The message that contains a AMsg.
     * @param channel
     *            The SSH channel that must be opened.
     */
    public void open(AMsg msg, Channel channel) {
        SSHConfig config = msg.getState().getConfiguration();

        int maxPacketSize = config.getInt("packet_size.max");
        fMaxChannels = config.getInt("channels.max");
        // Keys must be Long: a lookup with an int would box to Integer and never match.
        Long number = channel.fClientState.getChannelNumber();
        fByNumber.put(number, channel);
        fByJob.put(channel.getJob(), channel);
        // The channel is registered, and counted, even when its open is deferred below.
        msg.debug("Added channel ", number, " to this session's channels, global channel count=", ++fGlobalChannelCount);

        channel.getClientState().setMaxPacketSize(maxPacketSize);
        // The initial receive window is three packets, e.g. 32768 gives 98304 bytes.
        channel.getClientState().setWindow(maxPacketSize * 3);

        // Limit on the number of channels is reached. Will try to open the channel later
        if (fByNumber.size() > fMaxChannels) {
            msg.debug("Max channels reached, deferring");
            // Opened later, after a delay, when another channel is freed.
            fRetryQueue.add(channel);
        } else {
            channel.onOpen(msg);
        }
    }

    /**
     * Sends an EOF to the target channel.
     * 
     * @param msg
     *            The message that contains a AMsg
     * @param job
     *            The job who owns the channel.
     */
    public void sendEOF(AMsg msg, AJob job) {
        Channel channel = fByJob.get(job);
        if (channel == null) {
            return;
        }
        channel.sendClientEOF(msg);
    }

    /**
     * Sends a close message to the target channel.
     * 
     * @param msg
     *            The message that contains a AMsg
     * @param job
     *            The job who owns the channel.
     */
    public void sendClose(AMsg msg, AJob job) {
        Channel channel = fByJob.get(job);
        if (channel == null) {
            return;
        }

        channel.closeClient(msg);
    }

    /**
     * Tells the server that window space has opened up to the given number of bytes.
     * 
     * @param msg
     *            The message that contains a AMsg
     * @param job
     *            The job who owns the channel
     * @param bytes
     *            The number of bytes the server should be able to put in the window.
     */
    public void windowFreed(AMsg msg, AJob job, int bytes) {
        Channel channel = fByJob.get(job);
        // Closed channels get no window adjustment.
        if (channel == null || channel.isClosed()) {
            return;
        }

        // Our record of the window grows before the server is told, keeping both views equal.
        channel.getClientState().setWindow(channel.getClientState().getWindow() + bytes);
        CHANNEL_WINDOW_ADJUST packet = new CHANNEL_WINDOW_ADJUST(channel, bytes);
        msg.sendPacket(packet);
    }

    /**
     * Sends data to the server for a channel.
     * 
     * @param msg
     *            The message that contains a AMsg
     * @param job
     *            The job who owns the channel
     * @param data
     *            THe data to send to the server.
     */
    public void sendData(AMsg msg, AJob job, byte[] data) {
        Channel channel = fByJob.get(job);
        if (channel == null) {
            return;
        }
        channel.onSendData(msg, data);
    }

    public void onChannelOpenConfirmed(AMsg msg, CHANNEL_OPEN_CONFIRMATION packet) {
        // Looked up by our channel number, the recipient field of the confirmation.
        Channel channel = fByNumber.get(packet.getChannelNumber());
        if (channel == null) {
            return;
        }

        fOpenChannelCount++;
        ChannelState ss = channel.getServerState();
        // The server's number and limits must be in place before onChannelOpenConfirmed, which
        // logs the server number and may start sending.
        ss.setChannelNumber(packet.getSenderChannelNumber());
        ss.setWindow(packet.getInitialWindowSize());
        ss.setMaxPacketSize(packet.getMaxPacketSize());
        channel.onChannelOpenConfirmed(msg);
    }

    /**
     * Sends a channel request to the server for a channel.
     * 
     * @param msg
     *            The message that contains a AMsg
     * @param request
     *            The channel request type to send.
     * @param job
     *            The job who owns the channel
     */
    public void onSendChannelRequest(AMsg msg, IChannelRequest request, AJob job) {
        Channel channel = fByJob.get(job);

        if (channel == null) {

            return;
        }

        channel.onSendChannelRequest(msg, request);
    }

    /**
     * Called when the server responds to a previously-sent {@link CHANNEL_REQUEST}.
     * 
     * @param msg
     *            (I) AMsg
     * @param number
     *            (I) the number of the channel that the message pertains to
     */
    public void onChannelRequestSuccess(AMsg msg, long number) {
        Channel channel = fByNumber.get(number);
        if (channel == null) {
            return;
        }
        channel.onChannelRequestSuccess(msg);
    }

    /**
     * incoming channel open failure packets are routed here.
     * 
     * @param msg
     *            (I) Posted ChannelOpenFailMsg
     * @param channelNumber
     *            channel number of the new channel
     * @param reason
     *            reason code
     * @param description
     *            description
     */
    public void onChannelOpenFailed(AMsg msg, long channelNumber, long reason, String description) {

        Channel channel = fByNumber.get(channelNumber);
        if (channel == null) {
            return;
        }

        // Cancels the channel timeout. When retries are exhausted it fails the job, which frees
        // the channel.
        boolean retryOK = channel.onChannelOpenRetry(msg, reason, description);
        if (retryOK) {

            // An open channel will eventually be freed and release the queue, so the retry waits
            // for that.
            if (fOpenChannelCount > 0) {

                // We have another channel open already. Add to retry queue and
                // we'll wait for the next channel to close.
                msg.debug("Channel open failed, other channels open, will retry on next channel close. ", channel);
                fRetryQueue.add(channel);
            } else {

                // No other channel is open, so no close will trigger a retry.
                // Schedule a delayed open instead.
                msg.debug("Channel open failed, no channels open, retrying after short delay. ", channel);
                // Nothing would release the queue, so a timed retry is scheduled instead.
                channel.scheduleDelayedOpen(msg);
            }
        }
    }

    /**
     * Called by the session when the SSH server responds to one of our channel requests with failure
     * 
     * @param msg
     *            (I) AMsg
     * @param number
     *            Channel number
     */
    public void onChannelRequestFailure(AMsg msg, long number) {
        Channel channel = fByNumber.get(number);
        if (channel == null) {
            return;
        }
        channel.onChannelRequestFailed(msg);
    }

    public void onChannelEOF(AMsg msg, long number) {
        Channel channel = fByNumber.get(number);
        if (channel == null) {
            return;
        }
        channel.onServerEOF(msg);
    }

    public void onChannelClose(AMsg msg, long number) {
        Channel channel = fByNumber.get(number);
        if (channel == null) {
            return;
        }
        channel.onServerClose(msg);
    }

    public void onWindowAdjust(AMsg msg, long number, long windowBytes) {
        Channel channel = fByNumber.get(number);
        if (channel == null) {
            return;
        }
        channel.onWindowAdjustment(msg, windowBytes);
    }

    public void onDataWritten(AMsg msg, long number) {
        Channel channel = fByNumber.get(number);
        if (channel == null) {
            return;
        }
        channel.onDataWritten(msg);
    }

    public void onDataReceived(AMsg msg, long number, byte[] data) {
        Channel channel = fByNumber.get(number);
        if (channel == null) {
            return;
        }
        channel.onDataReceived(msg, data);
    }

    public void onExtendedDataReceived(AMsg msg, long number, byte[] data) {
        Channel channel = fByNumber.get(number);
        if (channel == null) {
            return;
        }
        channel.onExtendedDataReceived(msg, data);
    }

    public void onExitStatus(AMsg msg, long number, long status) {
        Channel channel = fByNumber.get(number);
        if (channel == null) {
            return;
        }
        channel.onExitStatus(msg, status);
    }

    public void onExitSignal(AMsg msg, long number, String errorMsg, String signal, boolean coreDumped) {
        Channel channel = fByNumber.get(number);
        if (channel == null) {
            return;
        }
        channel.onExitSignal(msg, number, errorMsg, signal, coreDumped);
    }

    /**
     * Every job with a channel gets the session change. A message that is not a StatusMsg gives a
     * null status and an empty description.
     */
    public void onSessionMsg(APIMsg msg) {
        String descr = "";
        SSHStatus status = null;
        if (msg instanceof StatusMsg) {
            StatusMsg statusMsg = (StatusMsg) msg;
            descr = statusMsg.getDescription();
            status = statusMsg.getNewStatus();
        }

        SSHSessionState state = msg.getState();
        for (AJob job : fByJob.keySet()) {
            job.post(new SessionChangeJobMsg(state, job, status, descr));
        }
    }

    /**
     * Allocates the next client side channel number.
     */
    public int allocate() {
        fNextChannelNumber++;
        return fNextChannelNumber;
    }

    /**
     * Gets the channel associated with the input job.
     * 
     * @param job
     *            The job associated with the channel we want to find.
     * @return The channel associated with the job.
     */
    public Channel getChannel(AJob job) {
        return fByJob.get(job);
    }

    public static int getGlobalChannelCount() {
        return fGlobalChannelCount;
    }

    public static void resetGlobalChannelCount() {
        // Clears the count for all sessions, not just this one.
        fGlobalChannelCount = 0;
    }

    /**
     * Free the given channel
     * 
     * @param msg
     *            The message that contains a AMsg
     * @param channel
     *            The channel to free
     */
    public void free(AMsg msg, Channel channel) {

        Long number = channel.fClientState.getChannelNumber();
        // Unregistered channels are ignored, so freeing twice has no effect.
        if (!fByNumber.containsKey(number)) {
            return;
        }
        fByJob.remove(channel.fJob);
        fByNumber.remove(number);
        // Only a channel that was confirmed open was counted, and one still queued leaves the queue.
        if (!channel.getState().isOpening()) {
            fOpenChannelCount--;
        }
        fRetryQueue.remove(channel);
        msg.debug("Removed channel ", number, " from this session's channels, global channel count=", --fGlobalChannelCount);

        // Notify anyone that's waiting to be allowed to open channels
        Channel retryChannel = fRetryQueue.poll();
        if (retryChannel != null) {
            msg.debug("Retry deferred channel open ", retryChannel);
            // The released channel opens after its current backoff delay, not at once.
            retryChannel.scheduleDelayedOpen(msg);
        }
    }
}
