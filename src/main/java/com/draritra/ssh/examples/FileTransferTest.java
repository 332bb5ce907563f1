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
import com.draritra.ssh.api.jobs.PutFileJob;
import com.draritra.ssh.api.jobs.SNCInputStream;
import com.draritra.ssh.api.jobs.SNCOutputStream;
import com.draritra.ssh.util.FileInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A simple driver class to test the PutFileJob functionality.
 */
public class FileTransferTest extends ASSHApp
{
    /**
     * Every test byte is this character, so the expected data is the same for every runner and
     * every block.
     */
    private static final char A_CHAR = 'a';

    /**
     * This class is an example test harness for the transfer job. It demonstrates how to configure a separate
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
         * false. A run that returns without setting it counts as a success.
         */
        private boolean fError;

        /**
         * Constructor for the testing thread class.
         * @param engine The engine to use to open the SSH session
         * @param user The user name credential to use
         * @param password The password credential to use
         * @param host The IP address of the host to connect to
         * @param port The SSH port number at the remote host
         * @param fileName The local name of the file to send and its remote path to get later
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

            long seed = System.currentTimeMillis();
            Random rand = new Random(seed);

            // These are seconds plus microseconds. At a clock of 5123 ms, mSecs is 5 and mMicr is
            // 123000. aMicr adds 111111 and wraps within one second, so 123000 becomes 234111.
            // Each currentTimeMillis call reads the clock separately.
            long mSecs = System.currentTimeMillis()/1000;
            int mMicr = ((int)(System.currentTimeMillis() %1000))*1000;
            long aSecs = mSecs;
            int aMicr = (mMicr + 111111)%1000000;

            // Open the SSH session
            SSHSession session = fEngine.getSession();
            // These settings are applied before open() so they take effect for this connection.
            session.setDeferredLogging(false);
            session.setDebugLogging();
            session.setInt("timeout.tcp_connection", 3);
            session.setInt("rekey_mb", 1);
            SSHCredential cred = new SSHCredential(fUser, fPassword, null);
            SSHStatus status = session.open(new InetSocketAddress(fHost, fPort), cred);

            // SSHSession opening is synchronous, so if this connection failed, exit
            if (status != SSHStatus.READY) {
                Log.info("Did not open successfully: " + session.getStatusMessage());
                session.close();
                fError = true;
                return;
            }

            // Open up a PutFileJob handler
            PutFileJob job = session.getPutFileJob();
            JobStatus jstat = job.open();

            // See if this was successful
            if (jstat != JobStatus.OPENED) {
                Log.debug(job.getStatusDescription());
                session.close();
                fError = true;
                return;
            }

            // Piece together the fileInfo object
            FileInfo info = new FileInfo(fFileName, true, fFileLen, aSecs, aMicr, mSecs, mMicr, 00777);
            SNCOutputStream os;
            try {
                os = job.put(info.getFilePath(), info.getLength(), info.getMode());
            } catch (IOException e) {
                Log.error("Failed starting the put", e);
                session.close();
                fError = true;
                return;
            }

            // Data can only be sent while the job is transferring
            if (job.getStatus() != JobStatus.DATA_TRANSFER) {
                Log.debug(job.getStatusDescription());
                session.close();
                fError = true;
                return;
            }

            // fileLen counts the bytes still to produce. Each block is min(100000, fileLen) bytes,
            // so a 50000-byte remainder gives a 50000-byte block. The int cast cannot overflow
            // because the value is at most 100000.
            long fileLen = fFileLen;
            while (fileLen > 0) {

                // Generate a byte buffer of test data
                byte[] block = new byte[(int)Math.min(100000, fileLen)];
                for (int i=0;i<block.length;i++)
                    block[i] = A_CHAR;

                try {
                    os.write(ByteBuffer.wrap(block));
                } catch (IOException e) {
                    Log.error("Failed putting data", e);
                    break;
                }
                fileLen -= block.length;
            }
            try {
                os.close();
            } catch (IOException e) {
                Log.error("Failed finishing the put", e);
            }

            // Now we'll synchronously wait for our job to succeed or die trying
            JobStatus s = job.getStatus();
            // waitForChangedStatus blocks until the status moves off the value passed in. Every
            // status other than ERROR or FINISHED leads to another wait.
            while (s != JobStatus.ERROR && s != JobStatus.FINISHED)
                s = job.waitForChangedStatus(s);

            // Let the world know how we did
            Log.debug("Put file finished with status " + job.getStatus() + ": " + job.getStatusDescription());
            // Anything other than FINISHED counts as a failure, and the get step is skipped.
            if (job.getStatus() != JobStatus.FINISHED) {
                session.close();
                fError = true;
                return;
            }



            // Now do a get
            GetFileJob getJob = session.getGetFileJob();
            jstat = getJob.open();

            // See if this was successful
            if (jstat != JobStatus.OPENED) {
                Log.debug(getJob.getStatusDescription());
                session.close();
                fError = true;
                return;
            }

            SNCInputStream is;
            try {
                is = getJob.get(fFileName);
            } catch (IOException e) {
                Log.error("Failed starting the get", e);
                session.close();
                fError = true;
                return;
            }

            // Data can only be read while the job is transferring
            if (getJob.getStatus() != JobStatus.DATA_TRANSFER) {
                Log.debug(getJob.getStatusDescription());
                session.close();
                fError = true;
                return;
            }

            // Reset the seed so that our buffers match up
            rand.setSeed(seed);

            // The expected blocks follow the same sizing as the put loop, so block i of the read
            // is compared with block i of what was sent.
            fileLen = fFileLen;
            while (fileLen > 0) {

                // Generate a byte buffer of expected data
                byte[] block = new byte[(int)Math.min(100000, fileLen)];
                for (int i=0;i<block.length;i++)
                    block[i] = A_CHAR;

                ByteBuffer in = ByteBuffer.allocate(100000);
                try {
                    in.put(is.readNBytes(in.remaining()));
                } catch (IOException e) {
                    Log.error("Failed getting data", e);
                    fError = true;
                    break;
                }

                // Subtract off the position of the buffer from the file length counter
                fileLen -= in.position();

                // Flip the buffer to prepare for a read
                in.flip();
                byte[] inBlock = new byte[in.limit()];
                in.get(inBlock);

                // Length is checked first so the log shows both counts. Arrays.equals on arrays of
                // different lengths would only report false.
                if (inBlock.length != block.length) {
                    Log.debug("Wrong length buffer read: was " + inBlock.length + ", should have been " + block.length + " bytes");
                    fError = true;
                    break;
                } else if (!Arrays.equals(block, inBlock)) {
                    Log.debug("Received different data than expected");
                    fError = true;
                    break;
                } else {
                    Log.debug("Checked " + inBlock.length + " bytes of data, compared correctly");
                }
            }

            // Now wait for the job to finish
            s = getJob.getStatus();
            while (s != JobStatus.ERROR && s != JobStatus.FINISHED)
                s = getJob.waitForChangedStatus(s);

            // Let the world know how we did
            Log.debug("Get file finished with status " + getJob.getStatus() + ": " + getJob.getStatusDescription());
            // Only the get job's final status decides the result of this step.
            if (getJob.getStatus() != JobStatus.FINISHED) {
                fError = true;
            }
            session.close();
        }

        public boolean isError() {
            return fError;
        }

    }

    /**
     * Create a file transfer application instance.
     */
    private FileTransferTest() {
    }

    /**
     * Start the transfer test, and provide the brave users with usage information when they don't get their command right.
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
        // One runner thread per -F path, all sharing one engine. With no paths the wait loop ends
        // after one pass.
        for (String filename : filenames) {
            TestRunner runner = new TestRunner(engine, ftcli.getUser(), ftcli.getPassword(), ftcli.getHost(), ftcli.getPort(), filename, ftcli.getFileLength());
            runners.add(runner);
            runner.start();
        }

        // Wait for all test runners to finish
        boolean done = false;
        // The loop polls once a second until no runner is alive. The engine is shut down only
        // after that.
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
        engine.shutdown();
    }

    /**
     * Just start an instance of the file transfer test application.
     * @param args The command line parameters
     */
    public static void main(String[] args) {
        FileTransferTest ftt = new FileTransferTest();
        ftt.run(args);
    }

}
