/*
 * Tests a shell job against the test sshd in two ways: one opens a session, starts a shell, sends
 * a command and checks the final status and output; the other runs the shell example with scripted
 * standard input and checks its log.
 */
package com.draritra.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draritra.ssh.api.SSHSession;
import com.draritra.ssh.api.jobs.JobStatus;
import com.draritra.ssh.api.jobs.ShellJob;
import com.draritra.ssh.examples.ShellTest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class ShellJobTest extends TestServer {

    @Test
    public void shellThatExitsEndsFinished() {
        SSHSession session = open();
        ShellJob shell = session.getShellJob();
        openJob(shell);
        assertEquals(JobStatus.DATA_TRANSFER, shell.startShell());
        // The trailing exit ends the remote shell, which the FINISHED check below depends on.
        shell.sendCommand("echo hi; exit");
        assertEquals(shell.getStatusDescription(), JobStatus.FINISHED, shell.waitForFinalStatus());
        assertTrue(shell.getStdOut().contains("hi"));
        session.close();
    }

    @Test
    public void exampleTakesInputThatEnds() throws Exception {
        InputStream saved = System.in;
        // The scripted input ends with exit, and the saved stream is restored in the finally block
        // so later tests read the real standard input.
        System.setIn(new ByteArrayInputStream("echo hello\nexit\n".getBytes()));
        try {
            String log = ExampleRun.run(ShellTest.class);
            assertFalse(log, log.contains("Exception in thread"));
        } finally {
            System.setIn(saved);
        }
    }
}
