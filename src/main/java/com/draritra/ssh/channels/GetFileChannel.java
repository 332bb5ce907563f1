package com.draritra.ssh.channels;

import com.draritra.ssh.api.jobs.AJob;
import com.draritra.ssh.api.jobs.JobStatus;
import com.draritra.ssh.api.msgs.JobDataMsg;
import com.draritra.ssh.api.msgs.JobFileInfoMsg;
import com.draritra.ssh.api.msgs.JobStatusMsg;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.util.Bytes;
import com.draritra.ssh.util.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Client channel for scp file download.
 *
 */
public class GetFileChannel extends SessionChannel {
	
	public static final String ERROR_NO_SUCH_FILE_OR_DIRECTORY = "No such file or directory";
	public static final String ERROR_NO_SUCH_FILE_OR_DIRECTORY_LOWER_CASE = ERROR_NO_SUCH_FILE_OR_DIRECTORY.toLowerCase();
	public static final String ERROR_PERMISSION_DENIED = "Permission denied";
	public static final String ERROR_PERMISSION_DENIED_LOWER_CASE = ERROR_PERMISSION_DENIED.toLowerCase();
	/**
	 * Matches "T<mtime secs> <mtime micros> <atime secs> <atime micros>\n". The whole buffer must
	 * be exactly one message, so a message split across two chunks, or one followed by more bytes,
	 * fails.
	 */
	private static final Pattern PAT_TIME_MSG = Pattern.compile("^T(\\d+) (\\d+) (\\d+) (\\d+)\\n$");
	/**
	 * C is a file and D is a directory. The mode is octal digits, followed by the length and a
	 * name that runs up to the newline. The whole buffer must be exactly one message.
	 */
	private static final Pattern PAT_PUT_MSG = Pattern.compile("^(C|D)([0-7]+) (\\d+) ([^\\n]+)\\n$");

	private long fMTimeSecs;		// Modification time seconds
	private int fMTimeMicros;		// Modification time microseconds
	private long fATimeSecs;		// Access time seconds
	private int fATimeMicros;		// Access time microseconds
	private int fMode;				// File mode
	private long fLength;			// File length
	private String fFileName;		// File name
	private long fBytesReceived;	// Bytes received so far for the current file
	private File fLocalFile;		// If downloading to file, this is the file
	private FileOutputStream fCurrentFileOS;	// File output stream for current target file
	private FileInfo fCurrentFileInfo;	// File info for current target file
	private Stack<FileInfo> fDirStack;		// Holds directories that were "entered" during receive

	public GetFileChannel(AJob job, int number) {
		super(job, number);
		fLocalFile = null;
		fCurrentFileInfo = null;
		fCurrentFileOS = null;
		
		// This stack is used to preserve the context when receiving files in subdirectories for recursive get.
		fDirStack = new Stack<FileInfo>();
	}
	
	/**
	 * The zero-byte ACK tells the server to start sending, so it must go out before anything is
	 * expected back.
	 */
	protected void onChannelRequestSuccessInternal(AMsg msg) {
		// Send ACK to start file transfer
		onSendDataInternal(msg, new byte[]{0x0});
		
		// Now waiting for file modification time message from server
		setState(msg, EChannelState.READY_FOR_TIME_MSG);
	}
	
	public void setLocalFile(File localFile) {
		fLocalFile = localFile;
	}
	
