/*
 * Keeps a process-wide map from channel id to Channel, reached through static methods on a single
 * eagerly created instance. putChannel replaces any channel already stored under the same id,
 * getChannel returns null for an unknown id, and dispose drops the map.
 */
package com.teldafen.models.acq;

import java.util.HashMap;

// Singleton
public class ChannelManager {
	private HashMap<String, Channel> channels;

	private static ChannelManager instance = new ChannelManager();

	private static ChannelManager get() {
		return instance;
	}

	private ChannelManager() {
		channels = new HashMap<String, Channel>();
	}

	public static Channel getChannel(String channelId) {
		return get().channels.get(channelId);
	}
	
	public static void putChannel(Channel channel) {
		get().channels.put(channel.getDefinition().getChannelId(), channel);
	}
	
	public static void resetFullyQualifiedChannelIDs() {
		for (Channel ch : get().channels.values()) {
			ch.getDefinition().setFullyQualifiedChannelId(null);
		}		
	}
	
	public void dispose() {
		channels = null;
	}

}
