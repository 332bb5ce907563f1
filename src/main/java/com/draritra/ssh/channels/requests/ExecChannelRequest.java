/*
 * Builds an SSH "exec" channel request that asks the server to run one command and to send a
 * reply. The request is accepted in the channel-obtained or terminal-obtained state, so a
 * pseudo-terminal may be requested first. On success the channel moves to EXECUTING and its
 * timeout is set.
 */
package com.draritra.ssh.channels.requests;

import com.draritra.ssh.channels.Channel;
import com.draritra.ssh.channels.EChannelState;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.util.Bytes;

/**
 * Class which provides the functionality
 * of a channel request through which
 * a command will be valuated
 * and run by the remote system.
 */
public class ExecChannelRequest implements IChannelRequest
{
	private String fCmd;
	/**
	 * Handed back unchanged by getTimeout; this class does not check or quote the command.
	 */
	private long fTimeoutMS;

	public ExecChannelRequest(String cmd, long timeoutMS)
	{
		fCmd = cmd;
		fTimeoutMS = timeoutMS;
	}

	@Override
	public String getRequestType()
	{
		return "exec";
	}

	@Override
	public byte[] getRequestSpecificData()
	{
		return Bytes.getSSHUTF8Bytes(fCmd);
	}

	@Override
	public boolean getWantReply()
	{
		return true;
	}

	@Override
	public boolean stateBeforeRequestOK(EChannelState state)
	{
		// Accepting TERMINAL_OBTAINED lets a pty-req come before the command on the same channel.
		return (state == EChannelState.CHANNEL_OBTAINED ||
				state == EChannelState.TERMINAL_OBTAINED);
	}

	@Override
	public EChannelState getStateAfterRequest()
	{
		return EChannelState.EXEC_REQUESTED;
	}

	@Override
	public EChannelState getStateAfterSuccess()
	{
		return EChannelState.EXECUTING;
	}

	@Override
	public void onChannelSuccess(AMsg msg, Channel channel)
	{
		channel.setTimeout(msg);
	}

	@Override
	public long getTimeout()
	{
		return fTimeoutMS;
	}
}
