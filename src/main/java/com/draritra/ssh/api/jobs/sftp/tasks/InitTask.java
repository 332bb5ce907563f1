/*
 * Opens the SFTP session by sending INIT with the client version. Its task ID is fixed at zero,
 * and none of its reply callbacks changes its status.
 */
package com.draritra.ssh.api.jobs.sftp.tasks;

import com.draritra.ssh.api.jobs.SFTPJob;
import com.draritra.ssh.api.jobs.sftp.ESFTPStatus;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;
import com.draritra.ssh.api.jobs.sftp.packets.INIT;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class InitTask extends ASFTPTask {
    private int fClientVersion;

    public InitTask(SFTPJob job, int clientVersion) throws IOException {
        // The INIT packet is built without a request ID, so zero is passed to the base class.
        super(job, 0);
        fClientVersion = clientVersion;
    }

    @Override
    public void start() {
        changeStatus(ESFTPTaskStatus.STARTED);
        sendPacket(new INIT(fClientVersion));
    }

    @Override
    public void onStatus(ESFTPStatus status, String errorMsg, String langTag) {}

    @Override
    public void onAttrs(FileAttributes attributes) {}

    @Override
    public void onName(List<RemoteFileInfo> files) {}

    @Override
    public void onHandle(byte[] handle) {}

    @Override
    public void onData(ByteBuffer data) {}
}
