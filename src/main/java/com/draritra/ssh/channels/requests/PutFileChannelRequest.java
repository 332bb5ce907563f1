/*
 * Starts a remote "scp -t -p" sink on the target path so that a file can be uploaded. It is
 * allowed only on a freshly obtained channel. Once the server accepts, the channel is marked
 * REQUEST_SUCCEEDED and receives the FileInfo that describes what to send.
 */
package com.draritra.ssh.channels.requests;

import com.draritra.ssh.channels.Channel;
import com.draritra.ssh.channels.EChannelState;
import com.draritra.ssh.channels.PutFileChannel;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.util.Bytes;
import com.draritra.ssh.util.FileInfo;

/**
 * Class which provides the functionality
 * of a channel request through which
 * a file will be uploaded
 * thanks to the <i>scp</i> protocol.
 */
public class PutFileChannelRequest implements IChannelRequest
{
	private String fCmd;
	private FileInfo fFileInfo;

	public PutFileChannelRequest(FileInfo info)
	{
		fFileInfo = info;
		// The -t flag puts the remote scp in receive mode and -p asks it to keep times and modes;
		// the path is quoted so spaces and shell characters reach scp as one argument.
		fCmd = "scp -t -p " + quote(fFileInfo.getFilePath());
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
		return (state == EChannelState.CHANNEL_OBTAINED);
	}

	@Override
	public EChannelState getStateAfterRequest()
	{
		return EChannelState.EXEC_REQUESTED;
	}

	@Override
	public EChannelState getStateAfterSuccess()
	{
		return EChannelState.REQUEST_SUCCEEDED;
	}

	@Override
	public void onChannelSuccess(AMsg msg, Channel channel)
	{
		// The cast throws ClassCastException if this request is sent on any channel other than a
		// PutFileChannel.
		PutFileChannel pfc = (PutFileChannel) channel;
		pfc.setFileInfo(fFileInfo);
		channel.setTimeout(msg);
	}

	@Override
	public long getTimeout()
	{
		// no timeout for the upload of a file
		return -1;
	}

	/**
	 * Each embedded quote closes the quoted span, adds an escaped quote, and reopens the span,
	 * e.g. it's a.txt becomes 'it'\''s a.txt'.
	 */
	private static String quote(String arg)
	{
		return "'" + arg.replace("'", "'\\''") + "'";
	}
}
