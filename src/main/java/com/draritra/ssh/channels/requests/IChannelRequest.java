package com.draritra.ssh.channels.requests;

import com.draritra.ssh.channels.Channel;
import com.draritra.ssh.channels.EChannelState;
import com.draritra.ssh.msgs.AMsg;

/**
 * Interface which defines information
 * about a channel request.
 */
public interface IChannelRequest
{
	/**
	 * Returns the request type.
	 * @return request type
	 */
	public String getRequestType();

	/**
	 * Returns the request-specific data.
	 * @return request-specific data
	 */
	public byte[] getRequestSpecificData();

	/**
	 * Returns whether a reply is wanted from the server.
	 * @return whether a reply is wanted from the server
	 */
	public boolean getWantReply();

	/**
	 * Checks whether the channel state is <i>before</i>
	 * the valuation of this request is possible.
	 * @param state
	 * @return whether the channel state is <i>before</i>
	 * 		   the valuation of this request is possible
	 */
	public boolean stateBeforeRequestOK(EChannelState state);

	/**
	 * Returns the channel state <i>after</i> the request has been sent.
	 * @return the channel state <i>after</i> the request has been sent.
	 */
	public EChannelState getStateAfterRequest();

	/**
	 * Returns the channel state <i>after</i> the request has succeeded.
	 * @return the channel state <i>after</i> the request has succeeded.
	 */
	public EChannelState getStateAfterSuccess();

	/**
	 * Takes all action needed when the request has succeeded.
	 * <br>
	 * <b>Note that the channel state has already been set</b>
	 * to the state returned by {@link #getStateAfterSuccess()}.
	 * 
	 * @param msg the request success message
	 * @param channel the channel which called {@link #onChannelSuccess(AMsg, Channel)}
	 */
	public void onChannelSuccess(AMsg msg, Channel channel);

	/**
	 * Returns the request timeout, in milli-seconds.
	 * @return the request timeout, in milli-seconds.
	 */
	public long getTimeout();

}
