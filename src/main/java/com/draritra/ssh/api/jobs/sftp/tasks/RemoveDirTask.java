/*
 * Removes a remote directory by sending RMDIR with the normalised path. An OK status reply
 * finishes the task, and any other status becomes its error.
 */
package com.draritra.ssh.api.jobs.sftp.tasks;

import com.draritra.ssh.api.jobs.SFTPJob;
import com.draritra.ssh.api.jobs.sftp.ESFTPStatus;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;
import com.draritra.ssh.api.jobs.sftp.packets.RMDIR;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class RemoveDirTask extends ASFTPTask {
    private String fPath;

    public RemoveDirTask(SFTPJob job, int id, String path) throws IOException {
        super(job, id);
        // Relative names get a "./" prefix, so "tmp" is sent as "./tmp".
        fPath = translateRelativePath(path);
    }

    @Override
    public void start() {
        changeStatus(ESFTPTaskStatus.STARTED);
        sendPacket(new RMDIR(fID, fPath));
    }

    @Override
    public void onStatus(ESFTPStatus status, String errorMsg, String langTag) {
        if (status == ESFTPStatus.OK) {
            changeStatus(ESFTPTaskStatus.FINISHED);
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
    public void onData(ByteBuffer data) {}
}
