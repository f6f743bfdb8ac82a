/*
 * Publishes events for one source through a RabbitMQ exchange that a REST server assigns to each
 * session. The constructor checks the ids and logs in. initConnection then asks the server for the
 * exchange name and opens an AMQP connection and channel from the inherited broker URL.
 * startPublisher and stopPublisher announce channels to the server and keep the started ones in a
 * list. When a publish fails because the exchange is gone, publishEvent fetches a new exchange,
 * replays that list, and retries the publish. publishEventServer sends the same JSON message over
 * REST instead. A nested Monitor reconnects at fixed intervals after the connection shuts down,
 * until terminate clears doRestart.
 */
package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;
import com.dalrebex.revent.core.JEventMessage;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MessageProperties;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

public class EventPublisherClient extends EventClient implements EventPublisher
{
	/**
	 * Milliseconds that waitForConfirmsOrDie waits for the broker to confirm a publish, so 10
	 * seconds.
	 */
	private static final long RABBITMQ_TIMEOUT = 10000;
	private static final boolean USE_PROTOBUF = false;
	
    private Channel channel;
    private Connection connection;
	private Monitor connectionMonitor;
	private ConnectionFactory factory;
	
	/**
	 * Decimal digits of the construction time in milliseconds. It is sent as the session id in
	 * every REST call and set on every message.
	 */
	private String clientId;
	
	boolean durable = false;
	boolean exclusive = false;
	boolean autoDelete = true;
	Map<String, Object> arguments = null;	
	
	/**
	 * Replaced by initConnection and by the recovery path in publishEvent. The Monitor only
	 * redeclares it and never asks the server for a new one.
	 */
	private String publisherSndExchange = ""; // exchange for messages sent by the publisher
	/**
	 * Read by the Monitor on the client library's shutdown thread. Once terminate sets it to
	 * false, no further reconnect attempt starts.
	 */
	private boolean doRestart = true;
	/**
	 * Channel ids started and not yet stopped, in start order. publishEvent replays them to the
	 * server after it obtains a new exchange.
	 */
	Vector < String > channels;	
	
	private String sourceId;
	
