package com.dalrebex.crowdsource.core;

/**
 * Local store of the messages not yet acknowledged, keyed by their uid
 */
public interface GoFlowPersistency {

	void open();

	void close();

	/**
	 * @return the newest entry, or null if there is none
	 */
	CSEntry getFirst();

	/**
	 * @return the newest entry stored before the timestamp, or null if there is none
	 */
	CSEntry getFirstOlder(long timestamp);

	boolean addEntry(String uid, String channelName, String topicName, String content);

	boolean delEntry(String uid);

	/**
	 * @return the uids of the entries stored before the timestamp, newest first
	 */
	String[] getOlderIDs(long timestamp);

	/**
	 * @return the entry with this uid, or null if there is none
	 */
	CSEntry getEntry(String uid);
}
