/*
 * Uses the SFTP client on a writable remote folder that is also readable locally. It checks the
 * example program, streamed put and get, readFile, a failed write surfacing at close, rename and
 * remove, making, listing and removing folders, symlinks, stats and attribute encoding. A new
 * client is opened before each test and closed after it.
 */
package com.draritra.ssh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draritra.ssh.api.SFTPClient;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SFTPTest extends TestServer {

    private Path fRemote;
    private SFTPClient fClient;

    /** A folder that the test user can write. */
    @Before
    public void setUp() throws IOException {
        fRemote = writableFolder("sftp");
        fClient = open().getSFTPClient();
    }

    @After
    public void closeClient() throws IOException {
        fClient.close();
    }

    private String remote(String name) {
        return fRemote.resolve(name).toString();
    }

    @Test
    public void exampleRunsItsSequence() throws Exception {
        byte[] content = random(300000);
        Path file = Files.write(fRemote.resolve("example.txt"), content);
        // The example is expected to copy the file to /tmp/temp.txt and then delete the source,
        // and both results are asserted.
        String log = ExampleRun.run(com.draritra.ssh.examples.SFTPTest.class, "-F", file.toString(), "-L", "300000");
        assertTrue(log, log.contains("Total sessions with errors: 0"));
        assertArrayEquals(content, Files.readAllBytes(Path.of("/tmp/temp.txt")));
        assertTrue(Files.notExists(file));
    }

    @Test
    public void streamsAndReadFileCarryTheContent() throws IOException {
        byte[] content = random(500000);
        try (OutputStream out = fClient.put(remote("big.bin"))) {
            out.write(content);
        }
        assertArrayEquals(content, Files.readAllBytes(fRemote.resolve("big.bin")));
        try (InputStream in = fClient.get(remote("big.bin"))) {
            assertArrayEquals(content, in.readAllBytes());
        }
        Path local = fRemote.resolve("local.bin");
        // readFile takes the local destination first and the remote source second.
        fClient.readFile(local.toString(), remote("big.bin"));
        assertArrayEquals(content, Files.readAllBytes(local));
    }

    @Test
    public void aFailedWriteFailsTheClose() {
        assertThrowsWith("Failure", () -> {
            // Writes to /dev/full fail for lack of space. The failure shows when the try block
            // closes the stream, as a "Failure" message.
            try (OutputStream out = fClient.put("/dev/full")) {
                out.write(random(1000));
            }
        });
    }

    @Test
    public void renamesAndRemovesFiles() throws IOException {
        Files.write(fRemote.resolve("old.txt"), "x".getBytes());
        fClient.renameFile(remote("old.txt"), remote("new.txt"));
        assertTrue(Files.exists(fRemote.resolve("new.txt")));
        assertTrue(Files.notExists(fRemote.resolve("old.txt")));
        fClient.removeFile(remote("new.txt"));
        assertTrue(Files.notExists(fRemote.resolve("new.txt")));
        // A second remove of the same file reports "No such file".
        assertThrowsWith("No such file", () -> fClient.removeFile(remote("new.txt")));
    }

    @Test
    public void makesListsAndRemovesFolders() throws IOException {
        FileAttributes attributes = new FileAttributes();
        attributes.setPermissions(0750);
        fClient.makeDir(remote("dir"), attributes);
        assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(fRemote.resolve("dir"))));
        fClient.makeDir(remote("dir/sub"));
        Files.write(fRemote.resolve("dir/f.txt"), "12345".getBytes());

        Map<String, RemoteFileInfo> entries = new TreeMap<>();
        for (RemoteFileInfo info : fClient.listDir(remote("dir")))
            entries.put(info.getName(), info);
        // The TreeMap sorts the names, and the listing includes the "." and ".." entries.
        assertEquals("[., .., f.txt, sub]", entries.keySet().toString());
        assertEquals(5, entries.get("f.txt").getSize());
        // Masking with 0170000 keeps the POSIX file-type bits; 040000 means a directory, so sub is
        // listed as a folder.
        assertEquals(040000, entries.get("sub").getPermissions() & 0170000);

        // The folder still holds sub and f.txt, so removing it fails; only the empty sub can be
        // removed.
        assertThrowsWith("Failure", () -> fClient.removeDir(remote("dir")));
        fClient.removeDir(remote("dir/sub"));
        assertTrue(Files.notExists(fRemote.resolve("dir/sub")));
    }

    @Test
    public void linksAndStats() throws IOException {
        try (OutputStream out = fClient.put(remote("target.txt"))) {
            out.write(random(1000));
        }
        fClient.createSymlink(remote("link"), remote("target.txt"));
        assertTrue(Files.isSymbolicLink(fRemote.resolve("link")));
        // With true the stat follows the link and gives the target's 1000 bytes. With false it
        // stats the link itself, whose size is the length of the target path it stores.
        assertEquals(1000, fClient.getStats(remote("link"), true).getSize());
        assertEquals(remote("target.txt").length(), fClient.getStats(remote("link"), false).getSize());

        FileAttributes attributes = new FileAttributes();
        attributes.setPermissions(0604);
        attributes.addExtended("note@example.com", new byte[] { 1 });
        ByteBuffer encoded = ByteBuffer.wrap(attributes.encode());
        // The SFTP attribute flags are 0x4 for permissions plus 0x80000000 for extended pairs.
        // Having nothing left in the buffer shows the decoder read the whole encoding.
        assertEquals(0x80000004, new FileAttributes(encoded).getFlags());
        assertFalse(encoded.hasRemaining());
        fClient.setStats(remote("target.txt"), attributes);
        // Only the permission bits are compared, since getPermissions also carries the file-type
        // bits.
        assertEquals(0604, fClient.getStats(remote("target.txt"), true).getPermissions() & 0777);
        assertThrowsWith("No such file", () -> fClient.getStats(remote("missing"), true));
    }
}
