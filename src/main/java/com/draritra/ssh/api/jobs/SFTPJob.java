/*
 * Runs SFTP requests over an SSH channel. open posts a channel-opening message and blocks until
 * the status leaves WORKING; init then sends the supported protocol version. Each request becomes
 * a task with a fresh ID, registered in fByID and started. Most methods then block in
 * waitForFinishedOrError, pumping messages until the task is done. onDataReceived assembles
 * channel data into SFTP packets, parses them and hands each to the task with the matching ID.
 * readFile and writeFile return without waiting, which lets SFTPInputStream keep several reads in
 * flight and SFTPOutputStream keep a bounded queue of writes.
 */
package com.draritra.ssh.api.jobs;

import com.google.common.collect.Maps;
import com.draritra.ssh.SSHProtocolEngine;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.jobs.sftp.Extensions;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.SFTPByteBuffer;
import com.draritra.ssh.api.jobs.sftp.SFTPPacketFactory;
import com.draritra.ssh.api.jobs.sftp.packets.ASFTPPacket;
import com.draritra.ssh.api.jobs.sftp.packets.OPEN;
import com.draritra.ssh.api.jobs.sftp.tasks.ASFTPTask;
import com.draritra.ssh.api.jobs.sftp.tasks.CloseTask;
import com.draritra.ssh.api.jobs.sftp.tasks.CreateSymlinkTask;
import com.draritra.ssh.api.jobs.sftp.tasks.ESFTPTaskStatus;
import com.draritra.ssh.api.jobs.sftp.tasks.GetStatsTask;
import com.draritra.ssh.api.jobs.sftp.tasks.InitTask;
import com.draritra.ssh.api.jobs.sftp.tasks.ListDirTask;
import com.draritra.ssh.api.jobs.sftp.tasks.MakeDirTask;
import com.draritra.ssh.api.jobs.sftp.tasks.OpenDirTask;
import com.draritra.ssh.api.jobs.sftp.tasks.OpenTask;
import com.draritra.ssh.api.jobs.sftp.tasks.ReadDirTask;
import com.draritra.ssh.api.jobs.sftp.tasks.ReadFileTask;
import com.draritra.ssh.api.jobs.sftp.tasks.RemoveDirTask;
import com.draritra.ssh.api.jobs.sftp.tasks.RemoveFileTask;
import com.draritra.ssh.api.jobs.sftp.tasks.RenameFileTask;
import com.draritra.ssh.api.jobs.sftp.tasks.SetStatsTask;
import com.draritra.ssh.api.jobs.sftp.tasks.WriteFileTask;
import com.draritra.ssh.msgs.OpenSFTPChannelMsg;
import com.draritra.ssh.util.Bytes;
import com.draritra.ssh.util.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

public class SFTPJob extends AJob implements AutoCloseable {

    /**
     * The protocol version offered to the server in init.
     */
    private static final int SUPPORTED_VERSION = 3;
    /**
     * The payload size of each read and write request, 100 bytes less than BUFFER_SIZE. Being
     * static, it is shared by all instances and reassigned by each constructor.
     */
    private static int MAX_PAYLOAD_BYTES = -1;

    // SFTP Status
    private int fNextID;
    /**
     * Tasks awaiting replies, keyed by request ID. A reply whose ID is not here is dropped, and a
     * task stays here until remove is called.
     */
    private Map<Integer, ASFTPTask> fByID;
    private int fServerVersion;
    private Extensions fExtensions;

    private FileInfo fFileInfo;

    // Data In Queue
    private LinkedBlockingDeque<byte[]> fQueueIn;
    /**
     * Holds the bytes of a packet split across channel messages until the rest arrives.
     */
    private SFTPByteBuffer fSFTPBuffer = null;

    public SFTPJob(SSHSessionState sessionState, SSHProtocolEngine engine) {
        super(sessionState, engine);
        fNextID = 1;
        fByID = Maps.newHashMap();
        fQueueIn = new LinkedBlockingDeque<byte[]>();
        MAX_PAYLOAD_BYTES = BUFFER_SIZE - 100;
        fSFTPBuffer = new SFTPByteBuffer(BUFFER_SIZE);
    }

    @Override
    public JobStatus open() {
        OpenSFTPChannelMsg msg = new OpenSFTPChannelMsg(fState, this);
        fEngine.post(msg);
        fStatus = JobStatus.WORKING;
        return waitForChangedStatus(JobStatus.WORKING);
    }

