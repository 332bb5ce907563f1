package com.draritra.ssh.examples;

import com.glide.collections.StringList;
import com.glide.util.Log;
import com.google.common.collect.Lists;
import com.draritra.ssh.SSHCredential;
import com.draritra.ssh.api.SSHEngine;
import com.draritra.ssh.api.SSHSession;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.api.jobs.JobStatus;
import com.draritra.ssh.api.jobs.SFTPJob;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.tasks.ESFTPTaskStatus;
import com.draritra.ssh.api.jobs.sftp.tasks.InitTask;
import com.draritra.ssh.api.jobs.sftp.tasks.MakeDirTask;
import com.draritra.ssh.api.jobs.sftp.tasks.RemoveDirTask;
import com.draritra.ssh.api.jobs.sftp.tasks.RemoveFileTask;
import com.draritra.ssh.api.jobs.sftp.tasks.RenameFileTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * A simple driver class to test the SFTP functionality.
 */
public class SFTPTest extends ASSHApp
{

    /**
     * This class is an example test harness for the SFTP job. It demonstrates how to configure a separate
     * thread with its own SSHSession to test an arbitrary number of parallel transfers to the same host.
     */
    private class TestRunner extends Thread
    {
        /**
         * Each runner keeps its own copy of the connection settings and opens its own session from
         * the shared engine.
         */
        private SSHEngine fEngine;
        private String fFileName;
        private String fUser;
        private String fPassword;
        private String fHost;
        private int fPort;
        private long fFileLen;
        /**
         * Written only by this runner's thread and read by the main thread after isAlive() returns
         * false.
         */
        private boolean fError;
        /**
         * run() always passes 1 here. This class only stores the value.
         */
        private int fPacketErrorPct;

        /**
         * Constructor for the testing thread class.
         * @param engine The engine to use to open the SSH session
         * @param user The username credential to use
         * @param password The password credential to use
         * @param host The IP address of the host to connect to
         * @param port The SSH port number at the remote host
         * @param fileName The remote path of the file to rename, read and remove
         * @param fileLen The length of the file in bytes
         * @param packetErrorPct The packet error percentage
         */
        public TestRunner(SSHEngine engine, String user, String password, String host, int port, String fileName, long fileLen, int packetErrorPct) {
            fEngine = engine;
            fUser = user;
            fPassword = password;
            fHost = host;
            fPort = port;
            fFileName = fileName;
            fFileLen = fileLen;
            fPacketErrorPct = packetErrorPct;
        }

