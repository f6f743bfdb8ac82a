/*
 * Receives events for one source from a RabbitMQ queue that a REST server assigns to each session,
 * and hands each one to the callback registered for its channel and topic. The constructor checks
 * the ids and logs in. initConnection gets the queue name and opens a connection and channel, and
 * then a ReadLoop thread starts consuming. registerSubscriber and unregisterSubscriber tell the
 * server first and then update callbackMap and channels together. The caller's thread, ReadLoop,
 * Monitor and RestartSubscriber all share channel, connection, subscriberRcvQueue and the flags.
 * Monitor reconnects with growing waits after a shutdown. When the broker cancels the consumer,
 * RestartSubscriber fetches a new queue, replaces the connection and registers every pair again;
 * Monitor and RestartSubscriber each then start a fresh ReadLoop.
 */
package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;
import com.dalrebex.revent.core.JEventMessage;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

public class EventSubscriberClient extends EventClient implements EventSubscriber 
{
    private static final boolean USE_PROTOBUF = false;
	
    private Channel channel;
    private Connection connection;
	private Monitor connectionMonitor;
	private ConnectionFactory factory;
	
	private String sourceId;
	private String clientId;

	boolean durable = false;
	boolean exclusive = false;
	boolean autoDelete = true;
	Map<String, Object> arguments = null;	
	
	/**
	 * Set by initConnection and by RestartSubscriber. The Monitor keeps the current name when it
	 * reconnects.
	 */
	private String subscriberRcvQueue = ""; // queue for messages received by the subscriber
	/**
	 * Set to true by each new ReadLoop as it starts. It is cleared by terminate and by the loop
	 * itself on shutdown, cancellation or interrupt.
	 */
	private boolean doConsume = true;
	private boolean doRestart = true;
	/**
	 * Entries have the form "channel/topic", one per successful register call.
	 */
	Vector < String > channels;	
	/**
	 * Exponent for the Monitor's wait. It is raised on each attempt and set back to 1 after a
	 * reconnect succeeds.
	 */
	private int connectionRestartCounter = 1;
	
