/*
 * Lists a remote directory by running other tasks through the job rather than sending its own
 * packet. It opens the directory, reads entries batch by batch until a read reports end of file,
 * collects them in fFiles, and then closes the handle. Each sub-task is checked with isFINISHED,
 * which copies any sub-task failure into this task. The reply callbacks are empty because the
 * sub-tasks receive the replies.
 */
package com.draritra.ssh.api.jobs.sftp.tasks;

import com.google.common.collect.Lists;
import com.draritra.ssh.api.jobs.SFTPJob;
import com.draritra.ssh.api.jobs.sftp.ESFTPStatus;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class ListDirTask extends ASFTPTask {
    private String fPath;
    private List<RemoteFileInfo> fFiles;

    public ListDirTask(SFTPJob job, int id, String path) throws IOException {
        super(job, id);
        fPath = translateRelativePath(path);
    }

    @Override
    public void start() throws IOException {
        changeStatus(ESFTPTaskStatus.STARTED);
        // The returned task's status is checked right away; anything other than FINISHED ends the
        // listing as an error.
        OpenDirTask odt = fJob.openDir(fPath);
        if (!isFINISHED(odt)) {
            return;
        }

        byte[] handle = odt.getHandle();
        // Created only after a successful open, so getFiles returns null if the open failed.
        fFiles = Lists.newArrayList();
        boolean done = false;
        while (!done) {
            ReadDirTask rdt = fJob.readDir(handle);
            // A failed read still closes the handle, and the ERROR status already set stops close
            // from reporting success.
            if (!isFINISHED(rdt)) {
                close(handle);
                return;
            }
            // A read that reports end of file adds no entries and ends the loop; every other read
            // appends its batch.
            if (rdt.isEOF()) {
                done = true;
            } else {
                fFiles.addAll(rdt.getFiles());
            }
        }

        close(handle);
    }

    private void close(byte[] handle) throws IOException {
        CloseTask ct = fJob.close(handle);
        if (!isFINISHED(ct)) {
            return;
        }
        // an earlier read error must not be reported as success
        if (peekStatus() == ESFTPTaskStatus.ERROR) {
            return;
        }

        changeStatus(ESFTPTaskStatus.FINISHED);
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

    public String getPath() {
        return fPath;
    }

    public List<RemoteFileInfo> getFiles() {
        return fFiles;
    }
}
