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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;

/**
 * The Class EventPublisherClient implements a publisher of events.
 * 
 * @see EventClient
 * @see EventPublisher
 */
public class EventPublisherClient extends EventClient implements EventPublisher {

	
	/** Protobuf encoding flag; messages are sent as JSON. */
	private static final boolean USE_PROTOBUF = false;
	
	
	/**
	 * Id sent to the server as clientId and used as the message sessionId. It is the millisecond
	 * clock at construction as a decimal string, so two publishers built in the same millisecond
	 * get the same id.
	 */
	private String clientId = "" + System.currentTimeMillis();
		

	
	private ConnectionFactory factory;
	private Connection connection;
	private Channel channel;
	private Monitor connectionMonitor;
	
	boolean durable = false;
	boolean exclusive = false;
	boolean autoDelete = true;
	Map<String, Object> arguments = null;

	/** The publisher snd exchange on rabbitmq. */
	private String publisherSndExchange = "";


	/** The source id. */
	private String sourceId;

	/** if false the publisher doesn't try to restart after a connection normal close */
	private boolean doRestart = true;

	/** Channels started by this publisher, restored after a reconnect. */
	Vector<String> channels = new Vector<>();



	/**
	 * Instantiates a new publisher client.
	 *
	 * @param sourceId the source identifier
	 * @param goFlowServerUrl the go-flow server url
	 * @param appId the application identifier
	 * @param user the user
	 * @param pwd the password
	 * @throws GoFlowException the go flow exception
	 */
	public EventPublisherClient(String sourceId, String goFlowServerUrl, String appId, String user,
			String pwd) throws GoFlowException {
		// Order matters: the arguments are checked first, then the login, then initConnection,
		// which itself requests the exchange name from the server.
		super(goFlowServerUrl);
		//check input data
		if (appId == null || appId.equals("") || !EventClient.validId(appId)) {
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST,
					"Invalid parameter (appId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + appId);
		}
		if (user == null || user.equals("")) {
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid parameter (user):" + user);
		}
		if (pwd == null || pwd.equals("")) {
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid parameter (pwd):");
		}
		
		this.sourceId = sourceId;
		this.appId = appId;
		this.user = user;
		this.pwd = pwd;
		try {
			loginUser(user, pwd, appId);
		} catch (Exception e) {
			// Every login failure, of any type, becomes code 605 and the cause is not kept.
			throw new GoFlowException(GoFlowException.LOGIN_ERROR, "Unable to log in");
		}

		boolean ok = initConnection();
		if (!ok) {
			throw new GoFlowException(GoFlowException.NETWORK_ERROR, "Cannot init connection to rmq");
		}
	}





	/* (non-Javadoc)
	 * @see com.dalrebex.revent.client.EventPublisher#terminate()
	 */
	@Override
	public void terminate() throws GoFlowException {
		// This is cleared before the connection is closed, so that Monitor.shutdownCompleted,
		// which fires on that close, does not reconnect.
		doRestart = false;

		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("sourceId", sourceId);
		jsonParam.addProperty("clientId", clientId);

		String res = sendJsonPostRequest(PUBLISHER_TERMINATE, jsonParam.toString());
		if (res == null) {
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to terminate subscriber");
		}

		// Close errors are ignored so that both closes are tried and both references are still
		// cleared.
		try {
			channel.close();
		} catch (Exception f) {}
		try {
			connection.close();
		} catch (Exception f) {}
		channel = null;
		connection = null;
	}



	/**
	 * Start the publisher on server.
	 *
	 * @param channelId the channel id
	 * @throws GoFlowException the com.dalrebex.crowdsource.core. go flow exception
	 */
	@Override
	public void startPublisher(String channelId) throws GoFlowException {
		//check input data
		if (channelId == null || channelId.equals("") || !EventClient.validId(channelId)) {
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST,
					"Invalid parameter (channelId must contain 4-30 characters a-z A-Z 0-9 _ + :):" + channelId);
		}

		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("clientId", clientId);
		jsonParam.addProperty("channelId", channelId);
		jsonParam.addProperty("sourceId", sourceId);

