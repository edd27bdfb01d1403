package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.SocketConfigurator;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * EventClient class implementing client side web service interfaces.
 */
public class EventClient {
	/* REST endpoint paths relative to the server URL */
	protected static final String REGISTER_USER = "user/registerUser";
	protected static final String UNREGISTER_USER = "user/unregisterUser";
	protected static final String LOGIN = "user/login";
	protected static final String LOGOUT = "user/logout";

	protected static final String PUBLISHER_START = "event/publisherStart";
	protected static final String PUBLISHER_STOP = "event/publisherStop";
	protected static final String PUBLISHER_INIT = "event/publisherInit";
	protected static final String PUBLISHER_TERMINATE = "event/publisherTerminate";
	protected static final String PUBLISHER_SEND = "event/publisherSend";
	protected static final String SUBSCRIBER_REGISTER = "event/subscriberRegister";
	protected static final String SUBSCRIBER_UNREGISTER = "event/subscriberUnregister";
	protected static final String SUBSCRIBER_INIT = "event/subscriberInit";
	protected static final String SUBSCRIBER_TERMINATE = "event/subscriberTerminate";
	protected static final String REGISTER_APP = "event/registerApp";
	protected static final String UNREGISTER_APP = "event/unregisterApp";
	protected static final String ASSIGN_ADMIN = "event/assignAdmin";
	protected static final String ASSIGN_USER = "event/assignUser";
	protected static final String ASSIGN_OWNER = "event/assignOwner";
	protected static final String ASSIGN_DEVELOPER = "event/assignDvlp";
	protected static final String RESET_USER_PASSWORD = "user/resetUserPassword";

	protected String appId = ""; /*
								 * Current Application for which user is
								 * registered.
								 */
	protected String user = ""; /* Current user */
	protected String pwd = "";
	protected static final String TOPIC_EXCHANGE_TYPE = "topic";

	/** Gson object to be used through service **/
	protected Gson gson = new Gson();
	protected static String rmqServerUrl;

	protected static String sessionCookie = null;
	protected static int heartbeats = 10;

	protected String goFlowServerUrl; /* goFlowServerUrl : REST Web Service URL */

	static TrustManager[] trustManagers = null;
	static HostnameVerifier nameVerifier = null;
	static SSLContext sslContext = null;
	/* Cipher suites that a TLS connection to the broker is limited to; null keeps the defaults. */
	static String[] ciphers = null;

	/* A login stays valid for 20 minutes. */
	private static final long LOGIN_TIMEOUT = 1200000L;

	/**
	 * Create a client for the given server and set up the HTTPS configuration.
	 * 
	 * @param goFlowServerUrl
	 *            url of the http server.
	 * 
	 * @throws GoFlowException
	 *             if the HTTPS configuration can't be set.
	 * 
	 */
	public EventClient(String goFlowServerUrl) throws GoFlowException {
		// The HTTPS setup below is static and runs only while sslContext is null, so the first
		// client built in the process fixes it for all later clients.
		this.goFlowServerUrl = goFlowServerUrl;
		if (EventClient.nameVerifier == null) {
			EventClient.nameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		}
		if (EventClient.sslContext == null) {
			try {
				// Call setTrustManagers before the first constructor; later trust managers never
				// reach this context because it is built once.
				EventClient.sslContext = SSLContext.getInstance("SSL");
				// Without custom trust managers the platform's default trust store is used.
				EventClient.sslContext.init(null, EventClient.trustManagers,
						new SecureRandom());
				// This replaces the default socket factory and hostname verifier for every
				// HttpsURLConnection in the process, not just this client's.
				HttpsURLConnection
						.setDefaultSSLSocketFactory(EventClient.sslContext
								.getSocketFactory());
				HttpsURLConnection.setDefaultHostnameVerifier(nameVerifier);

			} catch (Exception e) {
				// Any failure while building the context is reported as code 603.
				throw new GoFlowException(
						GoFlowException.NETWORK_ERROR,
						"Unable to set HTTPS configuration");
			}

		}
	}