    public InitTask init() throws IOException {
        InitTask init = new InitTask(this, SUPPORTED_VERSION);
        start(init);
        waitForFinishedOrError(init);
        return init;
    }

    /**
     * Like the other blocking operations, this starts the task and waits until it is done. It
     * throws no exception for a failed request, so the caller checks the returned task's status.
     */
    public OpenDirTask openDir(String path) throws IOException {
        OpenDirTask openDir = new OpenDirTask(this, getNextID(), path);
        start(openDir);
        waitForFinishedOrError(openDir);
        return openDir;
    }

    public ReadDirTask readDir(byte[] handle) throws IOException {
        ReadDirTask readDir = new ReadDirTask(this, getNextID(), handle);
        start(readDir);
        waitForFinishedOrError(readDir);
        return readDir;
    }

    public CloseTask close(byte[] handle) throws IOException {
        CloseTask closing = new CloseTask(this, getNextID(), handle);
        start(closing);
        waitForFinishedOrError(closing);
        return closing;
    }

    public ListDirTask listDir(String path) throws IOException {
        ListDirTask listDir = new ListDirTask(this, getNextID(), path);
        start(listDir);
        waitForFinishedOrError(listDir);
        return listDir;
    }

    public RemoveDirTask removeDir(String path) throws IOException {
        RemoveDirTask remDir = new RemoveDirTask(this, getNextID(), path);
        start(remDir);
        waitForFinishedOrError(remDir);
        return remDir;
    }

    /**
     * Returns as soon as the request is sent. The caller must wait for the task and remove it from
     * fByID, as getTask does.
     */
    public ReadFileTask readFile(byte[] handle, long offset, int length) throws IOException {
        ReadFileTask readFile = new ReadFileTask(this, getNextID(), handle, offset, length);
        start(readFile);
        return readFile;
    }

    /**
     * Returns without waiting. SFTPOutputStream later checks the task's status to find out whether
     * the write succeeded.
     */
    public WriteFileTask writeFile(byte[] handle, long offset, byte[] data) throws IOException {
        WriteFileTask writeFile = new WriteFileTask(this, getNextID(), handle, offset, data);
        start(writeFile);
        return writeFile;
    }

    public RemoveFileTask removeFile(String path) throws IOException {
        RemoveFileTask rmFile = new RemoveFileTask(this, getNextID(), path);
        start(rmFile);
        waitForFinishedOrError(rmFile);
        return rmFile;
    }

    public RenameFileTask renameFile(String oldPath, String newPath) throws IOException {
        RenameFileTask rnFile = new RenameFileTask(this, getNextID(), oldPath, newPath);
        start(rnFile);
        waitForFinishedOrError(rnFile);
        return rnFile;
    }

    public OpenTask open(String path, OPEN.PFLAG pflag) throws IOException {
        OpenTask open = new OpenTask(this, getNextID(), path, pflag);
        start(open);
        waitForFinishedOrError(open);
        return open;
    }

    public MakeDirTask makeDir(String path, FileAttributes attributes) throws IOException {
        MakeDirTask makeDir = new MakeDirTask(this, getNextID(), path, attributes);
        start(makeDir);
        waitForFinishedOrError(makeDir);
        return makeDir;
    }

    public CreateSymlinkTask createSymlink(String linkPath, String targetPath) throws IOException {
        CreateSymlinkTask createSymlink = new CreateSymlinkTask(this, getNextID(), linkPath, targetPath);
        start(createSymlink);
        waitForFinishedOrError(createSymlink);
        return createSymlink;
    }

    public SetStatsTask setStats(String path, FileAttributes attributes) throws IOException {
        SetStatsTask setStats = new SetStatsTask(this, getNextID(), path, attributes);
        start(setStats);
        waitForFinishedOrError(setStats);
        return setStats;
    }

    public GetStatsTask getStats(byte[] handle) throws IOException {
        GetStatsTask getStats = new GetStatsTask(this, getNextID(), handle);
        start(getStats);
        waitForFinishedOrError(getStats);
        return getStats;
    }

    public GetStatsTask getStats(String path, boolean followLink) throws IOException {
        GetStatsTask getStats = new GetStatsTask(this, getNextID(), path, followLink);
        start(getStats);
        waitForFinishedOrError(getStats);
        return getStats;
    }


    /**
     * Both streams open the remote file in their constructors, so a failed open surfaces here as
     * an IOException.
     */
    public SNCInputStream get(String remoteFilePath) throws IOException {
        return new SFTPInputStream(remoteFilePath);
    }

