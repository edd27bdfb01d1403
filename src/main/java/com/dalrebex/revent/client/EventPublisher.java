package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;

/**
 * This is the publishing side of the event service; every operation reports failures as
 * GoFlowException.
 */
public interface EventPublisher {

	public void startPublisher(String eventType) throws GoFlowException;

	public void stopPublisher(String eventType) throws GoFlowException;

	/**
	 * Publish any event fields in json format.
	 * 
	 * @param timeOutMillis
	 *            timeout in milliseconds.
	 * @param eventType
	 *            type of the event.
	 * @param topic
	 *            Topic to which the event is published.
	 * @param jsonString
	 *            Json String containing event information.
	 * @param callback
	 *            callback of the publisher.
	 * 
	 * @throws GoFlowException
	 */
	public void publishEvent(long timeOutMillis, String eventType, String topic, byte[] jsonString,
			CallbackPublisher callback) throws GoFlowException;

	/**
	 * This takes the same arguments as publishEvent, including a timeout in milliseconds and a
	 * publisher callback.
	 */
	public void publishEventServer(long timeOutMillis, String eventType, String topic, byte[] jsonString,
			CallbackPublisher callback) throws GoFlowException;

	public void terminate() throws GoFlowException;
}