	/**
	 * Set the user credentails provided, these credentials will be used in all
	 * further operations like publish or subscribe.
	 * 
	 * @param appId
	 *            Application Id in which the user belongs,The appId will be
	 *            the one which is entered while application registration
	 * @param nickname
	 *            This nickname is the user's username.
	 * @param password
	 *            This is the normal password which is kept by the user.
	 * @throws GoFlowException
	 */
	public synchronized void setUserCredentials(String appId, String nickname,
			String password) throws GoFlowException {
		// validId accepts the empty string, so the empty check is what rejects "".
		if ((appId == null) || appId.equals("") || (!validId(appId))) {
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS,
					"Invalid parameter (appid must contain 4-30 characters a-z A-Z 0-9 _ + : -):"
							+ appId);
		}
		if ((nickname == null) || nickname.equals("") || (!validId(nickname))) {
			throw new GoFlowException(
					GoFlowException.INVALID_PARAMETERS,
					"Invalid parameter (user must contain 4-30 characters a-z A-Z 0-9 _ + : -)"
							+ nickname);
		}
		if ((password == null) || password.equals("")) {
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS,
					"Invalid parameter (pwd)");
		}
		// check if nothing changed, return now.
		if (this.appId.equals(appId) && this.user.equals(nickname)
				&& this.pwd.equals(password)) {
			// Unchanged credentials return without contacting the server, even when the earlier
			// login has expired.
			return;
		}
		// New User has been set.
		// Hence we reset last login and login again.
		lastLogin = 0;
		// lastLogin was zeroed just above, so this call always reaches the server. The credentials
		// are kept only once it succeeds, so a failed login is tried again by the same call.
		loginUser(nickname, password, appId);
		this.appId = appId;
		this.user = nickname;
		this.pwd = password;

	}

	/**
	 * Returns the user id configured for the publisher/subscriber
	 * 
	 * @return
	 */
	public synchronized String getClientId() {
		return this.user;
	}

	/**
	 * Returns the application id configured on user.
	 */
	public synchronized String getAppId() {
		return this.appId;
	}

	/**
	 * Sets the heartbeat value used for connections.
	 * 
	 * @param hb
	 *            heartbeat value
	 */
	public static void setHeartbeats(int hb) {
		heartbeats = hb;
	}

	/**
	 * Shared by all clients, so one successful login suppresses logins from every instance for the
	 * timeout.
	 */
	public static long lastLogin = 0;

	/**
	 * Login user to the server. It is essential to login before publish or
	 * subscribe operation. The login is valid for 20 minutes; within that time
	 * no new login is sent.
	 * 
	 * 
	 * @param nickname
	 *            nickname of the user
	 * @param password
	 *            accoount password.
	 * @param appId
	 *            application id of the user.
	 * 
	 * @throws GoFlowException
	 */
	public void loginUser(String nickname, String password, String appId)
			throws GoFlowException {
		long currentTime = System.currentTimeMillis();
		// LOGIN_TIMEOUT is 1200000 ms, which is 20 × 60 × 1000 ms, or 20 minutes.
		if ((lastLogin + LOGIN_TIMEOUT) > currentTime) {
			return;
		}
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("nickname", nickname);
		jsonParam.addProperty("password", password);
		jsonParam.addProperty("appId", appId);
		String res = sendJsonPostRequest(LOGIN, jsonParam.toString());
		if (res == null) {
			throw new GoFlowException(GoFlowException.LOGIN_ERROR,
					"Unable to login");
		}

		Type type = new TypeToken<Map<String, String>>() {
		}.getType();
		// The body must be a JSON object with string values; "result" carries the server URL
		// stored in the static rmqServerUrl.
		Map<String, String> map = gson.fromJson(res, type);

		EventClient.rmqServerUrl = map.get("result");
		if (EventClient.rmqServerUrl == null) {
			throw new GoFlowException(GoFlowException.LOGIN_ERROR,
					"Unable to login");
		}
		// This is set only after a usable result, so a failed login is retried on the next call.
		lastLogin = currentTime;
	}

	/**
	 * Log out user.
	 * 
	 * @throws GoFlowException
	 */
	public void logoutUser() throws GoFlowException {
		sendGetRequest(LOGOUT, "");
		lastLogin = 0; // Reset so that on next use login will
						// happen again.
	}

	/* Returns true if the id only contains a-z A-Z 0-9 _ + : - */
	protected static boolean validId(String id) {
		// The whole string must match; '*' also lets the empty string match.
		String pattern = "^[a-zA-Z0-9_+:\\-]*$";
		if (id.matches(pattern))
			return true;
		else
			return false;
	}

	/* Returns true if the given string is a valid email format false otherwise */
	protected boolean validEmail(String email) {
		String pattern = "^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$";
		if (email.matches(pattern))
			return true;
		else
			return false;
	}

	/**
	 * request is appended directly after method, so any query string must include its own leading
	 * '?'.
	 */
	protected String sendGetRequest(String method, String request)
			throws GoFlowException {
		String requestUrl = "";
		if (goFlowServerUrl.endsWith("/")) {
			requestUrl = goFlowServerUrl + method + request;
		} else {
			requestUrl = goFlowServerUrl + "/" + method + request;
		}
		String result = "";
		try {
			URL url = new URL(requestUrl);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();

			connection.setDoInput(true);
			// Redirects are not followed, so a 3xx response takes the non-200 branch.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("charset", "utf-8");
			// The cookie comes from the last successful POST; GET requests never update it.
			if ((sessionCookie != null) && !(sessionCookie.equals(""))) {
				connection.setRequestProperty("Cookie", sessionCookie);
			}
			connection.setUseCaches(false);

			connection.connect();
			int httpResult = connection.getResponseCode();
			if (httpResult == HttpURLConnection.HTTP_OK) {
				String rawAttachment = connection
						.getHeaderField("Content-Disposition");
				// A Content-Disposition header containing '=' marks the body as a file attachment.
				if (rawAttachment == null
						|| rawAttachment.indexOf("=") == -1) {
					BufferedReader rd = new BufferedReader(
							new InputStreamReader(connection.getInputStream()));
					String line;
					while ((line = rd.readLine()) != null) {
						result += line;
					}
					rd.close();
				} else {
					// The response is an attachment: save it to a file and return its name.
					String fileName = new File(rawAttachment.split("=")[1].split(";")[0].replace("\"", "").trim()).getName();
					// getName keeps only the last path element, so "attachment; filename=../x.txt"
					// yields "x.txt"; names that denote a directory are rejected.
					if (fileName.equals("") || fileName.equals(".")
							|| fileName.equals("..")) {
						throw new IOException("Invalid attachment name");
					}

					// The file is written relative to the working directory, replacing any file
					// with the same name.
					File newFile = new File(fileName);
					byte[] buffer = new byte[4096];
					int n = -1;

					InputStream input = connection.getInputStream();
					OutputStream output = new FileOutputStream(newFile);

					try {
						while ((n = input.read(buffer)) != -1) {
							if (n > 0) {
								output.write(buffer, 0, n);
							}
						}
					} finally {
						output.close();
						input.close();
					}
					// For attachments the caller gets the saved file name, not the content.
					result = fileName;
					return result;
				}
			} else {
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
				String line;
				while ((line = rd.readLine()) != null) {
					result += line;
				}
				rd.close();
				// This exception is caught just below and rewrapped, so callers see code 603 with
				// this text inside the message.
				throw new GoFlowException(httpResult, result);
			}
		} catch (Exception e) {
			throw new GoFlowException(GoFlowException.NETWORK_ERROR,
					"Network error when sending json get : " + e.getMessage()
							+ " with reason " + e.getMessage());
		}
		return result;
	}

	protected String sendJsonPostRequest(String method, String requestContent)
			throws GoFlowException {
		String requestUrl = "";
		if (goFlowServerUrl.endsWith("/")) {
			requestUrl = goFlowServerUrl + method;
		} else {
			requestUrl = goFlowServerUrl + "/" + method;
		}
		String result = "";
		GoFlowException e = null;

		int httpResult = -1;
		try {
			URL url = new URL(requestUrl);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/json;charset=utf-8");
			connection.setRequestProperty("Accept", "application/json");
			// Content-Length is how long the request body is
			connection.setRequestProperty("Content-Length", Integer.toString(requestContent.getBytes("UTF-8").length));
			if ((sessionCookie != null) && !(sessionCookie.equals(""))) {
				connection.setRequestProperty("Cookie", sessionCookie);
			}
			connection.setUseCaches(false);

			connection.connect();
			DataOutputStream outStream = new DataOutputStream(
					connection.getOutputStream());
			outStream.write(requestContent.getBytes("UTF-8"));
			outStream.flush();
			outStream.close();
			httpResult = connection.getResponseCode();
			// The session cookie is replaced only on 200 with a non-empty Set-Cookie; otherwise
			// the previous cookie is kept.
			if (httpResult == HttpURLConnection.HTTP_OK) {
				String tmpCookie = getCookieFromHeaders(connection);
				if ((tmpCookie != null) && !(tmpCookie.equals(""))) {
					sessionCookie = tmpCookie;
				}
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
				String line;
				while ((line = rd.readLine()) != null) {
					result += line;
				}
				rd.close();
				connection.disconnect();
				return result;
			} else {
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
				String line;
				while ((line = rd.readLine()) != null) {
					result += line;
				}
				rd.close();
				// 401, 402, 403 and 405 are all reported as 400; 404 and every other status keep
				// their own code.
				switch (httpResult) {
				case 400:
					e = new GoFlowException(GoFlowException.INVALID_PARAMETERS,
							result);
				break;

				case 401:
					e = new GoFlowException(GoFlowException.INVALID_PARAMETERS,
							result);
				break;
				case 402:
					e = new GoFlowException(GoFlowException.INVALID_PARAMETERS,
							result);
				break;
				case 403:
					e = new GoFlowException(GoFlowException.INVALID_PARAMETERS,
							result);
				break;
				case 405:
					e = new GoFlowException(GoFlowException.INVALID_PARAMETERS,
							result);
				break;				
				default:
					e = new GoFlowException(httpResult, result);
				break;
				}
				throw e;
					}
		} catch (IOException ioException) {
			// For 4xx and 5xx, getInputStream usually throws, so such failures arrive here with
			// their raw status; failures before a status is known become 604.
			if (httpResult != -1) {
				e = new GoFlowException(httpResult, ioException.getMessage());
			} else {
				e = new GoFlowException(GoFlowException.OTHER_ERROR,
						ioException.getMessage());
			}
			throw e;
		}
	}

	/**
	 * This returns only the first Set-Cookie value, attributes included, or null if there is none.
	 */
	private String getCookieFromHeaders(HttpURLConnection wsConnection) {
		String headerValue = null;
		int i = 0;
		while (true) {
			String headerName = wsConnection.getHeaderFieldKey(i);
			if ((headerName != null) && headerName.equals("Set-Cookie")) {
				headerValue = wsConnection.getHeaderField(i);
				break;
			}
			// Index 0 is the status line, whose key is null, so a null key ends the scan only
			// after the first entry.
			if ((i > 0) && ((headerName == null) || headerName.equals(""))) {
				break;
			}
			i++;
		}
		return headerValue;
	}

	public static void setCiphers(String[] ciphers) {
		EventClient.ciphers = ciphers;
	}

	/* Limits the broker's TLS sockets made by the factory to the ciphers set, if any. */
	protected static void useCiphers(ConnectionFactory factory) {
		if (ciphers != null) {
			factory.setSocketConfigurator(new SocketConfigurator() {
				@Override
				public void configure(Socket socket) throws IOException {
					if (socket instanceof SSLSocket) ((SSLSocket) socket).setEnabledCipherSuites(ciphers);
				}
			});
		}
	}

	public static void setTrustManagers(TrustManager[] trustManagers) {
		// A null argument leaves the current trust managers unchanged.
		if (trustManagers != null) {
			EventClient.trustManagers = trustManagers;
		}
	}

}
