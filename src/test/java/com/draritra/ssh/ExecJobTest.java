package com.draritra.ssh;

import static org.junit.Assert.assertEquals;

import com.draritra.ssh.api.SSHSession;
import com.draritra.ssh.api.jobs.ExecJob;
import com.draritra.ssh.api.jobs.JobStatus;

import org.junit.Test;

public class ExecJobTest extends TestServer {

    @Test
    public void executesACommandAndReturnsItsOutputAndExitStatus() {
        SSHSession session = open();
        ExecJob exec = session.getExecJob();
        openJob(exec);
        assertEquals(JobStatus.FINISHED, exec.execute("echo out; echo err >&2; exit 3"));
        assertEquals("out\n", exec.getStdOut());
        assertEquals("err\nExit status: 3\n", exec.getStdErr());
        assertEquals(3, exec.getExitStatus());
        session.close();
    }
}
