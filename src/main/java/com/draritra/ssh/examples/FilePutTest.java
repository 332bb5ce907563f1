package com.draritra.ssh.examples;

import com.glide.collections.StringList;
import com.glide.util.Log;
import com.google.common.collect.Lists;
import com.draritra.ssh.SSHCredential;
import com.draritra.ssh.api.SCPClient;
import com.draritra.ssh.api.SSHEngine;
import com.draritra.ssh.api.SSHSession;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.api.jobs.SNCOutputStream;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * A simple driver class to test the put functionality.
 */
public class FilePutTest extends ASSHApp {


    /**
     * This class is an example test harness for the SCP put. It demonstrates how to configure a separate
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
         * @param user The username credential to use
         * @param password The password credential to use
         * @param host The IP address of the host to connect to
         * @param port The SSH port number at the remote host
         * @param fileName The name of the test file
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

            SCPClient client = session.getSCPClient();
            try {
                // The runner's local file is sent to the same path on the remote host.
                client.put(fFileName, fFileName);
            } catch (IOException e) {
                Log.error(e);
                session.close();
                fError = true;
                return;
            }

            // Put a small buffer as a stream
            byte[] bytes = "aaaaaaaa".getBytes();
            SNCOutputStream os;
            try {
                // The length is declared up front as bytes.length, 8 here, which matches the
                // single buffer written next.
                os = client.put("/tmp/test2.txt",bytes.length);
                os.write(ByteBuffer.wrap(bytes));
                os.close();
            } catch (IOException e) {
                Log.error("Problem with put as a stream with following exception:" + e.toString());
                session.close();
                fError = true;
                return;
            }
            session.close();

            return;
        }

        public boolean isError() {
            return fError;
        }

    }

    /**
     * Create a put file application instance.
     */
    private FilePutTest() {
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
        // The loop polls once a second until no runner is alive. Shutdown follows only after that.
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
     * Just start an instance of the put file test application.
     * @param args The command line parameters
     */
    public static void main(String[] args) {
        FilePutTest pft = new FilePutTest();
        pft.run(args);
    }

}
