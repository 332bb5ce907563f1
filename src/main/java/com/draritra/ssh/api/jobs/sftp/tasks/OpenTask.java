/*
 * Opens a remote file by sending OPEN with the normalised path and the open flag. A HANDLE reply
 * stores the handle for getHandle. Because success arrives as a handle, every status reply is
 * recorded as an error.
 */
package com.draritra.ssh.api.jobs.sftp.tasks;

import com.draritra.ssh.api.jobs.SFTPJob;
import com.draritra.ssh.api.jobs.sftp.ESFTPStatus;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;
import com.draritra.ssh.api.jobs.sftp.packets.OPEN;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class OpenTask extends ASFTPTask {
    private String fPath;
    private OPEN.PFLAG fPFlag;
    private byte [] fHandle;

    public OpenTask(SFTPJob job, int id, String path, OPEN.PFLAG pflag) throws IOException {
        super(job, id);
        fPath = translateRelativePath(path);
        // The flag is passed into the OPEN packet unchanged.
        fPFlag = pflag;
    }

    @Override
    public void start() {
        changeStatus(ESFTPTaskStatus.STARTED);
        sendPacket(new OPEN(fID, fPath, fPFlag));
    }

    @Override
    public void onStatus(ESFTPStatus status, String errorMsg, String langTag) {
        handleError(status, errorMsg);
    }

    @Override
    public void onName(List<RemoteFileInfo> files) {}

    @Override
    public void onHandle(byte[] handle) {
        fHandle = handle;
    }

    @Override
    public void onData(ByteBuffer data) {}

    @Override
    public void onAttrs(FileAttributes attributes) {}

    public String getPath() {
        return fPath;
    }

    public void setPath(String path) {
        // Stores the path as given, without the "./" prefixing that the constructor applies.
        fPath = path;
    }

    public byte[] getHandle() {
        return fHandle;
    }
}
