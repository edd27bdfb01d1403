package com.dalrebex.revent.client;

import static com.dalrebex.example.Recorder.APP;
import static com.dalrebex.example.Recorder.EVENTS;
import static com.dalrebex.example.Recorder.PWD;
import static com.dalrebex.example.Recorder.URL;
import static com.dalrebex.example.Recorder.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrebex.crowdsource.core.GoFlowException;
import com.dalrebex.crowdsource.core.GoFlowFactory;
import com.dalrebex.crowdsource.core.GoFlowInterface;
import com.dalrebex.crowdsource.core.GoFlowManager;
import com.dalrebex.crowdsource.core.GoFlowPushTask;
import com.dalrebex.crowdsource.core.GoFlowServerTask;
import com.dalrebex.crowdsource.data.FilterOp;
import com.dalrebex.example.ExampleApp.Reading;
import com.dalrebex.example.Recorder;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Scanner;
import java.util.Vector;

/** Jobs 7 to 13: administration and queries through the server. */
@RunWith(RobolectricTestRunner.class)
public class ServerClientsTest {

	static final String STATION = "stationQ1";
	static GoFlowManager goflow = (GoFlowManager) GoFlowFactory.getSingleton();
	static long pushedFrom, pushedTo;

	interface Call {
		void run() throws Exception;
	}

	static int code(Call call) throws Exception {
		try {
			call.run();
		} catch (GoFlowException e) {
			return e.getCode();
		}
		return 0;
	}

	static int count(String result) {
		String items = JsonParser.parseString(result).getAsJsonObject().get("result").getAsString();
		return JsonParser.parseString(items).getAsJsonArray().size();
	}

	@Before
	public void setUp() throws Exception {
		Recorder.init();
		if (pushedFrom == 0) {
			pushedFrom = System.currentTimeMillis();
			GoFlowPushTask<Reading> push = new GoFlowPushTask<Reading>(STATION, Reading.class, EVENTS);
			for (double t : new double[] { 10, 20, 30 }) {
				push.sendData(new Reading(STATION, t));
				assertTrue(EVENTS.take("push ") != null);
			}
			for (int i = 0; i < 50 && goflow.getMonitoredData(STATION, Reading.class).length < 3; i++) Thread.sleep(100);
			pushedTo = System.currentTimeMillis();
		}
	}

	@Test
	public void registersAndUnregistersApps() throws Exception {
		goflow.registerApp("newApp01", "Weather", "A second app", "appPwd1");
		assertEquals(409, code(() -> goflow.registerApp("newApp01", "Weather", "again", "appPwd1")));
		goflow.unregisterApp("newApp01");
		assertEquals(404, code(() -> goflow.unregisterApp("newApp01")));
		assertEquals(400, code(() -> goflow.registerApp("bad app", "x", "y", "z")));
	}

	@Test
	public void registersUsersAndResetsTheirPassword() throws Exception {
		assertEquals(0, goflow.registerUser("alice01", "alice@example.org", "alicePwd1"));
		assertEquals(400, code(() -> goflow.registerUser("bob01", "", "bobPwd1")));
		AppManagerClient admin = goflow.getAppManagerClient();
		admin.resetUserPassword("alice01", "alicePwd2", APP);
		EventClient.lastLogin = 0;
		assertEquals(401, code(() -> admin.loginUser("alice01", "alicePwd1", APP)));
		admin.loginUser("alice01", "alicePwd2", APP);
		EventClient.lastLogin = 0;
		admin.loginUser(USER, PWD, APP);
		goflow.unregisterUser("alice01");
		assertEquals(404, code(() -> goflow.unregisterUser("alice01")));
		assertEquals(404, code(() -> admin.resetUserPassword("alice01", "alicePwd3", APP)));
	}

	@Test
	public void assignsRoles() throws Exception {
		goflow.registerUser("carol01", "carol@example.org", "carolPwd1");
		goflow.applicationAddOwner("carol01");
		goflow.applicationRemoveOwner("carol01");
		goflow.applicationAddDeveloper("carol01");
		goflow.applicationRemoveDeveloper("carol01");
		goflow.applicationAddUser("carol01");
		goflow.applicationRemoveUser("carol01");
		AppManagerClient admin = goflow.getAppManagerClient();
		admin.assignAdmin("carol01", "add");
		admin.assignAdmin("carol01", "delete");
		assertEquals(400, code(() -> admin.assignAdmin("carol01", "promote")));
		assertEquals(404, code(() -> goflow.applicationAddUser("nobody01")));
	}