        @Override
        public void run() {

            // Open the SSH session
            SSHSession session = fEngine.getSession();
            session.setDeferredLogging(false);
            session.setDebugLogging();
            session.setInt("timeout.tcp_connection", 3);
            // Unlike the transfer tests, no rekey_mb value is set on this session.
            SSHCredential cred = new SSHCredential(fUser, fPassword, null);
            SSHStatus status = session.open(new InetSocketAddress(fHost, fPort), cred);

            // SSHSession opening is synchronous, so if this connection failed, exit
            if (status != SSHStatus.READY) {
                Log.info("Did not open successfully: " + session.getStatusMessage());
                session.close();
                fError = true;
                return;
            }

            SFTPJob job = session.getSFTPJob();

            // For an SFTP job, a successful open reports SFTP_STARTED rather than OPENED.
            JobStatus jstat = job.open();

            // See if this was successful
            if (jstat != JobStatus.SFTP_STARTED) {
                Log.info("Did not open job successfully: " + job.getStatusDescription());
                session.close();
                fError = true;
                return;
            }

            // Run the init task.
            try {
                // Init runs first. Each later task starts only after the one before it reports
                // FINISHED, so the first failure stops the sequence and closes the session.
                InitTask init = job.init();
                if (init.getStatus() != ESFTPTaskStatus.FINISHED) {
                    Log.info("Init task failed: " + init.getErrorMessage());
                    session.close();
                    fError = true;
                    return;
                }

                FileAttributes fa = new FileAttributes();
                // The leading zero makes 00777 an octal literal, decimal 511.
                fa.setPermissions(00777);
                // A relative path, resolved by the server. The directory is created and then
                // removed, so a successful run leaves it behind on neither side.
                String path = "octal";
                MakeDirTask mdt = job.makeDir(path, fa);

                if (mdt.getStatus() != ESFTPTaskStatus.FINISHED) {
                    Log.info("Make Dir task failed: " + mdt.getErrorMessage());
                    session.close();
                    fError = true;
                    return;
                }

                RemoveDirTask rdt = job.removeDir(path);

                if (rdt.getStatus() != ESFTPTaskStatus.FINISHED) {
                    Log.info("Remove Dir task failed: " + rdt.getErrorMessage());
                    session.close();
                    fError = true;
                    return;
                }

                // fFileName must already exist on the remote host. It is renamed, read back under
                // the new name into local /tmp/temp.txt, and then removed. A successful run
                // therefore leaves no remote file under either name.
                RenameFileTask rnft = job.renameFile(fFileName, fFileName + ".renamed");

                if (rnft.getStatus() != ESFTPTaskStatus.FINISHED) {
                    Log.info("Rename file failed: " + rnft.getErrorMessage());
                    session.close();
                    fError = true;
                    return;
                }

                try {
                    job.readFile("/tmp/temp.txt", fFileName+".renamed");
                } catch (IOException e) {
                    Log.info("Read file failed: " + e.toString());
                    session.close();
                    fError = true;
                    return;
                }

                RemoveFileTask rft = job.removeFile(fFileName+".renamed");
                if (rft.getStatus() != ESFTPTaskStatus.FINISHED) {
                    Log.info("Remove file failed: " + rft.getErrorMessage());
                    session.close();
                    fError = true;
                    return;
                }
            } catch (IOException e) {
                // An IOException from any task above ends the run here as an error.
                Log.debug("Fail to run SFTP test, caused by: " + e.getMessage());
                fError = true;
            }
            session.close();
            return;
        }

        public boolean isError() {
            return fError;
        }

    }

    /**
     * Create an SFTP test application instance.
     */
    private SFTPTest() {
    }

    /**
     * Start the SFTP test, and provide the brave users with usage information when they don't get their command right.
     * @param args The command line
     */
    private void run(String[] args)
    {
        FileTransferCLI ftcli = new FileTransferCLI();
        if (!ftcli.parse(args)) {
            Log.info(ftcli.usage());
            return;
        }
        super.run(ftcli.useFileLogging(), ftcli.useBouncyCastle());

        StringList filenames = ftcli.getFilePaths();

        // Start an SSHEngine
        SSHEngine engine = new SSHEngine(false);

        List<TestRunner> runners = Lists.newArrayList();
        for (String filename : filenames) {
            // The final 1 is the packet error percentage passed to every runner.
            TestRunner runner = new TestRunner(engine, ftcli.getUser(), ftcli.getPassword(), ftcli.getHost(), ftcli.getPort(), filename, ftcli.getFileLength(), 1);
            runners.add(runner);
            // The thread is named after its file path before start(), so the name holds for the
            // whole run.
            runner.setName("Runner-"+filename);
            runner.start();
        }

        // Wait for all test runners to finish
        boolean done = false;
        while (!done) {
            // The loop polls once a second until no runner is alive. The engine is shut down only
            // after that.
            sleep(1000);
            done = true;
            for (TestRunner runner : runners)
                if (runner.isAlive()) done = false;
        }

        int errors = 0;
        for (TestRunner runner : runners) {
            if (runner.isError()) errors++;
        }

        sleep(1000);
        Log.debug("Total sessions with errors: " + errors);
        engine.shutdown();
    }

    /**
     * Just start an instance of the SFTP test application.
     * @param args The command line parameters
     */
    public static void main(String[] args) {
        SFTPTest st = new SFTPTest();
        st.run(args);
    }

}
