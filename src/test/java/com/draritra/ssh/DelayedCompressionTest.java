/*
 * Opens one session with delayed zlib and a rekey setting of 1, checks that both directions
 * negotiated it, then runs an exec, an scp upload and an scp download in that session. A second
 * test checks that ByteBufferOutputStream accepts writes that fill its buffer exactly.
 */
package com.draritra.ssh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.draritra.ssh.api.SSHSession;
import com.draritra.ssh.api.jobs.ExecJob;
import com.draritra.ssh.api.jobs.JobStatus;
import com.draritra.ssh.api.jobs.SNCOutputStream;
import com.draritra.ssh.util.ByteBufferOutputStream;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * zlib@openssh.com against the test sshd: zlib that starts once the user is authenticated.
 */
public class DelayedCompressionTest extends TestServer {

    @Test
    public void execPutAndGetAcrossKeyExchanges() throws Exception {
        SSHSession session = fEngine.getSession();
        session.setBoolean("compression.zlib@openssh.com.supported", true);
        session.setInt("rekey_mb", 1);
        open(session);
        assertEquals("zlib@openssh.com", session.getState().getSendingContext().getCompression().getSSHTag());
        assertEquals("zlib@openssh.com", session.getState().getReceivingContext().getCompression().getSSHTag());

        ExecJob exec = session.getExecJob();
        openJob(exec);
        assertEquals(exec.getStatusDescription(), JobStatus.FINISHED, exec.execute("seq 1 60000"));
        assertEquals(seq(60000), exec.getStdOut());

        // 3,000,000 bytes is several times the rekey setting, so the upload and the download each
        // cross key exchanges while compression is active.
        byte[] content = random(3000000);
        Path remote = writableFolder("delayed").resolve("random.bin");
        SNCOutputStream os = session.getSCPClient().put(remote.toString(), content.length);
        os.write(ByteBuffer.wrap(content));
        os.close();
        assertArrayEquals(content, Files.readAllBytes(remote));
        try (InputStream in = session.getSCPClient().get(remote.toString())) {
            assertArrayEquals(content, in.readAllBytes());
        }
        session.close();
    }

    @Test
    public void sendingBufferTakesWritesThatFillItExactly() throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(5);
        // Each slice has exactly the room its write needs, and all three share the backing array.
        // The middle write takes 2 bytes from offset 1 of {0, 3, 4}, placing 3 and 4 at indexes 2
        // and 3.
        new ByteBufferOutputStream(buffer.slice(0, 2)).write(new byte[] { 1, 2 });
        new ByteBufferOutputStream(buffer.slice(2, 2)).write(new byte[] { 0, 3, 4 }, 1, 2);
        new ByteBufferOutputStream(buffer.slice(4, 1)).write(5);
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, buffer.array());
    }
}
