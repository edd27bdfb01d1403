package com.dalrebex.revent.client;

/**
 *  Callback through which subscribers receive published events.
 */
public interface CallbackSubscriber {
    /**
     * Receives the channel, topic, event id, whether this source sent it, and the raw payload bytes.
     */
    void eventPublished(String channel, String topic, long eventId, boolean self, byte[] content);
}
