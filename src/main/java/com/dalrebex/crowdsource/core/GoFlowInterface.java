package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.FilterOp;
import com.dalrebex.incentive.core.IncentiveManager;
import com.dalrebex.platform.DeviceInfo;
import com.dalrebex.revent.client.EventPublisherClient;
import com.dalrebex.revent.client.EventSubscriberClient;

import java.util.Vector;

/**
 * Entry point of the crowdsourcing library, as handed out by {@link GoFlowFactory#getSingleton()}.
 */
public interface GoFlowInterface {

	/**
	 * Initialize the library
	 * 
	 * @param args  the Android context, the {@link GoFlowManagerCallback}, and optionally an
	 *              {@link Incentives} type
	 * @param allowNetwork  true to connect at once
	 * @return true if the configuration was accepted
	 * @throws GoFlowException
	 */
	boolean initCrowdsourcing(Object[] args, boolean allowNetwork) throws GoFlowException;

	boolean terminateCrowdsourcing();

	/**
	 * (Re)connect to the framework
	 */
	void connect();

	/**
	 * Disconnect from the framework
	 */
	void disconnect();

	DeviceInfo getDeviceInfo();

	void registerApp(String appid, String name, String description, String pwd) throws GoFlowException;

	void unregisterApp(String appid) throws GoFlowException;

	int registerUser(String userid, String email, String pwd) throws GoFlowException;

	void unregisterUser(String userid) throws GoFlowException;

	void applicationAddOwner(String userid) throws GoFlowException;

	void applicationRemoveOwner(String userid) throws GoFlowException;

	void applicationAddDeveloper(String userid) throws GoFlowException;

	void applicationRemoveDeveloper(String userid) throws GoFlowException;

	void applicationAddUser(String userid) throws GoFlowException;

	void applicationRemoveUser(String userid) throws GoFlowException;

	void setUserCredentials(String appId, String userId, String pwd) throws GoFlowException;

	void setHeartbeats(int heartbeats);

	void getMonitoredDataAsync(String stationId, boolean isServerTS, int freshnessSec, Class<?> clazz,
			GoFlowServerCallback<?> callback) throws GoFlowException;

	Object[] getMonitoredData(String stationId, Class clazz) throws GoFlowException;

	Object[] getMonitoredData(String statId, boolean isServerTS, int freshnessSec, Class clazz) throws GoFlowException;

	String getCSDataDumpSync(String statId, boolean isServerTS, long startTime, long endTime, Class clazz) throws GoFlowException;

	String getCSDataDumpAsync(String statId, boolean isServerTS, String startDate, String endDate, Class clazz,
			GoFlowServerCallback<?> callback) throws GoFlowException;

	String getCSDataDumpSync(String statId, boolean isServerTS, String startDate, String endDate, Class clazz) throws GoFlowException;

	String getCSDataDumpSync(String statId, boolean isServerTS, String startDate, String endDate,
			Vector<FilterOp> filters, Class clazz) throws GoFlowException;

	String getCSDataDumpSync(String statId, boolean isServerTS, int freshness, Class clazz) throws GoFlowException;

	/**
	 * Keep a message until {@link #dataSent(String)} is called for its request id
	 */
	void pendingDataSend(String requestId, String channel, String topic, String content);

	void dataSent(String requestId);

	IncentiveManager getIncentiveManager();

	EventPublisherClient getSenderClient();

	EventSubscriberClient getReceiverClient();

	/**
	 * Block until the network is available
	 */
	void waitNetworkConnectivity();

	boolean hasNetworkConnectivity();
}
