/*
 * Runs scp between a remote folder the test user can write and a local temporary folder. It gets
 * files, streams and a folder tree, and puts files and streams with given modes, an empty file and
 * the sub-second modified time. It also checks missing files and runs the two file example
 * programs. The server is on this machine, so every result is checked by reading the remote path
 * directly with Files.
 */
package com.draritra.ssh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.draritra.ssh.api.SCPClient;
import com.draritra.ssh.api.SSHSession;
import com.draritra.ssh.api.jobs.JobStatus;
import com.draritra.ssh.api.jobs.PutFileJob;
import com.draritra.ssh.api.jobs.SNCOutputStream;
import com.draritra.ssh.examples.FileGetTest;
import com.draritra.ssh.examples.FileTransferTest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Before;
import org.junit.Test;

public class SCPTest extends TestServer {

    private Path fRemote;
    private Path fLocal;
    private SSHSession fSession;
    private SCPClient fClient;

    /** A folder that the test user can write, and a local one for what is fetched. */
    @Before
    public void setUp() throws IOException {
        fRemote = writableFolder("scp-remote");
        fLocal = Files.createTempDirectory("scp-local");
        fSession = open();
        // Each test opens its own session and scp client in setUp.
        fClient = fSession.getSCPClient();
    }

    @Test
    public void getsAFileAndAStream() throws IOException {
        byte[] content = random(100000);
        Path remote = Files.write(fRemote.resolve("file.bin"), content);
        // The boolean argument is true here, for a single file, and false in the folder test
        // below.
        fClient.get(fLocal.toString(), remote.toString(), true);
        assertArrayEquals(content, Files.readAllBytes(fLocal.resolve("file.bin")));
        try (InputStream in = fClient.get(remote.toString())) {
            assertArrayEquals(content, in.readAllBytes());
        }
    }

    @Test
    public void getsAFolderWithASubfolder() throws IOException {
        Path dir = Files.createDirectories(fRemote.resolve("dir/sub"));
        Files.write(fRemote.resolve("dir/a.txt"), "a".getBytes());
        Files.write(dir.resolve("b.bin"), random(40000));
        Files.write(fRemote.resolve("dir/c.txt"), "c".getBytes());
        fClient.get(fLocal.toString(), fRemote.resolve("dir").toString(), false);
        assertArrayEquals("a".getBytes(), Files.readAllBytes(fLocal.resolve("dir/a.txt")));
        // The expected bytes come from a second call to random(40000), so the check relies on that
        // helper returning the same bytes each time.
        assertArrayEquals(random(40000), Files.readAllBytes(fLocal.resolve("dir/sub/b.bin")));
        assertArrayEquals("c".getBytes(), Files.readAllBytes(fLocal.resolve("dir/c.txt")));
    }

    @Test
    public void putsAFileAndAStreamWithTheirModes() throws IOException {
        byte[] content = random(70000);
        Path local = Files.write(fLocal.resolve("up.bin"), content);
        Path remote = fRemote.resolve("up.bin");
        // The octal modes map to permission strings: 0600 is rw------- and 0640 is rw-r-----.
        fClient.put(local.toString(), remote.toString(), 0600);
        assertArrayEquals(content, Files.readAllBytes(remote));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(remote)));

        Path streamed = fRemote.resolve("streamed.bin");
        SNCOutputStream os = fClient.put(streamed.toString(), content.length, 0640);
        os.write(ByteBuffer.wrap(content));
        os.close();
        assertArrayEquals(content, Files.readAllBytes(streamed));
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(streamed)));
    }

    @Test
    public void putsAnEmptyFileThatTheServerAccepts() throws IOException {
        Path local = Files.write(fLocal.resolve("empty"), new byte[0]);
        PutFileJob job = fSession.getPutFileJob();
        openJob(job);
        assertEquals(JobStatus.FINISHED, job.put(local.toString(), fRemote.resolve("empty").toString(), 0600));
        // The stderr text is the assertion message, so a rejected empty upload shows the server's
        // complaint.
        assertEquals(job.getStdErr(), 0, job.getExitStatus());
        assertEquals(0, Files.size(fRemote.resolve("empty")));
    }

    @Test
    public void putKeepsTheSubSecondModifiedTime() throws IOException {
        Path remote = fRemote.resolve("timed.txt");
        // A single upload can land on a whole second by chance and look truncated, so up to five
        // tries are made. The first one whose millisecond part is 2 or more passes; for example, a
        // time ending in .457 gives 457.
        for (int i = 0; i < 5; i++) {
            SNCOutputStream os = fClient.put(remote.toString(), 1);
            os.write(ByteBuffer.wrap(new byte[] { 'x' }));
            os.close();
            if (Files.getLastModifiedTime(remote).toMillis() % 1000 >= 2)
                return;
        }
        fail("The modified time lost its milliseconds: " + Files.getLastModifiedTime(remote));
    }

    @Test
    public void missingRemoteFileThrows() {
        String missing = fRemote.resolve("missing").toString();
        // Both the stream get and the get into a folder must throw with "No such file" in the
        // message.
        assertThrowsWith("No such file", () -> fClient.get(missing));
        assertThrowsWith("No such file", () -> fClient.get(fLocal.toString(), missing, true));
    }

    @Test
    public void fileExamplesEndWithoutErrors() throws Exception {
        byte[] content = random(100000);
        String a = Files.write(fRemote.resolve("a.bin"), content).toString();
        String b = Files.write(fRemote.resolve("b.bin"), content).toString();
        // ExampleRun adds the test login before these arguments; -F names each file and -L gives
        // the length.
        String log = ExampleRun.run(FileGetTest.class, "-F", a, "-F", b, "-L", "100000");
        assertTrue(log, log.contains("Total sessions with errors: 0"));

        log = ExampleRun.run(FileTransferTest.class, "-F", fRemote.resolve("t1").toString(), "-F",
                fRemote.resolve("t2").toString(), "-L", "250000");
        assertTrue(log, log.contains("Total sessions with errors: 0"));
        // t1 must hold exactly 250000 bytes, the length passed with -L.
        assertEquals(250000, Files.size(fRemote.resolve("t1")));
    }
}
