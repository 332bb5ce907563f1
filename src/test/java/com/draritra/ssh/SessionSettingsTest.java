/*
 * Checks session settings and behaviour against the test sshd: every listed property can be read
 * and set, and disabling CTR ciphers leads to a CBC choice. It also checks that transfers survive
 * repeated key exchanges, that an idle session stays usable, that injected errors give the
 * matching failure status, and that the deferred log is filtered by level and hides the password.
 * Plain unit checks cover duplicate expectations in SSHExpectedMsgs and how received request
 * packets print.
 */
package com.draritra.ssh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.draritra.ssh.api.InjectedSSHError;
import com.draritra.ssh.api.SSHSession;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.api.jobs.ExecJob;
import com.draritra.ssh.api.jobs.JobStatus;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.exceptions.AlreadyExpectedException;
import com.draritra.ssh.msgs.UnexpectedMsg;
import com.draritra.ssh.packets.CHANNEL_REQUEST;
import com.draritra.ssh.packets.REQUEST_SUCCESS;

import java.io.InputStream;
import java.nio.ByteBuffer;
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
            // Integer.MIN_VALUE is treated as a value that no listed property may hold.
            assertNotEquals(name, Integer.MIN_VALUE, value);
            session.setInt(name, value + 1);
            // Each value is raised by 1 and read back, which shows that the setter stores exactly
            // what it is given.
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
        // With every CTR cipher disabled, the sending cipher negotiated is expected to be
        // aes128-cbc.
        assertEquals("aes128-cbc", session.getState().getSendingContext().getCipher().getSSHTag());
        session.close();
    }

    @Test
    public void transferCompletesAcrossKeyExchanges() throws Exception {
        AtomicInteger keyExchanges = new AtomicInteger();
        // Counts debug records that log a NEWKEYS packet being sent, about one for each key
        // exchange the client completes, the first included.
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
        // The handler sits on the shared "glide" logger and is removed in finally, so it cannot
        // count records from other tests.
        Logger.getLogger("glide").addHandler(counter);
        try {
            byte[] content = random(24 * 1024 * 1024);
            Path remote = Files.write(writableFolder("rekey").resolve("big.bin"), content);
            SSHSession session = fEngine.getSession();
            session.setInt("rekey_mb", 1);
            // Debug logging is needed here, or the NEWKEYS records the handler counts would not be
            // published.
            session.setDebugLogging();
            open(session);
            try (InputStream in = session.getSCPClient().get(remote.toString())) {
                assertArrayEquals(content, in.readAllBytes());
            }
            session.close();
            // A 24 MB download with a rekey setting of 1 should cause many key exchanges; at least
            // 3 is a loose lower bound.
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
        // Six seconds of sleep spans several of the 2-second rekey and inactivity periods, and a
        // command must still run afterwards.
        Thread.sleep(6000);
        ExecJob exec = session.getExecJob();
        openJob(exec);
        assertEquals(JobStatus.FINISHED, exec.execute("echo alive"));
        assertEquals("alive\n", exec.getStdOut());
        session.close();
    }

    @Test
    public void injectedErrors() {
        // An unknown name gives null instead of an injector.
        assertNull(InjectedSSHError.get("no_such_error"));
        SSHSession session = fEngine.getSession();
        session.setErrorInjector(InjectedSSHError.get("tcp_connect_error"));
        assertEquals(SSHStatus.TCP_CONNECTION_FAILURE, session.open(address(), new SSHCredential(USER, PASSWORD, null)));
        assertTrue(session.getStatusMessage(), session.getStatusMessage().contains("Injected TCP connection error"));

        session = fEngine.getSession();
        session.setErrorInjector(InjectedSSHError.get("packet_read_error"));
        // The packet_read_error injector makes the same login fail as a protocol failure rather
        // than a TCP failure.
        assertEquals(SSHStatus.SSH_PROTOCOL_FAILURE, session.open(address(), new SSHCredential(USER, PASSWORD, null)));
    }

    @Test
    public void deferredLogKeepsTheStepsAtTheChosenLevel() {
        SSHSession session = fEngine.getSession();
        session.setDeferredLogging(true);
        session.setDebugLogging();
        open(session);
        String log = session.getDeferredLog();
        // At debug level the deferred log holds the key exchange steps. The password appears only
        // as the redaction marker, neither as plain text nor as a hex dump.
        assertTrue(log, log.contains("KEXINIT"));
        assertTrue(log, log.contains("<PASSWORD REDACTED FOR SECURITY>"));
        assertFalse(log, log.contains(PASSWORD));
        StringBuilder passwordHex = new StringBuilder();
        for (char c : PASSWORD.toCharArray())
            passwordHex.append(String.format("%02x ", (int) c));
        assertFalse(log, log.contains(passwordHex.toString().trim()));
        ByteBuffer data = ByteBuffer.wrap("as logged".getBytes());
        session.getState().getLogger().debug("Data: ", data);
        // The buffer is changed and its position moved after logging, yet the log still shows "as
        // logged", so the logger took the bytes when debug was called.
        data.put(0, (byte) 'A').position(3);
        assertTrue(session.getDeferredLog().contains("As ASCII: as logged"));
        session.close();

        session = fEngine.getSession();
        session.setDeferredLogging(true);
        session.setWarningLogging();
        open(session);
        // At warning level the key exchange steps are left out of the deferred log.
        assertFalse(session.getDeferredLog().contains("KEXINIT"));
        session.close();
    }

    @Test
    public void aTypeAlreadyExpectedOneOfIsRefused() throws Exception {
        SSHSessionState state = fEngine.getSession().getState();
        UnexpectedMsg msg = new UnexpectedMsg(state);
        SSHExpectedMsgs expected = state.getExpected();
        expected.expectOneOf(msg, 60000, "first", ESSHPacketType.KEXINIT);
        // KEXINIT is already expected by the same message, so a second expectOneOf that includes
        // it throws. doNotExpect then clears the first expectation.
        assertThrows(AlreadyExpectedException.class,
                () -> expected.expectOneOf(msg, 60000, "second", ESSHPacketType.SERVICE_ACCEPT, ESSHPacketType.KEXINIT));
        expected.doNotExpect(msg, ESSHPacketType.KEXINIT);
    }

    @Test
    public void receivedRequestsPrintTheirData() {
        // The first byte is the SSH message number, 81 for REQUEST_SUCCESS; the 3 bytes after it
        // are reported as response data.
        REQUEST_SUCCESS success = new REQUEST_SUCCESS(ByteBuffer.wrap(new byte[] { 81, 1, 2, 3 }));
        assertEquals("REQUEST_SUCCESS with 3 bytes of response-specific data", success.toString());
        // After message number 98 come the channel 7 as four bytes, a one-byte string "x" with a
        // four-byte length, want-reply 0, and 2 trailing bytes of type-specific data.
        CHANNEL_REQUEST request = new CHANNEL_REQUEST(ByteBuffer.wrap(new byte[] { 98, 0, 0, 0, 7, 0, 0, 0, 1, 'x', 0, 9, 9 }));
        assertEquals("CHANNEL_REQUEST(7) type: x, want reply: false, type-specific data: 2 bytes", request.toString());
    }
}
