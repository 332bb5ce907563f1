/*
 * Runs an interactive SSH shell from the console. It parses command-line options, opens a session
 * with a password credential, opens a shell job, optionally requests a pseudo-terminal, and starts
 * the shell. A daemon reader thread pushes each stdin line into the shared fInput queue. The main
 * thread polls that queue, sends any waiting line as a command, and prints shell output every 10
 * ms until the job leaves DATA_TRANSFER. Each setup step is checked against its expected status,
 * and a mismatch closes the session and shuts down the engine before returning.
 */
package com.draritra.ssh.examples;

import com.glide.util.Log;
import com.draritra.ssh.SSHCredential;
import com.draritra.ssh.api.InteractiveTerminalModes;
import com.draritra.ssh.api.SSHEngine;
import com.draritra.ssh.api.SSHSession;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.api.TerminalInfo;
import com.draritra.ssh.api.jobs.JobStatus;
import com.draritra.ssh.api.jobs.ShellJob;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;

public class ShellTest extends ASSHApp {

    /**
     * Lines typed on the console, handed from the UserIn thread to the main loop; a
     * LinkedBlockingQueue lets the two threads share it without extra locking.
     */
    private LinkedBlockingQueue<String> fInput;

    private ShellTest() {
        super();
        fInput = new LinkedBlockingQueue<String>();
    }

    private void run(String[] args) {
        BasicCLI bcli = new BasicCLI();
        // On bad arguments only the usage text is logged; nothing has been started yet, so there
        // is nothing to tear down.
        if (!bcli.parse(args)) {
            Log.info(bcli.usage());
            return;
        }

        super.run(bcli.useFileLogging(), bcli.useBouncyCastle());
        UserIn userIn = new UserIn(this);
        // Daemon, so a readLine still blocked on stdin does not keep the JVM alive after run
        // returns.
        userIn.setDaemon(true);
        userIn.start();

        SSHEngine engine = new SSHEngine(false);
        SSHSession session = engine.getSession(); // get a new Session
        session.setDeferredLogging(bcli.deferredLogging());
        session.setDebugLogging();
        session.setInt("timeout.tcp_connection", 3);
        SSHCredential cred = new SSHCredential(bcli.getUser(), bcli.getPassword(), null);
        SSHStatus status = session.open(new InetSocketAddress(bcli.getHost(), bcli.getPort()), cred);
        // Anything other than READY ends the run here, and the deferred log is dumped whether or
        // not deferred logging was requested.
        if (SSHStatus.READY != status) {
            System.out.println("Terminating with status " + status + ", " + session.getStatusMessage());
            Log.info(session.getDeferredLog());
            session.close();
            engine.shutdown();
            return;
        }
        ShellJob shell = session.getShellJob();
        JobStatus jStatus = shell.open();
        // Each step must reach its exact expected status: OPENED after open, TERMINAL_OBTAINED
        // after the terminal request, and DATA_TRANSFER after startShell.
        if (badStatus(engine, session, shell, bcli.deferredLogging(),
                JobStatus.OPENED, jStatus, "Terminating because we couldn't open the channel, with job status ")) return;

        if (bcli.useTerminal()) {
            TerminalInfo info = new TerminalInfo("dumb", 150, 50, new InteractiveTerminalModes());
            jStatus = shell.getPseudoTerminal(info);
            if (badStatus(engine, session, shell, bcli.deferredLogging(),
                    JobStatus.TERMINAL_OBTAINED, jStatus, "Terminating because we didn't get a terminal, with job status ")) return;
        }
        jStatus = shell.startShell();
        if (badStatus(engine, session, shell, bcli.deferredLogging(),
                JobStatus.DATA_TRANSFER, jStatus, "Terminating because shell didn't start, with job status ")) return;

        while (jStatus == JobStatus.DATA_TRANSFER) {
            // poll does not block, so output keeps being printed while no input is waiting; the 10
            // ms sleep keeps the loop from spinning.
            String input = fInput.poll();
            if (input != null) {
                shell.sendCommand(input);
            }
            String output = shell.getStdOut();
            if (output.length() > 0) {
                System.out.print(output);
            }
            sleep(10);
            jStatus = shell.getStatus();
        }

        session.close(); // tear down the SSH session -- we're done
        engine.shutdown(); // shut down the SSH engine -- no more SSH sessions

        if (bcli.deferredLogging()) {
            Log.info(session.getDeferredLog()); // dump the log
        }
    }

    /**
     * Returns false when expected equals actual. Otherwise it reports the failure, dumps the
     * deferred log if enabled, closes the session and engine, and returns true so the caller can
     * simply return.
     */
    private boolean badStatus(SSHEngine engine, SSHSession session,
                              ShellJob shell, boolean deferredLogging,
                              JobStatus expected , JobStatus actual, String msg) {
        if (expected == actual) return false;
        System.out.println(msg + actual + ", " + shell.getStatusDescription());
        if (deferredLogging) Log.info(session.getDeferredLog()); // dump the log
        session.close(); // tear down the SSH session -- we're done
        engine.shutdown(); // shut down the SSH engine -- no more SSH sessions
        return true;
    }

    public static void main(String[] args) throws Exception {
        ShellTest st =new ShellTest();
        st.run(args);
    }

    private static class UserIn extends Thread {
        private ShellTest fUs;

        private UserIn(ShellTest us) {
            fUs = us;
        }

        @Override
        public void run() {
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            while (true) {
                try {
                    // Once this thread ends, the main loop keeps polling and printing output, but
                    // no further commands arrive.
                    String userInput = br.readLine();
                    // The console input has ended.
                    if (userInput == null) return;
                    fUs.fInput.offer(userInput);
                } catch (IOException ex) {
                }
            }
        }
    }
}
