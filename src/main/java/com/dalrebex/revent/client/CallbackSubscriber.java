package com.dalrebex.revent.client;

/**
 *  Callback through which subscribers receive published events.
 */
public interface CallbackSubscriber {
    /**
     * Receives the event type, source, time, broadcast flag and raw payload bytes.
     */
    void eventPublished(String eventType, String eventSource, long time, boolean broadcasted, byte[] content);
}
