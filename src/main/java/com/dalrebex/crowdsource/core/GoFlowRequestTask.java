package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.GoFlowData;
import com.dalrebex.crowdsource.data.GoFlowLocation;
import com.dalrebex.crowdsource.data.GoFlowRequest;
import com.dalrebex.crowdsource.data.GoFlowValue;
import com.dalrebex.revent.client.CallbackPublisher;
import com.dalrebex.revent.client.CallbackSubscriber;
import com.dalrebex.revent.client.EventPublisherClient;
import com.dalrebex.revent.client.EventSubscriberClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A task to send requests to the GoFlow crowdsource system.
 * The requests sent will belong to a given class of crowdsourced data.
 * In this direction, a class of data is defined by the client as a sub-class of data, able to:
 * <BR>- accept location query parameters, and
 * <BR>- provide latest monitored data within specifics locations of interests.
 * 
 * @param <D>  Class of the data to push, must extend {@link GoFlowData}. No need for a consumer team to define a sub-class of GoFlowData. 
 *             However, teams extending the list of CS data types should also provide a sub-class of the {@link GoFlowData}, {@link GoFlowLocation}, and {@link GoFlowValue} classes. 
 */
public class GoFlowRequestTask<D extends GoFlowData, R extends GoFlowRequest> extends Thread implements CallbackPublisher, CallbackSubscriber
{
	/**
	 * The ID if the concrete class attached to this task 
	 */
	String classId = null;
	
	/**
	 * The GoFlow client
	 */
	EventPublisherClient requestSender = null;
	
	/**
	 * Subscriber for the "Request" topic, registered by startListeningForRequests.
	 */
	EventSubscriberClient requestReceiver = null;
	
	/**
	 * Subscriber for the "Response" topic, registered by startListeningForData.
	 */
	EventSubscriberClient dataReceiver = null;
	
	/**
	 * The CS request to send or receive over the air 
	 */
	private GoFlowRequest csRequest;
	
	/**
	 * The callback to inform at success or failure completion of the data pull action 
	 */
	private GoFlowRequestCallback<D, R> callback;
	
	/**
	 * List of results returned upon a successful pull for a request 
	 */
	private List<D> results;
	
	/**
	 * The class of CS data treated by this task 
	 */
	private Class<D> clazz;
	
	/**
	 * The version numbers for request response
	 */
	private Integer locationClassVersionNumber;
	/**
	 * The version numbers for request response
	 */	
	private Integer valueClassVersionNumber;

	/**
	 * The locationId to pass to reventClient methods 
	 */
	private String locationId;
	
	/**
	 * GoFlow server task containing a CS request
	 * whose response is an array of results of data objects of concrete class D
	 * 
	 * @param csClass  The class of the CS data to pull
	 * @param csRequest  The CS request to send out
	 * @param callback  Callback to be hit when the pull completes          
	 */
	public GoFlowRequestTask(Class<D> csClass, GoFlowRequest csRequest, GoFlowRequestCallback<D, R> callback)
	{	
		this.csRequest = csRequest;
		this.callback = callback;
		this.clazz = csClass;
		
		D localInstance;
		try {
			localInstance = csClass.newInstance();
			classId = localInstance.getClassId();
		}
		catch (Exception e) {
			localInstance = null;
		}
		
		//Let's extract the version number of the location class
		if (localInstance != null) {
			try {
				// The public static CLASS_VERSION field of the location and value classes is read
				// by reflection. If any step fails, the version stays null.
				Class clazzLocation = localInstance.locationClass();
				GoFlowLocation locationInstance = (GoFlowLocation)clazzLocation.newInstance();
				Field field = clazzLocation.getField("CLASS_VERSION");
				locationClassVersionNumber = (Integer)field.get(locationInstance);
			}
			catch (Exception e) {
				locationClassVersionNumber = null;
			}
		}	
		//Let's extract the version number of the value class
		if (localInstance != null) {
			try {
				Class clazzValue = localInstance.dataClass();
				GoFlowValue valueInstance = (GoFlowValue)clazzValue.newInstance();
				Field field = clazzValue.getField("CLASS_VERSION");
				valueClassVersionNumber = (Integer)field.get(valueInstance);
			}
			catch (Exception e) {
				valueClassVersionNumber = null;
			}
		}
	}
	