    public SNCOutputStream put(String remoteFilePath) throws IOException {
        return new SFTPOutputStream(remoteFilePath);
    }

    /**
     * Copies a remote file to a local one. An existing local path that is not a file is rejected,
     * and otherwise FileOutputStream creates or truncates it. Closing the remote stream at the end
     * of the try closes its SFTP handle.
     */
    public void readFile(String localFilePath, String remoteFilePath) throws IOException {
        File localFile = new File(localFilePath);
        if(localFile.exists() && !localFile.isFile()) {
            throw new IOException(localFilePath + " is not a file.");
        }
        try(
                FileOutputStream os = new FileOutputStream(localFile);
                SNCInputStream is = get(remoteFilePath)
        ) {
            ByteBuffer buffer;
            while((buffer = is.readByteBuffer()) != null) {
                os.write(buffer.array(), buffer.position(), buffer.remaining());
                // Marks the chunk as consumed, so the stream sees an empty buffer and fetches the
                // next chunk on the following call.
                buffer.position(buffer.limit());
            }
        }
    }

    /**
     * Pumps one message at a time until the task is done. Once the job's status is terminal, every
     * task still in fByID is marked ERROR on each pass, so a wait on a registered task can end
     * even though no reply will come.
     */
    public void waitForFinishedOrError(ASFTPTask task) {
        while(!task.getStatus().isDone()) {
            processMessage();
            if(fStatus.isTerminal()) {
                for(ASFTPTask t : fByID.values()) {
                    t.changeStatus(ESFTPTaskStatus.ERROR);
                }
            }
        }
    }

    /**
     * Sends chunks until the data is used up or the status leaves SFTP_STARTED. A false result
     * means the channel left that state and some bytes may be unsent.
     */
    public boolean sendData(ByteBuffer data) {
        processQueuedMessages();
        while(fStatus == JobStatus.SFTP_STARTED && data.remaining() > 0) {
            waitForChangedStatusOrSendData(JobStatus.SFTP_STARTED);
            if (fStatus == JobStatus.SFTP_STARTED)
                sendDataChunk(data);
        }
        return fStatus == JobStatus.SFTP_STARTED;
    }

    /**
     * Fills data from fQueueIn until it has no space left, blocking on processMessage while the
     * queue is empty. The result is false once the channel leaves SFTP_STARTED.
     */
    public boolean getData(ByteBuffer data) {
        processQueuedMessages();

        while(fStatus == JobStatus.SFTP_STARTED && data.hasRemaining()) {
            // wait for data if queue is empty
            while(fStatus == JobStatus.SFTP_STARTED && fQueueIn.peek() == null) {
                processMessage();
            }

            // grab the head of the queue
            byte[] dataIn = null;

            // copy as much as possible to the given buffer
            if ((dataIn = fQueueIn.poll()) != null) {
                // The first part fills the space left in data, and any rest goes back to the head
                // of the queue for the next pass.
                byte[][] split = Bytes.split(dataIn, data.remaining());
                data.put(split[0]);
                if (split[1] != null)
                    fQueueIn.offerFirst(split[1]);
            }
        }

        // Returns to the window the bytes now held before the buffer's position.
        windowFreed(data.position());
        return fStatus == JobStatus.SFTP_STARTED;
    }

