package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.GoFlowData;
import com.dalrebex.incentive.core.IncentiveManager;
import com.dalrebex.platform.DeviceInfo;
import com.dalrebex.revent.client.CallbackPublisher;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * A task to push data into the GoFlow crowdsource system.
 * The data pushed will belong to a given class of crowdsourced data.
 * 
 * @param <D>  Class of the data to push, must extend {@link GoFlowData}. No need for a consumer team to define a sub-class of GoFlowData. 
 *             However, teams extending the list of CS data types should also provide a sub-class of the {@link GoFlowData}, {@link GoFlowLocation}, and {@link GoFlowValue} classes. 
 */
public class GoFlowPushTask<D extends GoFlowData> implements CallbackPublisher
{
	/**
	 * Default option by which the task will retry sending failed data <BR>
	 */
	public final static int SET_RETRY = 1;

	/**
	 * Default options by which the task will serialize the unsent items to a file 
	 * and reload it at future instantiations
	 */
	public final static int SET_PERSISTENT = 2;
	
	/**
	 * Default option by which the task will remove persistent unsent items at instantiation 
	 */
	public final static int CLEAR_CACHE = 4;

	/**
	 * Default option by which the task will be automatically restarted when network connectivity is up
	 */
	public final static int AUTO_RESTART = 8;

	/**
	 * Timeout for retrying to send an event once failure has been detected 
	 */
	private static final int RETRY_TIMEOUT_SEC = 10;
	
	/**
	 * Postfix to the file used by the option SET_PERSISTENT
	 */
	private final static String POSTFIX_PERSISTENT_PUSH_DATA = ".cached";
	
	/**
	 * Counter for persistent data
	 */
	static long cptPendingData = 0;

	/**
	 * Lock for accessing request id generation
	 */
	static Boolean lockRequestId = new Boolean(true);

	/**
	 * Queue of pending non-sent data
	 */
	protected Queue<PendingData> persistentData;
	
	/**
	 * The incentive manager to be informed when a data item has been pushed
	 */
	private IncentiveManager mIncentiveManager = null;
	
	/**
	 * Boolean indicating if a thread is managing pending data
	 */
	private Boolean sendThreadOn = false;
	
	/**
	 * List of requests that encountered network failure upon send failure
	 */
	protected List<PendingData> requestsFailed = new ArrayList<PendingData>();
	
	/**
	 * Boolean indicating that a data has been sent successfully by this task
	 */
	protected boolean successfull = false;
	
	/**
	 * Lock notified when more data is queued for sending
	 */
	private Boolean moreData = new Boolean(true);
	
		/**
	 * Options for saving the unsent items
	 */
	private int options = 0;

	/**
	 * The ID if the concrete class attached to this task 
	 */
	private String classId = null;
	
	/**
	 * The callback to inform upon completion of the commit action 
	 */
	protected GoFlowPushCallback<D> callback;
	
	/**
	 * The class of CS data treated by this task 
	 */
	protected Class<D> clazz;
	
	/**
	 * The locationId to pass to reventClient methods 
	 */
	private String locationId;

	/**
	 * Cache folder interface
	 */
	private CacheFolderInterface cacheFolder;

	/**
	 * Crowdsource data push task.
	 * This object is dedicated to one type of data.
	 * It is <B>not</B> designed to be shared among Activities. 
	 * <BR>
	 * @param csClass  The class of the data to push
	 * @param options  Options by which the data will be pushed to the infrastructure
	 *                 GoFlowPushTask.SET_RETRY  Enables unsent data to be automatically resent when network connectivity is ON. 
	 * @param callback    Callback to be hit when the commit completes          
	 * @throws GoFlowException 
	 */
	public GoFlowPushTask(final String locationId, Class<D> csClass, int options, GoFlowPushCallback<D> callback) throws GoFlowException
	{
		// Bit flags combined with |, e.g. SET_RETRY | CLEAR_CACHE = 5. Of these bits, this class
		// tests SET_RETRY in flushPersistentData.
		this.options = options;
		
		if ((locationId == null) || (locationId.equals(""))) 
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid CS class");
		if (csClass == null) 
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid location ID");
		if (callback == null) 
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid callback");
		
		clazz = csClass;
		this.callback = callback;	
		this.locationId = locationId;
		
		try {
			// D needs a public no-arg constructor here. If it has none, classId stays null and the
			// topics built from it start with "null".
			classId = csClass.newInstance().getClassId();
		}
		catch (Exception e) {
			classId = null;
		}
		
		persistentData = new LinkedList<PendingData>();
	}
	
