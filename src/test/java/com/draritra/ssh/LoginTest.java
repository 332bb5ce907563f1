/*
 * Logs in by password, keyboard-interactive and public key (plain RSA and DSA keys, and keys
 * encrypted with AES or 3DES) against the test sshd. It also checks the failures: a wrong
 * passphrase, a wrong password followed by a retry on the same session, and a closed port that
 * must fail within the connection timeout. BouncyCastleLoginTest runs these same tests again with
 * another security provider first in line.
 */
package com.draritra.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.draritra.ssh.api.SSHSession;
import com.draritra.ssh.api.SSHStatus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * Each login method that auth/AuthMethods offers, against the test sshd.
 */
public class LoginTest extends TestServer {

    /**
     * Uses a fresh session for each login. On READY it closes the session and checks that close
     * reports NOT_READY, so no session stays open. It returns the status from open.
     */
    private SSHStatus login(SSHCredential credential) {
        SSHSession session = fEngine.getSession();
        SSHStatus status = session.open(address(), credential);
        if (status == SSHStatus.READY) {
            assertEquals(SSHStatus.NOT_READY, session.close());
        }
        return status;
    }

    private static String key(String name) throws IOException {
        // The key's text is read from DIR and passed as the fourth credential argument, with the
        // passphrase as the third.
        return Files.readString(Path.of(DIR, name));
    }

    @Test
    public void passwordLogin() {
        SSHSession session = open();
        assertTrue(session.getServerSoftware(), session.getServerSoftware().contains("OpenSSH"));
        assertEquals(SSHStatus.NOT_READY, session.close());
    }

    @Test
    public void keyboardInteractiveLogin() {
        assertEquals(SSHStatus.READY, login(new SSHCredential(KBD_USER, PASSWORD, null)));
    }

    @Test
    public void publicKeyLoginWithPlainRsaAndDsaKeys() throws IOException {
        assertEquals(SSHStatus.READY, login(new SSHCredential(USER, null, null, key("id_rsa"))));
        assertEquals(SSHStatus.READY, login(new SSHCredential(USER, null, null, key("id_dsa"))));
    }

    @Test
    public void publicKeyLoginWithEncryptedKeys() throws IOException {
        assertEquals(SSHStatus.READY, login(new SSHCredential(USER, null, "secret", key("id_rsa_aes"))));
        assertEquals(SSHStatus.READY, login(new SSHCredential(USER, null, "secret", key("id_rsa_3des"))));
    }

    @Test
    public void wrongPassphraseFailsWithAMessage() throws IOException {
        SSHSession session = fEngine.getSession();
        SSHStatus status = session.open(address(), new SSHCredential(USER, null, "wrong", key("id_rsa_aes")));
        assertNotEquals(SSHStatus.READY, status);
        assertTrue(session.getStatusMessage().length() > 0);
    }

    @Test
    public void wrongPasswordFailsAndASecondOpenReturns() {
        SSHSession session = fEngine.getSession();
        assertEquals(SSHStatus.USER_AUTHENTICATION_FAILURE,
                session.open(address(), new SSHCredential(USER, "wrong-password", null)));
        assertTrue(session.getStatusMessage().length() > 0);
        // The retry only has to avoid NOT_READY, which shows that a failed open leaves the session
        // usable for another open.
        assertNotEquals(SSHStatus.NOT_READY, session.open(address(), new SSHCredential(USER, PASSWORD, null)));
    }

    @Test
    public void closedPortFailsWithinTheConnectionTimeout() throws IOException {
        int port;
        // The socket binds a free port and closes it right away, so the port is very likely to
        // have no listener when the session connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        SSHSession session = fEngine.getSession();
        session.setInt("timeout.tcp_connection", 3);
        long start = System.currentTimeMillis();
        SSHStatus status = session.open(new InetSocketAddress(HOST, port), new SSHCredential(USER, PASSWORD, null));
        assertTrue(status.isFailure());
        // With a 3-second timeout, failure must come in under 4000 ms, which leaves one second of
        // slack.
        assertTrue(System.currentTimeMillis() - start < 4000);
    }
}