	@Override
	public void onDataReceived(AMsg msg, byte[] data) {
		// Reset timeout and adjust receive window for each data message received
		setTimeout(msg);									
		adjustReceiveWindow(data);												
		
		// Each handler moves the state forward, so this switch enforces the order: optional T,
		// then C or D, then data, then the ACK.
		switch (this.getState()) {
			case READY_FOR_TIME_MSG:
				handleTimeMessage(msg, data);
				break;
				
			case READY_FOR_PUT_MSG:
				handlePutMessage(msg, data);
				break;
				
			case READY_FOR_DATA_TRANSFER:
				handleData(msg, data);
				break;
				
			case DATA_TRANSFERRED:
				handleAck(msg, data);
				break;
				
			case EXIT_STATUS_RECEIVED:
			case CLOSING:
				// Not ready for data (except in one special case, which is a path or permissions error)
				String dataStr = new String(data).toLowerCase();
				// Matching is done on lower-cased text decoded with the platform charset. Only
				// these two server errors are reported by name; anything else gets the generic
				// message.
				if (dataStr.contains(ERROR_NO_SUCH_FILE_OR_DIRECTORY_LOWER_CASE)) {
					reportJobFailed(msg, ERROR_NO_SUCH_FILE_OR_DIRECTORY);
				} else if (dataStr.contains(ERROR_PERMISSION_DENIED_LOWER_CASE)) {
					reportJobFailed(msg, ERROR_PERMISSION_DENIED);
				} else {
					reportJobFailed(msg, "Unexpected data received");
				}
				break;

			default:
				reportJobFailed(msg, "Unexpected data received");
				break;
		}
	}
	
	@Override
	public void onExitStatus(AMsg msg, long status) {
		// The base class handles the exit status first, then the client is closed.
		super.onExitStatus(msg, status);
		
		// Close client since no more communication expected on this channel
		closeClient(msg);
	}
	
	private void handleAck(AMsg msg, byte[] data) {
		// Expected acknowledgement after data transfer
		if ((data.length == 1) && (data[0] == 0)) {
			// The ACK must be exactly one zero byte. A zero followed by further bytes also fails.
			// An empty stack means no directory is open, so the transfer is complete.
			if (fDirStack.empty()) {
				// Subdir stack is empty, meaning we are done
				setState(msg, EChannelState.READY_FOR_EXIT_STATUS); 
			} else {
				setState(msg, EChannelState.READY_FOR_TIME_MSG);
			}		
			
			// Send ACK to continue
			onSendDataInternal(msg, new byte[]{0x0});
		} else {
			reportJobFailed(msg, "Unexpected data after file data was received");
		}
	}
	
	private void handleData(AMsg msg, byte[] data) {
		// Place data into file or send it to the job
		long length = fCurrentFileInfo.getLength();
		// Example: length 10 with 6 received gives remaining 4. A 5-byte chunk is then split into
		// 4 bytes of file data and 1 byte for the ACK.
		long remaining = length - fBytesReceived;
		
		// For a zero-length file, remaining is 0, so the first chunk is split at 0. The empty
		// first part marks the file done and creates an empty local file.
		if (data.length <= remaining) {						
			// All requested data is present
			int step = data.length;
			fBytesReceived += step;
			
			boolean done = (fBytesReceived == length);
	
			// Pass to job objects to receive this file's data
			if (fLocalFile == null) {
				// Sending data to job
				JobDataMsg jobMsg = new JobDataMsg(msg.getState(), fJob, data);
				post(jobMsg);
			} else {
				try {
					readToFile(data, done);
				} catch (IOException e) {
					String filePath = getFilePath();
					reportJobFailed(msg, "Problem reading to file: " + filePath + " with exception: " + e.getMessage());
					return;
				}
	
				// In file mode the window is released only after the bytes have been written.
				fJob.windowFreed(step);
			}
			
			// Are we done receiving this file?
			if (done) {
				setState(msg, EChannelState.DATA_TRANSFERRED);	//Wait for ACK
			}
		} else {
			// file data and next message are both in the received data.
			// Do recursive call after splitting the buffer
			byte[][] split = Bytes.split(data, (int)remaining);
			// Order matters. The first part completes the file and sets DATA_TRANSFERRED, so the
			// second part is dispatched as the ACK or the next message.
			this.onDataReceived(msg, split[0]);
			this.onDataReceived(msg, split[1]);
		}
	}
	
