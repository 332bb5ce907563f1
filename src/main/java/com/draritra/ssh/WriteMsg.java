/*
 * One queued outgoing write: a ByteBuffer of packet bytes and, for channel data, the channel
 * number and data length; the constructor used decides what isChannelData returns.
 */
package com.draritra.ssh;

import java.nio.ByteBuffer;

/*-----------------------------------------------------------------------------------*/
/*  A write request.  Most are raw, but some are CHANNEL_DATA                        */
/*-----------------------------------------------------------------------------------*/
public class WriteMsg
{
   private ByteBuffer                      fData;

   private long                            fChannel;
   private boolean                         fChannelData;
   private int                             fChannelBytes;

   public WriteMsg(ByteBuffer data,
                   long channel, int channelBytes) {
      fData     = data;
      fChannel  = channel;
      fChannelData = true;
      fChannelBytes = channelBytes;
   }
   
   public WriteMsg(ByteBuffer data) {
      fData        = data;
      // Raw writes leave fChannel and fChannelBytes at 0, so callers should check isChannelData
      // before reading them.
      fChannelData = false;
   }
   
   public ByteBuffer getData() {
      return fData;
   }

   public long getChannel() {
      return fChannel;
   };

   public int getChannelBytes() {
      return fChannelBytes;
   };

   public boolean isChannelData() {
      return fChannelData;
   }
};