    @Override
    public void onDataReceived(byte[] data) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);

            // One channel message can carry several packets, or only part of one, so packets are
            // taken out until the message is used up.
            while (buffer.hasRemaining()) {
                byte[] packetData = fSFTPBuffer.getPacketData(buffer);
                if (packetData == null) {
                    // The data was partitioned, it is OK to return since packetData
                    // is in fSFTPBuffer for a future iteration to access.
                    return;
                } else {
                    // A full packet has been read in. Its bytes are given back to the window
                    // whether or not it is handled; 4 bytes are added for the SFTP length field,
                    // which is not part of packetData.
                    windowFreed(packetData.length + 4);
                    ASFTPPacket packet = SFTPPacketFactory.get(packetData);
                    // Packets the factory cannot parse, and replies with IDs not in fByID, are
                    // skipped, but their bytes were already returned to the window above.
                    if(packet == null) continue;
                    debug("Received SFTP packet: ", packet);
                    int id = packet.getID();
                    ASFTPTask task = fByID.get(id);
                    if (task == null) {
                        continue;
                    }

                    debug("processing packet " + packet + " with task " + task);
                    // Processing the packet updates the task, which is what ends a wait on it.
                    packet.process(task);
                }
            }
        } catch(Exception e) {
            // A reply that cannot be handled ends the job, so that no task waits for it forever.
            error("Could not process SFTP data: ", e);
            fStatusDescription = "Could not process SFTP data: " + e;
            fStatus = JobStatus.ERROR;
        }
    }

    @Override
    public void onExtendedDataReceived(byte[] data) {
        String str = Bytes.decodeUTF8String(ByteBuffer.wrap(data));
        fStdErr.append(str);
        windowFreed(data.length);
    }

    ///////////////
    // Utilities //
    ///////////////

    private void start(ASFTPTask task) throws IOException {
        add(task);
        task.start();
    }

    private ASFTPTask add(ASFTPTask task) {
        this.fByID.put(task.getID(), task);
        return task;
    }

    /**
     * A task is removed here only, either by a caller or by the streams below. Any task left
     * behind is marked ERROR when the job ends.
     */
    public void remove(ASFTPTask task) {
        fByID.remove(task.getID());
    }

    private int getNextID() {
        return fNextID++;
    }

    ////////////////
    // Properties //
    ////////////////

    @Override
    public void onFileInfoReceived(FileInfo fileInfo) {
        fFileInfo = fileInfo;
    }

    @Override
    public void onExitStatus(long exitStatus, String signal, String errorMessage, boolean coreDumped, String languageTag) {
        fExitStatus = exitStatus;
        if(exitStatus == Integer.MIN_VALUE) {
            if(signal != null) {
                fStdErr.append("Received Signal: ");
                fStdErr.append(signal);
                fStdErr.append("\n");
            }
            if(errorMessage != null) {
                fStdErr.append("Error: ");
                fStdErr.append(errorMessage);
                fStdErr.append("\n");
            }
            if(coreDumped) {
                fStdErr.append("Core Dumped\n");
            }
        }
    }

    public FileInfo getFileInfo() { return fFileInfo; }
    public int getServerVersion() { return fServerVersion; }
    public void setServerVersion(int serverVersion) { this.fServerVersion = serverVersion; }
    public Extensions getExtensions() { return fExtensions; }
    public void setExtensions(Extensions extensions) { this.fExtensions = extensions; }

    public String getStdErr() {
        return fStdErr.toString();
    }
    public long getExitStatus() {
        return fExitStatus;
    }

    /**
     * Reads a remote file with read-ahead. It keeps fReadAhead read requests in flight at
     * consecutive offsets and hands out their data in request order, one chunk per readByteBuffer
     * call.
     */
    private class SFTPInputStream extends SNCInputStream {

        private OpenTask fOpenFile = null;
        /**
         * From the read_ahead setting, raised to at least 1.
         */
        private final int fReadAhead;
        private Queue<ReadFileTask> fReadTaskList = new LinkedList<>();
        /**
         * The offset of the next request, advanced by MAX_PAYLOAD_BYTES per request whatever the
         * server returns. If MAX_PAYLOAD_BYTES were 1000 with a read-ahead of 3, the constructor
         * would request offsets 0, 1000 and 2000.
         */
        private long fNextFileOffset = 0;
        private long fBytesRead = 0;
        /**
         * Size of the last chunk, or -1 before any chunk; isReadFinished uses it.
         */
        private int fRead = -1;

        public SFTPInputStream(String remoteFilePath) throws IOException {
            super(BUFFER_SIZE);
            fReadAhead = Math.max(fState.getConfiguration().getInt("read_ahead"), 1);
            fOpenFile = open(remoteFilePath, OPEN.PFLAG.READ);
            if (fOpenFile.getStatus() != ESFTPTaskStatus.FINISHED){
                // could not open file for reading
                throw new IOException(String.format("Problem opening a handle to remote file: %s", remoteFilePath));
            }
            prefetch();
        }

        private void prefetch() throws IOException {
            while(fReadTaskList.size() < fReadAhead) {
                ReadFileTask task = readFile(fOpenFile.getHandle(), fNextFileOffset, MAX_PAYLOAD_BYTES);
                fReadTaskList.add(task);
                fNextFileOffset += MAX_PAYLOAD_BYTES;
            }
        }

        /**
         * The queue is refilled before waiting, so requests stay in flight while this one
         * completes. On end of file, the remaining requests are removed from fByID, so their
         * replies are later dropped, and null is returned.
         */
        private ReadFileTask getTask() throws IOException {
            ReadFileTask task = fReadTaskList.remove();
            prefetch();
            debug("Waiting for task " + task);
            waitForFinishedOrError(task);
            remove(task);
            if(task.isEOF()) {
                for(ReadFileTask leftoverTask : fReadTaskList) {
                    remove(leftoverTask);
                }
                return null;
            }
            if(task.getStatus() == ESFTPTaskStatus.FINISHED) {
                return task;
            } else {
                throw new IOException("SFTP error reading file: " + fOpenFile.getPath());
            }
        }

        @Override
        public ByteBuffer readByteBuffer() throws IOException {
            // If the buffer is empty and EOF hasn't been reached
            // try to read more data from the input stream
            if(!isBufferEmpty()) return fBuffer;
            ReadFileTask task = getTask();
            if(task == null) return null;
            fBuffer = task.getData();
            // A finished read that carries no bytes is treated as a failure.
            if (fBuffer.remaining() <= 0) {
                throw new IOException("Error reading from remote file. Exited with following status: " + getStatusDescription());
            }
            fRead = fBuffer.remaining();
            fBytesRead += fRead;
            return fBuffer;
        }

        @Override
        protected boolean isBufferEmpty() {
            // Before the first chunk, fBytesRead is 0. This check is needed because the buffer
            // allocated by the base constructor still reports bytes remaining.
            return (fBytesRead == 0) || !fBuffer.hasRemaining();
        }

        @Override
        protected boolean isReadFinished() {
                // A chunk shorter than MAX_PAYLOAD_BYTES is taken as the last one, so once it is
                // drained, read returns -1 without another request. A full-size last chunk instead
                // ends when getTask meets the end-of-file reply.
                return fRead != -1 && fRead != MAX_PAYLOAD_BYTES &&
                        !fBuffer.hasRemaining();
        }

        @Override
        public void close() throws IOException {
            SFTPJob.this.close(fOpenFile.getHandle());
            super.close();
        }
    }

    /**
     * Writes a remote file through pipelined write requests at increasing offsets, with at most
     * fQueueCapacity requests outstanding.
     */
    private class SFTPOutputStream extends SNCOutputStream {
        private OpenTask fOpenFile = null;
        private long fBytesWritten = 0;
        private Queue<WriteFileTask> fQueue;
        /**
         * From the sftp_write_buffers setting.
         */
        private int fQueueCapacity;

        public SFTPOutputStream(String remoteFilePath) throws IOException {
            super(MAX_PAYLOAD_BYTES);

            fQueueCapacity = fState.getConfiguration().getInt("sftp_write_buffers");
            fQueue = new LinkedList<>();
            fOpenFile = open(remoteFilePath, OPEN.PFLAG.PUT);

            if(fOpenFile.getStatus() != ESFTPTaskStatus.FINISHED){
                throw new IOException(String.format("Problem opening a handle to remote file: %s", remoteFilePath));
            }
        }

        /**
         * Drops finished tasks from the head only, stops at the first unfinished one, and throws
         * if that one failed. Finished tasks behind an unfinished head still count, so with
         * capacity 4, a working head and three finished tasks behind it count as full.
         */
        private boolean isQueueFilledWithWorkingTask() throws IOException {
            WriteFileTask task = fQueue.peek();
            while(task != null) {
                if(task.getStatus() == ESFTPTaskStatus.FINISHED) {
                    fQueue.remove();
                    task = fQueue.peek();
                } else if(task.getStatus() == ESFTPTaskStatus.ERROR) {
                    throw new IOException("SFTP task failed, " + task.getClass().getSimpleName() + ":" + task.getErrorMessage());
                } else {
                    break;
                }
            }
            return (fQueue.size() >= fQueueCapacity);
        }

        @Override
        public void write(ByteBuffer buffer) throws IOException {
            if(buffer == null) return;

            // Blocks, processing messages, until a queue slot frees.
            while(isQueueFilledWithWorkingTask()) {
                processQueuedMessages();
            }
            // Copies the remaining bytes into a new array, which moves the buffer's position to
            // its limit.
            byte[] b = new byte[buffer.remaining()];
            buffer.get(b);
            // The offset is the running byte count, so successive writes land back to back from
            // offset 0.
            WriteFileTask task = writeFile(fOpenFile.getHandle(), fBytesWritten, b);
            fQueue.add(task);
            fBytesWritten += b.length;
        }


        @Override
        public void close() throws IOException {
            // Buffered bytes are flushed before the remote handle is closed. The server answers in
            // order, so every write has its reply once the close has; a failed one is thrown.
            flush();
            SFTPJob.this.close(fOpenFile.getHandle());
            super.close();
            isQueueFilledWithWorkingTask();
        }
    }
}
