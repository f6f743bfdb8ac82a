/*
 * Plain mutable bean for one event: each of its six fields has a setter, and all but sessionId
 * have a getter, so code here can set the session id but never read it back.
 */
package com.dalrebex.revent.core;

/**
 * An event as it travels in JSON through the message broker or the REST server
 */
public class JEventMessage {

	private String content;
	/**
	 * Defaults to 0 until setRequestId is called.
	 */
	private long requestId;
	private String sourceId;
	private String channel;
	private String topic;
	private String sessionId;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
