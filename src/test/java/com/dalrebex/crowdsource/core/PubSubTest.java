/*
 * Exercises publishing and subscribing against the broker with the shared manager. The tests cover
 * draining rows left in the local DB, pushes that keep a pending copy and bring incentive jokes,
 * requests and data reaching a listening task, and the raw publisher and subscriber clients. The
 * tests run in name order against one singleton and read callbacks from Recorder.EVENTS. Some
 * tests reach into package fields (entryDB, a push task's persistentData) or, by reflection, into
 * private client fields. One test uses the JVM's thread monitor to force an exact ordering of
 * locks between threads.
 */
package com.dalrebex.crowdsource.core;

import static com.dalrebex.example.Recorder.APP;
import static com.dalrebex.example.Recorder.EVENTS;
import static com.dalrebex.example.Recorder.PWD;
import static com.dalrebex.example.Recorder.URL;
import static com.dalrebex.example.Recorder.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.dalrebex.crowdsource.storage.CSDatabase;
import com.dalrebex.example.ExampleApp;
import com.dalrebex.example.ExampleApp.Reading;
import com.dalrebex.example.ExampleApp.ReadingRequest;
import com.dalrebex.example.Recorder;
import com.dalrebex.revent.client.CallbackPublisher;
import com.dalrebex.revent.client.EventPublisherClient;
import com.dalrebex.revent.client.EventSubscriberClient;
import com.rabbitmq.client.Channel;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/** Jobs 14 to 18: publish and subscribe through the broker. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PubSubTest {

	/**
	 * Every item in these tests is sent to this station; t2 shows that a push task bound to it
	 * rejects other stations.
	 */
	static final String STATION = "stationP1";
	/**
	 * The JSON of one Reading, with the location CLASS_VERSION, the station id and the temperature
	 * as format arguments, while the value version stays 1. For example, format(ITEM, 1,
	 * "stationF1", "5.5") matches Station's version, and passing 2 instead makes the location
	 * version differ from Station's 1.
	 */
	static final String ITEM = "{\"crowdSourcedLocation\":{\"CLASS_VERSION\":%d,\"id\":\"%s\"},"
			+ "\"crowdSourcedValue\":{\"CLASS_VERSION\":1,\"temperature\":%s}}";
	/**
	 * Cast to GoFlowManager so the tests can reach entryDB and getAppManagerClient.
	 */
	static GoFlowManager goflow = (GoFlowManager) GoFlowFactory.getSingleton();
	/**
	 * Publication callback for raw publishes whose outcome the test checks by other means.
	 */
	static CallbackPublisher ignored = new CallbackPublisher() {
		public void eventPublicatonSucceeded() {}
		public void eventPublicatonFailed() {}
	};

	/**
	 * The topic that Reading items travel on: Reading's class id with "Response" appended. Both
	 * the pre-seeded DB row in t1 and the raw publish in t4 use it.
	 */
	static String topic() {
		return new Reading().getClassId() + "Response";
	}

	/**
	 * Called by the sender thread: another thread's sendData holds the queue, writing its pending copy
	 * while a helper holds the local DB, until the sender, back from this call, is blocked on the queue.
	 */
	static void pushWhileTheSenderLooksAtItsQueue(final GoFlowPushTask<Reading> push) {
		final Thread sender = Thread.currentThread();
		final Thread other = new Thread(() -> {
			try {
				push.sendData(new Reading(STATION, 2));
			} catch (GoFlowException e) {
				throw new IllegalStateException(e);
			}
		});
		new Thread(() -> {
			// The helper takes entryDB before it starts the other thread, so that thread cannot
			// write its pending copy before the sender is blocked on the queue.
			synchronized (goflow.entryDB) {
				other.start();
				awaitBlockedOn(sender, push.persistentData);
			}
		}).start();
		// The sender returns from its callback only once the other thread waits on entryDB. It
		// then blocks on persistentData, which lets the helper release entryDB. The second push
		// thus lands while the sender is deciding whether its queue is empty.
		awaitBlockedOn(other, goflow.entryDB);
	}

	/**
	 * Polls every millisecond until the thread's ThreadInfo names a lock whose identity hash
	 * equals that of lock. This matches a thread blocked on the monitor as well as one waiting on
	 * it. There is no timeout, so the loop keeps polling until that state occurs.
	 */
	static void awaitBlockedOn(Thread thread, Object lock) {
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		for (ThreadInfo info; (info = threads.getThreadInfo(thread.getId())) == null || info.getLockInfo() == null
				|| info.getLockInfo().getIdentityHashCode() != System.identityHashCode(lock);) LockSupport.parkNanos(1000000);
	}

	@Test
	public void t1_pendingEntriesAreSentOnceConnected() throws Exception {
		Context context = ExampleApp.host();
		// A row written straight to the local DB before connecting must be sent once Recorder.init
		// connects. The test waits up to 5 s (50 × 100 ms) for the table to empty, then up to 5 s
		// more for the server to return the item with temperature 5.5.
		CSDatabase db = new CSDatabase(context);
		db.open();
		db.addEntry("1234", "stationF1", topic(), String.format(ITEM, 1, "stationF1", "5.5"));
		Recorder.init();
		for (int i = 0; i < 50 && db.count() > 0; i++) Thread.sleep(100);
		assertEquals(0, db.count());
		Object[] items = {};
		// The sleep sits in the loop's update, so the first query runs at once. If the server
		// still returns nothing after 50 tries, items[0] throws and the test fails.
		for (int i = 0; i < 50 && items.length == 0; i++, Thread.sleep(100)) items = goflow.getMonitoredData("stationF1", Reading.class);
		assertEquals(5.5, ((Reading) items[0]).getCrowdSourcedValue().temperature, 0);
	}

	@Test
	public void t2_pushKeepsAPendingCopyUntilSentAndHandsOutJokes() throws Exception {
		Context context = Recorder.init();
		GoFlowPushTask<Reading> push = new GoFlowPushTask<Reading>(STATION, Reading.class, EVENTS);
		// With the network down, sendData still returns an id and leaves exactly one pending row,
		// but no push may be reported within 500 ms. Once the network is up, that id succeeds, a
		// joke arrives, and the row is gone.
		Recorder.network(context, false);
		long id = push.sendData(new Reading(STATION, 12.5));
		assertEquals(1, goflow.entryDB.count());
		assertNull(EVENTS.take("push", 500));
		Recorder.network(context, true);
		assertEquals("push " + id, EVENTS.take("push"));
		String joke = EVENTS.take("joke");
		assertNotNull(joke);
		assertEquals(0, goflow.entryDB.count());

		Set<String> jokes = new HashSet<String>();
		// Four pushes in a row must each succeed and each bring a joke, and all four jokes must be
		// different texts.
		for (int i = 0; i < 4; i++) push.sendData(new Reading(STATION, 13 + i)); // back to back: one sender, jokes in turn
		for (int i = 0; i < 4; i++) {
			assertNotNull(EVENTS.take("push"));
			jokes.add(EVENTS.take("joke"));
		}
		assertEquals(4, jokes.size());

		var chained = new Recorder() { // the first success has another thread push while the sender looks at its queue
			GoFlowPushTask<Reading> task;
			// This runs on the sender thread. It sets up the interleaving only on the first
			// success, and clearing task stops the second success from doing it again.
			public void successPush(long uid) {
				super.successPush(uid);
				if (task != null) pushWhileTheSenderLooksAtItsQueue(task);
				task = null;
			}
		};
		chained.task = new GoFlowPushTask<Reading>(STATION, Reading.class, chained);
		chained.task.sendData(new Reading(STATION, 1));
		assertNotNull(chained.take("push"));
		// The push written while the sender looked at its queue must still be sent within 3 s.
		assertNotNull(chained.take("push", 3000));

		var throwing = new Recorder() { // a callback that throws ends its sender, and the next push starts one
			Thread sender;
			public void successPush(long uid) {
				// Only the first success throws, after recording it. Its thread must end within 2
				// s, and a later push on the same task must still succeed.
				if (sender != null) super.successPush(uid);
				else {
					sender = Thread.currentThread();
					super.successPush(uid);
					throw new IllegalStateException("fault in the app");
				}
			}
		};
		GoFlowPushTask<Reading> faulty = new GoFlowPushTask<Reading>(STATION, Reading.class, throwing);
		faulty.sendData(new Reading(STATION, 4));
		assertNotNull(throwing.take("push"));
		throwing.sender.join(2000);
		assertFalse(throwing.sender.isAlive());
		faulty.sendData(new Reading(STATION, 5));
		assertNotNull(throwing.take("push"));

		goflow.disconnect(); // without a sender client a push is delayed, and retried once connected again
		assertEquals("disabled", EVENTS.take("disabled"));
		Thread.sleep(300);
		// Without a sender client, the push is reported as delayed. After connect, that same id
		// must be sent within 15 s.
		long delayed = push.sendData(new Reading(STATION, 3));
		assertEquals("delayedPush " + delayed, EVENTS.take("delayedPush"));
		goflow.connect();
		assertEquals("enabled", EVENTS.take("enabled"));
		assertEquals("push " + delayed, EVENTS.take("push", 15000));
		try {
			// A push task bound to STATION rejects an item for another station with 400.
			push.sendData(new Reading("stationOther", 1));
			fail();
		} catch (GoFlowException e) {
			assertEquals(400, e.getCode());
		}
	}

	@Test
	public void t3_requestsReachAListeningTask() throws Exception {
		Recorder.init();
		// Registering while logged out reports failedPull, and registering again after loginUser
		// succeeds. A request from a separate task with a null callback must then reach the
		// listener. After stopListeningForRequests, a new request must not arrive within 1.5 s.
		// The one-second sleeps give registration and unregistration time to take effect.
		GoFlowRequestTask<Reading, ReadingRequest> listener = new GoFlowRequestTask<Reading, ReadingRequest>(Reading.class, new ReadingRequest(STATION), EVENTS);
		goflow.getAppManagerClient().logoutUser(); // registering fails without a session, and is tried again after a login
		listener.startListeningForRequests();
		assertEquals("failedPull", EVENTS.take("failedPull"));
		goflow.getAppManagerClient().loginUser(USER, PWD, APP);
		listener.startListeningForRequests();
		Thread.sleep(1000);
		new GoFlowRequestTask<Reading, ReadingRequest>(Reading.class, new ReadingRequest(STATION), null).sendRequest();
		assertEquals("request " + STATION, EVENTS.take("request"));
		listener.stopListeningForRequests();
		Thread.sleep(1000);
		new GoFlowRequestTask<Reading, ReadingRequest>(Reading.class, new ReadingRequest(STATION), null).sendRequest();
		assertNull(EVENTS.take("request", 1500));
	}

	@Test
	public void t4_listeningTaskGetsPushedDataAndVersionMismatches() throws Exception {
		Recorder.init();
		// Registering works the same way for data, and the listener must receive its own task's
		// push of 42, recorded as "pull 42.0 self".
		GoFlowRequestTask<Reading, ReadingRequest> listener = new GoFlowRequestTask<Reading, ReadingRequest>(Reading.class, new ReadingRequest(STATION), EVENTS);
		goflow.getAppManagerClient().logoutUser(); // registering fails without a session, and is tried again after a login
		listener.startListeningForData();
		assertEquals("failedPull", EVENTS.take("failedPull"));
		goflow.getAppManagerClient().loginUser(USER, PWD, APP);
		listener.startListeningForData();
		Thread.sleep(1000);
		GoFlowPushTask<Reading> push = new GoFlowPushTask<Reading>(STATION, Reading.class, EVENTS);
		push.sendData(new Reading(STATION, 42));
		assertEquals("pull 42.0 self", EVENTS.take("pull"));
		// A raw item whose location CLASS_VERSION is 2, against Station's 1, must come back
		// through invalidVersion, which Recorder records as "invalid false true".
		goflow.getSenderClient().publishEvent(1, STATION, topic(), String.format(ITEM, 2, STATION, "1").getBytes(), ignored);
		assertEquals("invalid false true", EVENTS.take("invalid"));
		listener.stopListeningForData();
		Thread.sleep(1000);
		push.sendData(new Reading(STATION, 43));
		assertNull(EVENTS.take("pull", 1500));
	}

	@Test
	public void t5_rawEventsBetweenPublisherAndSubscriber() throws Exception {
		// These clients are used without the manager. The subscriber records the id, the self flag
		// and the UTF-8 content. A direct publish and one made through publishEventServer must
		// both arrive with self false, and the non-ASCII text must survive the round trip.
		EventPublisherClient pub = new EventPublisherClient("SRC_RAW_P", URL, APP, USER, PWD);
		EventSubscriberClient sub = new EventSubscriberClient("SRC_RAW_S", URL, APP, USER, PWD);
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		sub.registerSubscriber("chanRaw1", "topicRaw", (channel, topic, id, self, content) -> got.add(id + " " + self + " " + new String(content, StandardCharsets.UTF_8)));
		pub.startPublisher("chanRaw1");
		pub.publishEvent(5, "chanRaw1", "topicRaw", "hello".getBytes(), ignored);
		assertEquals("5 false hello", got.poll(10, TimeUnit.SECONDS));
		pub.publishEventServer(6, "chanRaw1", "topicRaw", "v\u00eda server".getBytes(StandardCharsets.UTF_8), ignored);
		assertEquals("6 false v\u00eda server", got.poll(10, TimeUnit.SECONDS));

		Field queue = EventSubscriberClient.class.getDeclaredField("subscriberRcvQueue"), amqp = EventSubscriberClient.class.getDeclaredField("channel");
		queue.setAccessible(true);
		amqp.setAccessible(true);
		((Channel) amqp.get(sub)).queueDelete((String) queue.get(sub)); // the broker cancels the consumer: the subscriber starts again
		// The publish is repeated every 500 ms, up to 20 times, until the restarted subscriber
		// receives it. The sleep and clear then drop any copies that arrive late.
		String again = null;
		for (int i = 0; i < 20 && again == null; i++) {
			pub.publishEvent(9, "chanRaw1", "topicRaw", "again".getBytes(), ignored);
			again = got.poll(500, TimeUnit.MILLISECONDS);
		}
		assertEquals("9 false again", again);
		Thread.sleep(500);
		got.clear();
		try {
			// A channel name with a space is rejected with 400.
			pub.publishEvent(7, "bad chan", "topicRaw", "x".getBytes(), ignored);
			fail();
		} catch (GoFlowException e) {
			assertEquals(400, e.getCode());
		}

		// After unregistering, a publish goes unheard for 1 s. A second unregister of the same
		// channel and topic fails with 604, and registering after terminate fails with 404.
		sub.unregisterSubscriber("chanRaw1", "topicRaw");
		pub.publishEvent(8, "chanRaw1", "topicRaw", "unheard".getBytes(), ignored);
		assertNull(got.poll(1, TimeUnit.SECONDS));
		try {
			sub.unregisterSubscriber("chanRaw1", "topicRaw");
			fail();
		} catch (GoFlowException e) {
			assertEquals(604, e.getCode());
		}
		pub.stopPublisher("chanRaw1");
		pub.terminate();
		sub.terminate();
		try {
			sub.registerSubscriber("chanRaw1", "topicRaw", (channel, topic, id, self, content) -> {});
			fail();
		} catch (GoFlowException e) {
			assertEquals(404, e.getCode());
		}
	}
}
