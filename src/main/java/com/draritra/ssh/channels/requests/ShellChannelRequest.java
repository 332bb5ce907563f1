package com.draritra.ssh.channels.requests;

import com.draritra.ssh.api.jobs.JobStatus;
import com.draritra.ssh.api.msgs.JobStatusMsg;
import com.draritra.ssh.channels.Channel;
import com.draritra.ssh.channels.EChannelState;
import com.draritra.ssh.msgs.AMsg;

/**
 * Class which provides the functionality
 * of a channel request through which
 * a given shell will be used by the server
 * on the channel.
 */
public class ShellChannelRequest implements IChannelRequest
{

	@Override
	public String getRequestType()
	{
		return "shell";
	}

	@Override
	public byte[] getRequestSpecificData()
	{
		// A shell request carries no data of its own.
		return new byte[0];
	}

	@Override
	public boolean getWantReply()
	{
		return true;
	}

	@Override
	public boolean stateBeforeRequestOK(EChannelState state)
	{
		// A shell may follow a pseudo-terminal request, so both states are accepted.
		return (state == EChannelState.CHANNEL_OBTAINED ||
				state == EChannelState.TERMINAL_OBTAINED);
	}

	@Override
	public EChannelState getStateAfterRequest()
	{
		return EChannelState.SHELL_REQUESTED;
	}

	@Override
	public EChannelState getStateAfterSuccess()
	{
		return EChannelState.READY_FOR_DATA_TRANSFER;
	}

	@Override
	public void onChannelSuccess(AMsg msg, Channel channel)
	{
		// inform the job that it can send data
		JobStatusMsg jobMsg = new JobStatusMsg(msg.getState(),
											   channel.getJob(),
											   JobStatus.DATA_TRANSFER,
											   "Ready for data transfer");
		channel.post(jobMsg);
		channel.informJobToSendData(msg);
		// Unlike the exec and file requests, the timeout is cancelled instead of set, so an idle
		// shell is not cut off.
		channel.cancelTimeout();
	}

	@Override
	public long getTimeout()
	{
		return -1;
	}
}
