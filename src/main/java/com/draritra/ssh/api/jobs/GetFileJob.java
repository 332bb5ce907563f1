/*
 * Copies a remote file or directory through a file channel, either to a local folder in one
 * blocking call or as a stream. onDataReceived only queues incoming packets. The stream's
 * readByteBuffer pulls them through getData into its buffer, splits a packet that overflows and
 * pushes the rest back to the front of the queue, and frees window only for the bytes it takes.
 * Stderr is decoded immediately, and file info is stored when it arrives; the stream needs that
 * info to know the file length. Closing the stream waits for a final status and then closes the
 * job.
 */
package com.draritra.ssh.api.jobs;

import com.draritra.ssh.SSHProtocolEngine;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.channels.GetFileChannel;
import com.draritra.ssh.msgs.GetFileMsg;
import com.draritra.ssh.msgs.OpenGetFileChannelMsg;
import com.draritra.ssh.util.Bytes;
import com.draritra.ssh.util.FileInfo;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class GetFileJob extends AJob {
	private LinkedBlockingDeque<byte[]> fQueueIn;
	private FileInfo			fFileInfo;
	/**
	 * Each wait for data blocks at most one minute before the status and the queue are checked
	 * again.
	 */
	private static long			GET_DATA_TIMEOUT_MINUTES = 1;
	
	public GetFileJob(SSHSessionState connection, SSHProtocolEngine engine) {
		super(connection, engine);
		fQueueIn = new LinkedBlockingDeque<byte[]>();
	}

	@Override
	public JobStatus open() {
		//open session channel
		OpenGetFileChannelMsg msg = new OpenGetFileChannelMsg(fState, this);
		fEngine.post(msg);
		fStatus = JobStatus.WORKING;
		
		return waitForChangedStatus(JobStatus.WORKING);
	}

	public JobStatus get(String localFolderPath, String remotePath, boolean isFile) throws IOException {
		// A null or blank folder means the current directory.
		if(localFolderPath==null||localFolderPath.trim().equals("")){
			localFolderPath ="."; //current directory is used instead
		}
		File localDir = new File(localFolderPath);
		// A directory get needs an existing local directory; a single-file get skips this check.
		if(!isFile && !(localDir.exists()&&localDir.isDirectory())){
			throw new IOException(localFolderPath + " is not a directory");
		}
		GetFileMsg msg = new GetFileMsg(fState, this, new FileInfo(remotePath, isFile), localDir);
		fEngine.post(msg);
		fStatus = JobStatus.WORKING;
		
		waitForFinalStatus();
		
		return fStatus;
	}
	
	public SNCInputStream get(String remoteFile) throws IOException {
		GetFileMsg msg = new GetFileMsg(fState, this, new FileInfo(remoteFile, true));
		fEngine.post(msg);
		fStatus = JobStatus.WORKING;
		// Waits while the status is still WORKING.
		waitForChangedStatus(fStatus);
		if (fStatus == JobStatus.ERROR) {
			// The description is lowercased to compare it with the channel's lowercase error texts
			// and choose the exception message.
			String desc = getStatusDescription().toLowerCase();
			if (desc.contains(GetFileChannel.ERROR_NO_SUCH_FILE_OR_DIRECTORY_LOWER_CASE)) {
				throw new IOException("No such file or directory reading remote path " + remoteFile);
			} else if (desc.contains(GetFileChannel.ERROR_PERMISSION_DENIED_LOWER_CASE)) {
				throw new IOException("Permission denied reading remote path " + remoteFile);
			} else {
				throw new IOException("Error reading remote path '" + remoteFile + "': " + getStatusDescription());
			}
		}
		return new SCPInputStream();
	}

	private void getData(ByteBuffer data)  {
		// Fills until the buffer is full, the status leaves DATA_TRANSFER, or the queue is still
		// empty after a timed wait.
		while (fStatus==JobStatus.DATA_TRANSFER && data.hasRemaining()) {
	    	  while (fStatus==JobStatus.DATA_TRANSFER && fQueueIn.peek() == null) {
	    		  //block waiting for more data
	    		  processMessage(GET_DATA_TIMEOUT_MINUTES, TimeUnit.MINUTES);
	    	  }
	    	  byte[] dataIn = null;
	    	  // If a timeout leaves the queue empty, the loop stops with a partly filled buffer.
	    	  if ((dataIn = fQueueIn.poll()) == null)
	    		  break; //terminate the loop;
	    	  
	    	  int split = data.remaining();
	    	  // Splits at the room left in the buffer; for example, a 100-byte packet with 60
	    	  // bytes of room puts the first part into the buffer, and any remainder goes back to
	    	  // the front so order is kept.
	    	  byte[][] arrays = Bytes.split(dataIn, split);
	    	  data.put(arrays[0]);
	    	  if (arrays[1] != null) {
	    		  fQueueIn.offerFirst(arrays[1]);
	    	  }
	      }
		
		// The buffer is cleared before this call, so position equals the bytes copied; packets
		// still queued free no window yet.
		if(data.position()>0){ windowFreed(data.position());}

	}

	@Override
	public void onDataReceived(byte[] data) {
		// No window is freed here; that happens only when getData copies the bytes out.
		fQueueIn.offer(data);
	}

	@Override
	public void onExtendedDataReceived(byte[] data) {
		String str = Bytes.decodeUTF8String(ByteBuffer.wrap(data));
		fStdErr.append(str);
		// Stderr text is consumed at once, so its window is freed immediately.
		windowFreed(data.length);
	}
	
	@Override
	public void onFileInfoReceived(FileInfo fileInfo) {
		fFileInfo = fileInfo;
	}

	public String getStdErr() {
		return fStdErr.toString();
	}
	
	public long getExitStatus() {
		return fExitStatus;
	}

	public class SCPInputStream extends SNCInputStream implements SNCInputStream.IHasFileInfo {
	
		private long fFileLength;
		private long fBytesRead;

		public SCPInputStream() {
			super(BUFFER_SIZE);
			// -1 means no file info was received, and readByteBuffer then throws.
			fFileLength = -1;
			fBytesRead = 0;
			if (fFileInfo != null)
				fFileLength = fFileInfo.getLength();
		}

		@Override
		protected boolean isBufferEmpty() {
			// Empty before the first read or once all buffered bytes are consumed.
			if (fBytesRead == 0 || (! fBuffer.hasRemaining()))
				return true;
			return false;
		}
		
		@Override
		public ByteBuffer readByteBuffer() throws IOException {
			if (fFileLength == -1)
				throw new IOException("File length not found. Never received notification about file info.");
			// Returns null as end of file once the full length has been read.
			if (fBytesRead >= fFileLength)
				return null;
			
			//return remaining buffered data first
			if (fBytesRead != 0 && fBuffer.hasRemaining())
				return fBuffer;

			//there is no more data in the buffer
			fBuffer.clear();
			// The limit is the smaller of the bytes left and BUFFER_SIZE; for example, with 5000
			// bytes left and a larger BUFFER_SIZE it is 5000, so no more than the file is read.
			fBuffer.limit((int) Math.min(fFileLength - fBytesRead, BUFFER_SIZE));
			getData(fBuffer);
			// No bytes means the status left DATA_TRANSFER or the wait timed out with nothing
			// queued.
			if (fBuffer.position() <= 0) {
				throw new IOException("Could not perform getNext. Exited with following status: " + getStatusDescription());
			}
			fBytesRead += fBuffer.position();
			fBuffer.flip();
			return fBuffer;
		}

		@Override
		public FileInfo getFileInfo() {
		    
			return fFileInfo;
		}

		@Override
		public void close() throws IOException {
			super.close();
			// Waits for the channel to reach a final status before the job posts its own close.
			waitForFinalStatus();
		    GetFileJob.this.close();
		}
	}

}
