/*
 * Runs commands through exec jobs on the test server and checks stdout, stderr and exit status, a
 * UTF-8 character whose bytes arrive in separate packets, and a sudo password prompt that is
 * answered either correctly or wrongly.
 */
package com.draritra.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draritra.ssh.api.SSHSession;
import com.draritra.ssh.api.jobs.ExecJob;
import com.draritra.ssh.api.jobs.JobStatus;

import org.junit.Test;

public class ExecJobTest extends TestServer {

    /**
     * sudo -k drops cached credentials so the prompt appears on every run, -S reads the password
     * from stdin, and -p sets the prompt to the "PW:" text the jobs watch for.
     */
    private static final String SUDO_ID = "sudo -k; sudo -S -p 'PW:' id -un";

    @Test
    public void executesACommandAndReturnsItsOutputAndExitStatus() {
        SSHSession session = open();
        ExecJob exec = session.getExecJob();
        openJob(exec);
        assertEquals(JobStatus.FINISHED, exec.execute("echo out; echo err >&2; exit 3"));
        assertEquals("out\n", exec.getStdOut());
        // OpenSSH may send the exit status before the last of stderr
        String stdErr = exec.getStdErr();
        assertTrue(stdErr.contains("err\n"));
        // The job adds an "Exit status: 3" line to its stderr text.
        assertTrue(stdErr.contains("Exit status: 3\n"));
        assertEquals(3, exec.getExitStatus());
        session.close();
    }

    @Test
    public void keepsACharacterThatTwoPacketsSplit() {
        SSHSession session = open();
        ExecJob exec = session.getExecJob();
        openJob(exec);
        assertEquals(JobStatus.FINISHED,
                exec.execute("printf '\\303'; printf '\\303' >&2; sleep 1; printf '\\251\\n'; printf '\\251\\n' >&2"));
        assertEquals("\u00e9\n", exec.getStdOut());
        assertEquals("\u00e9\n", exec.getStdErr());
        session.close();
    }

    @Test
    public void answersTheSudoPasswordPrompt() {
        SSHSession session = open();
        ExecJob exec = session.getExecJob(PASSWORD, "PW:", "Sorry, try again.");
        openJob(exec);
        assertEquals(JobStatus.FINISHED, exec.execute(SUDO_ID));
        assertEquals("root", exec.getStdOut().trim());
        session.close();
    }

    @Test
    public void endsInErrorWhenSudoRejectsThePassword() {
        SSHSession session = open();
        // Given a wrong password, the job sees the rejection text and ends in ERROR with a fixed
        // description.
        ExecJob exec = session.getExecJob("wrong-password", "PW:", "Sorry, try again.");
        openJob(exec);
        assertEquals(JobStatus.ERROR, exec.execute(SUDO_ID));
        assertEquals("Sudo password Rejected", exec.getStatusDescription());
        session.close();
    }
}
