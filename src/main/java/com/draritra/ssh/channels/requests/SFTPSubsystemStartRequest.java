/*
 * Asks the server to start the sftp subsystem on a channel that has only just been obtained,
 * moving it to SFTP_REQUESTED and then REQUEST_SUCCEEDED. The success handler goes one step
 * further and puts the channel in READY_FOR_DATA_TRANSFER. It then posts an SFTP_STARTED status to
 * the job and tells the job it may send data.
 */
package com.draritra.ssh.channels.requests;

import com.draritra.ssh.api.jobs.JobStatus;
import com.draritra.ssh.api.msgs.JobStatusMsg;
import com.draritra.ssh.channels.Channel;
import com.draritra.ssh.channels.EChannelState;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.util.Bytes;

/**
 * Class which provides the functionality
 * of a channel request through which
 * the SFTP subsystem will be launched.
 */
public class SFTPSubsystemStartRequest implements IChannelRequest
{

	@Override
	public String getRequestType()
	{
		return "subsystem";
	}

	@Override
	public byte[] getRequestSpecificData()
	{
		// The subsystem name is written as an SSH ASCII string rather than UTF-8.
		return Bytes.getSSHASCIIBytes("sftp");
	}

	@Override
	public boolean getWantReply()
	{
		return true;
	}

	@Override
	public boolean stateBeforeRequestOK(EChannelState state)
	{
		return (state == EChannelState.CHANNEL_OBTAINED);
	}

	@Override
	public EChannelState getStateAfterRequest()
	{
		return EChannelState.SFTP_REQUESTED;
	}

	@Override
	public EChannelState getStateAfterSuccess()
	{
		return EChannelState.REQUEST_SUCCEEDED;
	}

	@Override
	public void onChannelSuccess(AMsg msg, Channel channel)
	{
		// inform the job that it can send data
		channel.setState(msg, EChannelState.READY_FOR_DATA_TRANSFER);
		// This runs only after the state is READY_FOR_DATA_TRANSFER, so the job is told to send
		// data only once the channel is already in that state.
		JobStatusMsg jobMsg = new JobStatusMsg(msg.getState(),
											   channel.getJob(),
											   JobStatus.SFTP_STARTED,
											   "SFTP started");
		channel.post(jobMsg);
		channel.informJobToSendData(msg);
		channel.setTimeout(msg);
	}

	@Override
	public long getTimeout()
	{
		// A value of -1 means this request has no timeout.
		return -1;
	}
}
