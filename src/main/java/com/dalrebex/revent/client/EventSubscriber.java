package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;

/**
 * The client-side-part interface of the reactive event component.
 */
public interface EventSubscriber  {
	

	 
	/**
	 * Shutdown the {@link EventSubscriber} object and the events receiver thread (both on client and server). 
	 *
	 */
	 void terminate() throws GoFlowException;

	/**
	 * Subscribe a listener to an event on the server.
	 * @param channelId the subscriber will listen for events on this channel
	 * @param topic the subscriber will listen for events with this topic
	 * @param listener the eventPublished() method of this object will be called on event arrival
	 * @throws GoFlowException
	 */
	 void registerSubscriber(String channelId, String topic, CallbackSubscriber listener) throws GoFlowException ;

	/**
	 * Unsubscribe.
	 *
	 * @param channelId the channel id
	 * @param topic the topic
	 * @throws GoFlowException the com.dalrebex.crowdsource.core. go flow exception
	 */
	 void unregisterSubscriber(String channelId,String topic) throws GoFlowException;
	
}
