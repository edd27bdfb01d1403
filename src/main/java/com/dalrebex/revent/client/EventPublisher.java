package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;

/**
 * This is the publishing side of the event service; every operation reports failures as
 * GoFlowException.
 */
public interface EventPublisher {

	public void startPublisher(String channelId) throws GoFlowException;

	public void stopPublisher(String channelId) throws GoFlowException;

	/**
	 * Publish any event fields in json format.
	 * 
	 * @param requestId
	 *            id of the event.
	 * @param channelId
	 *            channel to which the event is published.
	 * @param topic
	 *            Topic to which the event is published.
	 * @param content
	 *            Json String containing event information.
	 * @param callback
	 *            callback of the publisher.
	 * 
	 * @throws GoFlowException
	 */
	public void publishEvent(long requestId, String channelId, String topic, byte[] content,
			CallbackPublisher callback) throws GoFlowException;

	/**
	 * This takes the same arguments as publishEvent, including the event id and a publisher
	 * callback.
	 */
	public void publishEventServer(long requestId, String channelId, String topic, byte[] content,
			CallbackPublisher callback) throws GoFlowException;

	public void terminate() throws GoFlowException;
}
