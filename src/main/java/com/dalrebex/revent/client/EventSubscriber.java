package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;

/**
 * Subscriber side of the event service
 */
public interface EventSubscriber {

	void terminate() throws GoFlowException;

	/**
	 * Register the callback for the events of a channel and topic
	 */
	void registerSubscriber(String channelId, String topic, CallbackSubscriber callback) throws GoFlowException;

	void unregisterSubscriber(String channelId, String topic) throws GoFlowException;
}
