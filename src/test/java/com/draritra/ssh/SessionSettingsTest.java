package com.draritra.ssh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draritra.ssh.api.InjectedSSHError;
import com.draritra.ssh.api.SSHSession;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.api.jobs.ExecJob;
import com.draritra.ssh.api.jobs.JobStatus;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * Settings, rekeying, keep-alive, error injection and the deferred log.
 */
public class SessionSettingsTest extends TestServer {

    @Test
    public void everyListedPropertyCanBeReadAndSet() {
        SSHSession session = fEngine.getSession();
        for (String name : session.listIntegerProperties()) {
            assertTrue(name, session.exists(name));
            int value = session.getInt(name);
            assertNotEquals(name, Integer.MIN_VALUE, value);
            session.setInt(name, value + 1);
            assertEquals(name, value + 1, session.getInt(name));
        }
        for (String name : session.listBooleanProperties()) {
            boolean value = session.getBoolean(name);
            session.setBoolean(name, !value);
            assertEquals(name, !value, session.getBoolean(name));
        }
        assertEquals(session.listIntegerProperties().size() + session.listBooleanProperties().size(),
                session.listAllProperties().size());
        assertTrue(session.listBooleanProperties().contains("compression.zlib@openssh.com.supported"));
    }

    @Test
    public void turningTheCtrCiphersOffChoosesACbcCipher() {
        SSHSession session = fEngine.getSession();
        for (String cipher : new String[] { "aes128-ctr", "aes192-ctr", "aes256-ctr", "3des-ctr" })
            session.setBoolean("cipher." + cipher + ".supported", false);
        open(session);
        assertEquals("aes128-cbc", session.getState().getSendingContext().getCipher().getSSHTag());
        session.close();
    }

    @Test
    public void transferCompletesAcrossKeyExchanges() throws Exception {
        AtomicInteger keyExchanges = new AtomicInteger();
        Handler counter = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getMessage().contains("Sending packet") && record.getMessage().contains("NEWKEYS"))
                    keyExchanges.incrementAndGet();
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("glide").addHandler(counter);
        try {
            byte[] content = random(24 * 1024 * 1024);
            Path remote = Files.write(writableFolder("rekey").resolve("big.bin"), content);
            SSHSession session = fEngine.getSession();
            session.setInt("rekey_mb", 1);
            session.setDebugLogging();
            open(session);
            try (InputStream in = session.getSCPClient().get(remote.toString())) {
                assertArrayEquals(content, in.readAllBytes());
            }
            session.close();
            assertTrue("key exchanges: " + keyExchanges.get(), keyExchanges.get() >= 3);
        } finally {
            Logger.getLogger("glide").removeHandler(counter);
        }
    }

    @Test
    public void idleSessionStillRunsACommand() throws InterruptedException {
        SSHSession session = fEngine.getSession();
        session.setInt("rekey_secs", 2);
        session.setInt("inactivity_seconds.max", 2);
        open(session);
        Thread.sleep(6000);
        ExecJob exec = session.getExecJob();
        openJob(exec);
        assertEquals(JobStatus.FINISHED, exec.execute("echo alive"));
        assertEquals("alive\n", exec.getStdOut());
        session.close();
    }

    @Test
    public void injectedErrors() {
        assertNull(InjectedSSHError.get("no_such_error"));
        SSHSession session = fEngine.getSession();
        session.setErrorInjector(InjectedSSHError.get("tcp_connect_error"));
        assertEquals(SSHStatus.TCP_CONNECTION_FAILURE, session.open(address(), new SSHCredential(USER, PASSWORD, null)));
        assertTrue(session.getStatusMessage(), session.getStatusMessage().contains("Injected TCP connection error"));

        session = fEngine.getSession();
        session.setErrorInjector(InjectedSSHError.get("packet_read_error"));
        assertEquals(SSHStatus.SSH_PROTOCOL_FAILURE, session.open(address(), new SSHCredential(USER, PASSWORD, null)));
    }

    @Test
    public void deferredLogKeepsTheStepsAtTheChosenLevel() {
        SSHSession session = fEngine.getSession();
        session.setDeferredLogging(true);
        session.setDebugLogging();
        open(session);
        String log = session.getDeferredLog();
        assertTrue(log, log.contains("KEXINIT"));
        assertTrue(log, log.contains("<PASSWORD REDACTED FOR SECURITY>"));
        assertFalse(log, log.contains(PASSWORD));
        StringBuilder passwordHex = new StringBuilder();
        for (char c : PASSWORD.toCharArray())
            passwordHex.append(String.format("%02x ", (int) c));
        assertFalse(log, log.contains(passwordHex.toString().trim()));
        session.close();

        session = fEngine.getSession();
        session.setDeferredLogging(true);
        session.setWarningLogging();
        open(session);
        assertFalse(session.getDeferredLog().contains("KEXINIT"));
        session.close();
    }
}
