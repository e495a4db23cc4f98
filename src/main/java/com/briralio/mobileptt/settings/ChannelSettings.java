/*
 * Per-channel network and audio settings. The network values start at -1 as an unset marker. Each
 * getter swaps in its default the first time it sees an unset value and stores it back. The audio
 * getters return fixed constants.
 */
package com.briralio.mobileptt.settings;

public class ChannelSettings {

    private static final int DEFAULT_MULTI_PACKET_COUNT      = 1;
    private static final int DEFAULT_SOCKET_TIMEOUT          = 1000;
    private static final int DEFAULT_PING_RATE               = 5000;
    private static final long DEFAULT_PING_TIMEOUT_DELAY     = 600;

    private static final int DEFAULT_ENCODING = 2;
    private static final int DEFAULT_BITRATE = 6000;
    private static final int DEFAULT_FRAME_SIZE = 640;
    private static final int DEFAULT_NUM_CHANNELS = 1;
    private static final int DEFAULT_SAMPLE_RATE = 16000;

    /**
     * -1 marks a value as not set yet.
     */
    private int frameSize  = -1;
    private int socketTimeout = -1;
    private int pingRate = -1;
    private long pingTimeoutDelay = -1;
    private int multiPacketCount = -1;

    public void setFrameSize(int frameSize){
        this.frameSize = frameSize;
    }

    public void setSocketTimeout(int socketTimeout){
        this.socketTimeout = socketTimeout;
    }

    public void setPingRate(int pingRate) {
        this.pingRate = pingRate;
    }

    public void setPingTimeoutDelay(long pingTimeoutDelay) {
        this.pingTimeoutDelay = pingTimeoutDelay;
    }

    public void setMultiPacketCount(int multiPacketCount) {
        this.multiPacketCount = multiPacketCount;
    }

    public int getBitrate(){
        return DEFAULT_BITRATE;
    }

    public int getEncoding(){
        return DEFAULT_ENCODING;
    }

    public int getFrameSize(){
        return DEFAULT_FRAME_SIZE;
    }

    public int getNumChannels(){
        return DEFAULT_NUM_CHANNELS;
    }

    public int getSampleRate(){
        return DEFAULT_SAMPLE_RATE;
    }

    /**
     * Any negative value, the -1 marker or a negative one that was set, becomes the default 1000
     * and is written back, so later calls return it directly; zero is kept as set.
     */
    public int getSocketTimeout() {
        if (this.socketTimeout < 0) {
            this.socketTimeout = DEFAULT_SOCKET_TIMEOUT;
        }
        return this.socketTimeout;
    }

    /**
     * Same lazy default rule: a negative value becomes 5000, while zero passes through.
     */
    public int getPingRate() {
        if (this.pingRate < 0) {
            this.pingRate = DEFAULT_PING_RATE;
        }
        return pingRate;
    }

    /**
     * A negative delay becomes 600 on first read.
     */
    public long getPingTimeoutDelay() {
        if (this.pingTimeoutDelay < 0) {
            this.pingTimeoutDelay = DEFAULT_PING_TIMEOUT_DELAY;
        }
        return pingTimeoutDelay;
    }

    /**
     * Unlike the other getters, zero also counts as unset, so setMultiPacketCount(0) yields 1; the
     * int field is returned widened to long.
     */
    public long getMultiPacketCount() {
        if (this.multiPacketCount <= 0) {
            this.multiPacketCount = DEFAULT_MULTI_PACKET_COUNT;
        }
        return multiPacketCount;
    }
}
