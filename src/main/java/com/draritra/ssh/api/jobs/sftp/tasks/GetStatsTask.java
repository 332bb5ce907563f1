/*
 * Fetches remote file attributes, either by path or by an open handle, and keeps them for
 * getAttributes. start picks the request: a path gives STAT when links are followed and LSTAT
 * otherwise, and a handle gives FSTAT. An ATTRS reply stores the attributes and finishes the task.
 */
package com.draritra.ssh.api.jobs.sftp.tasks;

import com.draritra.ssh.api.jobs.SFTPJob;
import com.draritra.ssh.api.jobs.sftp.ESFTPStatus;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;
import com.draritra.ssh.api.jobs.sftp.packets.ASFTPPacket;
import com.draritra.ssh.api.jobs.sftp.packets.FSTAT;
import com.draritra.ssh.api.jobs.sftp.packets.LSTAT;
import com.draritra.ssh.api.jobs.sftp.packets.STAT;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class GetStatsTask extends ASFTPTask {
    private String fPath;
    private byte[] fHandle;
    private boolean fFollowLink;
    private FileAttributes fAttributes;

    /**
     * Path form: fHandle stays null.
     */
    public GetStatsTask(SFTPJob job, int id, String path, boolean followLink) throws IOException {
        super(job, id);
        fPath = translateRelativePath(path);
        fFollowLink = followLink;
    }

    /**
     * Handle form: fPath stays null, which makes start send FSTAT.
     */
    public GetStatsTask(SFTPJob job, int id, byte[] handle) throws IOException {
        super(job, id);
        fHandle = handle;
    }

    @Override
    public void start() {
        changeStatus(ESFTPTaskStatus.STARTED);
        ASFTPPacket packet;
        if (fPath != null) {
            packet = fFollowLink ? new STAT(fID, fPath) : new LSTAT(fID, fPath);
        } else {
            packet = new FSTAT(fID, fHandle);
        }
        sendPacket(packet);
    }

    @Override
    public void onStatus(ESFTPStatus status, String errorMsg, String langTag) {
        // Success arrives as an ATTRS reply, so every status reply, whatever its code, is recorded
        // as an error.
        handleError(status, errorMsg);
    }

    @Override
    public void onAttrs(FileAttributes attributes) {
        fAttributes = attributes;
        changeStatus(ESFTPTaskStatus.FINISHED);
    }

    @Override
    public void onName(List<RemoteFileInfo> files) {}

    @Override
    public void onHandle(byte[] handle) {}

    @Override
    public void onData(ByteBuffer data) {}

    public FileAttributes getAttributes() {
        return fAttributes;
    }
}