	@Test
	public void loginIsKeptUntilLogout() throws Exception {
		EventClient client = goflow.getAppManagerClient();
		client.loginUser(USER, "wrongPwd9", APP); // within 20 minutes of a login: not sent
		client.logoutUser();
		assertEquals(401, code(() -> goflow.registerUser("dave01", "dave@example.org", "davePwd1")));
		assertEquals(401, code(() -> client.loginUser(USER, "wrongPwd9", APP)));
		client.loginUser(USER, PWD, APP);
		goflow.registerUser("dave01", "dave@example.org", "davePwd1");

		EventClient unreachable = new EventClient("https://localhost:1/goflow/"); // a failed login is tried again
		assertEquals(604, code(() -> unreachable.setUserCredentials(APP, USER, PWD)));
		unreachable.goFlowServerUrl = URL;
		unreachable.setUserCredentials(APP, USER, PWD);
		assertTrue(EventClient.lastLogin > 0);
	}

	@Test
	public void monitoredDataBlocking() throws Exception {
		Object[] items = goflow.getMonitoredData(STATION, Reading.class);
		assertEquals(3, items.length);
		assertEquals(20.0, ((Reading) items[1]).getCrowdSourcedValue().temperature, 0);
		assertEquals(STATION, ((Reading) items[2]).getCrowdSourcedLocation().getId());
		assertEquals(3, goflow.getMonitoredData(STATION, 3600, Reading.class).length);
		assertEquals(3, goflow.getMonitoredData(STATION, new Date(pushedFrom - 1000), new Date(), Reading.class).length);
		assertEquals(0, goflow.getMonitoredData(STATION, new Date(0), new Date(pushedFrom - 1000), Reading.class).length);
		assertEquals(0, goflow.getMonitoredData("stationEmpty", Reading.class).length);
		Reading[] typed = new GoFlowServerTask<Reading>(Reading.class, STATION) {}.execute();
		assertEquals(30.0, typed[2].getCrowdSourcedValue().temperature, 0);
	}

	@Test
	public void monitoredDataAsync() throws Exception {
		goflow.getMonitoredDataAsync(STATION, Reading.class, EVENTS);
		assertEquals("server 3", EVENTS.take("server"));
		new GoFlowServerTask<Reading>(Reading.class, STATION, 3600) {}.executeAsync(EVENTS);
		assertEquals("server 3", EVENTS.take("server"));
		goflow.getMonitoredDataAsync("bad station!", Reading.class, EVENTS);
		assertEquals("failedServer", EVENTS.take("failedServer"));
	}

	@Test
	public void dataDumps() throws Exception {
		GoFlowInterface gf = goflow;
		assertEquals(3, count(gf.getCSDataDumpSync(STATION, 3600, Reading.class)));
		assertEquals(3, count(gf.getCSDataDumpSync(STATION, pushedFrom - 1000, pushedTo, Reading.class)));
		assertEquals(0, count(gf.getCSDataDumpSync(STATION, 0L, pushedFrom - 1000, Reading.class)));

		String from = Instant.ofEpochMilli(pushedFrom - 1000).atOffset(ZoneOffset.ofHours(1)).toString(), to = Instant.now().toString();
		String url = JsonParser.parseString(gf.getCSDataDumpSync(STATION, from, to, Reading.class)).getAsJsonObject().get("result").getAsString();
		try (InputStream in = new URL(url).openStream()) {
			assertEquals(3, JsonParser.parseString(new Scanner(in).useDelimiter("\\A").next()).getAsJsonArray().size());
		}

		Vector<FilterOp> filters = new Vector<FilterOp>();
		filters.add(new FilterOp("temperature", ">=", "20"));
		filters.add(new FilterOp("crowdSourcedValue.temperature", "!=", "30"));
		filters.add(new FilterOp("temperature", "<", " 25")); // the query carries the JSON URL-encoded
		String dump = gf.getCSDataDumpSync(STATION, from, to, filters, Reading.class);
		assertEquals(1, count(dump));
		assertTrue(dump.contains("20.0"));
	}
}
