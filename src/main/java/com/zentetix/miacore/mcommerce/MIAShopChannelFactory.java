package com.zentetix.miacore.mcommerce;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The cart channels of the shop service, one per store key.
 */
public class MIAShopChannelFactory {

    private final ConcurrentHashMap<String, MIAShopCartChannel> channels = new ConcurrentHashMap<>();

    /**
     * Creates the channel for the key unless it exists.
     */
    public void registerNewChannelWithKey(String storeKey) {
        if (storeKey == null) return;
        channels.putIfAbsent(storeKey, new MIAShopCartChannel(storeKey));
    }

    public MIAShopCartChannel cartChannelFromKey(String storeKey) {
        if (storeKey == null) return null;
        return channels.get(storeKey);
    }

    public boolean remove(MIAShopCartChannel channel) {
        if (channel == null) return false;
        return channels.remove(channel.getStoreKey(), channel);
    }
}