	/**
	 * Serialization and publishing run on a new thread, so the caller never blocks. A failure is
	 * reported only through failedPull.
	 */
	public void sendRequest()
	{		
		Runnable task = new Runnable() {
			@Override
			public void run()
			{
				GsonBuilder gsonBuilder = new GsonBuilder();
				gsonBuilder.addDeserializationExclusionStrategy(new GoFlowExclusionStrategy());
				gsonBuilder.addSerializationExclusionStrategy(new GoFlowExclusionStrategy());
				gsonBuilder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
				Gson gson = gsonBuilder.create();
				csRequest.setUID();
				String strRequestPayload = gson.toJson(csRequest);
				// locationId is refreshed from the request each time, because the request's
				// location may differ from the last call.
				locationId = csRequest.getLocationId();
				final String topicReq = csRequest.getClassId()+"Request";
				
				// The publisher is fetched and started once. Later calls reuse it.
				if (requestSender == null) 
				{
					requestSender = GoFlowFactory.getSingleton().getSenderClient();
					try {
						requestSender.startPublisher(locationId);
					}
					catch (GoFlowException e) {
						e.printStackTrace();
						notifyCallback(false, false);
						return;
					}
				}
				try {
					// The current time is used as the request id. It is not tied to the
					// PendingData counter.
					requestSender.publishEvent(System.currentTimeMillis(), locationId, topicReq, strRequestPayload.getBytes(), GoFlowRequestTask.this);
				}
				catch (GoFlowException e) {
					e.printStackTrace();
					notifyCallback(false, false);
					return;
				}				
			}
		};
		new Thread(task).start();				
	}
	
	public void startListeningForData()
	{
		Runnable task = new Runnable() {
			@Override
			public void run()
			{
				locationId = csRequest.getLocationId();
				final String topicResp = classId+"Response";
				// Registration happens only while dataReceiver is null. stopListeningForData
				// resets it, so starting again re-registers.
				if (dataReceiver == null)
				{
					dataReceiver = GoFlowFactory.getSingleton().getReceiverClient();
					try {
						dataReceiver.registerSubscriber(locationId, topicResp, GoFlowRequestTask.this);
					}
					catch (Exception e) {
						e.printStackTrace();
						notifyCallback(false, false);
						return;
					}				
				}
			}
		};
		new Thread(task).start();				
	}
	
