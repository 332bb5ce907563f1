/*
 * Builds a "pty-req" request that allocates a pseudo-terminal described by the given TerminalInfo.
 * It is accepted only on a freshly obtained channel and moves the channel through
 * TERMINAL_REQUESTED to TERMINAL_OBTAINED, the state from which exec and shell requests are also
 * accepted. On success it posts a TERMINAL_OBTAINED status to the job and cancels the timeout. It
 * does not ask the job for data, because a shell or exec request still has to follow.
 */
package com.draritra.ssh.channels.requests;

import com.draritra.ssh.api.TerminalInfo;
import com.draritra.ssh.api.jobs.JobStatus;
import com.draritra.ssh.api.msgs.JobStatusMsg;
import com.draritra.ssh.channels.Channel;
import com.draritra.ssh.channels.EChannelState;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.util.Bytes;

/**
 * Class which provides the functionality
 * of a channel request through which
 * a pseudo-terminal will be allocated
 * to the channel.
 */
public class TerminalChannelRequest implements IChannelRequest
{
	private TerminalInfo fTerminalInfo;

	public TerminalChannelRequest(TerminalInfo terminalInfo)
	{
		fTerminalInfo = terminalInfo;
	}

	@Override
	public String getRequestType()
	{
		return "pty-req";
	}

	@Override
	public byte[] getRequestSpecificData()
	{
		// The payload order is fixed by the pty-req format: terminal type, character width,
		// character height, pixel width, pixel height, then modes. Swapping any two sizes would
		// give the server wrong dimensions.
		byte[] termType = Bytes.getSSHASCIIBytes(fTerminalInfo.getType());
		byte[] charWidth = Bytes.getBytes(fTerminalInfo.getCharacterWidth());
		byte[] charHeight = Bytes.getBytes(fTerminalInfo.getCharacterHeight());
		byte[] pixelWidth = Bytes.getBytes(fTerminalInfo.getPixelWidth());
		byte[] pixelHeight = Bytes.getBytes(fTerminalInfo.getPixelHeight());
		// The modes are encoded first and then wrapped as one binary string field, which must be
		// the last field in the payload.
		byte[] termModes = Bytes.getBinaryStringBytes(fTerminalInfo.getModes().encode());
		return Bytes.concat(termType, charWidth, charHeight, pixelWidth, pixelHeight,
							termModes);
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
		return EChannelState.TERMINAL_REQUESTED;
	}

	@Override
	public EChannelState getStateAfterSuccess()
	{
		return EChannelState.TERMINAL_OBTAINED;
	}

	@Override
	public void onChannelSuccess(AMsg msg, Channel channel)
	{
		// inform the job that a pseudo-terminal is now allocated
		JobStatusMsg jobMsg = new JobStatusMsg(msg.getState(),
											   channel.getJob(),
											   JobStatus.TERMINAL_OBTAINED,
											   "Pseudo-terminal obtained");
		channel.post(jobMsg);
		// Only the timeout is cancelled here, so the channel stays idle in TERMINAL_OBTAINED until
		// the next request is sent.
		channel.cancelTimeout();
	}

	@Override
	public long getTimeout()
	{
		return -1;
	}
}
