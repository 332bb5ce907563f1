/*
 * Wraps one SFTP job on an SSH session behind simple file and directory calls. The constructor
 * opens the job and runs the SFTP init step, so the client is ready once it is built. Each file
 * operation asks the job for a task and then checks its status, throwing IOException with the
 * task's error message when it did not finish. Stream and readFile calls go straight to the job.
 * close closes only the job, not the session.
 */
package com.draritra.ssh.api;

import com.glide.util.Log;
import com.draritra.ssh.api.jobs.JobStatus;
import com.draritra.ssh.api.jobs.SFTPJob;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;
import com.draritra.ssh.api.jobs.sftp.tasks.ASFTPTask;
import com.draritra.ssh.api.jobs.sftp.tasks.CreateSymlinkTask;
import com.draritra.ssh.api.jobs.sftp.tasks.ESFTPTaskStatus;
import com.draritra.ssh.api.jobs.sftp.tasks.GetStatsTask;
import com.draritra.ssh.api.jobs.sftp.tasks.InitTask;
import com.draritra.ssh.api.jobs.sftp.tasks.ListDirTask;
import com.draritra.ssh.api.jobs.sftp.tasks.MakeDirTask;
import com.draritra.ssh.api.jobs.sftp.tasks.RemoveDirTask;
import com.draritra.ssh.api.jobs.sftp.tasks.RemoveFileTask;
import com.draritra.ssh.api.jobs.sftp.tasks.RenameFileTask;
import com.draritra.ssh.api.jobs.sftp.tasks.SetStatsTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 *
 * This SFTPClient was created to have the SFTP capabilities
 */
public class SFTPClient implements AutoCloseable {
    private SSHSession fSession;
    /**
     * Every method uses this one job, so all calls share one SFTP channel until close.
     */
    private SFTPJob fJob;

    /**
     * Throws IOException if the job cannot reach SFTP_STARTED, so no client is created in that
     * case.
     */
    public SFTPClient(SSHSession session) throws IOException {
        fSession = session;
        initialize();
    }

    /** Returns an {@link InputStream} to read a file.
     * @param remoteFilePath the path to the file on the remote host.
     * @return {@link InputStream} to read the remoteFilePath on the remote host.
     * @throws IOException
     */
    public InputStream get(String remoteFilePath) throws IOException {
        // The job supplies the stream directly, with no task status check as the other operations
        // have.
        return fJob.get(remoteFilePath);
    }

    public OutputStream put(String remoteFilePath) throws IOException {
        return fJob.put(remoteFilePath);
    }

    public void readFile(String localFilePath, String remoteFilePath) throws IOException {
        fJob.readFile(localFilePath, remoteFilePath);
    }

    public void removeFile(String path) throws IOException {
        // Every task-based operation uses this same shape: fetch the task, then let checkFinished
        // turn any non-FINISHED status into an IOException.
        RemoveFileTask task = fJob.removeFile(path);
        checkFinished(task, "Remove file failed");
    }

    public void renameFile(String oldPath, String newPath) throws IOException {
        RenameFileTask task = fJob.renameFile(oldPath, newPath);
        checkFinished(task, "Rename file failed");
    }

    public void makeDir(String path) throws IOException {
        makeDir(path, new FileAttributes());
    }

    public void makeDir(String path, FileAttributes attributes) throws IOException {
        MakeDirTask task = fJob.makeDir(path, attributes);
        checkFinished(task, "Make directory failed");
    }

    public List<RemoteFileInfo> listDir(String path) throws IOException {
        ListDirTask task = fJob.listDir(path);
        checkFinished(task, "List directory failed");
        // The file list is read only after the status check passes, so a failed listing throws
        // instead of returning a partial result.
        return task.getFiles();
    }

    public void removeDir(String path) throws IOException {
        RemoveDirTask task = fJob.removeDir(path);
        checkFinished(task, "Remove directory failed");
    }

    public void createSymlink(String linkPath, String targetPath) throws IOException {
        CreateSymlinkTask task = fJob.createSymlink(linkPath, targetPath);
        checkFinished(task, "Create symbolic link failed");
    }

    public void setStats(String path, FileAttributes attributes) throws IOException {
        SetStatsTask task = fJob.setStats(path, attributes);
        checkFinished(task, "Set Stats failed");
    }

    /**
     * followlink is passed through to the job, which uses it to choose how a symbolic link is
     * treated.
     */
    public FileAttributes getStats(String path, boolean followlink) throws IOException {
        GetStatsTask task = fJob.getStats(path, followlink);
        checkFinished(task, "Get Stats failed");
        return task.getAttributes();
    }

    @Override
    public void close() throws IOException {
        fJob.close();
    }

    /**
     * The message joins the caller's prefix and the task error, for example "Remove file failed:
     * <task error>".
     */
    private void checkFinished(ASFTPTask task, String message) throws IOException {
        if (task.getStatus() != ESFTPTaskStatus.FINISHED) {
            throw new IOException(message + ": " + task.getErrorMessage());
        }
    }

    private void initialize() throws IOException {
        fJob = fSession.getSFTPJob();
        JobStatus jstat = fJob.open();

        if (jstat != JobStatus.SFTP_STARTED) {
            throw new IOException(String.format("Could not open an sftp job: %s", fJob.getStatusDescription()));
        }
        // A failed init is only logged at info level and does not stop construction, unlike a
        // failed open.
        InitTask init = fJob.init();
        if (init.getStatus() != ESFTPTaskStatus.FINISHED) {
            Log.info(String.format("SFTP Init task failed: %s", init.getErrorMessage()));
        }
    }

}
