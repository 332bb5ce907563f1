/*
 * Creates a remote directory by sending MKDIR with the normalised path and the given attributes.
 * An OK status reply finishes the task, and any other status becomes its error.
 */
package com.draritra.ssh.api.jobs.sftp.tasks;

import com.draritra.ssh.api.jobs.SFTPJob;
import com.draritra.ssh.api.jobs.sftp.ESFTPStatus;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;
import com.draritra.ssh.api.jobs.sftp.packets.MKDIR;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class MakeDirTask extends ASFTPTask {
    private String fPath;
    private FileAttributes fAttributes;

    public MakeDirTask(SFTPJob job, int id, String path, FileAttributes attributes) throws IOException {
        super(job, id);
        // A bare name such as "logs" is sent as "./logs".
        fPath = translateRelativePath(path);
        fAttributes = attributes;
    }

    @Override
    public void start() {
        changeStatus(ESFTPTaskStatus.STARTED);
        sendPacket(new MKDIR(fID, fPath, fAttributes));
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
    public void onAttrs(FileAttributes attributes) {}

    @Override
    public void onHandle(byte[] handle) {}

    @Override
    public void onData(ByteBuffer data) {}
}