	/**
	 * The GoFlowPushTask constructor with default options
	 * 
	 */
	public GoFlowPushTask(final String locationId, Class<D> csClass, GoFlowPushCallback<D> callback) throws GoFlowException
	{
		// Default options are 1 | 4 = 5.
		this(locationId, csClass, SET_RETRY | CLEAR_CACHE, callback);
	}
	
	/**
	 * Parse the input CS data and add it to a buffer
	 * 
	 * @param newCsData  crowdsource data to push
	 * @return  a new request id to map with event for judging success/failure
	 * @throws GoFlowException
	 */
	public synchronized long bufferData(D newCsData) throws GoFlowException
	{
		if (newCsData == null) throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Null CS data");
		D csdata = newCsData;
		// The same checks as in sendData. The data must carry a non-empty location id equal to
		// this task's locationId and a non-null value.
		if (csdata.getCrowdSourcedLocation() == null || csdata.getCrowdSourcedLocation().getId() == null || csdata.getCrowdSourcedLocation().getId().equals("")) 
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Null or empty location");
		if (csdata.getCrowdSourcedValue() == null) throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Null or empty value");
		if (!csdata.getCrowdSourcedLocation().getId().equals(locationId)) 
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "locationId of CS data does not match");
			
		// Device fields are written onto the caller's object, so the caller sees them after this
		// returns.
		DeviceInfo devInfo = GoFlowFactory.getSingleton().getDeviceInfo();
		newCsData.setDeviceMaker(devInfo.getDeviceMaker());
		newCsData.setDeviceModel(devInfo.getDeviceModel());
		newCsData.setDeviceOS(devInfo.getDeviceOS());
		newCsData.setDeviceId(devInfo.getDeviceUID().toString());
		
		GsonBuilder gsonBuilder = new GsonBuilder();
		// Gson otherwise throws on NaN or Infinity. This option lets such values through in the
		// payload.
		gsonBuilder.serializeSpecialFloatingPointValues();
		gsonBuilder.addDeserializationExclusionStrategy(new GoFlowExclusionStrategy());
		gsonBuilder.addSerializationExclusionStrategy(new GoFlowExclusionStrategy());
		gsonBuilder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
		Gson gson = gsonBuilder.create();
		// The UID is set before serializing so that it goes into the JSON payload.
		csdata.setUID();
		String payloadStr = gson.toJson(csdata);
		PendingData newPData = new PendingData(payloadStr.getBytes());
		
		/* Adding to persistent buffer  */			
		synchronized (persistentData)
		{
			// The cache entry is registered under the request id before the item is queued.
			// Holding the queue lock means a flush cannot poll the item and call dataSent before
			// the entry exists.
			final String topicResp = classId+"Response";
			GoFlowFactory.getSingleton().pendingDataSend(newPData.requestId+"", locationId, topicResp, payloadStr);
			// The item is only queued here. No sender thread is started and moreData is not
			// notified, so it goes out on the next flush started by sendData.
			persistentData.add(newPData);
		}
		
