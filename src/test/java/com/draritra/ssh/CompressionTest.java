/*
 * Starts an in-process SSH server before each test that offers only RSA host keys, one
 * Diffie-Hellman group and plain zlib, with a password check for one user. It then opens a session
 * to it and asserts that both directions negotiated zlib. The tests push command output and an scp
 * upload through the compressed streams, and the server is stopped after each test.
 */
package com.draritra.ssh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.draritra.ssh.api.SSHEngine;
import com.draritra.ssh.api.SSHSession;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.api.jobs.ExecJob;
import com.draritra.ssh.api.jobs.JobStatus;
import com.draritra.ssh.api.jobs.SNCOutputStream;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.compression.BuiltinCompressions;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * zlib compression against an Apache MINA SSHD server started here, as no OpenSSH offers plain
 * "zlib". Its commands, scp among them, run as local processes.
 */
public class CompressionTest extends TestServer {

    private SshServer fServer;
    private SSHSession fSession;

    @Before
    public void startServerAndOpen() throws Exception {
        fServer = SshServer.setUpDefaultServer();
        fServer.setHost("127.0.0.1");
        // Port 0 lets the system choose a free port; getPort() reads the one actually bound, so
        // the session can only connect after start().
        fServer.setPort(0);
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
        hostKey.setAlgorithm(KeyUtils.RSA_ALGORITHM);
        fServer.setKeyPairProvider(hostKey);
        fServer.setSignatureFactories(Collections.singletonList(BuiltinSignatures.rsa));
        // With one signature and one key exchange listed, the client has a single algorithm of
        // each kind to agree on.
        fServer.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
                Collections.singletonList(BuiltinDHFactories.dhg14), ServerBuilder.DH2KEX));
        fServer.setCompressionFactories(Collections.singletonList(BuiltinCompressions.zlib));
        // Accepts only the user and password passed to open below; any other pair fails
        // authentication.
        fServer.setPasswordAuthenticator((user, password, session) -> "mina".equals(user) && "pw".equals(password));
        // Exec requests run as local processes, so seq, sleep and scp run on this machine and
        // their files land on the local disk.
        fServer.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        fServer.start();

        fSession = fEngine.getSession();
        fSession.setBoolean("compression.zlib.supported", true);
        // The rekey setting of 1 is what the exec test counts on to cause a key exchange partway
        // through its output.
        fSession.setInt("rekey_mb", 1);
        SSHStatus status = fSession.open(new InetSocketAddress("127.0.0.1", fServer.getPort()),
                new SSHCredential("mina", "pw", null));
        // The status message is the assertion text, so a failed login reports its reason.
        assertEquals(fSession.getStatusMessage(), SSHStatus.READY, status);
        assertEquals("zlib", fSession.getState().getSendingContext().getCompression().getSSHTag());
        assertEquals("zlib", fSession.getState().getReceivingContext().getCompression().getSSHTag());
    }

    @After
    public void stopServer() throws Exception {
        fSession.close();
        fServer.stop(true);
    }

    @Test
    public void execOutputArrivesIntactAcrossAKeyExchange() {
        ExecJob exec = fSession.getExecJob();
        openJob(exec);
        // The first part, over 1 MB compressed, triggers a key exchange during the pause.
        assertEquals(exec.getStatusDescription(), JobStatus.FINISHED,
                exec.execute("seq 1 600000; sleep 3; seq 1 600000"));
        // Both runs of seq must arrive whole and in order, which shows the compression state
        // survives the key exchange.
        assertEquals(seq(600000) + seq(600000), exec.getStdOut());
    }

    @Test
    public void randomPutArrivesByteForByte() throws Exception {
        byte[] content = random(200000);
        // The server is local, so the uploaded file can be read back from disk and compared byte
        // for byte.
        Path remote = Files.createTempDirectory("zlib").resolve("random.bin");
        SNCOutputStream os = fSession.getSCPClient().put(remote.toString(), content.length);
        os.write(ByteBuffer.wrap(content));
        os.close();
        assertArrayEquals(content, Files.readAllBytes(remote));
    }
}