	public void stopListeningForData()
	{
		Runnable task = new Runnable() {
			@Override
			public void run()
			{
				locationId = csRequest.getLocationId();
				final String topicResp = classId+"Response";
				if (dataReceiver != null)
				{
					try {
						dataReceiver.unregisterSubscriber(locationId, topicResp);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					// The reference is cleared even when unregistering throws, so a later start
					// registers again.
					dataReceiver = null;
				}
			}
		};
		new Thread(task).start();				
	}
	
	public void startListeningForRequests()
	{
		Runnable task = new Runnable() {
			@Override
			public void run()
			{
				locationId = csRequest.getLocationId();
				final String topicReq = csRequest.getClassId()+"Request";
				if (requestReceiver == null)
				{
					requestReceiver = GoFlowFactory.getSingleton().getReceiverClient();
					try {
						requestReceiver.registerSubscriber(locationId, topicReq, GoFlowRequestTask.this);
					}
					catch (Exception e) {
						notifyCallback(false, false);
						return;
					}				
				}				
			}
		};
		new Thread(task).start();				
	}
	
	public void stopListeningForRequests()
	{
		Runnable task = new Runnable() {
			@Override
			public void run()
			{
				locationId = csRequest.getLocationId();
				final String topicReq = csRequest.getClassId()+"Request";
				if (requestReceiver != null)
				{
					try {
						requestReceiver.unregisterSubscriber(locationId, topicReq);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					requestReceiver = null;
				}
			}
		};
		new Thread(task).start();				
	}
	/**
	 * Notify the parent callback
	 * 
	 * @param success  true on success, false on failure
	 */
	public void notifyCallback(boolean success, boolean self)
	{
		if (success == true)
		{
			if (callback != null)
			{				
				// A successful notify still becomes failedPull when no results have been set.
				if (results != null) {
					callback.updatePull(results, self); //Possibly empty array of results (no error here)
				}
				else {
					callback.failedPull();
				}
			}
		}
		else
		{
			if (callback != null)
				callback.failedPull();
		}
	}
	
	/**
	 * Notify the parent callback on invalid versions
	 * 
	 * @param locationVersionValid  true if the location class version matches
	 * @param valueVersionValid  true if the value class version matches
	 */
	public void notifyCallbackInvalid(boolean locationVersionValid, boolean valueVersionValid)
	{
		callback.invalidVersion(locationVersionValid, valueVersionValid);
	}
	
	//Callback Subscriber
	@Override
	public void eventPublished(String goFlowChannel, String topicId, long requestId, boolean self, byte[] payload)
	{	
		if (payload == null)
		{
			notifyCallback(false, self);
		}
		else
		{
			String messageStr = new String(payload);
			// Incoming events are routed by topic suffix, matching the classId + "Request" and
			// classId + "Response" topics built above.
			if (topicId.endsWith("Request"))
			{					
				try {
					GsonBuilder gsonBuilder = new GsonBuilder(); 
					gsonBuilder.addDeserializationExclusionStrategy(new GoFlowExclusionStrategy());
					gsonBuilder.addSerializationExclusionStrategy(new GoFlowExclusionStrategy());
					gsonBuilder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
					Gson gson = gsonBuilder.create();			
					//parse to the internal data obj
					@SuppressWarnings("unchecked")
					R requestObj = (R)gson.fromJson(messageStr, csRequest.getClass());
					
					if (requestObj != null)
					{
						callback.receiveRequest(requestObj, self);
					}			
				}
				catch (Exception e) 
				{
				}
			}
			else if (topicId.endsWith("Response"))
			{
				boolean comptabileVersionsLoc = true;
				boolean comptabileVersionsVal = true;
				try {
					
					//Parse the Json blob
					JsonParser parser = new JsonParser();
					JsonObject root = parser.parse(messageStr).getAsJsonObject();
	
					Integer locationClassVersion = null;
					//Location instance check
					JsonObject location = root.getAsJsonObject("crowdSourcedLocation");
					
					JsonElement locationClassVersionElt = location.get("CLASS_VERSION");
					if (locationClassVersionElt != null)
					{
						//Read the version as a string, then parse it
						String tmpStrVersion;
						try {
							tmpStrVersion = locationClassVersionElt.getAsString();
							locationClassVersion = Integer.parseInt(tmpStrVersion);
						}
						catch (Exception e) {
							locationClassVersion = null;
						}						
					}
					
					Integer valueClassVersion = null;
					//Value instance check
					JsonObject value = root.getAsJsonObject("crowdSourcedValue");
					
					JsonElement valueClassVersionElt = value.get("CLASS_VERSION");
					if (valueClassVersionElt != null)
					{
						//Read the version as a string, then parse it
						String tmpStrVersion;
						try {
							tmpStrVersion = valueClassVersionElt.getAsString();
							valueClassVersion = Integer.parseInt(tmpStrVersion);
						}
						catch (Exception e) {
							valueClassVersion = null;
						}
					}
					
					// The versions are compared against the CLASS_VERSION values read in the
					// constructor.
					if (locationClassVersion.intValue() != locationClassVersionNumber.intValue()) {
						comptabileVersionsLoc = false;
					}
					if (valueClassVersion.intValue() != valueClassVersionNumber.intValue()) {
						comptabileVersionsVal = false;
					}					
				}
				catch (Exception e) {
				}
				
				try {
					
					// The data is deserialized only when both versions match. Otherwise
					// invalidVersion reports which side differs.
					if ((comptabileVersionsLoc == true) && (comptabileVersionsVal == true))
					{	
						GsonBuilder gsonBuilder = new GsonBuilder(); 
						gsonBuilder.addDeserializationExclusionStrategy(new GoFlowExclusionStrategy());
						gsonBuilder.addSerializationExclusionStrategy(new GoFlowExclusionStrategy());
						gsonBuilder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
						Gson gson = gsonBuilder.create();			
						//parse to the internal data obj
						D dataObj = gson.fromJson(messageStr, clazz);
						
						if (dataObj == null)
						{
							notifyCallback(false, self);
						}
						else
						{
							// Each response event replaces results with a list holding exactly one
							// item.
							results = new ArrayList<D>();
							results.add(dataObj);
							notifyCallback(true, self);
						}	
					}
					else {
						notifyCallbackInvalid(comptabileVersionsLoc, comptabileVersionsVal);
					}
				}
				catch (Exception e) {
					notifyCallback(false, self);
				}
			}
		}
	}

	//Callback Publisher	
	@Override
	public void eventPublicatonSucceeded() {
	}

	@Override
	public void eventPublicatonFailed() {
	}
}
