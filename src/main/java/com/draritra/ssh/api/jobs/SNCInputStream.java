/*
 * Base for input streams that receive data in chunks. Subclasses fill fBuffer through
 * readByteBuffer, and the byte-wise read drains it, fetching a new chunk when it is empty and
 * returning -1 when reading has finished or no chunk is left.
 */
package com.draritra.ssh.api.jobs;

import com.draritra.ssh.util.FileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public abstract class SNCInputStream extends InputStream {

    protected ByteBuffer fBuffer = null;

    public SNCInputStream(int bufferSize) {
        fBuffer = ByteBuffer.allocate(bufferSize);
    }

    public abstract ByteBuffer readByteBuffer() throws IOException;
    protected abstract boolean isBufferEmpty();
    protected boolean isReadFinished() {
        return false;
    }

    @Override
    public int read() throws IOException {
        if(isReadFinished()) {
            return -1;
        }
        if(isBufferEmpty()) {
            if(readByteBuffer() == null) {
                return -1;
            }
        }
        // Masking maps the signed byte to 0..255, so the byte -1 comes back as 255 rather than the
        // end-of-stream value.
        return fBuffer.get() & 0xff;
    }

    public interface IHasFileInfo {
        FileInfo getFileInfo();
    }
}
