/*
 * Subscribes an application to events that a GoFlow server routes through RabbitMQ. The
 * constructor checks its arguments, logs in over HTTP and calls initConnection, which asks the
 * server for a receive queue and opens an AMQP connection and channel. It then starts a ReadLoop
 * thread that consumes that queue, reads each body as a JSON JEventMessage and hands it to the
 * callback stored under "channel_topic". registerSubscriber and unregisterSubscriber first tell
 * the server, then update the callback map and the channels list that RestartSubscriber replays.
 * Monitor reopens the connection after a shutdown, and the shared flags doRestart and doConsume
 * let terminate stop both recovery and consumption.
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
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;

public class EventSubscriberClient extends EventClient implements EventSubscriber {

	private static final boolean USE_PROTOBUF = false;
	/**
	 * The construction time in milliseconds, as text. It is sent with every init, register,
	 * unregister and terminate request so the server can tell this instance apart.
	 */
	private String clientId = System.currentTimeMillis() + "";
	private ConnectionFactory factory;
	private Connection connection;
	private Channel channel;
	private Monitor connectionMonitor;

	boolean durable = false;
	boolean exclusive = false;
	boolean autoDelete = true;

	Map<String, Object> arguments = null;
	/**
	 * Queue name taken from the "result" field of the server's init reply. initConnection and
	 * RestartSubscriber set it, and each ReadLoop reads it when it starts consuming.
	 */
	private String subscriberRcvQueue = "";
	private String sourceId;
	private Map<String, CallbackSubscriber> callbackMap;
	/**
	 * Loop flag of the running ReadLoop. Each new ReadLoop sets it to true again, and terminate
	 * clears it.
	 */
	private boolean doConsume = true;

	
	/**
	 * Once terminate clears this, Monitor stops retrying and a cancelled consumer no longer starts
	 * RestartSubscriber.
	 */
	private boolean doRestart = true;

	/**
	 * Entries have the form "channelId/topic", for example "chan1/temp".
	 */
	Vector<String> channels = new Vector<String>();

	/**
	 * Construtor do subscritor.
	 * 
	 * @param sourceId
	 *            Identificador da fonte
	 * @param goFlowServerUrl
	 *            URL do servidor de eventos (GoFlow)
	 * @param appId
	 *            Nome único da aplicação
	 * @param user
	 *            Usuário para login
	 * @param pwd
	 *            Senha
	 * @throws GoFlowException
	 *             Exceções para vários códigos (Parâmetro formato inválido, Não
	 *             está conectado, etc)
	 */
	public EventSubscriberClient(String sourceId, String goFlowServerUrl,
			String appId, String user, String pwd) throws GoFlowException {
		super(goFlowServerUrl);

		if (appId == null || appId.equals("") || (!validId(appId))) {
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS,
					"Invalid parameter (appid must contain 4-30 characters a-z A-Z 0-9 _ + : -):"
							+ appId);
		}

		if (user == null || user.equals(""))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (user): null or empty");

		if (pwd == null || pwd.equals(""))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (pwd): null or empty");

		this.sourceId = sourceId;
		this.appId = appId;
		this.user = user;
		this.pwd = pwd;

		// The read loop looks callbacks up while callers register and unregister them.
		callbackMap = new ConcurrentHashMap<String, CallbackSubscriber>();

		// Log the user into GoFlow
		try {
			// Login must succeed before initConnection runs. Any failure becomes LOGIN_ERROR and
			// the original cause is dropped.
			loginUser(user, pwd, appId);
		} catch (Exception e) {
			throw new GoFlowException(GoFlowException.LOGIN_ERROR, "Unable to log in");
		}

		boolean ok = initConnection();
		if (!ok)
			throw new GoFlowException(GoFlowException.NETWORK_ERROR, "Cannot init connection to rmq");

		// The loop starts only after initConnection returns, because it reads channel and
		// subscriberRcvQueue.
		new ReadLoop().start();
	}

	@Override
	public void terminate() throws GoFlowException {
		// Both flags are cleared before anything is closed. That way the shutdown that follows the
		// close does not make Monitor reconnect, and the read loop exits. If the server request
		// fails, the flags stay cleared but nothing is closed.
		doRestart = false;
		doConsume = false;
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("sourceId", sourceId);
		jsonParam.addProperty("clientId", clientId);
		String res = sendJsonPostRequest(SUBSCRIBER_TERMINATE,
				jsonParam.toString());
		if (res == null) {
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to terminate subscriber");
		}

		// Each close has its own try block, so a failing channel close does not stop the
		// connection close.
		try {
			channel.close();
		} catch (Exception e) {
		}
		try {
			connection.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Registra um objeto para ser callback para um evento publicado
	 * 
	 * @param channelId
	 *            Identificador do canal
	 * @param topic
	 *            Tópico
	 * @param callback
	 *            Classe do callback (ver especificação do callback)
	 * @throws GoFlowException
	 *             Exceções para vários códigos (Parâmetro formato inválido, Não
	 *             está conectado, etc)
	 */
	@Override
	public void registerSubscriber(String channelId, String topic,
			CallbackSubscriber callback) throws GoFlowException {

		if ((channelId == null) || channelId.equals("")
				|| (!validId(channelId))) {
			throw new GoFlowException(
					GoFlowException.INVALID_PARAMETERS,
					"Invalid parameter (channelId must contain 4-30 characters a-z A-Z 0-9 _ + : -):"
							+ channelId);
		}

		if ((topic == null) || topic.equals("") || (!validId(topic))) {
			throw new GoFlowException(
					GoFlowException.INVALID_PARAMETERS,
					"Invalid parameter (topic must contain 4-30 characters a-z A-Z 0-9 _ + : -):"
							+ topic);
		}

		if (callback == null)
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (callback):"
					+ callback);

		// Same key form that ReadLoop builds from an incoming message: channel "chan1" with topic
		// "temp" gives "chan1_temp".
		String key = channelId + "_" + topic;

		// A repeated key only prints a notice. The put below replaces the earlier callback, and
		// channels gains another identical entry.
		if (callbackMap.containsKey(key)) {
			System.out
					.println("Hashmap limitation: only one callback per request type");
		}

		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("channelId", channelId);
		jsonParam.addProperty("topic", topic);
		jsonParam.addProperty("sourceId", sourceId);
		jsonParam.addProperty("clientId", clientId);

		String res = sendJsonPostRequest(SUBSCRIBER_REGISTER,
				jsonParam.toString());

		if (res == null) {
			throw new GoFlowException(GoFlowException.OTHER_ERROR,
					"Unable to register subscriber to exchange ");
		}

		// Local state changes only after the server accepts, so a failed request leaves the map
		// unchanged. The channels list keeps the channel and topic pairs that RestartSubscriber
		// registers again, split by '/', which no valid id holds.
		channels.add(channelId + "/" + topic);
		callbackMap.put(key, callback);
	}
	
	@Override
	public void unregisterSubscriber(String channelId, String topic) throws GoFlowException {
		if ((channelId == null) || channelId.equals("") || (!validId(channelId))) {
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (channelId must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + channelId);
		}

		if ((topic == null) || topic.equals("") || (!validId(topic))) {
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (topic must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + topic);
		}

		String key = channelId + "_" + topic;
		// Checked locally first, so unregistering an unknown pair sends no request to the server.
		if (!callbackMap.containsKey(key))
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Callback not registered for key " + key);
		
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("channelId", channelId);
		jsonParam.addProperty("topic", topic);
		jsonParam.addProperty("sourceId", sourceId);
		jsonParam.addProperty("clientId", clientId);

		String res = sendJsonPostRequest(SUBSCRIBER_UNREGISTER,
				jsonParam.toString());

		if (res == null) {
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to unregister subscriber for channel " + channelId
					+ " and topic " + topic);
		}

		// Vector.remove(Object) removes only the first matching entry.
		channels.remove(channelId + "/" + topic);
		callbackMap.remove(key);		
	}

	/**
	 * Returns true or throws. The server reply is read as a flat string map with the queue name
	 * under "result".
	 */
	private synchronized boolean initConnection() throws GoFlowException {

		String requestStr = "?clientId=" + clientId + "&sourceId=" + sourceId;
		String res = sendGetRequest(SUBSCRIBER_INIT, requestStr);

		Map<String, String> map = gson.fromJson(
				res,
				new TypeToken<Map<String, String>>() {
				}.getType());

		subscriberRcvQueue = map.get("result");

		if (subscriberRcvQueue == null) {
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "unable to init subscriber");
		}

		try {
			factory = new ConnectionFactory();

			URL rmqurl = new URL(rmqServerUrl);
			// Credentials come from the user info of rmqServerUrl: "u:p" splits into username "u"
			// and password "p".
			String[] userpwd = rmqurl.getUserInfo().split(":");
			factory.setHost(rmqurl.getHost());
			// URL.getPort gives -1 when the URL names no port.
			factory.setPort(rmqurl.getPort());
			factory.setUsername(userpwd[0]);
			factory.setPassword(userpwd[1]);

			// Heartbeat interval in seconds, as set by setHeartbeats, so a dead connection is
			// detected and reported to the shutdown listener.
			factory.setRequestedHeartbeat(heartbeats);

			// Drops the leading slash, so a path of "/events" gives the virtual host "events". An
			// empty path makes substring(1) throw, which the catch below reports as "invalid url".
			factory.setVirtualHost(rmqurl.getPath().substring(1));
			// An https scheme selects TLS with the JVM default SSLContext, and useCiphers then
			// adjusts the factory.
			if (rmqurl.getProtocol().equals("https")) {
				factory.useSslProtocol(SSLContext.getDefault());
				useCiphers(factory);
			}
		} catch (Exception e) {
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "invalid url");
		}

		try {
			// Created once here. The same listener is attached to every connection that Monitor or
			// RestartSubscriber opens later.
			connectionMonitor = new Monitor();

			this.connection = factory.newConnection();
			this.connection.addShutdownListener(connectionMonitor);
			this.channel = connection.createChannel();
		} catch (Exception e) {
			throw new GoFlowException(GoFlowException.NETWORK_ERROR, "cannot create channel "
					+ e.getMessage());
		}

		return true;
	}

	public class Monitor implements ShutdownListener {

		@Override
		public void shutdownCompleted(ShutdownSignalException cause) {
			// Runs on the thread that reports the shutdown. It retries every two seconds until a
			// connection and channel open or doRestart is cleared. It keeps the current
			// subscriberRcvQueue and does not ask the server for a new one.
			boolean notRestarted = true;
			while (doRestart && notRestarted) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
				}
				try {
					connection = factory.newConnection();
					connection.addShutdownListener(connectionMonitor);
					channel = connection.createChannel();
					(new ReadLoop()).start();
					notRestarted = false;
				} catch (IOException | TimeoutException e) {

				}
			}
		}

	}

	private class ReadLoop extends Thread {

		@Override
		public void run() {
			// Resetting the flag lets a loop started after recovery run, even though the loop it
			// replaces cleared the flag on exit.
			doConsume = true;
			QueueingConsumer consumer = new QueueingConsumer(channel);
			String routingKey;
			try {
				// The second argument turns on automatic acknowledgement. Each message counts as
				// handled once delivered, whether or not its callback succeeds.
				channel.basicConsume(subscriberRcvQueue, true, consumer);
			} catch (IOException e1) {
				doConsume = false;
			}

			while (doConsume) {
				try {
					QueueingConsumer.Delivery delivery = consumer
							.nextDelivery();
					// The body is decoded as UTF-8 JSON. A body that fails to parse leaves message
					// null and is dropped without notice.
					byte[] serverData = delivery.getBody();
					routingKey = delivery.getEnvelope().getRoutingKey();
					try {
						JEventMessage message = null;
						try {
							// deserialize
							message = gson
									.fromJson(new String(serverData, StandardCharsets.UTF_8),
											JEventMessage.class);
						} catch (Exception e) {
						}

						if (message != null) {

							String key = message.getChannel() + "_"
									+ message.getTopic();
							// Messages for a pair with no registered callback are skipped.
							CallbackSubscriber callback = callbackMap.get(key);
							if (callback != null) {
								try {

									// isSelf is true when the message's sourceId equals this
									// client's sourceId, so a subscriber can recognise events it
									// published itself.
									boolean isSelf = false;
									String msgSource = message.getSourceId();
									if (msgSource.equals(sourceId))
										isSelf = true;

									// The content string is turned back into UTF-8 bytes. Any
									// exception from the callback is swallowed so the loop goes
									// on.
									callback.eventPublished(
											message.getChannel(),
											message.getTopic(),
											message.getRequestId(), isSelf,
											message.getContent().getBytes(StandardCharsets.UTF_8));

								} catch (Exception e) {

								}
							}

						}

					} catch (Exception e) {
					}

				} catch (ShutdownSignalException e) {
					// Only ends this loop. Monitor starts the replacement when the connection
					// comes back.
					doConsume = false;
				} catch (ConsumerCancelledException e) {
					// Cancellation triggers a full re-init through RestartSubscriber, which
					// obtains a queue again, unless terminate deleted the queue.
					doConsume = false;
					if (doRestart) (new RestartSubscriber()).start();
				} catch (InterruptedException e) {
					// An interrupted wait ends the loop with no restart.
					doConsume = false;
				}
			}
		}
	}
	
	/**
	 * Asks the server for a queue, opens a new connection and channel, registers every pair in
	 * channels again, and then starts a new ReadLoop. Any failure is printed, and the thread ends
	 * without trying again.
	 */
	private class RestartSubscriber extends Thread {
		@Override
		public void run() {
			try {
				String requestStr = "?clientId=" + clientId + "&sourceId=" + sourceId;
				String res = sendGetRequest(SUBSCRIBER_INIT, requestStr);

				Map<String, String> map = gson.fromJson(
						res,
						new TypeToken<Map<String, String>>() {
						}.getType());

				subscriberRcvQueue = map.get("result");

				try {
					connection = factory.newConnection();
					connection.addShutdownListener(connectionMonitor);
					channel = connection.createChannel();
				} catch (Exception e) {
					e.printStackTrace();
					throw new GoFlowException(GoFlowException.NETWORK_ERROR, "cnnot create channel");
				}

				// Register the subscriptions again
				for (String channel : channels) {
					JsonObject jsonParam = new JsonObject();
					// Index 0 is the channel and index 1 the topic, so "chan1/temp" sends
					// channelId "chan1" and topic "temp".
					jsonParam.addProperty("channelId", channel.split("/")[0]);
					jsonParam.addProperty("topic", channel.split("/")[1]);
					jsonParam.addProperty("sourceId", sourceId);
					jsonParam.addProperty("clientId", clientId);

					res = sendJsonPostRequest(SUBSCRIBER_REGISTER,
							jsonParam.toString());

					// One rejected registration stops the replay. Pairs after it are not
					// registered, and no ReadLoop is started.
					if (res == null) {
						throw new GoFlowException(GoFlowException.OTHER_ERROR,
								"Unable to register subscriber to exchange ");
					}
				}

				(new ReadLoop()).start();

			} catch (GoFlowException e1) {
				e1.printStackTrace();
			}
		}
	}

}
