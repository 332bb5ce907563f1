package com.draritra.ssh.api;

import com.draritra.ssh.api.jobs.GetFileJob;
import com.draritra.ssh.api.jobs.JobStatus;
import com.draritra.ssh.api.jobs.PutFileJob;
import com.draritra.ssh.api.jobs.SNCInputStream;
import com.draritra.ssh.api.jobs.SNCOutputStream;

import java.io.IOException;

/**
 * An SCP client enables SCP servers to copy files to and from hosts.
 * 
 *
 */
public class SCPClient {
    /**
     * Decimal 420 is octal 0644 (6*64 + 4*8 + 4), which means owner read/write and everyone else
     * read only.
     */
    public static final int DEFAULT_PERMISSIONS = 420; // 0644

    private SSHSession fSession;

    /**
     * Construct an SCP client that will use the given session.
     * 
     * @param session
     */
    public SCPClient(SSHSession session) {
        fSession = session;
    }

    /**
     * Copies, by the SCP protocol, a file or folder from an SCP server to the local file system.
     * 
     * @param localFilePath The local path in which is desired to save the file.
     * @param remoteFilePath The path of the folder/file you would like to copy.
     * @param isFile Whether the remote path denotes a file.
     * 
     * @throws IOException
     */
    public void get(String localFilePath, String remoteFilePath, boolean isFile) throws IOException {
        // The job is closed on both success and failure. The channel must reach OPENED before any
        // transfer is tried.
        try (GetFileJob job = fSession.getGetFileJob()) {
            JobStatus jstat = job.open();

            if (jstat != JobStatus.OPENED) {
                throw new IOException("Could not open channel during get. Exited with following status: " + job.getStatusDescription());
            }

            jstat = job.get(localFilePath, remoteFilePath, isFile);

            // Only FINISHED counts as success. Any other status is raised with the job's own
            // description.
            if (jstat != JobStatus.FINISHED) {
                throw new IOException("Could not perform get. Exited with following status: " + job.getStatusDescription());
            }
        }
    }

    /**
     * Returns the input stream of a remote file
     * @param remoteFilePath
     * @return {@link SNCInputStream}
     * @throws IOException
     */
    public SNCInputStream get(String remoteFilePath) throws IOException {
        // Unlike the file variant, the job is closed here only if its channel did not open, so it
        // stays open while the returned stream is in use.
        GetFileJob job = fSession.getGetFileJob();
        JobStatus jstat = job.open();
        if (jstat != JobStatus.OPENED) {
            job.close();
            throw new IOException("Could not open channel during get. Exited with following status: " + job.getStatusDescription());
        }
        return job.get(remoteFilePath);
    }

    /**
     * Copies, by the SCP protocol, a file or folder from the local file system to an SCP server.
     * 
     * @param localFilePath The absolute local path of the folder/file you would like to copy.
     * @param remoteFilePath Absolute remote target path to put the file to.
     * 
     * @throws IOException
     */
    public void put(String localFilePath, String remoteFilePath) throws IOException {
        // Defaults the remote file mode to 0644.
        put(localFilePath, remoteFilePath, DEFAULT_PERMISSIONS);
    }

    /**
     * Copies, by the SCP protocol, a file or folder from the local file system to an SCP server.
     * 
     * @param localFilePath The absolute local path of the folder/file you would like to copy.
     * @param remoteFilePath absolute remote target path to put the file to.
     * @param permissions The permissions the file should be given.
     * 
     * @throws IOException
     */
    public void put(String localFilePath, String remoteFilePath, int permissions) throws IOException {
        try (PutFileJob job = fSession.getPutFileJob()) {
            JobStatus jstat = job.open();

            if (jstat != JobStatus.OPENED) {
                throw new IOException("Could not open channel during put. Exited with following status: " + job.getStatusDescription());
            }

            jstat = job.put(localFilePath, remoteFilePath, permissions);

            if (jstat != JobStatus.FINISHED) {
                throw new IOException("Could not perform put. Exited with following status: " + job.getStatusDescription());
            }
        }
    }

    /**
     * Copies, by the SCP protocol, a stream to an SCP server
     * @param remoteFilePath the target remote file path
     * @param fileLength fileSize
     * @return {@link SNCOutputStream}
     * @throws IOException
     */
    public SNCOutputStream put(String remoteFilePath, long fileLength) throws IOException {
        return put(remoteFilePath, fileLength, DEFAULT_PERMISSIONS);
    }

    /**
     * Copies, by the SCP protocol, a stream to an SCP server
     * @param remoteFilePath the target remote file path
     * @param fileLength fileSize
     * @param permissions
     * @return {@link SNCOutputStream}
     * @throws IOException
     */
    public SNCOutputStream put(String remoteFilePath, long fileLength, int permissions) throws IOException {
        // The length is needed up front because SCP sends the file size before the content. The
        // job is closed here only if its channel did not open, and stays open behind the returned
        // stream.
        PutFileJob job = fSession.getPutFileJob();
        JobStatus jstat = job.open();
        if (jstat != JobStatus.OPENED) {
            job.close();
            throw new IOException("Could not open channel during put. Exited with following status: " + job.getStatusDescription());
        }
        return job.put(remoteFilePath, fileLength, permissions);
    }

}