		return newPData.getRequestId();
	}
	
	/**
	 * Sends CS data to the platform
	 * 
	 * @param newCsData  crowdsource data to push
	 * @return  a new request id to map with event for judging success/failure
	 * @throws GoFlowException
	 */
	public synchronized long sendData(D newCsData) throws GoFlowException
	{
		if (newCsData == null) throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Null CS data");
		D csdata = newCsData;
		if (csdata.getCrowdSourcedLocation() == null || csdata.getCrowdSourcedLocation().getId() == null || csdata.getCrowdSourcedLocation().getId().equals("")) 
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Null or empty location");
		if (csdata.getCrowdSourcedValue() == null) throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Null or empty value");
		if (!csdata.getCrowdSourcedLocation().getId().equals(locationId)) 
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "locationId of CS data does not match");
		
		DeviceInfo devInfo = GoFlowFactory.getSingleton().getDeviceInfo();
		csdata.setDeviceMaker(devInfo.getDeviceMaker());
		csdata.setDeviceModel(devInfo.getDeviceModel());
		csdata.setDeviceOS(devInfo.getDeviceOS());
		csdata.setDeviceId(devInfo.getDeviceUID().toString());

		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.serializeSpecialFloatingPointValues();
		gsonBuilder.addDeserializationExclusionStrategy(new GoFlowExclusionStrategy());
		gsonBuilder.addSerializationExclusionStrategy(new GoFlowExclusionStrategy());
		gsonBuilder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
		Gson gson = gsonBuilder.create();
		csdata.setUID();
		String payloadStr = gson.toJson(csdata);
		// The request id is taken when PendingData is built. The caller gets this id, and the
		// callbacks and the cache entry use it too.
		PendingData newPData = new PendingData(payloadStr.getBytes());
		
		/* Adding to persistent buffer  */			
		synchronized (persistentData)
		{
			final String topicResp = classId+"Response";
			GoFlowFactory.getSingleton().pendingDataSend(newPData.requestId+"", locationId, topicResp, payloadStr);
			persistentData.add(newPData);
			synchronized (sendThreadOn)
			{		
				// At most one sender thread is started per task, once the item is queued. It clears
				// sendThreadOn when it ends with an empty queue, so a later call starts a new one.
				if (!sendThreadOn)
				{
					sendThreadOn = true;
					new Thread() { 
					
						@Override
						public void run() 
						{
							final String topicResp = classId+"Response";
							while(true)
							{
								try 
								{
									/* Flush as long as network is ON */
									flushPersistentData(topicResp);
								
									synchronized (moreData) 
									{
										try {
											long startT = System.currentTimeMillis();
											// The thread waits up to 10 s for new data. A full 10 s
											// with no notify ends the thread only if the queue is empty:
											// an item queued before the wait (its notify came too early)
											// or a failed one put back is flushed then. The queue is
											// checked under the flag's lock, which sendData takes after
											// queueing, so a queued item never finds the thread gone.
											moreData.wait(10000);
											long deltaT = System.currentTimeMillis() - startT;
											if (deltaT >= 10000) 
											{
												synchronized (sendThreadOn)
												{
													if (persistentData.isEmpty())
													{
														sendThreadOn = false;
														return;  /* Simply return as nothing to do */
													}
												}
											}
										}
										catch (Exception e)
										{
											synchronized (sendThreadOn)
											{
												sendThreadOn = false;
											}
											return;  /* Simply return as nothing to do */
										}
									}
								}
								catch (Exception e)
								{
									synchronized (sendThreadOn)
									{
										sendThreadOn = false;
									}
								}
							}
						}
					}.start();
				}
			}
			synchronized (moreData) 
			{
				// Wakes the sender thread if it is waiting, so the new item is flushed without
				// waiting out the 10 s timeout.
				moreData.notify();
			}

			final long delayedId = newPData.getRequestId();
			boolean netOk = GoFlowFactory.getSingleton().hasNetworkConnectivity();
			// The item stays queued either way. The sender thread blocks in
			// waitNetworkConnectivity until the network is back.
			if (!netOk)
			{
				//Inform the application that the data is cached but would be delayed
				new Thread() {
					@Override
					public void run() 
					{
						callback.delayedPush(delayedId);
					}
				}.start();
			}		
		}
						
		return newPData.getRequestId();
	}

	public void terminate()
	{
		try
		{
			GoFlowFactory.getSingleton().getSenderClient().terminate();
		}
		catch (Exception e) {}		
	}

	private void flushPersistentData(final String topicResp) 
	{
		boolean publishSuccess = false;
		// Each pass takes one item. The network wait comes before the poll, so items stay queued
		// while offline.
		while (!persistentData.isEmpty()) //There is still some data to be sent...
		{	
			//Blocking while the network is not ON
			GoFlowFactory.getSingleton().waitNetworkConnectivity();

			PendingData pData = null;
			synchronized (persistentData) {
				pData = persistentData.poll();
			}

			if (pData != null) {
				try {
					GoFlowFactory.getSingleton().getSenderClient().publishEvent(pData.getRequestId(), locationId, topicResp, pData.getData(), this);
					
					// The cache entry is dropped only after publishEvent returns without throwing.
					GoFlowFactory.getSingleton().dataSent(pData.getRequestId()+""); //Remove the cache associated with this request id
					successfull = true;
					publishSuccess = true;
				}
				catch (GoFlowException e) {
					System.out.println("Unable to send crowdsourced data, will retry later reason: "+e.getMessage());
					publishSuccess = false;
				} catch (NullPointerException ne) {
					// No sender client yet: the item fails as above, so it is kept and retried.
					System.out.println("Unable to send crowdsourced data, will retry later reason: "+ne.getMessage());
					publishSuccess = false;
				}
				catch (Exception e) {
					System.out.println("Unable to send crowdsourced data, will retry later reason: "+e.getMessage());
					publishSuccess = false;
				}
			}
			
			// pData can be null when the queue was emptied between the isEmpty check and the poll.
			if (pData == null) break;
			
			if (publishSuccess)
			{
				callback.successPush(pData.getRequestId());
			}
			else // Failed
			{
				// With SET_RETRY, a failed item is put aside in requestsFailed instead of going
				// back into the queue straight away. The loop runs while the queue is not empty,
				// so re-queuing it here would retry the same item again and again.
				if ((options & SET_RETRY) == SET_RETRY)
				{
					//Keep the data to be retried later
					requestsFailed.add(pData);
					callback.delayedPush(pData.getRequestId());
				}
				else
				{
					callback.failedPush(pData.getRequestId());
				}
			}

			if (publishSuccess == true)
			{
				mIncentiveManager = GoFlowFactory.getSingleton().getIncentiveManager();
				if (mIncentiveManager != null)
				{
					mIncentiveManager.newCrowdsourcingInfo();
				}
			}
		}

		synchronized (persistentData) 
		{
			// Failed items return to the queue only after the loop ends, so they are retried on
			// the next flush.
			if (requestsFailed.size() > 0)
			{
				persistentData.addAll(requestsFailed);
				requestsFailed.clear();
				synchronized (moreData) {
					moreData.notify();
				}
			}
		}
	}
	
	/**
	 * Sets the incentive manager to use
	 * @param mIncentiveManager IncentiveManager
	 */
	protected void setIncentiveMgr (IncentiveManager mIncentiveManager) 
	{
		this.mIncentiveManager = mIncentiveManager;
	}
	
	//Callback Publisher
	@Override
	public void eventPublicatonSucceeded()
	{		
	}

	@Override
	public void eventPublicatonFailed()
	{		
	}
	
	protected class PendingData
	{
		byte[] data;
		long requestId;
		
		public PendingData(byte[] data)
		{
			this.data = data;
			// Request ids are unique and strictly rising across all tasks in the process. They
			// come from the clock, but are bumped past the last id handed out. For example, if the
			// last id was 1000, a clock of 1000 gives 1001 and a clock of 1005 gives 1005.
			synchronized (lockRequestId) 
			{
				requestId = System.currentTimeMillis();
				if (requestId <= cptPendingData) {
					cptPendingData++;
					requestId = cptPendingData;
				}
				else {
					cptPendingData = requestId;
				}				
			}
		}
		
		public byte[] getData() {
			return data;
		}

		public long getRequestId() {
			return requestId;
		}
	}
}
