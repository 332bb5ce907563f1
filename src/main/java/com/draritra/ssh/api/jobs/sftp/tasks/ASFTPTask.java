/*
 * Provides the shared machinery for one SFTP request: a status stack that starts at IDLE, a single
 * outgoing packet buffer sent through the owning job, error recording, logging shortcuts and path
 * normalisation. Subclasses build a packet in start() and send it with sendPacket. They move to
 * FINISHED or ERROR when the job passes a reply to one of the onXXX callbacks. Callers poll
 * getStatus, which first pushes out any pending SENDING data.
 */
package com.draritra.ssh.api.jobs.sftp.tasks;

import com.draritra.ssh.api.jobs.SFTPJob;
import com.draritra.ssh.api.jobs.sftp.ESFTPStatus;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;
import com.draritra.ssh.api.jobs.sftp.packets.ASFTPPacket;
import com.draritra.ssh.util.DeferrableLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for SFTP tasks run by an {@link SFTPJob}.
 * Each task acts as a state machine where onXXX methods must be overridden.
 */
public abstract class ASFTPTask {
    /**
     * Matches paths that already begin with "/", "./" or "../"; the trailing .* lets matches()
     * accept the whole string.
     */
    private final static Pattern NON_RELATIVE_PATH_PATTERN = Pattern.compile("^(?:\\/|\\.\\/|\\.\\.\\/).*");
    /**
     * Status history: the top entry is the current status, and changeStatus replaces that entry
     * rather than growing the stack.
     */
    protected LinkedList<ESFTPTaskStatus> fStatusStack;
    protected SFTPJob fJob;
    /**
     * Holds the last packet handed to the job; sendPacket refuses a new packet while this buffer
     * still has bytes left.
     */
    protected ByteBuffer fSending;
    protected int fID;
    protected DeferrableLogger fLogger;
    /**
     * Set only through setSFTPStatus; isFINISHED reads it from a sub-task that did not finish.
     */
    protected ESFTPStatus fSFTPStatus;
    protected String fErrorMessage;

    /**
     * Fails at once with an IOException naming the task class and the job's status description
     * when the job is already terminal.
     */
    protected ASFTPTask(SFTPJob job, int id) throws IOException {
        if (job.getStatus().isTerminal()) {
            throw new IOException("Cannot create task: " + getClass().getSimpleName() + ", SFTPJob is terminated due to: " + job.getStatusDescription());
        }
        
        fStatusStack = new LinkedList<ESFTPTaskStatus>();
        fJob = job;
        fID = id;
        // Seeds the stack so the first changeStatus has an entry to pop; without it, pop would
        // throw NoSuchElementException.
        pushStatus(ESFTPTaskStatus.IDLE);
        fLogger = fJob.getLogger();
    }

    public abstract void start() throws IOException;

    /**
     * Sends one packet at a time. If the previous buffer still has unsent bytes, the task goes to
     * ERROR without setting fErrorMessage. Otherwise the encoded packet is wrapped and handed to
     * the job, and a false return marks the task ERROR.
     */
    protected void sendPacket(ASFTPPacket packet) {
        debug("Sending SFTP packet: ", packet);
        if (fSending != null && fSending.hasRemaining()) {
            changeStatus(ESFTPTaskStatus.ERROR);
        } else {
            fSending = ByteBuffer.wrap(packet.encodedMessage());
            if (!fJob.sendData(fSending)) {
                changeStatus(ESFTPTaskStatus.ERROR);
                fErrorMessage = "Error while sending an SFTP packet";
            }
        }
    }

    /**
     * Re-sends the current buffer only when the top status is SENDING, then pops that entry so the
     * status beneath it becomes current again.
     */
    protected void processSendingData() {
        if (peekStatus() != ESFTPTaskStatus.SENDING) {
            return;
        }
        fJob.sendData(fSending);
        popStatus();
    }

    /**
     * Reading the status also drives any pending send, so callers should poll through this method
     * rather than through peekStatus.
     */
    public ESFTPTaskStatus getStatus() {
        processSendingData();
        return peekStatus();
    }

    public abstract void onStatus(ESFTPStatus status, String errorMsg, String langTag);
    public abstract void onName(List<RemoteFileInfo> files);
    public abstract void onAttrs(FileAttributes attributes);
    public abstract void onHandle(byte[] handle);
    public abstract void onData(ByteBuffer data);

    public void processQueuedMessages() {
        fJob.processQueuedMessages();
    }

    protected void handleError(ESFTPStatus status, String errorMsg) {
        changeStatus(ESFTPTaskStatus.ERROR);
        // The error text is the status, then ": ", then the server message.
        fErrorMessage = status + ": " + errorMsg;
    }

    /**
     * Checks a sub-task run for this task. When the sub-task did not finish, its SFTP status and
     * error message become this task's error, so a failed directory open, for example, surfaces on
     * the listing task.
     */
    protected boolean isFINISHED(ASFTPTask task) {
        if (task.getStatus() != ESFTPTaskStatus.FINISHED) {
            handleError(task.getSFTPStatus(), task.getErrorMessage());
            return false;
        }
        return true;
    }

    /**
     * Replaces the top entry: with the stack holding only IDLE, changeStatus(STARTED) leaves
     * exactly one entry, STARTED.
     */
    public void changeStatus(ESFTPTaskStatus status) {
        popStatus();
        pushStatus(status);
    }

    public void pushStatus(ESFTPTaskStatus status) {
        fStatusStack.push(status);
    }

    /**
     * LinkedList.pop throws NoSuchElementException on an empty stack, whereas peekStatus returns
     * null.
     */
    public ESFTPTaskStatus popStatus() {
        return fStatusStack.pop();
    }

    public ESFTPTaskStatus peekStatus() {
        return fStatusStack.peek();
    }

    public void error(Object ... args) {
        fLogger.error(args);
    }

    public void warn(Object ... args) {
        fLogger.warn(args);
    }

    public void info(Object ... args) {
        fLogger.info(args);
    }

    public void debug(Object ... args) {
        fLogger.debug(args);
    }

    public SFTPJob getJob() {
        return fJob;
    }

    public ByteBuffer getSending() {
        return fSending;
    }

    public String getErrorMessage() {
        return fErrorMessage;
    }

    public ESFTPStatus getSFTPStatus() {
        return fSFTPStatus;
    }

    public void setSFTPStatus(ESFTPStatus status) {
        fSFTPStatus = status;
    }

    public int getID() {
        return fID;
    }

    /**
     * Add a prefix to the path if it does not start with "/" or "./" or "../".
     * Paths starting with "/" are considered absolute so we do not want to prepend
     * any characters to them, the rest are relative and MUST always start with "./" or "../".
     */
    protected static String translateRelativePath(String path) {
        // For example, "docs/a.txt" becomes "./docs/a.txt", while "/etc" and "../x" are returned
        // unchanged.
        Matcher m = NON_RELATIVE_PATH_PATTERN.matcher(path);
        return m.matches() ? path : "./" + path;
    }
}
