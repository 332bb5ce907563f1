/*
 * Holds one side's channel number, window and maximum packet size; each Channel keeps one for the
 * client and one for the server.
 */
package com.draritra.ssh.channels;

/**
 * Used to store channel state
 */

public class ChannelState {

    private long fMaxPacketSize;
    private long fWindow;
    private long fChannelNumber;

    public ChannelState() {
        // -1 until a number is assigned, e.g. the server side before open confirmation.
        fChannelNumber = -1;
    }

    public long getMaxPacketSize() {
        return fMaxPacketSize;
    }

    public void setMaxPacketSize(long maxPacketSize) {
        fMaxPacketSize = maxPacketSize;
    }

    public long getWindow() {
        return fWindow;
    }

    public void setWindow(long window) {
        fWindow = window;
    }

    public long getChannelNumber() {
        return fChannelNumber;
    }

    public void setChannelNumber(long channelNumber) {
        fChannelNumber = channelNumber;
    }
}
