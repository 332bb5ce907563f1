/*
 * Reads one batch of directory entries from an open handle by sending READDIR. A NAME reply
 * appends the entries and finishes the task. An EOF status also finishes it but sets fEOF, telling
 * the caller there is nothing more to read, and any other status is an error. ListDirTask repeats
 * this task until isEOF is true.
 */
package com.draritra.ssh.api.jobs.sftp.tasks;

import com.google.common.collect.Lists;
import com.draritra.ssh.api.jobs.SFTPJob;
import com.draritra.ssh.api.jobs.sftp.ESFTPStatus;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;
import com.draritra.ssh.api.jobs.sftp.packets.READDIR;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class ReadDirTask extends ASFTPTask {
    private byte[] fHandle;
    private List<RemoteFileInfo> fFiles;
    private boolean fEOF;

    public ReadDirTask(SFTPJob job, int id, byte[] handle) throws IOException {
        super(job, id);
        fHandle = handle;
        // Starts empty, so getFiles never returns null, even after an EOF or error reply.
        fFiles = Lists.newArrayList();
    }

    @Override
    public void start() {
        changeStatus(ESFTPTaskStatus.STARTED);
        sendPacket(new READDIR(fID, fHandle));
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
    public void onName(List<RemoteFileInfo> files) {
        fFiles.addAll(files);
        changeStatus(ESFTPTaskStatus.FINISHED);
    }

    @Override
    public void onHandle(byte[] handle) {}

    @Override
    public void onAttrs(FileAttributes attributes) {}

    @Override
    public void onData(ByteBuffer data) {}

    public List<RemoteFileInfo> getFiles() {
        return fFiles;
    }

    public boolean isEOF() {
        return fEOF;
    }
}
