/*
 * Closes a remote file or directory handle by sending CLOSE with the task ID and the handle. An OK
 * status reply finishes the task, any other status is recorded as an error, and the other reply
 * kinds are ignored.
 */
package com.draritra.ssh.api.jobs.sftp.tasks;

import com.draritra.ssh.api.jobs.SFTPJob;
import com.draritra.ssh.api.jobs.sftp.ESFTPStatus;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;
import com.draritra.ssh.api.jobs.sftp.packets.CLOSE;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class CloseTask extends ASFTPTask {
    private byte[] fHandle;

    public CloseTask(SFTPJob job, int id, byte[] handle) throws IOException {
        super(job, id);
        fHandle = handle;
    }

    @Override
    public void start() {
        changeStatus(ESFTPTaskStatus.STARTED);
        sendPacket(new CLOSE(fID, fHandle));
    }

    @Override
    public void onStatus(ESFTPStatus status, String errorMsg, String langTag) {
        // Only OK counts as success; for any other reply, the status and the server message form
        // fErrorMessage.
        if (status == ESFTPStatus.OK) {
            changeStatus(ESFTPTaskStatus.FINISHED);
        } else {
            handleError(status, errorMsg);
        }
    }

    @Override
    public void onAttrs(FileAttributes attributes) {}

    @Override
    public void onName(List<RemoteFileInfo> files) {}

    @Override
    public void onHandle(byte[] handle) {}

    @Override
    public void onData(ByteBuffer data) {}

    public byte[] getHandle() {
        return fHandle;
    }
}
