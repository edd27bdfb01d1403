/*
 * Stand-in for the GoFlow REST server, for the library's tests and example only; it is not the
 * real server. It serves, over HTTPS with the key store stubs/server.p12 (a localhost certificate
 * issued by the CA in src/main/assets/startssl_ca.crt), the endpoints that EventClient and its
 * subclasses call. It keeps users, apps, roles and sessions in memory, seeded from the library's
 * goflow.properties, and works the local RabbitMQ broker: one topic exchange per app, one queue
 * per subscriber client, and a recorder queue on every app exchange whose messages answer the
 * monitored-data and dump queries.
 *
 * Usage: java GoFlowServerStub <goflow.properties> [key store]
 * The broker address handed to clients at login is the system property "broker"
 * (default http://guest:guest@localhost:5672//).
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;

public class GoFlowServerStub extends NanoHTTPD {

	static final String COOKIE = "GFSESSION";

	/** A message seen on an app exchange. */
	static class Record {
		String appId, channel, topic;
		JsonElement item;
		long time = System.currentTimeMillis();
	}

	static class App {
		Map<String, Set<String>> roles = new HashMap<>();
	}

	final Map<String, String> passwords = new HashMap<>(); // nickname -> password
	final Map<String, App> apps = new HashMap<>();
	final Map<String, String[]> sessions = new HashMap<>(); // cookie -> {user, appId}
	final Map<String, Set<String>> publisherChannels = new HashMap<>(); // clientId -> channels
	final Map<String, String> subscriberQueues = new HashMap<>(); // clientId -> queue
	final Map<String, String> dumps = new HashMap<>(); // dump id -> items
	final List<Record> records = new CopyOnWriteArrayList<>();
	final Set<String> declaredExchanges = new HashSet<>();
	final String prefix, brokerUrl, baseUrl;
	final Channel broker;
	String recorderQueue;

	GoFlowServerStub(URL url, String brokerUrl) throws Exception {
		super(url.getPort());
		this.prefix = url.getPath().endsWith("/") ? url.getPath() : url.getPath() + "/";
		this.baseUrl = url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + prefix;
		this.brokerUrl = brokerUrl;
		URL b = new URL(brokerUrl);
		ConnectionFactory factory = new ConnectionFactory();
		String[] userpwd = b.getUserInfo().split(":");
		factory.setHost(b.getHost());
		factory.setPort(b.getPort());
		factory.setUsername(userpwd[0]);
		factory.setPassword(userpwd[1]);
		factory.setVirtualHost(b.getPath().substring(1));
		com.rabbitmq.client.Connection connection = factory.newConnection();
		broker = connection.createChannel();
		Channel recorder = connection.createChannel();
		recorderQueue = recorder.queueDeclare().getQueue();
		recorder.basicConsume(recorderQueue, true, new DefaultConsumer(recorder) {
			@Override
			public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
				record(envelope.getExchange().substring("goflow.".length()), new String(body, StandardCharsets.UTF_8));
			}
		});
	}

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(args[0])) {
			props.load(in);
		}
		GoFlowServerStub server = new GoFlowServerStub(new URL(props.getProperty("GOFLOW_URL")),
				System.getProperty("broker", "http://guest:guest@localhost:5672//"));
		String appId = props.getProperty("GF_APPID"), user = props.getProperty("GF_USERID");
		server.passwords.put(user, props.getProperty("GF_USERPWD"));
		server.apps.put(appId, new App());
		server.apps.get(appId).roles.computeIfAbsent("assignOwner", k -> new HashSet<>()).add(user);

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		String storePath = args.length > 1 ? args[1] : "server.p12";
		try (FileInputStream in = new FileInputStream(storePath)) {
			keyStore.load(in, "goflow".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "goflow".toCharArray());
		server.makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, kmf), null);
		server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
		System.out.println("GoFlow server stand-in on " + server.baseUrl);
		Thread.currentThread().join();
	}

	/** Keeps a message published on an app exchange: its JEventMessage content is the item. */
	void record(String appId, String body) {
		try {
			JsonObject message = JsonParser.parseString(body).getAsJsonObject();
			Record r = new Record();
			r.appId = appId;
			r.channel = message.get("channel").getAsString();
			r.topic = message.get("topic").getAsString();
			r.item = JsonParser.parseString(message.get("content").getAsString());
			records.add(r);
		} catch (Exception e) {
			System.out.println("Not recorded: " + body);
		}
	}

	static class HttpError extends Exception {
		final Response.Status status;

		HttpError(Response.Status status, String message) {
			super(message);
			this.status = status;
		}
	}

	@Override
	public Response serve(IHTTPSession session) {
		try {
			String uri = session.getUri();
			if (!uri.startsWith(prefix)) throw new HttpError(Response.Status.NOT_FOUND, "no such path " + uri);
			String method = uri.substring(prefix.length());
			Map<String, String> params = new HashMap<>();
			for (Map.Entry<String, List<String>> e : session.getParameters().entrySet())
				params.put(e.getKey(), e.getValue().get(0));
			if (session.getMethod() == Method.POST) {
				Map<String, String> files = new HashMap<>();
				session.parseBody(files);
				if (files.get("postData") != null)
					for (Map.Entry<String, JsonElement> e : JsonParser.parseString(files.get("postData")).getAsJsonObject().entrySet())
						params.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
			}
			if (method.startsWith("dump/")) {
				String dump = dumps.get(method.substring(5));
				if (dump == null) throw new HttpError(Response.Status.NOT_FOUND, "no such dump");
				return newFixedLengthResponse(Response.Status.OK, "application/json", dump);
			}
			if (method.equals("user/login")) {
				return login(params);
			}
			String[] owner = sessions.get(session.getCookies().read(COOKIE));
			if (owner == null) throw new HttpError(Response.Status.UNAUTHORIZED, "no session");
			if (method.equals("user/logout")) sessions.remove(session.getCookies().read(COOKIE));
			return result(handle(method, params, owner[0], owner[1]));
		} catch (HttpError e) {
			return newFixedLengthResponse(e.status, "application/json", error(e.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", error(String.valueOf(e)));
		}
	}

	String error(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("error", message);
		return o.toString();
	}

	Response result(String value) {
		JsonObject o = new JsonObject();
		o.addProperty("result", value);
		return newFixedLengthResponse(Response.Status.OK, "application/json", o.toString());
	}

	synchronized Response login(Map<String, String> p) throws HttpError {
		String user = p.get("nickname");
		if (user == null || !p.get("password").equals(passwords.get(user)) || !apps.containsKey(p.get("appId")))
			throw new HttpError(Response.Status.UNAUTHORIZED, "wrong nickname, password or app");
		String cookie = UUID.randomUUID().toString();
		sessions.put(cookie, new String[] { user, p.get("appId") });
		Response response = result(brokerUrl);
		response.addHeader("Set-Cookie", COOKIE + "=" + cookie);
		return response;
	}

	static String need(Map<String, String> p, String name) throws HttpError {
		String v = p.get(name);
		if (v == null || v.isEmpty()) throw new HttpError(Response.Status.BAD_REQUEST, "missing " + name);
		return v;
	}

	String knownUser(String name) throws HttpError {
		if (!passwords.containsKey(name)) throw new HttpError(Response.Status.NOT_FOUND, "unknown user " + name);
		return name;
	}

	App knownApp(String appId) throws HttpError {
		App app = apps.get(appId);
		if (app == null) throw new HttpError(Response.Status.NOT_FOUND, "unknown app " + appId);
		return app;
	}

	/** The app's topic exchange, declared on first use and recorded. */
	String exchange(String appId) throws Exception {
		String name = "goflow." + appId;
		if (declaredExchanges.add(name)) {
			broker.exchangeDeclare(name, "topic");
			broker.queueBind(recorderQueue, name, "#");
		}
		return name;
	}

	String queue(String clientId) throws HttpError {
		String q = subscriberQueues.get(clientId);
		if (q == null) throw new HttpError(Response.Status.NOT_FOUND, "subscriber not initialized " + clientId);
		return q;
	}

	synchronized String handle(String method, Map<String, String> p, String user, String appId) throws Exception {
		switch (method) {
		case "user/logout":
			return "ok";
		case "user/registerUser":
			if (passwords.containsKey(need(p, "nickname"))) throw new HttpError(Response.Status.CONFLICT, "user exists");
			passwords.put(p.get("nickname"), need(p, "password"));
			return "ok";
		case "user/unregisterUser":
			passwords.remove(knownUser(p.get("nickname")));
			for (App app : apps.values())
				for (Set<String> members : app.roles.values()) members.remove(p.get("nickname"));
			return "ok";
		case "user/resetUserPassword":
			passwords.put(knownUser(p.get("userId")), need(p, "password"));
			return "ok";
		case "event/registerApp":
			if (apps.containsKey(need(p, "appId"))) throw new HttpError(Response.Status.CONFLICT, "app exists");
			App app = new App();
			app.roles.computeIfAbsent("assignOwner", k -> new HashSet<>()).add(user);
			apps.put(p.get("appId"), app);
			return "ok";
		case "event/unregisterApp":
			knownApp(p.get("app"));
			apps.remove(p.get("app"));
			return "ok";
		case "event/assignAdmin":
		case "event/assignOwner":
		case "event/assignDvlp":
		case "event/assignUser":
			Set<String> members = knownApp(appId).roles.computeIfAbsent(method.substring(6), k -> new HashSet<>());
			String member = knownUser(p.get("userid"));
			if ("add".equals(p.get("op"))) members.add(member);
			else if ("delete".equals(p.get("op"))) members.remove(member);
			else throw new HttpError(Response.Status.BAD_REQUEST, "op must be add or delete");
			return "ok";
		case "event/publisherInit":
			need(p, "clientId");
			knownApp(appId);
			return exchange(appId);
		case "event/publisherStart":
			publisherChannels.computeIfAbsent(need(p, "clientId"), k -> new HashSet<>()).add(need(p, "channelId"));
			return "ok";
		case "event/publisherStop":
			publisherChannels.getOrDefault(need(p, "clientId"), new HashSet<>()).remove(p.get("channelId"));
			return "ok";
		case "event/publisherTerminate":
			publisherChannels.remove(need(p, "clientId"));
			return "ok";
		case "event/publisherSend": {
			JsonObject message = JsonParser.parseString(need(p, "content")).getAsJsonObject();
			String key = user + "." + appId + "." + message.get("channel").getAsString() + "." + message.get("topic").getAsString();
			broker.basicPublish(exchange(appId), key, null, need(p, "content").getBytes(StandardCharsets.UTF_8));
			return "ok";
		}
		case "event/subscriberInit": {
			String q = "goflow.sub." + need(p, "clientId");
			broker.queueDeclare(q, false, false, false, null);
			subscriberQueues.put(p.get("clientId"), q);
			return q;
		}
		case "event/subscriberRegister":
			broker.queueBind(queue(p.get("clientId")), exchange(appId), "*." + appId + "." + need(p, "channelId") + "." + need(p, "topic"));
			return "ok";
		case "event/subscriberUnregister":
			broker.queueUnbind(queue(p.get("clientId")), exchange(appId), "*." + appId + "." + need(p, "channelId") + "." + need(p, "topic"));
			return "ok";
		case "event/subscriberTerminate":
			broker.queueDelete(queue(p.get("clientId")));
			subscriberQueues.remove(p.get("clientId"));
			return "ok";
		case "event/getMonitoredData":
			return items(appId, p, false).toString();
		case "event/getCSDataDumpSync":
			return items(appId, p, true).toString();
		case "event/getCSDataDumpAsyncUrl": {
			String id = UUID.randomUUID().toString();
			dumps.put(id, items(appId, p, true).toString());
			return baseUrl + "dump/" + id;
		}
		default:
			throw new HttpError(Response.Status.NOT_FOUND, "no such method " + method);
		}
	}

	/** Epoch milliseconds, or an ISO-8601 date and time with its offset. */
	static long time(String value) throws HttpError {
		try {
			return value.matches("-?\\d+") ? Long.parseLong(value) : OffsetDateTime.parse(value).toInstant().toEpochMilli();
		} catch (Exception e) {
			throw new HttpError(Response.Status.BAD_REQUEST, "bad date " + value);
		}
	}

	/**
	 * The recorded items of the session's app pushed on that location for that data type, within
	 * freshness seconds of now and the startDate..endDate window when given, and matching every
	 * filter when dump is true.
	 */
	JsonArray items(String appId, Map<String, String> p, boolean dump) throws HttpError {
		String location = need(p, "locationId"), topic = need(p, "dataType") + "Response";
		long now = System.currentTimeMillis();
		int freshness = p.containsKey("freshness") ? Integer.parseInt(p.get("freshness")) : -1;
		long start = p.containsKey("startDate") ? time(p.get("startDate")) : Long.MIN_VALUE;
		long end = p.containsKey("endDate") ? time(p.get("endDate")) : Long.MAX_VALUE;
		JsonArray filters = dump && p.containsKey("filters") ? JsonParser.parseString(p.get("filters")).getAsJsonArray() : new JsonArray();
		JsonArray out = new JsonArray();
		for (Record r : records) {
			if (!r.appId.equals(appId) || !r.channel.equals(location) || !r.topic.equals(topic)) continue;
			if (freshness > 0 && r.time < now - freshness * 1000L) continue;
			if (r.time < start || r.time > end) continue;
			boolean keep = true;
			for (JsonElement f : filters) keep &= matches(r.item, f.getAsJsonObject());
			if (keep) out.add(r.item);
		}
		return out;
	}

	/**
	 * A filter's property is a dotted path from the item, or a field of its crowdSourcedValue;
	 * numbers compare as numbers, anything else as text.
	 */
	static boolean matches(JsonElement item, JsonObject filter) throws HttpError {
		String property = filter.get("property").getAsString(), op = filter.get("operator").getAsString();
		String wanted = filter.get("value").getAsString();
		JsonElement v = path(item, property);
		if (v == null) v = path(item.getAsJsonObject().get("crowdSourcedValue"), property);
		if (v == null || !v.isJsonPrimitive()) return false;
		int c;
		try {
			c = Double.compare(v.getAsDouble(), Double.parseDouble(wanted));
		} catch (NumberFormatException e) {
			c = v.getAsString().compareTo(wanted);
		}
		switch (op) {
		case "=": case "==": return c == 0;
		case "!=": return c != 0;
		case "<": return c < 0;
		case "<=": return c <= 0;
		case ">": return c > 0;
		case ">=": return c >= 0;
		default: throw new HttpError(Response.Status.BAD_REQUEST, "unknown operator " + op);
		}
	}

	static JsonElement path(JsonElement e, String path) {
		for (String part : path.split("\\.")) {
			if (e == null || !e.isJsonObject()) return null;
			e = e.getAsJsonObject().get(part);
		}
		return e;
	}
}
