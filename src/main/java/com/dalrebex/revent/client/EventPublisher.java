package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;

/**
 * Publisher side of the event service
 */
public interface EventPublisher {

	void terminate() throws GoFlowException;

	void startPublisher(String channelId) throws GoFlowException;

	void stopPublisher(String channelId) throws GoFlowException;

	/**
	 * Publish an event through the message broker
	 */
	void publishEvent(long requestId, String channelId, String topic, byte[] content, CallbackPublisher callback) throws GoFlowException;

	/**
	 * Publish an event through the REST server
	 */
	void publishEventServer(long requestId, String channelId, String topic, byte[] content, CallbackPublisher callback) throws GoFlowException;
}
