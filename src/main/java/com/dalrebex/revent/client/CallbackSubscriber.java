package com.dalrebex.revent.client;

/**
 * Callback registered for the events of a channel and topic
 */
public interface CallbackSubscriber {

	/**
	 * @param goFlowChannel  the channel of the event
	 * @param topicId  the topic of the event
	 * @param requestId  the request id given by the publisher
	 * @param self  true if the event was published by this client
	 * @param payload  the content of the event
	 */
	void eventPublished(String goFlowChannel, String topicId, long requestId, boolean self, byte[] payload);
}
