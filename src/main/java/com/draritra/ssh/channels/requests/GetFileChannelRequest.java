package com.draritra.ssh.channels.requests;

import com.draritra.ssh.channels.Channel;
import com.draritra.ssh.channels.EChannelState;
import com.draritra.ssh.channels.GetFileChannel;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.util.Bytes;
import com.draritra.ssh.util.FileInfo;

import java.io.File;

/**
 * Class which provides the functionality
 * of a channel request through which
 * a file will be downloaded
 * thanks to the <i>scp</i> protocol.
 */
public class GetFileChannelRequest implements IChannelRequest
{
	private String fCmd;
	private FileInfo fFileInfo;
	private File fLocalFile;

	public GetFileChannelRequest(FileInfo info, File localFile)
	{
		fFileInfo = info;
		// "-f" makes the remote scp the source and "-p" keeps times and modes; "-r" is added only
		// for non-files. The path is single-quoted so the remote shell reads it as one word.
		fCmd = "scp -f -p " + (info.isFile() ? "" : "-r ") + quote(fFileInfo.getFilePath());
		fLocalFile = localFile;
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
		// With "-p" the remote scp sends a time message before the file, so the channel waits for
		// it first.
		return EChannelState.READY_FOR_TIME_MSG;
	}

	@Override
	public void onChannelSuccess(AMsg msg, Channel channel)
	{
		// The channel must be a GetFileChannel, or this cast throws ClassCastException. The zero
		// byte is the scp acknowledgement the remote source waits for before it sends anything.
		GetFileChannel gfc = (GetFileChannel) channel;
		// Send a single zero byte to the remote scp
		gfc.onSendDataInternal(msg, new byte[] { 0 });
		gfc.setLocalFile(fLocalFile);
		channel.setTimeout(msg);
	}

	@Override
	public long getTimeout()
	{
		// concerning the download of a file, there is no timeout
		return -1;
	}

	private static String quote(String arg)
	{
		// Each quote closes the quoting, adds an escaped quote and reopens it, e.g. it's becomes
		// 'it'\''s'.
		return "'" + arg.replace("'", "'\\''") + "'";
	}
}
