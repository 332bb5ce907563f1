/*
 * Uploads one file over an SSH channel. open posts a channel-opening message to the engine and
 * blocks until the status leaves WORKING. Each put variant posts a PutFileMsg describing the
 * remote file and blocks the same way. Data then moves only while the shared fStatus is
 * DATA_TRANSFER, either read from a local file or pushed by the caller through SCPOutputStream;
 * sendData sends at most one chunk per call, as the send window allows. Channel data coming back
 * is kept as text in the stdout and stderr buffers.
 */
package com.draritra.ssh.api.jobs;

import com.draritra.ssh.SSHProtocolEngine;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.msgs.OpenPutFileChannelMsg;
import com.draritra.ssh.msgs.PutFileMsg;
import com.draritra.ssh.util.Bytes;
import com.draritra.ssh.util.FileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class PutFileJob extends AJob {

    /**
     * Channel data decoded as UTF-8; stderr goes to the inherited fStdErr instead.
     */
    private StringBuilder fStdOut = new StringBuilder();

    public PutFileJob(SSHSessionState sessionState, SSHProtocolEngine engine) {
        super(sessionState, engine);
    }

    @Override
    public JobStatus open() {
        OpenPutFileChannelMsg msg = new OpenPutFileChannelMsg(fState, this);
        fEngine.post(msg);
        fStatus = JobStatus.WORKING;
        return waitForChangedStatus(JobStatus.WORKING);
    }

    public JobStatus put(String localFilePath, String remoteFilePath, int permissions) throws IOException {
        File localFile = new File(localFilePath);
        // The declared length is taken here and sent in the FileInfo, and it is also the count the
        // upload must reach. For an empty file it is 0, the loop below ends on the first read, and
        // the job waits for its final status.
        long bytesRemaining = localFile.length();
        if(!localFile.exists() || !localFile.isFile() || !localFile.canRead())
            throw new IOException("Local " + localFilePath + " is not a readable file.");

        PutFileMsg msg = new PutFileMsg(fState, this, createFileInfo(remoteFilePath, bytesRemaining, permissions));
        fEngine.post(msg);
        fStatus = JobStatus.WORKING;
        // The returned status is not checked here. A terminal status keeps the loop below from
        // running, so a non-empty file ends as ERROR.
        waitForChangedStatus(JobStatus.WORKING);

        FileInputStream inStream = new FileInputStream(localFile);
        FileChannel inChannel = inStream.getChannel();

        try {
            // Sized to the session's maximum packet size, so each read takes at most one packet's
            // worth of file data.
            ByteBuffer buffer = ByteBuffer.allocate(fState.getMaxPacketSize());
            // Runs while the file still yields data or the buffer still holds unsent bytes (after
            // compact, those are before the position), so leftovers are drained after end of file.
            // A terminal status stops it at once.
            while (!fStatus.isTerminal() && (inChannel.read(buffer) >= 0 || buffer.position() > 0)) {
                // flip exposes the bytes just read for sending. compact then moves any unsent
                // bytes to the front, so the next read appends after them.
                buffer.flip();
                bytesRemaining -= sendData(buffer);
                buffer.compact();
            }
        } finally {
            inChannel.close();
            inStream.close();
        }
        // Positive when fewer bytes were sent than the length announced in the FileInfo, for
        // example because the file shrank while being read or a terminal status stopped the loop.
        // The job is then marked ERROR without waiting for the remote side.
        if(bytesRemaining > 0) {
            fState.getLogger().error("Premature end of file while reading local ", localFilePath);
            fStatus = JobStatus.ERROR;
        } else {
            waitForFinalStatus();
        }

        return fStatus;
    }

    public SNCOutputStream put(String remoteFilePath, long fileLength, int permissions) throws IOException {
        PutFileMsg msg = new PutFileMsg(fState, this, createFileInfo(remoteFilePath, fileLength, permissions));
        fEngine.post(msg);
        fStatus = JobStatus.WORKING;
        waitForChangedStatus(JobStatus.WORKING);
        return new SCPOutputStream(fileLength);
    }

    /**
     * Queued messages are processed first, so status changes are seen before sending. The result
     * is the count sendDataChunk reports, and 0 when the job is not in DATA_TRANSFER or nothing
     * remains.
     */
    private int sendData(ByteBuffer data) {
        int bytesSent = 0;
        processQueuedMessages();

        if (fStatus == JobStatus.DATA_TRANSFER && data.remaining() > 0) {
            // wait for either a window update, or to switch to a channel close
            waitForChangedStatusOrSendData();
            if(fStatus == JobStatus.DATA_TRANSFER)
                bytesSent = sendDataChunk(data);
        }
        return bytesSent;
    }

    @Override
    public void onDataReceived(byte[] data) {
        String str = Bytes.decodeUTF8String(ByteBuffer.wrap(data));
        fStdOut.append(str);
        // The bytes are handed back to the receive window once stored, so the remote side can keep
        // sending.
        windowFreed(data.length);
    }

    @Override
    public void onExtendedDataReceived(byte[] data) {
        String str = Bytes.decodeUTF8String(ByteBuffer.wrap(data));
        fStdErr.append(str);
        windowFreed(data.length);
    }

    public String getStdOut() {
        return fStdOut.toString();
    }
    public String getStdErr() {
        return fStdErr.toString();
    }

    public long getExitStatus() {
        return fExitStatus;
    }

    /**
     * Times are split into whole seconds and nanoseconds, as FileInfo holds them; e.g. 5123 ms
     * gives mSecs 5 and mNanos 123000000. The access time uses the same seconds. Its nanoseconds
     * are shifted by 111111000 and wrapped below 1000000000, with no carry into the seconds.
     */
    private FileInfo createFileInfo(String filePath, long fileLen, int permissions) {
        long mSecs = System.currentTimeMillis() / 1000;
        int mNanos = (int)(System.currentTimeMillis() % 1000) * 1000000;
        long aSecs = mSecs;
        int aNanos = (mNanos + 111111000) % 1000000000;

        return new FileInfo(filePath, true, fileLen, aSecs, aNanos, mSecs, mNanos, permissions);
    }

    /**
     * Feeds caller writes into the job's channel and refuses to send more than the length
     * announced for the remote file.
     */
    public class SCPOutputStream extends SNCOutputStream {

        private long fFileLength = -1;
        private long fBytesWritten = 0;

        public SCPOutputStream(long fileLength) {
            super(BUFFER_SIZE);
            fFileLength = fileLength;
        }

        @Override
        public void write(ByteBuffer buffer) throws IOException {
            if (buffer == null)
                return;
            if(fStatus != JobStatus.DATA_TRANSFER) {
                throw new IOException(fStdErr.length() > 0 ? fStdErr.toString() : "Job not in Data Transfer state.");
            }
            // The count uses the buffer's limit. For example, with a file length of 5000 and 1000
            // bytes already written, a buffer with limit 4096 gives 5096 and is rejected before
            // anything is sent.
            if(buffer.limit() + fBytesWritten > fFileLength) {
                throw new IOException("Cannot write more bytes than file length");
            }
            // sendData sends at most one chunk per call, and none once the job has left
            // DATA_TRANSFER.
            while (buffer.hasRemaining()) {
                if (sendData(buffer) == 0 && fStatus != JobStatus.DATA_TRANSFER)
                    throw new IOException(fStdErr.length() > 0 ? fStdErr.toString() : "Job not in Data Transfer state.");
            }
            // Only counted once the whole buffer has gone out.
            fBytesWritten += buffer.limit();
        }

        @Override
        public void close() throws IOException {
            super.close();
            // The job's final status is awaited before the job is closed. Any status other than
            // FINISHED then becomes an IOException carrying the status name and description.
            waitForFinalStatus();
            PutFileJob.this.close();
            if(fStatus != JobStatus.FINISHED) {
                throw new IOException("Could not perform file put. Job exited with status " + fStatus.name() + ": " + getStatusDescription());
            }
        }
    }

}
