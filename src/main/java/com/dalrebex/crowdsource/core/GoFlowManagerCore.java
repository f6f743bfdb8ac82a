package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.FilterOp;
import com.dalrebex.incentive.core.IncentiveManager;
import com.dalrebex.platform.DeviceInfo;
import com.dalrebex.revent.client.AppManagerClient;
import com.dalrebex.revent.client.CallbackPublisher;
import com.dalrebex.revent.client.EventClient;
import com.dalrebex.revent.client.EventPublisherClient;
import com.dalrebex.revent.client.EventSubscriberClient;
import com.dalrebex.revent.client.ServerManagerClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Abstract base for the crowdsourcing client. Subclasses supply the properties and register or
 * unregister the network receiver. The static isInit flag is shared by all instances, so only the
 * first successful init in the process does any work.
 */
public abstract class GoFlowManagerCore implements GoFlowInterface {
	
	static String Tag = "GoFlow";

	EventPublisherClient sndClient = null;
	EventSubscriberClient rcvClient = null;
	AppManagerClient appClient= null;
	ServerManagerClient srvClient = null;
	
	private GoFlowManagerCallback callback = null;

	private String gfURL;
	private String appId;
	private String user;
	private String pwd;
	
	private Gson gson;

	/**
	 * Used only as a monitor for isFlushOngoing and terminateWaiting; its Boolean value is never
	 * read.
	 */
	static Boolean pendingOperation = new Boolean(true);
	static boolean isInit = false;

	protected GoFlowPersistency persistencyDB = null;
	
	private static int DEFAULT_HEARTBEATS = 10;
	private int heartbeats = DEFAULT_HEARTBEATS;

	protected boolean terminateWaiting = false;
	protected boolean isFlushOngoing = false;
	protected boolean isInitDone = false;
	
	int cpt = 0;
	String sourceId = "SRCID_" + System.currentTimeMillis();

	protected IncentiveManager mIncentiveManager = null;
	/** Network management */
	Boolean retryConnection = new Boolean(true);
	/** The last terminate thread, which a connection thread waits for before it connects */
	private volatile Thread lastTerminate = null;
	Boolean retryConnectionLock = new Boolean(true); 
	Boolean waitConnectivityLock = new Boolean(true); 
	protected boolean isNetworkActive = false;
	protected Boolean isNetworkActiveLock = new Boolean(true);
	
	protected DeviceInfo deviceInfo = null;
	
	private long startingTime;
	
	/** Constructor */
	protected GoFlowManagerCore() {
		if (startingTime == 0) startingTime = System.currentTimeMillis();
	}
	
	/**
	 * Runs at most once while isInit is true. It returns false, leaving isInit false so a later
	 * call can try again, when the properties are null or GF_APPID, GF_USERID or GF_USERPWD is
	 * empty. Only the null-properties case reports crowdsourcingDisabled.
	 */
	protected boolean init(GoFlowManagerCallback callback, boolean startConnection) {
		if (!isInit) {
			cpt ++;
			// The counter suffix keeps successive source ids distinct even when two inits fall in
			// the same millisecond.
			sourceId = "SRCID_"+System.currentTimeMillis()+"_"+cpt;
			try {
				gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
			} catch (NumberFormatException e) { }

			this.callback = callback;			
			Properties props = loadProperties();
			if (props == null) {
				callback.crowdsourcingDisabled();
				return false;
			}

			gfURL = props.getProperty("GOFLOW_URL");
			appId = props.getProperty("GF_APPID");
			user = props.getProperty("GF_USERID");
			pwd = props.getProperty("GF_USERPWD");
			
			if ((appId == null) || (appId.equals("")))
				return false;			
			if ((user == null) || (user.equals("")))
				return false;
			if ((pwd == null) || (pwd.equals("")))
				return false;
			
			// Connecting runs on its own thread, so true means the configuration was accepted, not
			// that the connection is up.
			if (startConnection)
				new CSConnectionInit().start();	
			
			isInit = true;
			
			return true;
		}
		return true;
	}
	
	protected boolean terminate() {
		if (isInit) {
			// Clears EventClient.lastLogin before the disconnect thread starts, and isInit is
			// cleared right away, so init can run again at once.
			EventClient.lastLogin = 0L;
			new CSConnectionTerminate().start();
			isInit = false;
		}
		
		return true;
	}

