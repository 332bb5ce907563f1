/*
 * Creates a remote symbolic link by sending SYMLINK with the link and target paths, both
 * normalised in the constructor. An OK status reply finishes the task, and any other status
 * becomes its error.
 */
package com.draritra.ssh.api.jobs.sftp.tasks;

import com.draritra.ssh.api.jobs.SFTPJob;
import com.draritra.ssh.api.jobs.sftp.ESFTPStatus;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;
import com.draritra.ssh.api.jobs.sftp.packets.SYMLINK;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class CreateSymlinkTask extends ASFTPTask {
    private String fLinkPath;
    private String fTargetPath;

    public CreateSymlinkTask(SFTPJob job, int id, String linkPath, String targetPath) throws IOException {
        super(job, id);
        // Each path is prefixed with "./" unless it already starts with "/", "./" or "../", so
        // "lnk" is sent as "./lnk".
        fLinkPath = translateRelativePath(linkPath);
        fTargetPath = translateRelativePath(targetPath);
    }

    @Override
    public void start() {
        changeStatus(ESFTPTaskStatus.STARTED);
        sendPacket(new SYMLINK(fID, fLinkPath, fTargetPath));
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