	/**
	 * The ids are checked before anything is stored. Credentials are stored before loginUser and
	 * initConnection run, and a login failure of any kind becomes LOGIN_ERROR without its cause.
	 */
	public EventPublisherClient (String sourceId, String goFlowServerUrl,
			String appId, String user, String pwd) throws GoFlowException 
	{
		super (goFlowServerUrl);
		this.clientId = ""+System.currentTimeMillis();
		this.channels = new Vector <String>();
		
		if (appId == null || appId.equals("") || !validId(appId))
			throw new GoFlowException (GoFlowException.INVALID_PARAMETERS, "Invalid parameter (appId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + appId);
		if (user == null || user.equals(""))
			throw new GoFlowException (GoFlowException.INVALID_PARAMETERS, "Invalid parameter (user):" + user);
		if (pwd == null || pwd.equals(""))
			throw new GoFlowException (GoFlowException.INVALID_PARAMETERS, "Invalid parameter (pwd):");
		// sourceId is not checked here and is sent to the server exactly as given.
		this.sourceId = sourceId;
		this.appId = appId;
		this.user = user;
		this.pwd = pwd;
		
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
	}
	
	@Override
	public void terminate () throws GoFlowException
	{
		// Cleared before the close below, so the shutdown that close triggers does not start a
		// reconnect in the Monitor.
		doRestart = false;
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("sourceId", this.sourceId);
		jsonParam.addProperty("clientId", this.clientId);
		
		// The RabbitMQ channel and connection are closed even if this call fails.
		String res = null;
		try {
			res = sendJsonPostRequest ("event/publisherTerminate", jsonParam.toString());
		} finally {
		    try { channel.close();	} catch (Exception e1) {}
		    try { connection.close(); } catch (Exception e1) {}
			
			channel = null;
			connection = null;
		}
		// A null server reply is reported only after the channel and connection have already been
		// closed.
		if (res == null)
			throw new GoFlowException (GoFlowException.OTHER_ERROR, "Unable to terminate subscriber");
	}
	
	@Override
	public void startPublisher (String channelId) throws GoFlowException
	{
		// The server call comes before the local add, so a failed start leaves channels unchanged.
		// Starting the same id twice stores it twice.
		if (channelId == null || channelId.equals("") || !validId(channelId))
			throw new GoFlowException (GoFlowException.INVALID_PARAMETERS, "Invalid parameter (channelId must contain 4-30 characters a-z A-Z 0-9 _ + :):" + channelId);

		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("clientId", this.clientId);
		jsonParam.addProperty("channelId", channelId);
		jsonParam.addProperty("sourceId", this.sourceId);
		
		String res = sendJsonPostRequest ("event/publisherStart", jsonParam.toString());
		if (res == null)
			throw new GoFlowException (GoFlowException.OTHER_ERROR, "Unable to start publisher");
		
		this.channels.add(channelId);
	}
	
	@Override
	public void stopPublisher (String channelId) throws GoFlowException
	{
		if (channelId == null || channelId.equals("") || !validId(channelId))
			throw new GoFlowException (GoFlowException.INVALID_PARAMETERS, "Invalid parameter (channelId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + channelId);
	
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("clientId", this.clientId);
		jsonParam.addProperty("channelId", channelId);
		jsonParam.addProperty("sourceId", this.sourceId);
		
		String res = this.sendJsonPostRequest ("event/publisherStop", jsonParam.toString());
		if (res == null)
			throw new GoFlowException (GoFlowException.OTHER_ERROR, "Unable to stop publisher");
		
		// Vector.remove drops only the first equal entry. An id that was never started is a no-op
		// locally once the server has accepted the stop.
		this.channels.remove(channelId);
		
	}
	
	@Override
	public void publishEvent(long requestId, String channelId, String topic,
			byte[] content, CallbackPublisher callback) throws GoFlowException 
			{
		
		if (channelId == null || channelId.equals("") || !validId(channelId))
			throw new GoFlowException (GoFlowException.INVALID_PARAMETERS, "Invalid parameter (channelId must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + channelId);
		
		if (topic == null || topic.equals("") || !validId(topic))
			throw new GoFlowException (GoFlowException.INVALID_PARAMETERS, "Invalid parameter (topic must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + topic);
		
		if (content == null)
			throw new GoFlowException (GoFlowException.INVALID_PARAMETERS, "Invalid parameter (content) is null");

		if (callback == null)
			throw new GoFlowException (GoFlowException.INVALID_PARAMETERS, "Invalid parameter (callback) is null");
		
		// The content bytes are decoded with the platform default charset and re-encoded the same
		// way below.
		JEventMessage message = new JEventMessage ();
		message.setContent(new String (content));
		message.setRequestId(requestId);
		message.setSourceId(this.sourceId);
		message.setChannel(channelId);
		message.setTopic(topic);
		message.setSessionId(this.clientId);

		byte[] toSend = this.gson.toJson(message).getBytes();
		// Four dot-joined parts. For example, user "u1", appId "app1", channel "chan1" and topic
		// "temp" give "u1.app1.chan1.temp".
		String routingKey = this.user + "." + this.appId + "." + channelId + "." + topic;
		
		try 
		{
			// Confirm mode makes waitForConfirmsOrDie block until the broker acknowledges the
			// publish. On a negative acknowledgement it throws IOException, on timeout
			// TimeoutException, and in both cases it closes the channel.
			channel.confirmSelect();
			// The first attempt publishes with no properties, and the retry below uses persistent
			// properties.
			channel.basicPublish(publisherSndExchange, routingKey, null, toSend);
			channel.waitForConfirmsOrDie(RABBITMQ_TIMEOUT);
			
		} catch (TimeoutException e1) {
			// socket timeout exception - unable to send the data
			throw new GoFlowException (GoFlowException.NETWORK_ERROR, "Unable to send message to server on exchange " + publisherSndExchange + " and routing key " + routingKey);
		} catch (Exception e1) {
			
			//check whether failure occurred due to the exchange being gone
			if (!e1.getMessage().contains ("no exchange"))
			{
				throw new GoFlowException (GoFlowException.NETWORK_ERROR, "Unable to send message to server on exchange " + publisherSndExchange + " and routing key " + routingKey);
			}
			
			//if so try to restart
			try {
				
				// Same request as in initConnection. The reply's "result" replaces the stored
				// exchange name before anything is published to it.
				String requestStr = "?clientId=" + clientId + "&sourceId=" + sourceId;   
				String res = sendGetRequest ("event/publisherInit", requestStr);
				Map<String,String> map = gson.fromJson(res, new TypeToken <Map<String,String>>() {}.getType());
				publisherSndExchange = map.get("result");
				// A new channel on the existing connection replaces the one the failed publish
				// left behind.
				this.channel = connection.createChannel();		
				
				//now restart the publishers on the channels
				String startedChannelId;
				// Each started channel is announced again in list order. The first refusal stops
				// the loop, so the later channels are not restarted and the message is not sent.
				Iterator <String> iterator = channels.iterator();
				while (iterator.hasNext())
				{
					startedChannelId = iterator.next();
					
					JsonObject jsonParam = new JsonObject();
					jsonParam.addProperty("clientId", this.clientId);
					jsonParam.addProperty("channelId", startedChannelId);
					jsonParam.addProperty("sourceId", this.sourceId);

					res = sendJsonPostRequest ("event/publisherStart", jsonParam.toString());
					// Thrown inside the try, so the catch below reports it with the generic send
					// message.
					if (res == null)
						throw new GoFlowException (GoFlowException.NETWORK_ERROR, "Unable to send message, cannot restart publisher after disconnect");

				}
				
				// On the retry, the message is published with persistent properties.
				AMQP.BasicProperties persistentBasic =  MessageProperties.PERSISTENT_BASIC;				
				this.channel.confirmSelect();
				this.channel.basicPublish(publisherSndExchange, routingKey, persistentBasic, toSend);
				this.channel.waitForConfirmsOrDie(RABBITMQ_TIMEOUT);
				
				if (publisherSndExchange == null)
				{
					throw new GoFlowException (GoFlowException.NETWORK_ERROR, "Unable to send message to server on exchange " + publisherSndExchange + " and routing key " + routingKey);
				}				
				
			} catch (TimeoutException e2) {
				throw new GoFlowException (GoFlowException.NETWORK_ERROR, "Unable to send message to server on exchange " + publisherSndExchange + " and routing key " + routingKey);
			} catch (Exception ex) {
				// Every failure in recovery, including a failed restart, becomes the same
				// NETWORK_ERROR and loses its cause.
				throw new GoFlowException (GoFlowException.NETWORK_ERROR, "Unable to send message to server on exchange " + publisherSndExchange + " and routing key " + routingKey);
			}
		}
	}

	/**
	 * Builds the same message as publishEvent but posts it to the server instead of the broker, so
	 * no exchange or routing key is involved.
	 */
	@Override
	public void publishEventServer(long requestId, String channelId,
			String topic, byte[] content, CallbackPublisher callback)
			throws GoFlowException {

		if (channelId == null || channelId.equals("") || !validId(channelId))
			throw new GoFlowException (GoFlowException.INVALID_PARAMETERS, "Invalid parameter (channelId must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + channelId);
		
		if (topic == null || topic.equals("") || !validId(topic))
			throw new GoFlowException (GoFlowException.INVALID_PARAMETERS, "Invalid parameter (topic must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + topic);
		
		if (content == null)
			throw new GoFlowException (GoFlowException.INVALID_PARAMETERS, "Invalid parameter (content) is null");

		if (callback == null)
			throw new GoFlowException (GoFlowException.INVALID_PARAMETERS, "Invalid parameter (callback) is null");
		
		JEventMessage message = new JEventMessage ();
		message.setContent(new String (content));
		message.setRequestId(requestId);
		message.setSourceId(this.sourceId);
		message.setChannel(channelId);
		message.setTopic(topic);
		message.setSessionId(this.clientId);

		String strToSend = this.gson.toJson(message);
		
		JsonObject jsonParam = new JsonObject();
		// The message JSON becomes a string value and is escaped inside the outer object, as in
		// {"content":"{\"content\":...}"}.
		jsonParam.addProperty("content", strToSend);
			
		String res = sendJsonPostRequest ("event/publisherSend", jsonParam.toString());
		if (res == null)
		{
			throw new GoFlowException (GoFlowException.OTHER_ERROR, "Unable to send data");
		}
	}
	
	/**
	 * Runs the REST step before the AMQP step. A missing "result" stops it before any connection
	 * is made. It either throws or returns true.
	 */
	private synchronized boolean initConnection() throws GoFlowException 
	{
		// obtain an exchange for the publisher session by calling the server rest component
		String requestStr = "?clientId=" + clientId + "&sourceId=" + sourceId;   
		String res = sendGetRequest ("event/publisherInit", requestStr);
		// The reply is read as a flat map of strings, and only the "result" entry is used.
		Map<String,String> map = gson.fromJson(res, new TypeToken <Map<String,String>>() {}.getType());
		this.publisherSndExchange = map.get("result");
		if (this.publisherSndExchange == null)
			throw new GoFlowException (GoFlowException.OTHER_ERROR, "unable to init publisher");
		
		try
		{ 
			factory = new ConnectionFactory();

			URL rmqurl = new URL(this.rmqServerUrl);
			String [] userpwd = rmqurl.getUserInfo().split(":");
			factory.setHost(rmqurl.getHost());
			// URL.getPort gives -1 when the URL names no port, which ConnectionFactory takes as
			// its default port.
			factory.setPort(rmqurl.getPort());
			factory.setUsername(userpwd[0]);
			factory.setPassword(userpwd[1]);
			factory.setRequestedHeartbeat(this.heartbeats);
			factory.setVirtualHost (rmqurl.getPath().substring(1));
			// Only the https scheme turns on TLS, with the trust managers of the REST calls and a
			// host name check; any other scheme connects in plain text.
			if (rmqurl.getProtocol().equals("https"))
			{
				factory.useSslProtocol(sslContext);
				factory.enableHostnameVerification();
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			throw new GoFlowException (GoFlowException.OTHER_ERROR, "invalid url");
		}
		
		try
		{
			// Created first but registered only after the connection exists, so a failed connect
			// starts no reconnect.
			this.connectionMonitor = new Monitor();
			this.connection = factory.newConnection();
			this.connection.addShutdownListener(connectionMonitor);	
			this.channel = connection.createChannel();
			
		}
		catch (Exception e)
		{
			// A failure to connect or open a channel is reported as NETWORK_ERROR, though its text
			// reuses "invalid url".
			throw new GoFlowException (GoFlowException.NETWORK_ERROR, "invalid url");
		}
		return true;
	}

	/**
	 * Runs on the client library's thread whenever the watched connection shuts down, including
	 * the close done by terminate. Each attempt waits the fixed CONNECTION_RESTART_TIMEOUT and
	 * then rebuilds the connection from the saved factory.
	 */
	public class Monitor implements ShutdownListener
	{

		@Override
		public void shutdownCompleted(ShutdownSignalException cause) 
		{
			boolean notRestarted = true;
			while (doRestart && notRestarted)
			{
				// An interrupted wait is ignored, and the attempt goes ahead at once.
				try {Thread.sleep (CONNECTION_RESTART_TIMEOUT);} catch (InterruptedException e1) {}
				
				try 
				{
					// Overwrites the fields that publishEvent uses, so later publishes go through
					// the new channel.
					connection = factory.newConnection();	
					channel = connection.createChannel();
					// The session exchange is redeclared as a topic exchange on the new channel.
					// Any failure, including this declare, closes the new connection and leads to
					// another wait and another attempt. The Monitor watches only a connection that
					// is ready, so that close does not start a second reconnect.
					channel.exchangeDeclare(publisherSndExchange, "topic");
					connection.addShutdownListener(connectionMonitor);
					notRestarted = false;
					
				} catch (IOException e) {
				} catch (TimeoutException e) {
				} catch (Exception e) {
				}
				// Closes whatever the failed attempt left open. If newConnection itself failed,
				// this acts on the connection that was already shut down.
				if (notRestarted)
					connection.abort();
			}
		}
	}
	
}