	/**
	 * Write received data to the local file, closing it when the file is complete
	 * @param data data to write
	 * @param done true if this is the last data of the file
	 * @throws IOException 
	 */
	private void readToFile(byte[] data, boolean done) throws IOException {		
	
		if (fCurrentFileOS == null) {
			// Open the output stream for the current target file
			String filePath = getFilePath();
			// The stream opens on the first chunk and stays open across chunks until the file is
			// complete.
			fCurrentFileOS = new FileOutputStream(filePath);
		}

		// Raw data, written as received
		fCurrentFileOS.write(data);
		
		if (done) {
			if (fCurrentFileOS != null) {
				// We read to the end of file, close output stream now
				fCurrentFileOS.close();
				fCurrentFileOS = null;
			}
		}
	}
	
	private String getFilePath() {
		// For a directory target, the relative path, including any directory-stack prefix, is
		// appended. Otherwise every received file is written to the same path.
		if (fLocalFile.isDirectory()) {
			return fLocalFile.getAbsolutePath() + File.separator + fCurrentFileInfo.getFilePath();
		} else {
			return fLocalFile.getAbsolutePath();
		}
	}
	
	private void handleTimeMessage(AMsg msg, byte[] data) {
		
		String msgStr = Bytes.decodeASCIIString(ByteBuffer.wrap(data));
		// 'E' closes the current directory. C or D without a preceding T reuses the time fields
		// left from the previous entry, which start at 0.
		char firstChar = msgStr.charAt(0);
		// Popping needs a directory pushed earlier by a D message.
		if (firstChar == 'E') {
			// End of directory, pop back to parent
			fDirStack.pop();
			
			if (fDirStack.empty()) {
				setState(msg, EChannelState.READY_FOR_EXIT_STATUS); 
			} else if (getState() != EChannelState.READY_FOR_TIME_MSG) {
				setState(msg, EChannelState.READY_FOR_TIME_MSG);
			}		
		
			// send ACK and continue listening
			onSendDataInternal(msg, new byte[]{0x0});
		} else if ((firstChar == 'C') || (firstChar == 'D')) {
			// Put or directory message without a preceding time message
			handlePutMessage(msg, data);			
		} else {
			// The state is set before parsing, so the next chunk is read as a put message.
			setState(msg, EChannelState.READY_FOR_PUT_MSG);
		
			// See if it looks like Time message.
			Matcher mat = PAT_TIME_MSG.matcher(msgStr);
			if (mat.matches()) {
				// Digit strings too large for long or int raise NumberFormatException here.
				try {
					fMTimeSecs = Long.parseLong(mat.group(1));
					fMTimeMicros = Integer.parseInt(mat.group(2));
					fATimeSecs = Long.parseLong(mat.group(3));
					fATimeMicros = Integer.parseInt(mat.group(4));
					
					// send ACK to start file transfer
					onSendDataInternal(msg, new byte[]{0x0});
				} catch (NumberFormatException e) {
					sendErrorAck(msg, "Bad time message");
					reportJobFailed(msg, "Improperly formatted time message received: " + msgStr);
				}
			} else {
				// What we got back does not look like a time message.
				// Stream is out of sync with expected messages - not trying to recover.
				sendErrorAck(msg, "Bad time message");
				reportJobFailed(msg, "scp server error: " + msgStr);
			}
		}
	}
	