	/**
	 * (Re)connect to the framework with default user credentials
	 */
	@Override
	public void connect() {	// reconnect only
		new CSConnectionInit().start();	
	}

	/**
	 * disconnect from the framework
	 */
	@Override
	public void disconnect() {
		new CSConnectionTerminate().start();
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	// ---------------------------------------------------------------------------------
	
	/**
	 * Register a new application
	 * 
	 * @throws GoFlowException
	 */
	@Override
	public void registerApp(String appid, String name, String description,
			String pwd) throws GoFlowException {
		appClient.registerNewApp(appid, name, description, pwd);
	}
	

	/**
	 * Delete an application
	 * 
	 * @param appid App to delete
	 * 
	 * @throws GoFlowException
	 */
	@Override
	public void unregisterApp(String appid) throws GoFlowException {
		appClient.unregisterApp(appid);
	}
	
	/**
	 * Register a new user in the current application using the following values: (userid, email, pwd)
	 * 
	 * @param userid user account id
	 * @param email user email
	 * @param pwd user password
	 * 
	 * @throws GoFlowException
	 */
	@Override
	public int registerUser(String userid, String email, String pwd) throws GoFlowException {
		return appClient.registerUser(userid, email, pwd);
	}

	/**
	 * Delete a user from the current application
	 * 
	 * @param userid user account id
	 * 
	 * @throws GoFlowException
	 */
	@Override
	public void unregisterUser(String userid) throws GoFlowException {
		appClient.unregisterUser(userid);
	}

	/**
	 * Add new owner account for the current application
	 * 
	 * @param userid user account id
	 * 
	 * @throws GoFlowException
	 */
	@Override
	public void applicationAddOwner(String userid) throws GoFlowException {
		appClient.assignOwner(userid, "add");
	}
	

	/**
	 * Remove owner account of the current application
	 * 
	 * @param userid user account id
	 * 
	 * @throws GoFlowException
	 */
	@Override
	public void applicationRemoveOwner(String userid) throws GoFlowException {
		appClient.assignOwner(userid, "delete");
	}


	/**
	 * Add new developer account for the current application
	 * 
	 * @param userid user account id
	 * 
	 * @throws GoFlowException
	 */
	@Override
	public void applicationAddDeveloper(String userid) throws GoFlowException {
		appClient.assignDeveloper(userid, "add");
	}
	

	/**
	 * Remove developer account of the current application
	 * 
	 * @param userid user account id
	 * 
	 * @throws GoFlowException
	 */
	@Override
	public void applicationRemoveDeveloper(String userid) throws GoFlowException {
		appClient.assignDeveloper(userid, "delete");
	}
	
	/**
	 * Add new application test account for the current application
	 * 
	 * @param userid user account id
	 * 
	 * @throws GoFlowException
	 */
	@Override
	public void applicationAddUser(String userid) throws GoFlowException {
		appClient.assignUser(userid, "add");
	}
	

	/**
	 * Remove application test account of the current application
	 * 
	 * @param userid user account id
	 * 
	 * @throws GoFlowException
	 */
	@Override
	public void applicationRemoveUser(String userid) throws GoFlowException {
		appClient.assignUser(userid, "delete");
	}

	/**
	 * Set the credentials and (re)connect with them
	 * 
	 * @param appId Input AppId
	 * @param userId Input UserId
	 * @param pwd Input password
	 * @throws GoFlowException if a parameter is invalid
	 */
	@Override
	public void setUserCredentials(String appId, String userId, String pwd) throws GoFlowException {
		if ((appId == null) || (appId.equals("")) || (!validId(appId)))
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid parameter (appId must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + appId);			
		if ((userId == null) || (userId.equals("")) || (!validId(userId)))
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid parameter (userId must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + userId);
		if ((pwd == null) || (pwd.equals("")))
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid parameter (pwd)");

		this.appId = appId;
		this.user = userId;
		this.pwd = pwd;
		
		new CSConnectionInit().start();	
	}
	
	@Override
	public void setHeartbeats(int heartbeats) {
		this.heartbeats = heartbeats;
	}
	
	@Override
	public abstract void getMonitoredDataAsync(String stationId,
			boolean isServerTS, int freshnessSec, Class<?> clazz,
			GoFlowServerCallback<?> callback) throws GoFlowException;
	
	@Override
	public Object[] getMonitoredData(String stationId, Class clazz) throws GoFlowException {
		// A freshness of -1 means none is given.
		return getMonitoredData(stationId, false, -1, clazz);
	}

	@Override
	public Object[] getMonitoredData(String statId, boolean isServerTS, int freshnessSec,	Class clazz) throws GoFlowException {

		if (!isInit || srvClient == null)
			throw new GoFlowException(GoFlowException.NOT_INITIALIZED, "Library not initilized yet");

		String res = srvClient.getMonitoredData(statId, isServerTS, freshnessSec, clazz);
		
		// 1. Get { result: [...] }
		Map<String, String> resMap = gson.fromJson(res, new TypeToken<Map<String, String>>(){}.getType());
		String results = resMap.get("result");

		if (results == null)
			throw new GoFlowException(GoFlowException.UNDEFINED_SERVER_ERROR, "Null response");

		// 2. Parse results
		Class arrayType = Array.newInstance(clazz, 0).getClass();
		Object[] objects = (Object[]) new Gson().fromJson(results, arrayType);

		return objects;
	}

	public Object[] getMonitoredData(String statId, boolean isServerTS, Date startDate, Date endDate,	Class clazz) throws GoFlowException {

		if (!isInit || srvClient == null)
			throw new GoFlowException(GoFlowException.NOT_INITIALIZED, "Library not initilized yet");

		// Dates are sent as epoch milliseconds in string form. A null date throws before any
		// request is made.
		String startStr = startDate.getTime() + "";
		String endStr = endDate.getTime() + "";		
		String res = srvClient.getMonitoredData(statId, isServerTS, startStr, endStr, clazz);

		// 1. Get { result: [...] }
		Map<String, String> resMap = gson.fromJson(res, new TypeToken<Map<String, String>>(){}.getType());
		String results = resMap.get("result");

		if (results == null)
			throw new GoFlowException(GoFlowException.UNDEFINED_SERVER_ERROR, "Null response");

		// 2. Parse results
		Class arrayType = Array.newInstance(clazz, 0).getClass();
		Object[] objects = (Object[]) new Gson().fromJson(results, arrayType);

		return objects;
	}	

	@Override
	public String getCSDataDumpSync(String statId, boolean isServerTS, 
			long startTime, long endTime,	Class clazz) throws GoFlowException {

		if (!isInit || srvClient == null)
			throw new GoFlowException(GoFlowException.NOT_INITIALIZED, "Library not initilized yet");

		String res = srvClient.getCSDataDumpSyncUrl(statId, isServerTS, -1, startTime, endTime, clazz);	// freshness is not specified			

		if (res == null)
			throw new GoFlowException(GoFlowException.UNDEFINED_SERVER_ERROR, "Null response");

		return res;
	}


	/**
	 * Method to be overriden in the server component library
	 * @param statId
	 * @param isServerTS
	 * @param startDate
	 * @param endDate
	 * @param clazz
	 * @param callback
	 * @return
	 * @throws GoFlowException
	 */
	@Override
	public String getCSDataDumpAsync(String statId, boolean isServerTS, 
			String startDate, String endDate,	Class clazz,  GoFlowServerCallback<?> callback) throws GoFlowException {

		if (!isInit || srvClient == null)
			throw new GoFlowException(GoFlowException.NOT_INITIALIZED, "Library not initilized yet");

		String res = srvClient.getCSDataDumpAsyncUrl(statId, isServerTS, -1, startDate, endDate, clazz);	// freshness is not specified			

		if (res == null)
			throw new GoFlowException(GoFlowException.UNDEFINED_SERVER_ERROR, "Null response");

		return res;
	}


	
	@Override
	public String getCSDataDumpSync(String statId, boolean isServerTS, 
			String startDate, String endDate,	Class clazz) throws GoFlowException {

		if (!isInit || srvClient == null)
			throw new GoFlowException(GoFlowException.NOT_INITIALIZED, "Library not initilized yet");

		String res = srvClient.getCSDataDumpSyncUrl(statId, isServerTS, -1, startDate, endDate, clazz);	// freshness is not specified			

		if (res == null)
			throw new GoFlowException(GoFlowException.UNDEFINED_SERVER_ERROR, "Null response");

		return res;
	}

	@Override
	public String getCSDataDumpSync(String statId, boolean isServerTS, 
			String startDate, String endDate,  Vector<FilterOp> filters,  Class clazz) throws GoFlowException {

		if (!isInit || srvClient == null)
			throw new GoFlowException(GoFlowException.NOT_INITIALIZED, "Library not initilized yet");

		String res = srvClient.getCSDataDumpSyncUrl(statId, isServerTS, -1, startDate, endDate, filters, clazz);	// freshness is not specified			

		if (res == null)
			throw new GoFlowException(GoFlowException.UNDEFINED_SERVER_ERROR, "Null response");

		return res;
	}

	@Override
	public String getCSDataDumpSync(String statId, boolean isServerTS, 
			int freshness,   Class clazz) throws GoFlowException {

		if (!isInit || srvClient == null)
			throw new GoFlowException(GoFlowException.NOT_INITIALIZED, "Library not initilized yet");

		// Start and end of -1L mean that no time range is given, only the freshness.
		String res = srvClient.getCSDataDumpSyncUrl(statId, isServerTS, freshness, -1L, -1L, clazz);	// start/end time not specified			

		if (res == null)
			throw new GoFlowException(GoFlowException.UNDEFINED_SERVER_ERROR, "Null response");

		return res;
	}

	
	/**
	 * Reuses any existing client by updating its credentials, and creates it otherwise. A failure
	 * at any step drops all four clients, waits, and then starts a fresh thread to retry.
	 */
	private class CSConnectionInit extends Thread {

		@Override
		public void run() {	// Force (re)connection
			
			try {
				System.out.println("XXX PGR CSConnectionInit");
				// A terminate asked for before runs to its end first, so that it does not drop the
				// clients made here nor the network receiver; then retries are allowed again.
				if (lastTerminate != null)
					lastTerminate.join();
				retryConnection = true;
				registerNetworkReceiver();
				
				EventClient.setHeartbeats(heartbeats);			
				if (srvClient != null) 
					srvClient.setUserCredentials(appId, user, pwd);
				else
					srvClient = new ServerManagerClient(gfURL, appId, user, pwd);
				if (appClient != null) 
					appClient.setUserCredentials(appId, user, pwd);
				else
					appClient = new AppManagerClient(gfURL, appId, user, pwd);

				if (rcvClient != null) 
					rcvClient.setUserCredentials(appId, user, pwd);
				else
					rcvClient = new EventSubscriberClient(sourceId, gfURL, appId, user, pwd);
						
				if (sndClient != null) 
					sndClient.setUserCredentials(appId, user, pwd);
				else
					sndClient = new EventPublisherClient(sourceId, gfURL, appId, user, pwd);
			} catch (Exception e) {
				// Close 
				appClient = null;
				srvClient = null;
				if (rcvClient != null) {
					try {
						rcvClient.terminate();
					} catch (GoFlowException e1) { }
					rcvClient = null;
				}
				if (sndClient != null) {
					try {
						sndClient.terminate();
					} catch (GoFlowException e1) { }
					sndClient = null;
				}
				
				// With no network, this blocks until a network change or CSConnectionTerminate
				// notifies the lock. The loop re-checks both flags after each wakeup.
				if (!isNetworkActive) {
					// Wait for network activation
					synchronized (isNetworkActiveLock) {
						while ((!isNetworkActive) && (retryConnection))
							try {
								isNetworkActiveLock.wait();
							} catch (InterruptedException e1) { }
					}				
				} else {
					synchronized (retryConnectionLock) {
						try {
							// When the network is up, the retry is paced at no more than one
							// attempt every 2 seconds. Terminate can cut the wait short.
							retryConnectionLock.wait(2000);	// Max wait 2 sec before retrying to reconnect   
						} catch (InterruptedException e1) { }
					}
				}
				// Each retry is a new thread, not a loop. retryConnection is checked again after
				// the wait, so a terminate issued during the wait stops the retries.
				if (retryConnection) {	// Retry connection
					new CSConnectionInit().start();	
					callback.crowdsourcingNetworkPending();
					return;
				} else {
					callback.crowdsourcingDisabled();	// Stay disconnected
					return;
				}
			}
			
			// Only after a successful connect are the stored unsent entries replayed.
			callback.crowdsourcingEnabled();
			new FlushPendingData().start();
		}
	}
	
	/**
	 * retryConnection is cleared and both locks are notified before the clients are torn down. A
	 * waiting init thread then wakes, sees the flag and reports disabled instead of reconnecting.
	 */
	private class CSConnectionTerminate extends Thread {

		CSConnectionTerminate() {
			lastTerminate = this;
		}

		@Override
		public void run() {
			System.out.println("XXX PGR CSConnectionTerminate");
			retryConnection = false;
			synchronized (retryConnectionLock) {
				retryConnectionLock.notifyAll();
			}
			synchronized (isNetworkActiveLock) {
				isNetworkActiveLock.notifyAll();
			}

			// Stop receiving any data
			try {
				// Each terminate is wrapped on its own so a failure in one does not stop the
				// other.
				if (rcvClient != null)
					rcvClient.terminate();
			} catch (Exception e) {
			}
			
			try {
				if (sndClient != null)
					sndClient.terminate();
			} catch (Exception e) {
			}
			
			callback.crowdsourcingDisabled();
			
			sndClient = null;
			rcvClient = null;
			appClient = null;
			srvClient = null;
			
			unregisterNetworkReceiver();
		}
	}
	

	/**
	 * Resends entries stored before the flush started. The store lock is taken per call, not
	 * across the loop, so pendingDataSend and dataSent can interleave with it.
	 */
	private class FlushPendingData extends Thread implements CallbackPublisher {
		
		@Override
		public void run() {
			synchronized (pendingOperation) {
				isFlushOngoing = true;
			}
			
			if (persistencyDB != null) {
				long now = System.currentTimeMillis();

				// Step 1: Retrieve Data
				String[] ids;
				synchronized (persistencyDB) {
					ids = persistencyDB.getOlderIDs(now);
				}
				
				if (ids != null) {	// Otherwise no data to retrieve/resend
					// Step 2: Resend Data
					for (String id: ids) {
						CSEntry entry;
						synchronized (persistencyDB) {
							entry = persistencyDB.getEntry(id);
						}
						// An entry can disappear between listing and lookup, for example after
						// dataSent removes it.
						if (entry == null)
							continue;
						
						try {
							// An entry is deleted only if publishEvent returns normally. On any
							// exception, including a uid that is not a number, the entry stays
							// stored for the next flush.
							sndClient.publishEvent(Long.parseLong(entry.getUid()), entry.getChannel(), entry.getTopic(), entry.getContent().getBytes(), this);
													
							// Step 3: Remove old data
							synchronized (persistencyDB) {
								persistencyDB.delEntry(entry.getUid());
							}
						} catch (Exception e) { }
					}
				}
			}
			synchronized (pendingOperation) {
				isFlushOngoing = false;
				
				// When a terminate is waiting for this flush, it is woken to go on.
				if (terminateWaiting) {
					pendingOperation.notifyAll();
				}
			}
		}
		
		//=================== Implements: CallbackPublisher Interface ===================
		
		@Override
		public void eventPublicatonSucceeded() { }

		@Override
		public void eventPublicatonFailed() { }
	}

	/**
	 * Stores a message before it is sent. Together with dataSent it keeps unacknowledged messages
	 * available for FlushPendingData. Both do nothing when there is no store.
	 */
	@Override
	public void pendingDataSend(String requestId, String channel, String topic, String content) {
		if (persistencyDB != null)
			synchronized (persistencyDB) {
				persistencyDB.addEntry(requestId, channel, topic, content);
			}
	}

	@Override
	public void dataSent(String requestId) {
		if (persistencyDB != null)
			synchronized (persistencyDB) {
				persistencyDB.delEntry(requestId);
			}
	}

	@Override
	public IncentiveManager getIncentiveManager() {
		return mIncentiveManager;
	}


	protected abstract Properties loadProperties();

	protected abstract void registerNetworkReceiver();
	
	protected abstract void unregisterNetworkReceiver();

	@Override
	public EventPublisherClient getSenderClient() {
		return sndClient;
	}

	@Override
	public EventSubscriberClient getReceiverClient() {
		return rcvClient;
	}
	
	public AppManagerClient getAppManagerClient() {
		return appClient;
	}
	
	/**
	 * Allows only letters, digits, "_", "+", ":" and "-". The "*" also matches an empty string,
	 * which callers reject separately.
	 */
	private boolean validId(String id) {
		String pattern = "^[a-zA-Z0-9_+:\\-]*$";	// Alphanum, "_", "+", ":", "-"
		return id.matches(pattern);
	}
	
}
