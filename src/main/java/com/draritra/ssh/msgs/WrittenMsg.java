/*
 * Records a completed write. It counts as activity, adds the written bytes toward the rekey byte
 * limit checked by the tickler, and for channel data notifies the channel registry with the
 * channel number.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;

public class WrittenMsg extends AMsg {
	private int fBytesWritten;
	private boolean fChannelData;
	private long fChannel;
	/**
	 * Used only in toString; process passes fChannel alone.
	 */
	private int fChannelBytesWritten;

	public WrittenMsg(SSHSessionState aSS, int aBytesWritten, boolean aIsChannel, long aChannel, int aChannelBytesWritten) {
		super(aSS);
		fBytesWritten = aBytesWritten;
		fChannelData = aIsChannel;
		fChannel = aChannel;
		fChannelBytesWritten = aChannelBytesWritten;
	}

	@Override
	public void process() {
		// This restarts the idle time that the tickler compares against inactivity_seconds.max
		// before sending a keepalive.
		fSS.resetTimeSinceLastActivity();
		fSS.updateBytesTransferredSinceLastKeyNegotiation(fBytesWritten);
		if (fChannelData) {
			fSS.getChannels().onDataWritten(this, fChannel);
		}
	}

	public int getBytesWritten() {
		return fBytesWritten;
	}

	public boolean isChannelData() {
		return fChannelData;
	}

	public long getChannel() {
		return fChannel;
	}

	/**
	 * For example, 100 bytes on channel 3 with 64 channel bytes gives "..., wrote 100 bytes to
	 * channel 3 (64 channel bytes written)".
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(", wrote ");
		sb.append(fBytesWritten);
		sb.append(" bytes");
		if (fChannelData) {
			sb.append(" to channel ");
			sb.append(fChannel);
			sb.append(" (");
			sb.append(fChannelBytesWritten);
			sb.append(" channel bytes written)");
		}
		return sb.toString();
	}

}
