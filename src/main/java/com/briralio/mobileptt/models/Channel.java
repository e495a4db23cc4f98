/*
 * Holds one voice channel's connection details and type. Its checks decide whether to reconnect,
 * whether it can connect, and how the private and panic types apply.
 */
package com.briralio.mobileptt.models;

import com.briralio.mobileptt.helpers.StringHelper;
import com.briralio.mobileptt.settings.ChannelSettings;

public class Channel {
    public String channelKey;
    public String sender;
    public String host;
    public long port;
    public String name;
    public int channelUserId;
    public String type;
    public ChannelSettings settings;

    public static final String PRIVATE = "private";
    public static final String PANIC = "panic";

    public Channel(){}

    public Channel(String channelKey, String sender, String host, long port, String name, String type, int channelUserId, ChannelSettings settings) {
        this.channelKey = channelKey;
        this.sender = sender;
        this.host = host;
        this.port = port;
        this.name = name;
        this.type = type;
        this.channelUserId = channelUserId;
        this.settings = settings;
    }

    /**
     * Only host and port are compared, so key, name or type changes do not force a change;
     * this.host must be non-null or equals throws.
     */
    public boolean shouldChange(Channel channel) {
        return channel == null || !this.host.equals(channel.host) || this.port != channel.port;
    }

    public boolean isConnectable() {
        // Needs a non-empty host and a positive port; port 0 counts as unset.
        return !StringHelper.isNullOrEmpty(host) && (port > 0);
    }

    /**
     * A panic channel also counts as private.
     */
    public boolean isPrivate() {
        return PRIVATE.equals(type) || PANIC.equals(type);
    }
    public boolean isPanic() {
        return PANIC.equals(type);
    }
    /**
     * False for non-private types, true for any private channel, and for a panic channel true only
     * when sender equals this channel's sender, which must then be non-null.
     */
    public boolean isPanicSender(String sender) {
        return isPrivate() && (!isPanic() || sender.equals(this.sender));
    }
}
