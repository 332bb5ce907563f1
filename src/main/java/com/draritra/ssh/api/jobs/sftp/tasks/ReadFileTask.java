/*
 * Reads up to fLength bytes at fOffset from an open file handle by sending READ. A DATA reply
 * keeps a view over the returned bytes. An EOF status finishes the task with fEOF set and fData
 * still null, and any other status is an error.
 */
package com.draritra.ssh.api.jobs.sftp.tasks;

import com.draritra.ssh.api.jobs.SFTPJob;
import com.draritra.ssh.api.jobs.sftp.ESFTPStatus;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;
import com.draritra.ssh.api.jobs.sftp.packets.READ;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class ReadFileTask extends ASFTPTask {
    private byte[] fHandle;
    /**
     * Stays null unless a DATA reply with content arrives.
     */
    private ByteBuffer fData = null;
    private long fOffset;
    private int fLength;
    private boolean fEOF;

    public ReadFileTask(SFTPJob job, int id, byte[] handle, long offset, int length) throws IOException {
        super(job, id);
        fHandle = handle;
        fOffset = offset;
        fLength = length;
    }

    @Override
    public void start() {
        changeStatus(ESFTPTaskStatus.STARTED);
        sendPacket(new READ(fID, fHandle, fOffset, fLength));
    }

    @Override
    public void onStatus(ESFTPStatus status, String errorMsg, String langTag) {
        if (status == ESFTPStatus.EOF) {
            changeStatus(ESFTPTaskStatus.FINISHED);
            fEOF = true;
        } else {
            handleError(status, errorMsg);
        }
    }

    @Override
    public void onName(List<RemoteFileInfo> files) {}

    @Override
    public void onHandle(byte[] handle) {}

    @Override
    public void onAttrs(FileAttributes attributes) {}

    @Override
    public void onData(ByteBuffer data) {
        // The payload begins with a 4-byte length. After getInt, the limit is cut to that many
        // bytes: with 9 bytes remaining from position 0 and a length of 5, the view covers
        // positions 4 to 8. The incoming buffer itself is kept as fData.
        if (data.remaining() > 0) {
            int length = data.getInt();
            data.limit(data.position() + length);
            fData = data;
            changeStatus(ESFTPTaskStatus.FINISHED);
        } else {
            // An empty DATA payload is treated as a failure, not as end of file.
            handleError(ESFTPStatus.FAILURE, "No data returned during read file.");
        }
    }

    public ByteBuffer getData() {
        return fData;
    }

    public boolean isEOF() {
        return fEOF;
    }
}
