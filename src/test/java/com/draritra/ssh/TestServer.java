package com.draritra.ssh;

import com.draritra.ssh.api.SSHEngine;
import com.draritra.ssh.api.SSHSession;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.api.jobs.AJob;
import com.draritra.ssh.api.jobs.JobStatus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Random;

import org.junit.After;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.Timeout;

/**
 * The test sshd that .ci/sshd starts, read from system properties or the environment, and a
 * base for tests that open sessions on one engine, shut down after each test.
 */
public abstract class TestServer {

    public static final String HOST = setting("ssh.test.host", "SSH_TEST_HOST", "127.0.0.1");
    public static final int PORT = Integer.parseInt(setting("ssh.test.port", "SSH_TEST_PORT", "2222"));
    public static final String USER = setting("ssh.test.user", "SSH_TEST_USER", "sshtest");
    public static final String PASSWORD = setting("ssh.test.password", "SSH_TEST_PASSWORD", "sshtest-pw");
    public static final String KBD_USER = setting("ssh.test.kbd_user", "SSH_TEST_KBD_USER", "sshkbd");
    public static final String DIR = setting("ssh.test.dir", "SSH_TEST_DIR", "/tmp/sshtest");

    @Rule
    public Timeout fTimeout = Timeout.seconds(180);

    protected SSHEngine fEngine = new SSHEngine(false);

    static String setting(String property, String env, String fallback) {
        String value = System.getProperty(property, System.getenv(env));
        return value == null || value.isEmpty() ? fallback : value;
    }

    public static InetSocketAddress address() {
        return new InetSocketAddress(HOST, PORT);
    }

    /** A session of the test user, opened with the password; the test fails unless it is READY. */
    protected SSHSession open() {
        return open(fEngine.getSession());
    }

    /** Opens a session, set up beforehand, as the test user with the password; the test fails unless it is READY. */
    protected static SSHSession open(SSHSession session) {
        SSHStatus status = session.open(address(), new SSHCredential(USER, PASSWORD, null));
        Assert.assertEquals(session.getStatusMessage(), SSHStatus.READY, status);
        return session;
    }

    /** A new folder that the test user can write. */
    protected static Path writableFolder(String prefix) throws IOException {
        Path folder = Files.createTempDirectory(prefix);
        Files.setPosixFilePermissions(folder, PosixFilePermissions.fromString("rwxrwxrwx"));
        return folder;
    }

    /** Random bytes, the same for the same length. */
    protected static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    /** What "seq 1 last" prints. */
    protected static String seq(int last) {
        StringBuilder lines = new StringBuilder();
        for (int i = 1; i <= last; i++)
            lines.append(i).append('\n');
        return lines.toString();
    }

    /** Fails unless the action throws an IOException whose message holds the text. */
    protected static void assertThrowsWith(String text, ThrowingRunnable action) {
        IOException e = Assert.assertThrows(IOException.class, action);
        Assert.assertTrue(e.getMessage(), e.getMessage().contains(text));
    }

    /** Opens the job's channel and waits until it settles; the test fails unless it is OPENED. */
    protected static void openJob(AJob job) {
        JobStatus status = job.open();
        while (status == JobStatus.WORKING) {
            status = job.waitForChangedStatus(JobStatus.WORKING);
        }
        Assert.assertEquals(job.getStatusDescription(), JobStatus.OPENED, status);
    }

    @After
    public void shutdownEngine() {
        fEngine.shutdown();
    }
}
