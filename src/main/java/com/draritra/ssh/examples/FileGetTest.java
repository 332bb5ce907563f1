package com.draritra.ssh.examples;

import com.glide.collections.StringList;
import com.glide.util.Log;
import com.google.common.collect.Lists;
import com.draritra.ssh.SSHCredential;
import com.draritra.ssh.api.SSHEngine;
import com.draritra.ssh.api.SSHSession;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.api.jobs.GetFileJob;
import com.draritra.ssh.api.jobs.JobStatus;
import com.draritra.ssh.api.jobs.SNCInputStream;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;

/**
 * A simple driver class to test the GetFileJob functionality.
 */
public class FileGetTest extends ASSHApp {

    /**
     * This class is an example test harness for the GetFileJob. It demonstrates how to configure a separate
     * thread with its own SSHSession to test an arbitrary number of parallel get transfers to the same host.
     */
    private class TestRunner extends Thread
    {
        /**
         * Each runner keeps its own copy of the connection settings and opens its own session from
         * the shared engine. fEngine is the only object the runners have in common.
         */
        private SSHEngine fEngine;
        private String fFileName;
        private String fUser;
        private String fPassword;
        private String fHost;
        private int fPort;
        private long fFileLen;
        /**
         * Written only by this runner's thread. The main thread reads it through isError() after
         * isAlive() returns false, and detecting termination that way makes the write visible. A
         * run that returns without setting it counts as a success.
         */
        private boolean fError;

        /**
         * Constructor for the testing thread class.
         * @param engine The engine to use to open the SSH session
         * @param user The username credential to use
         * @param password The password credential to use
         * @param host The IP address of the host to connect to
         * @param port The SSH port number at the remote host
         * @param fileName The remote path of the file to get
         * @param fileLen The length of the file in bytes
         */
        public TestRunner(SSHEngine engine, String user, String password, String host, int port, String fileName, long fileLen) {
            fEngine = engine;
            fUser = user;
            fPassword = password;
            fHost = host;
            fPort = port;
            fFileName = fileName;
            fFileLen = fileLen;
        }

        @Override
        public void run() {

            // The clock-based seed is kept so the generator can be restarted on the same sequence
            // with setSeed.
            long seed = System.currentTimeMillis();
            Random rand = new Random(seed);

            // Open the SSH session
            SSHSession session = fEngine.getSession();
            // These settings are applied before open() so they take effect for the connection
            // being made.
            session.setDeferredLogging(false);
            session.setDebugLogging();
            session.setInt("timeout.tcp_connection", 3);
            session.setInt("rekey_mb", 1);
            // Only a user name and password are supplied. The third credential argument is null.
            SSHCredential cred = new SSHCredential(fUser, fPassword, null);
            SSHStatus status = session.open(new InetSocketAddress(fHost, fPort), cred);

            // SSHSession opening is synchronous, so if this connection failed, exit
            if (status != SSHStatus.READY) {
                Log.info("Did not open successfully: " + session.getStatusMessage());
                // On this path the session is closed and fError is set before returning, so the
                // main thread counts this runner as failed.
                session.close();
                fError = true;
                return;
            }

            // Open up a GetFileJob handler
            GetFileJob getJob = session.getGetFileJob();
            // The job has to report OPENED before a transfer is started on it.
            JobStatus jstat = getJob.open();

            // See if this was successful
            if (jstat != JobStatus.OPENED) {
                Log.debug(getJob.getStatusDescription());
                session.close();
                fError = true;
                return;
            }

            // Reset the seed
            rand.setSeed(seed);

            // Get the remote file into /tmp
            boolean isFile = true;
            try {
                // Copies fFileName into the local /tmp directory. An IOException ends the runner
                // with fError set.
                getJob.get("/tmp", fFileName, isFile);
            } catch (IOException e) {
                Log.error("Failed getting data from remote file", e);
                session.close();
                fError = true;
                return;
            }

            // Let the world know how we did
            Log.debug("Get file finished with status " + getJob.getStatus() + ": " + getJob.getStatusDescription());
            // Any status other than FINISHED counts as a failure, including one still in progress.
            if (getJob.getStatus() != JobStatus.FINISHED) {
                session.close();
                fError = true;
                return;
            }
            if (!isFile) return;

            ////////////// TEST get as a stream

            // We must re-open the job
            getJob = session.getGetFileJob();
            jstat = getJob.open();

            // See if this was successful
            if (jstat != JobStatus.OPENED) {
                Log.debug(getJob.getStatusDescription());
                session.close();
                fError = true;
                return;
            }

            // Get the file as a stream and count its bytes
            SNCInputStream is;
            ByteBuffer buff;
            long totalBytesRead = 0;
            try {
                is = getJob.get(fFileName);
                // readByteBuffer returns null at the end of the stream. Adding limit() counts a
                // buffer's bytes from position 0, so buffers of 32768 and 1000 bytes add up to
                // 33768. Each buffer is marked consumed, or the next read returns it again.
                buff = is.readByteBuffer();
                while (buff != null) {

                    totalBytesRead += buff.limit();
                    buff.position(buff.limit());

                    // Read the next buffer
                    buff = is.readByteBuffer();
                }
                is.close();
            } catch (IOException e) {
                Log.error("IOException thrown during get:" + e.getMessage());
                session.close();
                fError = true;
                return;
            }
            session.close();


            // Validate that the lengths are identical
            if (fFileLen != totalBytesRead) {
                Log.error("Expected " + fFileLen + " bytes, but got " + totalBytesRead);
                fError = true;
                return;
            }

            return;
        }

        public boolean isError() {
            return fError;
        }

    }

    /**
     * Create a get file application instance.
     */
    private FileGetTest() {
    }

    /**
     * Start the GetFileJob test, and provide the brave users with usage information when they don't get their command right.
     * @param args The command line
     */
    private void run(String[] args)
    {
        FileTransferCLI ftcli = new FileTransferCLI();
        if (!ftcli.parse(args)) {
            Log.info(ftcli.usage());
            return;
        }
        // Base setup runs only after the command line parses. On a parse failure, only the usage
        // text is logged.
        super.run(ftcli.useFileLogging(), ftcli.useBouncyCastle());

        StringList filenames = ftcli.getFilePaths();

        // Start an SSHEngine
        SSHEngine engine = new SSHEngine(false);

        // One runner thread is started per -F path, and all runners share this engine. With no
        // paths the list is empty, so the wait loop ends after its first pass.
        List<TestRunner> runners = Lists.newArrayList();
        for (String filename : filenames) {
            TestRunner runner = new TestRunner(engine, ftcli.getUser(), ftcli.getPassword(), ftcli.getHost(), ftcli.getPort(), filename, ftcli.getFileLength());
            runners.add(runner);
            runner.start();
        }

        // Wait for all test runners to finish
        boolean done = false;
        // The loop polls once a second and ends on the first pass in which no runner is alive.
        while (!done) {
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
        // Shutdown comes only after every runner has stopped, so no session is torn down during a
        // transfer.
        engine.shutdown();
    }

    /**
     * Just start an instance of the get file test application.
     * @param args The command line parameters
     */
    public static void main(String[] args) {
        FileGetTest fgt = new FileGetTest();
        fgt.run(args);
    }

}