	/**
	 * Keyed "channel_topic". Registering an existing key replaces its callback.
	 */
	private Map < String, CallbackSubscriber > callbackMap; // callback per channel and topic : only ONE possible
	
	
	public EventSubscriberClient (String sourceId, String goFlowServerUrl, String appId, String user, String pwd) throws GoFlowException 
	{
		super (goFlowServerUrl);
		this.clientId = ""+System.currentTimeMillis();
		this.channels = new Vector <String>();
	
		if (appId == null || appId.equals("") || !validId(appId))
			throw new GoFlowException (GoFlowException.INVALID_PARAMETERS, "Invalid parameter (appid must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + appId);
		
		if (user == null || user.equals(""))
			throw new GoFlowException (GoFlowException.INVALID_PARAMETERS, "Invalid parameter (user): null or empty");
		
		if (pwd == null || pwd.equals(""))
			throw new GoFlowException (GoFlowException.INVALID_PARAMETERS, "Invalid parameter (pwd): null or empty");
	
		
		this.sourceId = sourceId;
		this.appId = appId;
		this.user = user;
		this.pwd = pwd;

		// Registering and the ReadLoop thread use the map at the same time.
		this.callbackMap = new ConcurrentHashMap <String, CallbackSubscriber>();
		
		try
		{
			loginUser (user, pwd, appId);
		}
		catch (Exception e)
		{
			throw new GoFlowException (GoFlowException.LOGIN_ERROR, "Unable to log in");
		}
		
		boolean ok = initConnection();
		if (!ok)
		{
			throw new GoFlowException (GoFlowException.NETWORK_ERROR, "Cannot init connection to rmq");
		}
		
		// Started last, so the channel and queue name already exist when it begins consuming.
		new ReadLoop().start();
	}
	
	@Override
	public void terminate () throws GoFlowException
	{
		// Both flags are cleared before the close, so the Monitor does not reconnect and ReadLoop
		// ends on the resulting shutdown.
		this.doRestart = false;
		this.doConsume = false;
		
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("sourceId", this.sourceId);
		jsonParam.addProperty("clientId", this.clientId);
		
		// The RabbitMQ channel and connection are closed even if this call fails.
		String res = null;
		try {
			res = sendJsonPostRequest ("event/subscriberTerminate", jsonParam.toString());
		} finally {
		    try { channel.close();	} catch (Exception e1) {}
		    try { connection.close(); } catch (Exception e1) {}
		}
		
		if (res == null)
			throw new GoFlowException (GoFlowException.OTHER_ERROR, "Unable to terminate subscriber");
	
	}
	
	@Override
	public void registerSubscriber (String channelId, String topic, CallbackSubscriber callback) throws GoFlowException 
	{
		if (channelId == null || channelId.equals("") || !validId(channelId))
			throw new GoFlowException (GoFlowException.INVALID_PARAMETERS, "Invalid parameter (channelId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + channelId);		
		
		if (topic == null || topic.equals("") || !validId(topic))
			throw new GoFlowException (GoFlowException.INVALID_PARAMETERS, "Invalid parameter (topic must contain 4-30 characters a-z A-Z 0-9 _ + : -):"+ topic);
	
		if (callback == null)
			throw new GoFlowException (GoFlowException.INVALID_PARAMETERS, "Invalid parameter (callback):" + callback);
		
		
		String key = channelId + "_" + topic;
		// A duplicate only prints a warning. Registration goes on, and the put below replaces the
		// earlier callback.
		if (this.callbackMap.containsKey(key))
		{
			System.out.println ("Hashmap limitation: only one callback per request type");
		}
		
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("channelId", channelId);
		jsonParam.addProperty("topic", topic);
		jsonParam.addProperty("sourceId", sourceId);
		jsonParam.addProperty("clientId", clientId);
		String res = sendJsonPostRequest ("event/subscriberRegister", jsonParam.toString());
			
		
		if (res == null)
			throw new GoFlowException (GoFlowException.OTHER_ERROR, "Unable to register subscriber to exchange ");

		// The Vector keeps duplicates while the map does not. Registering a pair twice stores it
		// twice in channels, and one unregister removes one entry. "/" is no id character, so
		// RestartSubscriber can split the pair again.
		this.channels.add(channelId + "/" + topic);
		this.callbackMap.put(key, callback);
	}
	
	@Override
	public void unregisterSubscriber (String channelId, String topic) throws GoFlowException 
	{
		if (channelId == null || channelId.equals("") || !validId(channelId))
			throw new GoFlowException (GoFlowException.INVALID_PARAMETERS, "Invalid parameter (channelId must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + channelId);
		
		if (topic == null || topic.equals("") || !validId(topic))
			throw new GoFlowException (GoFlowException.INVALID_PARAMETERS, "Invalid parameter (topic must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + topic);
		
		String key = channelId + "_" + topic;
		// Unknown keys are refused before any server call, so the server and local state stay in
		// step.
		if (!this.callbackMap.containsKey(key))
			throw new GoFlowException (GoFlowException.OTHER_ERROR, "Callback not registered for key " + key);

		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("channelId", channelId);
		jsonParam.addProperty("topic", topic);
		jsonParam.addProperty("sourceId", sourceId);
		jsonParam.addProperty("clientId", clientId);
		
		String res = sendJsonPostRequest ("event/subscriberUnregister", jsonParam.toString());
		
		if (res == null)
			throw new GoFlowException (GoFlowException.OTHER_ERROR, "Unable to unregister subscriber for channel " + channelId + " and topic ");

		// Removes one "channel/topic" entry, the first that matches.
		this.channels.remove(channelId + "/" + topic);
		this.callbackMap.remove(key);
	}
	
	/**
	 * Same REST-then-AMQP order as in the publisher. The reply's "result" names the queue, and the
	 * cause's message is added to the connection error.
	 */
	private synchronized boolean initConnection() throws GoFlowException 
	{
		// obtain a queue for the subscriber session by calling the server rest component
		String requestStr = "?clientId=" + clientId + "&sourceId=" + sourceId;
		
		String res = sendGetRequest ("event/subscriberInit", requestStr);
		Map<String,String> map = gson.fromJson(res, new TypeToken <Map<String,String>>() {}.getType());
		this.subscriberRcvQueue = map.get("result");
		if (this.subscriberRcvQueue == null)
			throw new GoFlowException (GoFlowException.OTHER_ERROR, "unable to init subscriber");

		//now init factory
		try
		{ 
			factory = new ConnectionFactory();

			URL rmqurl = new URL(this.rmqServerUrl);
			String [] userpwd = rmqurl.getUserInfo().split(":");
			factory.setHost(rmqurl.getHost());
			factory.setPort(rmqurl.getPort());
			factory.setUsername(userpwd[0]);
			factory.setPassword(userpwd[1]);
			factory.setRequestedHeartbeat(this.heartbeats);
			factory.setVirtualHost (rmqurl.getPath().substring(1));
			if (rmqurl.getProtocol().equals("https"))
			{
				factory.useSslProtocol(sslContext);
				factory.enableHostnameVerification();
			}
		} 
		catch (Exception e)
		{
			throw new GoFlowException (GoFlowException.OTHER_ERROR, "invalid url");
		}
		
		//now init connection
		try
		{
			this.connectionMonitor = new Monitor();
			this.connection = factory.newConnection();
			this.connection.addShutdownListener(connectionMonitor);	
			this.channel = connection.createChannel();
		}
		catch (Exception e)
		{
			throw new GoFlowException (GoFlowException.NETWORK_ERROR, "cannot create channel " + e.getMessage());
		}
		return true;
	}

	/**
	 * Runs on the client library's thread on each connection shutdown. It waits, rebuilds the
	 * connection from the saved factory and starts a new ReadLoop on the new channel, keeping the
	 * same queue and registrations.
	 */
	public class Monitor implements ShutdownListener
	{

		@Override
		public void shutdownCompleted(ShutdownSignalException cause) 
		{
			boolean notRestarted = true;
			while (doRestart && notRestarted)
			{
				try {
					// exponential backoff, capped at 30 minutes
					int multiplier = (int)Math.pow(2.0, connectionRestartCounter);
					connectionRestartCounter++;
					int waitTime = CONNECTION_RESTART_TIMEOUT * multiplier;
					// The <= 0 test catches a product that has wrapped to zero or below.
					if (waitTime <= 0 || waitTime > MAX_RESTART_TIMEOUT)
					{
						waitTime = MAX_RESTART_TIMEOUT;
					}
					Thread.sleep (waitTime);
				} catch (InterruptedException e1) {}
				
				try 
				{
					connection = factory.newConnection();	
					channel = connection.createChannel();
					// Watched only once its channel is open, as a failed attempt closes it below.
					connection.addShutdownListener(connectionMonitor);
					new ReadLoop().start();
					
					notRestarted = false;
					connectionRestartCounter = 1;
					
				} catch (IOException e) {
				} catch (TimeoutException e) {
				} catch (Exception e) {
				}
				// Closes the failed attempt's connection before the next wait. If newConnection
				// itself failed, this acts on the connection already shut down.
				if (notRestarted)
					connection.abort();
			}
		}
	}
	
	/**
	 * One consumer thread per channel. It reads the field values current when it starts, so a
	 * thread started after a reconnect uses the new channel.
	 */
	private class ReadLoop extends Thread
	{
		@Override
		public void run ( )
		{
			doConsume = true;
			
			QueueingConsumer consumer = new QueueingConsumer(channel);
			try 
			{
				// Auto-acknowledge is on, so each delivery counts as handled on receipt. A message
				// that cannot be parsed, or whose callback throws, is not redelivered.
				channel.basicConsume(subscriberRcvQueue, true, consumer);
			} catch (IOException e) 
			{
				// If consuming cannot start, the loop never runs and this thread ends without
				// starting a restart.
				doConsume = false;
			}
			
			while(doConsume)
			{
				try
				{	
					// Blocks until a delivery arrives. It throws ShutdownSignalException when the
					// channel or connection shuts down and ConsumerCancelledException when the
					// broker cancels the consumer.
					QueueingConsumer.Delivery delivery = consumer.nextDelivery();
					byte[] serverData = delivery.getBody();
					
					JEventMessage message = null;
					try {
						message = gson.fromJson(new String (serverData), JEventMessage.class);
					} catch (Exception e) {}						
					
					// Bodies that are not valid message JSON are dropped without notice.
					if (message == null)
						continue;

					String key, origin;
					boolean local;
					try
					{
						key = message.getChannel() + "_" + message.getTopic();
						CallbackSubscriber callback = callbackMap.get(key);
						if (callback == null) // there is no callback to handle the key
							continue;
						
						// determine whether the event is local
						origin = message.getSourceId();
						// An event counts as local when it carries this client's sourceId. A
						// message with no sourceId throws here and the catch below drops it.
						if (origin.equals(sourceId))
							local = true;
						else
							local = false;
						
						// Content goes back to bytes in the platform default charset. Any
						// exception from the callback is swallowed, and the loop reads on.
						callback.eventPublished (message.getChannel(), message.getTopic(), message.getRequestId(), local, message.getContent().getBytes());
						
					} catch (Exception e) {}
					
				}
				catch (ShutdownSignalException ignored) 
				{
					// Only ends this thread. After a connection shutdown, the Monitor starts the
					// replacement.
					doConsume = false;
				} 
				catch (ConsumerCancelledException ignored2) 
				{
					doConsume = false;
					// Cancellation by the broker leads to a full re-setup on a separate thread
					// rather than in this one.
					new RestartSubscriber().start();
					
				} 
				catch (InterruptedException ignored2) 
				{
					doConsume = false;
				}
			}
		}
	}	
	
	/**
	 * Runs in order: new queue from the server, new connection, every stored pair registered
	 * again, then a new ReadLoop.
	 */
	private class RestartSubscriber extends Thread
	{
		@Override
		public void run ( )
		{
			try {
				
				// obtain a queue for the subscriber session by calling the server rest component
				String requestStr = "?clientId=" + clientId + "&sourceId=" + sourceId;		
				String res = sendGetRequest ("event/subscriberInit", requestStr);
				Map<String,String> map = gson.fromJson(res, new TypeToken <Map<String,String>>() {}.getType());
				// The new queue name is stored before the ReadLoop that reads it is started.
				subscriberRcvQueue = map.get("result");
				
				// create a new channel
				try
				{
					// The replaced connection is closed without its Monitor reconnecting it.
					connection.removeShutdownListener(connectionMonitor);
					connection.abort();
					connection = factory.newConnection();	
					// Watched again so that a later shutdown of the new connection is still
					// reconnected.
					connection.addShutdownListener(connectionMonitor);
					channel = connection.createChannel();
				}
				catch (Exception e)
				{
					throw new GoFlowException (GoFlowException.NETWORK_ERROR, "cnnot create channel");
				}
				
				//resubscribe to all registered channels
				String registration;
				Iterator <String> iterator = channels.iterator();
				while (iterator.hasNext())
				{
					registration = iterator.next();
					
					JsonObject jsonParam = new JsonObject();
					// For example, "chan1/temp" splits into channel "chan1" and topic "temp",
					// since "/" never occurs in a valid id.
					jsonParam.addProperty("channelId", registration.split("/")[0]);
					jsonParam.addProperty("topic", registration.split("/")[1]);
					jsonParam.addProperty("sourceId", sourceId);
					jsonParam.addProperty("clientId", clientId);
					
					// One call per stored channel and topic pair.
					res = sendJsonPostRequest ("event/subscriberRegister", jsonParam.toString());
					
					// The first refusal stops the loop, so no ReadLoop is started.
					if (res == null)
						throw new GoFlowException (GoFlowException.OTHER_ERROR, "Unable to register subscriber to exchange ");
				}
				
				new ReadLoop().start();
				
			} catch (GoFlowException e) {
				// Any failure is only printed. No ReadLoop runs afterwards and nothing retries.
				e.printStackTrace();
			}
			
		}
	}
}