		String res = sendJsonPostRequest(PUBLISHER_START, jsonParam.toString());
		if (res == null) {
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to start publisher");
		}
		// Ids are remembered for the restore step in publishEvent. A channel started twice is
		// listed twice, and stopPublisher removes only one entry.
		channels.add(channelId);
	}


	/**
	 * Stop the publisher on server.
	 *
	 * @param channelId the channel id
	 * @throws GoFlowException the com.dalrebex.crowdsource.core. go flow exception
	 */
	@Override
	public void stopPublisher(String channelId) throws GoFlowException {
		//check input data
		if (channelId == null || channelId.equals("") || !EventClient.validId(channelId)) {
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST,
					"Invalid parameter (channelId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + channelId);
		}
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("clientId", clientId);
		jsonParam.addProperty("channelId", channelId);
		jsonParam.addProperty("sourceId", sourceId);

		String res = sendJsonPostRequest(PUBLISHER_STOP, jsonParam.toString());
		if (res == null) {
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to stop publisher");
		}
		channels.remove(channelId);
	}

	/**
	 * Publish an event directly to the message broker (using a RabbitMQ exchange).
	 *
	 * @param requestId the request identifier
	 * @param channelId the channel id
	 * @param topic the topic
	 * @param content message to deliver described as a JSON string.
	 * @param callback the callback
	 * @throws GoFlowException the com.dalrebex.crowdsource.core. go flow exception
	 */
	@Override
	public void publishEvent(long requestId,String channelId,String topic, byte[] content, CallbackPublisher callback) throws GoFlowException {
		if (channelId == null || channelId.equals("") || !EventClient.validId(channelId)) {
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST,
					"Invalid parameter (channelId must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + channelId);
		}
		if (topic == null || topic.equals("") || !EventClient.validId(topic)) {
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST,
					"Invalid parameter (topic must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + topic);
		}
		if (content == null) {
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST,
					"Invalid parameter (content) is null");
		}
		if (callback == null) {
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST,
					"Invalid parameter (callback) is null");
		}

		JEventMessage obj = new  JEventMessage();
		obj.setContent(new String(content, StandardCharsets.UTF_8));
		obj.setRequestId(requestId);
		obj.setSourceId(sourceId);
		obj.setChannel(channelId);
		obj.setTopic(topic);
		obj.setSessionId(clientId);

		byte[] toSend = gson.toJson(obj).getBytes(StandardCharsets.UTF_8);


		// For example, user "u1", appId "app1", channelId "chan" and topic "temp" give the routing
		// key "u1.app1.chan.temp".
		String routingKey = user + "." + appId + "." + channelId + "." + topic;


		try {
			// This puts the channel in confirm mode. waitForConfirmsOrDie then blocks until the
			// broker acknowledges the message, and throws on a nack.
			channel.confirmSelect();
			channel.basicPublish(publisherSndExchange, routingKey, null, toSend);
			channel.waitForConfirmsOrDie();
		} catch (Exception e1) {
			// When the broker reports that the exchange is missing, it closes the channel. The
			// recovery below fetches the exchange name again, opens a new channel and publishes
			// once more. Any other failure skips straight to the final throw.
			if (e1.getMessage() != null && e1.getMessage().contains("no exchange")) {

				try {
					String requestStr = "?clientId=" + clientId + "&sourceId=" + sourceId;
					String res = sendGetRequest(PUBLISHER_INIT, requestStr );

					Map<String, String> map = gson.fromJson(res, new TypeToken<Map<String, String>>() {}.getType());
					publisherSndExchange = map.get("result");

					channel = connection.createChannel();

					//Restore channels
					for (String channel: channels) {
						JsonObject jsonParam = new JsonObject();
						jsonParam.addProperty("clientId", clientId);
						jsonParam.addProperty("channelId", channel);
						jsonParam.addProperty("sourceId", sourceId);

						res = sendJsonPostRequest(PUBLISHER_START, jsonParam.toString());
						if (res == null) {
							throw new GoFlowException(GoFlowException.NETWORK_ERROR,
									"Unable to send message, cannot restart publisher after disconnect");
						}
					}

					// The retry sends persistent delivery properties, while the first attempt sent
					// none.
					AMQP.BasicProperties persistentBasic = MessageProperties.PERSISTENT_BASIC;

					channel.confirmSelect();
					channel.basicPublish(publisherSndExchange, routingKey, persistentBasic, toSend);
					channel.waitForConfirmsOrDie();

					if (publisherSndExchange == null) {
						throw new GoFlowException(GoFlowException.NETWORK_ERROR,
								"Unable to send message to server on exchange "
										+ publisherSndExchange + " and routing key " + routingKey);

					}
					return;
				} catch(Exception e) {

					throw new GoFlowException(GoFlowException.NETWORK_ERROR,
							"Unable to send message to server on exchange "
									+ publisherSndExchange + " and routing key " + routingKey);
				}
			}
			throw new GoFlowException(GoFlowException.NETWORK_ERROR,
					"Unable to send message to server on exchange "
							+ publisherSndExchange + " and routing key " + routingKey);
		}
	}
	
	/**
	 * Publish an event through the server.
	 *
	 * @param requestId the request id
	 * @param channelId the channel id
	 * @param topic the topic
	 * @param content message to deliver described as a JSON string.
	 * @param callback the callback
	 * @throws GoFlowException the com.dalrebex.crowdsource.core. go flow exception
	 */
	@Override
	public void publishEventServer(long requestId,String channelId,String topic, byte[] content,CallbackPublisher callback) throws GoFlowException {

		//check input data

		if (channelId == null || channelId.equals("") || !EventClient.validId(channelId)) {
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST,
					"Invalid parameter (channelId must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + channelId);
		}
		if (topic == null || topic.equals("") || !EventClient.validId(topic)) {
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST,
					"Invalid parameter (topic must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + topic);
		}
		if (content == null) {
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST,
					"Invalid parameter (content) is null");
		}
		if (callback == null) {
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST,
					"Invalid parameter (callback) is null");
		}

		JEventMessage obj = new  JEventMessage();
		obj.setContent(new String(content, StandardCharsets.UTF_8));
		obj.setRequestId(requestId);
		obj.setSourceId(sourceId);
		obj.setChannel(channelId);
		obj.setTopic(topic);
		obj.setSessionId(clientId);

		String strToSend = gson.toJson(obj);

		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("content", strToSend);

		// The serialized message travels as a string inside the "content" property, so it is JSON
		// nested within JSON.
		String res = sendJsonPostRequest(PUBLISHER_SEND, jsonParam.toString());
		if (res == null) {
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to send data");
		}
	}


	/**
	 * Inits the rabbitmq connection.
	 * @throws GoFlowException the com.dalrebex.crowdsource.core. go flow exception
	 *
	 * @return true, if successful
	 */
	private synchronized boolean initConnection() throws GoFlowException{
		//request the publisher exchange

		String requestStr = "?clientId=" + clientId + "&sourceId=" + sourceId;
		String res = sendGetRequest(PUBLISHER_INIT, requestStr );
		// The reply is expected to be a JSON object whose "result" field holds the exchange name.
		Map<String, String> map = gson.fromJson(res, new TypeToken<Map<String, String>>() {}.getType());
		publisherSndExchange = map.get("result");
		if (publisherSndExchange == null) {
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "unable to init publisher");
		}

		try {
			factory = new ConnectionFactory();
			URL rmqurl = new URL(rmqServerUrl);
			// rmqServerUrl carries everything the connection needs. Userinfo "u:p" gives username
			// u and password p. Path "/v" gives virtual host v, because the leading slash is
			// dropped. The userinfo must contain a colon.
			String[] userpwd = rmqurl.getUserInfo().split(":");
			factory.setHost(rmqurl.getHost());
			factory.setPort(rmqurl.getPort());
			factory.setUsername(userpwd[0]);
			factory.setPassword(userpwd[1]);
			factory.setRequestedHeartbeat(heartbeats);
			factory.setVirtualHost(rmqurl.getPath().substring(1));
			// Only the scheme "https" turns on TLS, using the default SSLContext.
			if (rmqurl.getProtocol().equals("https")) {
				factory.useSslProtocol(SSLContext.getDefault());
				useCiphers(factory);
			}



		} catch (Exception e) {
			e.printStackTrace();
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "invalid url");
		}
		
		try {
			// The monitor is attached before the channel is created, so a shutdown at any later
			// point starts the reconnect loop.
			this.connectionMonitor = new Monitor();
			
			connection = factory.newConnection();
			connection.addShutdownListener(this.connectionMonitor);

			channel = connection.createChannel();
			
			return true;
			
		} catch (Exception e) {
			throw new GoFlowException(GoFlowException.NETWORK_ERROR, "invalid url");
		}
		
	}
	

	/**
	 * Reopens the rabbitmq connection after a shutdown, as long as doRestart is true.
	 */
	public class Monitor implements ShutdownListener {

		/* (non-Javadoc)
		 * @see com.rabbitmq.client.ShutdownListener#shutdownCompleted(com.rabbitmq.client.ShutdownSignalException)
		 */
		@Override
		public void shutdownCompleted(ShutdownSignalException cause) {
			// The loop tries again every 2 seconds until a reconnect succeeds or doRestart becomes
			// false. An interrupt only shortens one wait.
			boolean notRestarted = true;

			while (doRestart && notRestarted) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
				try {
					connection = factory.newConnection();
					// The listener belongs to the old connection, so it has to be registered again
					// on the new one to cover the next shutdown.
					connection.addShutdownListener(connectionMonitor);
					channel = connection.createChannel();
					// The exchange is declared again as a topic exchange so that publishing on the
					// new channel finds it.
					channel.exchangeDeclare(publisherSndExchange, TOPIC_EXCHANGE_TYPE);								
					notRestarted = false;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (TimeoutException e) {
					e.printStackTrace();
				}
			}
		}


	}
}
