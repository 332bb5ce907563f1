package com.draritra.ssh.channels;

import com.draritra.ssh.api.jobs.AJob;
import com.draritra.ssh.api.jobs.JobStatus;
import com.draritra.ssh.api.msgs.JobStatusMsg;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.util.Bytes;
import com.draritra.ssh.util.FileInfo;

/**
 * Client channel for file upload.
 *
 */
public class PutFileChannel extends SessionChannel {
	
	private FileInfo fFileInfo;	// File info
	private long fBytesSent;	// Bytes sent so far for this file

	public PutFileChannel(AJob job, int number) {
		super(job, number);
	}	
	
	@Override
	public void onDataReceived(AMsg msg, byte[] data) {
		// Reset timeout and adjust receive window
		setTimeout(msg);									
		adjustReceiveWindow(data);									
		
		// Each server ACK triggers the next step: T, then C, then data, then close. Any other byte
		// fails the job.
		switch (getState()) {
			case REQUEST_SUCCEEDED:
				// begin the file transfer protocol by sending the time message.
				if (verifyServerResponse(msg, data))
					sendTimeMessage(msg);
				break;
				
			case READY_FOR_TIME_MSG:
				// send put command message.
				if (verifyServerResponse(msg, data))
					sendPutMessage(msg);
				break;
				
			case READY_FOR_PUT_MSG:
				// BEGIN the scp file transfer
				if (verifyServerResponse(msg, data))
					readyForDataTransfer(msg);
				break;
				
			case DATA_TRANSFERRED:
				// file transfer is finished, close client
				if (verifyServerResponse(msg, data))
					closeClient(msg);
				break;
				
			default:
				reportJobFailed(msg, "Unexpected data received");
				break;
			}		
	}
	
	private void readyForDataTransfer(AMsg msg) {
		// ready for the scp file transfer
		setState(msg, EChannelState.READY_FOR_DATA_TRANSFER);
		fTimeout.cancel();
		
		// A zero-length file sends no data, only the trailing zero ACK, and then waits in
		// DATA_TRANSFERRED for the server's answer.
		if (fFileInfo.getLength() > 0) {
			JobStatusMsg statusMsg = new JobStatusMsg(msg.getState(), fJob, JobStatus.DATA_TRANSFER, "Ready for data transfer");
			post(statusMsg);
			informJobToSendData(msg);
		} else {
			// Empty file, nothing to transfer
			onSendDataInternal(msg, new byte[]{0x0});
			setState(msg, EChannelState.DATA_TRANSFERRED);
		}
	}
	
	/**
	 * Sends a put file message
	 * @param msg
	 */
	protected void sendPutMessage(AMsg msg) {
		setState(msg, EChannelState.READY_FOR_PUT_MSG);
		
		StringBuilder sb = new StringBuilder();
		sb.append("C");
		sb.append(getModeString());
		sb.append(" ");
		sb.append(fFileInfo.getLength());
		sb.append(" ");
		sb.append(fFileInfo.getFileName());
		sb.append("\n");
		
		// The base class send is used so that control messages are not counted in fBytesSent.
		super.onSendData(msg, Bytes.getASCIIBytes(sb.toString()));
	}
	
	/**
	 * Sends to the server file modification and last access time. 
	 * @param msg
	 */
	protected void sendTimeMessage(AMsg msg) {
		setState(msg, EChannelState.READY_FOR_TIME_MSG);
		
		StringBuilder sb = new StringBuilder();
		sb.append("T");
		sb.append(fFileInfo.getModifiedTimeSecs());
		sb.append(" ");
		// Nanoseconds divided by 1000 give the microseconds the T message carries.
		sb.append(fFileInfo.getModifiedTimeNSecs()/1000);	// Microseconds
		sb.append(" ");
		sb.append(fFileInfo.getAccessTimeSecs());			// Access time secs
		sb.append(" ");
		sb.append(fFileInfo.getAccessTimeNSecs()/1000);		// Microseconds
		sb.append("\n");
		
		super.onSendData(msg, Bytes.getASCIIBytes(sb.toString()));
	}
	
	/**
	 * overrides the super onSendData() to keep track of how many bytes have been sent to the server
	 * 
	 * @param msg
	 * @param data
	 */
	@Override
	public void onSendData(AMsg msg, byte[] data){
		super.onSendData(msg, data);
		// Only payload is counted. Once it reaches the file length, a single zero byte ends the
		// data.
		fBytesSent += data.length;
		
		if (fBytesSent < fFileInfo.getLength()) {
			return;
		} else {
			// Send the ACK to wrap up
			onSendDataInternal(msg, new byte[]{0x0});					
			
			// Wait for response from server
			this.setState(msg, EChannelState.DATA_TRANSFERRED);
		}
	}
	
	/**
	 * Construct mode string
	 * @return four digit octal mode
	 */
	private String getModeString() {
		// Only the last four octal digits are kept. Example: mode 0100644 gives "0000100644",
		// which becomes "0644".
		String result = "0000" + Integer.toOctalString(fFileInfo.getMode());
		return result.substring(result.length()-4);
	}
	
	/**
	 * Verify that data received is an ACK.
	 * Set job status to failed if not and return false
	 * @param msg
	 * @param data
	 * @return true if data is an ACK
	 */
	private boolean verifyServerResponse(AMsg msg, byte[] data) {
		boolean dataFail = (data == null) || (data.length == 0);
		
		if (!dataFail && (data[0] == 0)) {
			return true;
		}
		
		// Failed - Construct failure message and fail the job
		int code = dataFail ? 0 : 0xff & data[0];
		StringBuilder sb = new StringBuilder();
		if (code == 1) {
			sb.append("WARNING: ");
		} else if (code == 2) {
			sb.append("ERROR: ");
		} else {
			sb.append("Unknown error code ");
			sb.append(code);
			sb.append(" received: ");
		}
		
		// The text runs from byte 1 up to the newline, with each byte taken as one char.
		int i = 1;
		while (!dataFail && (i < data.length) && (data[i] != '\n')) {
			sb.append((char)(data[i++]&0xff));
		}
		// The server text is also passed to the job as extended data before the job is failed.
		onExtendedDataReceived(msg, Bytes.getASCIIBytes(sb.toString()));
		reportJobFailed(msg, "Verification failed or unexpected data received. " + sb.toString());
		return false;
	}

	public FileInfo getFileInfo() {
		return fFileInfo;
	}

	public void setFileInfo(FileInfo fileInfo) {
		fFileInfo = fileInfo;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("PutFileChannel, channel type: ");
		sb.append(fChannelType);
		sb.append(", channel number: ");
		sb.append(fClientState.getChannelNumber());
		
		return sb.toString();
	}
}
