/*
 * Opens a remote directory for reading by sending OPENDIR with the normalised path. A HANDLE reply
 * stores the handle for getHandle. Because success arrives as a handle, every status reply is
 * recorded as an error.
 */
package com.draritra.ssh.api.jobs.sftp.tasks;

import com.draritra.ssh.api.jobs.SFTPJob;
import com.draritra.ssh.api.jobs.sftp.ESFTPStatus;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;
import com.draritra.ssh.api.jobs.sftp.packets.OPENDIR;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class OpenDirTask extends ASFTPTask {
    private String fPath;
    private byte [] fHandle;

    public OpenDirTask(SFTPJob job, int id, String path) throws IOException {
        super(job, id);
        // "a/b" becomes "./a/b"; paths starting with "/", "./" or "../" are kept as they are.
        fPath = translateRelativePath(path);
    }

    @Override
    public void start() {
        changeStatus(ESFTPTaskStatus.STARTED);
        sendPacket(new OPENDIR(fID, fPath));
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
    public void onAttrs(FileAttributes attributes) {}

    @Override
    public void onData(ByteBuffer data) {}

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

    public void setHandle(byte[] handle) {
        fHandle = handle;
    }
}
