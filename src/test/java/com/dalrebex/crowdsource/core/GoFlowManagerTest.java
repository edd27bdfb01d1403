/*
 * Drives the one shared manager through its life cycle. The tests run in name order in a single
 * JVM, so each test starts from the state the previous one left: rejected arguments, device data
 * after connecting, credentials, waiting for the network, recovering from a bad password, and
 * reconnecting before termination. Manager callbacks are read back from Recorder.EVENTS by name
 * with timeouts. Several steps sleep briefly because the clients are released just after the
 * disabled callback.
 */
package com.dalrebex.crowdsource.core;

import static com.dalrebex.example.Recorder.APP;
import static com.dalrebex.example.Recorder.EVENTS;
import static com.dalrebex.example.Recorder.PWD;
import static com.dalrebex.example.Recorder.USER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Build;

import com.dalrebex.example.ExampleApp;
import com.dalrebex.example.Recorder;
import com.dalrebex.platform.DeviceInfo;
import com.dalrebex.platform.UUIDUtils;
import com.dalrebex.revent.client.EventClient;
import com.rabbitmq.client.Connection;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.UUID;

/** Jobs 1 to 6: the manager's life cycle, in order, in one JVM. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GoFlowManagerTest {

	/**
	 * Shared by every test in the class, which is why the fixed method order matters.
	 */
	static GoFlowInterface goflow = GoFlowFactory.getSingleton();

	/**
	 * Returns the code of the GoFlowException that initCrowdsourcing throws with start=true. It
	 * returns 0 when init returns normally, whether it returned true or false. For example, a null
	 * argument array gives 400.
	 */
	static int code(Object[] args) {
		try {
			goflow.initCrowdsourcing(args, true);
		} catch (GoFlowException e) {
			return e.getCode();
		}
		return 0;
	}

	/** The heartbeat that the client's broker connection agreed on, in seconds. */
	static int heartbeat(EventClient client) throws Exception {
		// The private field named connection is reached by reflection, so renaming that field in
		// EventClient makes this helper throw NoSuchFieldException.
		Field connection = client.getClass().getDeclaredField("connection");
		connection.setAccessible(true);
		return ((Connection) connection.get(client)).getHeartbeat();
	}

	@Test
	public void t1_initRejectsBadArgumentsAndUnusableProperties() throws Exception {
		Context context = ExampleApp.host();
		// A null array and an empty array are both rejected with 400 before anything is
		// initialized.
		assertEquals(400, code(null));
		assertEquals(400, code(new Object[0]));
		// A third argument of 7 where an Incentives value belongs gives 604.
		assertEquals(604, code(new Object[] { context, EVENTS, 7 }));
		try {
			// Before any successful init, data queries fail with 620.
			goflow.getMonitoredData("station42", ExampleApp.Reading.class);
			fail();
		} catch (GoFlowException e) {
			assertEquals(620, e.getCode());
		}

		// This manager's loadProperties returns null, so init must return false and report
		// disabled within one second. The other methods are overridden only so that the abstract
		// class can be instantiated.
		GoFlowManagerCore noProperties = new GoFlowManagerCore() {
			public boolean initCrowdsourcing(Object[] args, boolean start) { return false; }
			public boolean terminateCrowdsourcing() { return false; }
			public void getMonitoredDataAsync(String s, int f, Class<?> c, GoFlowServerCallback<?> cb) {}
			public void getMonitoredDataAsync(String s, Class<?> c, GoFlowServerCallback<?> cb) {}
			public void waitNetworkConnectivity() {}
			protected Properties loadProperties() { return null; }
		};
		assertFalse(noProperties.init(EVENTS, true));
		assertEquals("disabled", EVENTS.take("disabled", 1000));

		// With start=false, init returns true without connecting, so queries still fail with 620
		// until connect is called.
		assertTrue(goflow.initCrowdsourcing(new Object[] { context, EVENTS, Incentives.FUN }, false));
		try {
			goflow.getMonitoredData("station42", ExampleApp.Reading.class); // not connected yet
			fail();
		} catch (GoFlowException e) {
			assertEquals(620, e.getCode());
		}
		goflow.connect(); // its "enabled" is taken by Recorder.init in the next test
	}

	@Test
	public void t2_initConnectsWithIncentivesAndDeviceInfo() throws Exception {
		// Once Recorder.init has run, the incentive manager and all three clients must be set.
		Context context = Recorder.init();
		assertNotNull(goflow.getIncentiveManager());
		assertNotNull(goflow.getSenderClient());
		assertNotNull(goflow.getReceiverClient());
		assertNotNull(((GoFlowManager) goflow).getAppManagerClient());

		DeviceInfo device = goflow.getDeviceInfo();
		// The device UID is the name-based UUID of the ANDROID_ID bytes that ExampleApp.host
		// writes. It must also be saved as a string under gf_devid in the devid.xml preferences,
		// and its 16 bytes must match UUIDUtils.asBytes.
		UUID uuid = UUID.nameUUIDFromBytes("a1b2c3d4e5f60718".getBytes("utf8"));
		assertEquals(uuid, device.getDeviceUID());
		assertEquals(uuid.toString(), context.getSharedPreferences("devid.xml", 0).getString("gf_devid", null));
		assertArrayEquals(UUIDUtils.asBytes(uuid), device.getDeviceUIDasBytes());
		assertEquals(16, device.getDeviceUIDasBytes().length);
		// The maker is Build.MANUFACTURER with its first letter upper-cased. The device name must
		// contain the model, compared without regard to case.
		assertEquals(Build.MANUFACTURER.substring(0, 1).toUpperCase() + Build.MANUFACTURER.substring(1), device.getDeviceMaker());
		assertNotNull(device.getDeviceModel());
		assertTrue(device.getDeviceName().toLowerCase().contains(Build.MODEL.toLowerCase()));
	}

	@Test
	public void t3_credentialsReachTheClients() throws Exception {
		Recorder.init();
		try {
			// An app name containing a space and '!' is rejected with 400. The valid credentials
			// that follow must make the manager report enabled.
			goflow.setUserCredentials("bad app!", USER, PWD);
			fail();
		} catch (GoFlowException e) {
			assertEquals(400, e.getCode());
		}
		goflow.setUserCredentials(APP, USER, PWD);
		assertEquals("enabled", EVENTS.take("enabled"));
	}

	@Test
	public void t4_waitNetworkConnectivityBlocksUntilTheNetworkIsUp() throws Exception {
		Context context = Recorder.init();
		// With the network down, the waiting thread must still be blocked after 500 ms, and it
		// must return within 2 s of the network coming back.
		Recorder.network(context, false);
		Thread waiter = new Thread() {
			public void run() { goflow.waitNetworkConnectivity(); }
		};
		waiter.start();
		waiter.join(500);
		assertTrue(waiter.isAlive());
		Recorder.network(context, true);
		waiter.join(2000);
		assertFalse(waiter.isAlive());
	}

	@Test
	public void t5_failedConnectionAfterTerminateAndInitWaitsForTheNetworkThenRetries() throws Exception {
		Context context = Recorder.init();
		// Terminating reports disabled, and a new init reports enabled again.
		goflow.terminateCrowdsourcing();
		assertEquals("disabled", EVENTS.take("disabled"));
		Thread.sleep(300); // the clients are released just after the callback
		Recorder.init();
		assertEquals("enabled", EVENTS.take("enabled"));
		Recorder.network(context, false);
		// A wrong password while the network is down must not report pending within 1.5 s. Once
		// the network is up, the failed connection must report pending within 5 s.
		goflow.setUserCredentials(APP, USER, "wrongPwd9");
		assertNull(EVENTS.take("pending", 1500));
		Recorder.network(context, true);
		assertEquals("pending", EVENTS.take("pending", 5000));
		goflow.setUserCredentials(APP, USER, PWD);
		assertEquals("enabled", EVENTS.take("enabled"));
		Thread.sleep(2500); // the retry still waiting connects too: its "enabled" is not the next test's
		while (EVENTS.take("enabled", 100) != null);
	}

	@Test
	public void t6_disconnectConnectWithNewHeartbeatsAndTerminate() throws Exception {
		Recorder.init();
		// Heartbeats set before the disconnect take effect at the next connect, so both the sender
		// and the receiver connections must report 7 seconds.
		goflow.setHeartbeats(7);
		goflow.disconnect();
		assertEquals("disabled", EVENTS.take("disabled"));
		Thread.sleep(300); // the clients are released just after the callback
		// disconnect releases the sender client, so its getter returns null.
		assertNull(goflow.getSenderClient());
		goflow.connect();
		assertEquals("enabled", EVENTS.take("enabled"));
		assertEquals(7, heartbeat(goflow.getSenderClient()));
		assertEquals(7, heartbeat(goflow.getReceiverClient()));

		// terminate returns true and releases both clients, after which queries fail with 620,
		// just as before init.
		assertTrue(goflow.terminateCrowdsourcing());
		assertEquals("disabled", EVENTS.take("disabled"));
		Thread.sleep(300);
		assertNull(goflow.getSenderClient());
		assertNull(goflow.getReceiverClient());
		try {
			goflow.getMonitoredData("station42", ExampleApp.Reading.class);
			fail();
		} catch (GoFlowException e) {
			assertEquals(620, e.getCode());
		}
	}
}
