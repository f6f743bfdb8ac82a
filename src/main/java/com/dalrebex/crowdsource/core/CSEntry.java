package com.dalrebex.crowdsource.core;

/**
 * A message kept in the local store until it is acknowledged
 */
public class CSEntry {

	private String uid;
	private String channel;
	private String topic;
	private String content;
	/**
	 * Time at which the entry was created, unless set otherwise
	 */
	private long timestamp = System.currentTimeMillis();

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