	private void handlePutMessage(AMsg msg, byte[] data) {
		// Cancel timeout
		fTimeout.cancel();
		
		// See if it looks like put or directory message.
		String pmsg = Bytes.decodeASCIIString(ByteBuffer.wrap(data));
		Matcher mat = PAT_PUT_MSG.matcher(pmsg);
		if (mat.matches()) {
			try {
				boolean isFile = mat.group(1).equals("C");
				// The mode is parsed in base 8, for example "0644" gives 420.
				fMode = Integer.parseInt(mat.group(2), 8);
				fLength = Long.parseLong(mat.group(3));
				fFileName = mat.group(4);
				// The name must not leave the current directory: no separator, no "..", not empty.
				if (!isSingleFileName(fFileName)) {
					sendErrorAck(msg, "Bad file name");
					reportJobFailed(msg, "Unexpected file name received: " + fFileName);
					return;
				}
				// The counter is reset for each entry.
				fBytesReceived = 0;
				
				// send ACK to continue
				onSendDataInternal(msg, new byte[]{0x0});
				
				// The top directory's path already includes its parents. Example: D "a", D "b",
				// then C "f" gives a/b/f.
				if (!fDirStack.empty()) {
					// Construct relative path using stack
					FileInfo dir = fDirStack.peek();	// All received files must be in the current directory
					fFileName = dir.getFilePath() + File.separator + fFileName;
				}
				// Microseconds times 1000 gives the nanoseconds that FileInfo holds.
				// PutFileChannel divides them back by 1000.
				fCurrentFileInfo = new FileInfo(fFileName, isFile, fLength, 
						fATimeSecs, fATimeMicros * 1000, fMTimeSecs, fMTimeMicros * 1000, fMode);

				// Notify job about beginning a new file that is coming our way.
				JobFileInfoMsg fiMsg = new JobFileInfoMsg(msg.getState(), fJob, fCurrentFileInfo);
				post(fiMsg);
				
				if (isFile) {
					setState(msg, EChannelState.READY_FOR_DATA_TRANSFER);
					
					// The status message is posted only when data goes to the job rather than to a
					// file.
					if (fLocalFile == null) {
						JobStatusMsg jobMsg = new JobStatusMsg(msg.getState(), fJob, JobStatus.DATA_TRANSFER, "Ready for data transfer");
						post(jobMsg);
					}
					
					// Inform job that data transfer can start
					informJobToSendData(msg);
				} else {		
					// Directory - subsequent data should be file.
					fDirStack.push(fCurrentFileInfo);
					
					// Create the directory, but it must be below (relative to) the local directory;
					// when the data goes to the job there is no local directory.
					if (fLocalFile != null) {
						String filePath = fLocalFile.getAbsolutePath() + File.separator + fCurrentFileInfo.getFilePath(); 
						// mkdir creates only the last level. Its parents come from earlier D
						// messages, and its result is ignored.
						File file = new File(filePath);
						file.mkdir();
					}
					
					if (getState() != EChannelState.READY_FOR_TIME_MSG)
						setState(msg, EChannelState.READY_FOR_TIME_MSG);
				}
			} catch (NumberFormatException e) {
				sendErrorAck(msg, "Bad put message");
				reportJobFailed(msg, "Improperly formatted put message received: " + pmsg);
			}
		} else {
			// What we got back does not look like a put message.
			// Stream is out of sync with expected messages - not trying to recover.
			sendErrorAck(msg, "Bad put message");
			reportJobFailed(msg, "Improperly formatted put message received: " + pmsg);
		}
	}
	
	/**
	 * A received name must denote a single entry within the current directory
	 * @param name file or directory name from a put or directory message
	 * @return true if the name has no path separator and is not a parent reference
	 */
	private static boolean isSingleFileName(String name) {
		// '/' is always rejected, plus the local separator, so a name cannot reach up or into a
		// subdirectory.
		return !name.isEmpty() && !name.equals("..") 
				&& (name.indexOf('/') < 0) && (name.indexOf(File.separatorChar) < 0);
	}
	
	/**
	 * An error ACK is byte 2, then the ASCII text, then a newline.
	 */
	private void sendErrorAck(AMsg msg, String errMsg) {
		// Reply with error ACK
		byte[] em = Bytes.concat(new byte[]{0x2}, Bytes.getASCIIBytes(errMsg), new byte[]{0xa});
		onSendDataInternal(msg, em);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("GetFileChannel, channel type: ");
		sb.append(fChannelType);
		sb.append(", channel number: ");
		sb.append(fClientState.getChannelNumber());
		
		return sb.toString();
	}
}
