/*
 * Walks through the public API once, in the order an app would use it: init with a callback and
 * incentives, listen for data and requests, push two readings, send a request, query monitored
 * data both blocking and asynchronously, ask for a filtered dump, then terminate. Results are
 * printed, not asserted. Each asynchronous step is awaited on a CountDownLatch while the main
 * looper runs. The nested Station, Measure, Reading and ReadingRequest classes are also what
 * GoFlowManagerTest and PubSubTest push and query.
 */
package com.dalrebex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.dalrebex.crowdsource.core.GoFlowFactory;
import com.dalrebex.crowdsource.core.GoFlowInterface;
import com.dalrebex.crowdsource.core.GoFlowManagerCallback;
import com.dalrebex.crowdsource.core.GoFlowPushCallback;
import com.dalrebex.crowdsource.core.GoFlowPushTask;
import com.dalrebex.crowdsource.core.GoFlowRequestCallback;
import com.dalrebex.crowdsource.core.GoFlowRequestTask;
import com.dalrebex.crowdsource.core.GoFlowServerCallback;
import com.dalrebex.crowdsource.core.Incentives;
import com.dalrebex.crowdsource.data.FilterOp;
import com.dalrebex.crowdsource.data.GoFlowData;
import com.dalrebex.crowdsource.data.GoFlowLocation;
import com.dalrebex.crowdsource.data.GoFlowRequest;
import com.dalrebex.crowdsource.data.GoFlowValue;
import com.dalrebex.incentive.core.IncentiveCallback;
import com.dalrebex.incentive.core.IncentiveItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library as an app uses it: Robolectric plays the Android host (context, ANDROID_ID, a
 * connectivity broadcast, the main looper), against the broker and the server stand-in that
 * stubs/start.sh starts. Run: mvn test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	/** The app's own location, value, item and request classes. */
	public static class Station extends GoFlowLocation {
		/**
		 * This field appears in the item JSON next to id, as PubSubTest's ITEM shows. That test
		 * sends 2 there to provoke a version mismatch.
		 */
		public Integer CLASS_VERSION = 1;
		public Station() {}
		public Station(String id) { setId(id); }
	}

	public static class Measure extends GoFlowValue {
		public Integer CLASS_VERSION = 1;
		public double temperature;
		public Measure() {}
		public Measure(double temperature) { this.temperature = temperature; }
	}

	public static class Reading extends GoFlowData<Station, Measure> {
		/**
		 * Passes the location and value classes up to GoFlowData. PubSubTest uses this no-argument
		 * form only to obtain the class id for its topic.
		 */
		public Reading() { super(Station.class, Measure.class); }
		public Reading(String station, double temperature) {
			this();
			setCrowdSourcedLocation(new Station(station));
			setCrowdSourcedValue(new Measure(temperature));
		}
	}

	public static class ReadingRequest extends GoFlowRequest<Station, Measure> {
		/**
		 * With no argument, the request is for a station with id "unknown".
		 */
		public ReadingRequest() { this("unknown"); }
		public ReadingRequest(String station) { super(new Station(station), Measure.class); }
	}

	static final String STATION = "station42";

	/** The host: a device id and a network that is up. */
	public static Context host() {
		Context context = RuntimeEnvironment.getApplication();
		// GoFlowManagerTest derives the device UUID from the ANDROID_ID written here. Because the
		// connectivity broadcast is sticky, receivers registered later still get it.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return context;
	}

	/** Runs the main looper, as Android does, until the latch opens. */
	public static boolean await(CountDownLatch latch) throws InterruptedException {
		// Runs at most 300 rounds of up to 100 ms each, about 30 s in all. Each round first idles
		// the main looper so that callbacks posted to it run, then waits on the latch. On timeout
		// it returns false instead of throwing, so the run prints false and carries on.
		for (int i = 0; i < 300 && latch.getCount() > 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			latch.await(100, TimeUnit.MILLISECONDS);
		}
		return latch.getCount() == 0;
	}

	@Test
	public void run() throws Exception {
		Context context = host();
		GoFlowInterface goflow = GoFlowFactory.getSingleton();

		final CountDownLatch enabled = new CountDownLatch(1), disabled = new CountDownLatch(1);
		// With start=true, init connects at once. The enabled latch opens on crowdsourcingEnabled,
		// and the incentive callback prints each joke's text.
		goflow.initCrowdsourcing(new Object[] { context, new GoFlowManagerCallback() {
			public void crowdsourcingEnabled() { enabled.countDown(); }
			public void crowdsourcingDisabled() { disabled.countDown(); }
			public void crowdsourcingNetworkPending() { System.out.println("network pending"); }
			public IncentiveCallback getIncentiveCallback() {
				return new IncentiveCallback() {
					public void handleNewIncentive(IncentiveItem info) { System.out.println("  joke: " + info.getText()); }
				};
			}
		}, Incentives.FUN }, true);
		System.out.println("init: crowdsourcing enabled = " + await(enabled));

		// pulled counts the two data updates, one for each push below, and requested counts the
		// one request.
		final CountDownLatch pulled = new CountDownLatch(2), requested = new CountDownLatch(1);
		GoFlowRequestTask<Reading, ReadingRequest> listener = new GoFlowRequestTask<Reading, ReadingRequest>(Reading.class,
				new ReadingRequest(STATION), new GoFlowRequestCallback<Reading, ReadingRequest>() {
			public void failedPull() { System.out.println("failed pull"); }
			public void updatePull(List<Reading> data, boolean self) {
				System.out.println("listen: got " + data.get(0).getCrowdSourcedValue().temperature + " (self " + self + ")");
				pulled.countDown();
			}
			public void invalidVersion(boolean loc, boolean val) { System.out.println("invalid version"); }
			public void receiveRequest(ReadingRequest request, boolean self) {
				System.out.println("request: received for " + request.getLocationId() + " uid " + request.getUID());
				requested.countDown();
			}
		});
		listener.startListeningForData();
		listener.startListeningForRequests();
		// Pauses so that both registrations are in place before anything is published.
		Thread.sleep(1500);

		final CountDownLatch pushed = new CountDownLatch(2);
		GoFlowPushTask<Reading> push = new GoFlowPushTask<Reading>(STATION, Reading.class, new GoFlowPushCallback<Reading>() {
			public void successPush(long uid) { System.out.println("push: sent " + uid); pushed.countDown(); }
			public void failedPush(long uid) { System.out.println("push: failed " + uid); }
			public void delayedPush(long uid) { System.out.println("push: delayed " + uid); }
		});
		// start is one second before the first push, so the dump's range from start to now covers
		// both readings. The bounds are ISO-8601 strings from Instant.toString.
		String start = Instant.now().minusSeconds(1).toString();
		push.sendData(new Reading(STATION, 21.5));
		push.sendData(new Reading(STATION, 23.0));
		System.out.println("push: both sent = " + await(pushed));
		System.out.println("listen: both received = " + await(pulled));

		// A task with a null callback is used only to send the request that the listener counts.
		new GoFlowRequestTask<Reading, ReadingRequest>(Reading.class, new ReadingRequest(STATION), null).sendRequest();
		System.out.println("request: delivered = " + await(requested));
		listener.stopListeningForData();
		listener.stopListeningForRequests();

		Thread.sleep(500);
		// items[0] assumes the server returns at least one item for the station.
		Object[] items = goflow.getMonitoredData(STATION, Reading.class);
		System.out.println("monitored (blocking): " + items.length + " items, first " + ((Reading) items[0]).getCrowdSourcedValue().temperature);

		final CountDownLatch served = new CountDownLatch(1);
		// Success and failure both open served, so await returns in either case.
		goflow.getMonitoredDataAsync(STATION, 60, Reading.class, new GoFlowServerCallback<Reading>() {
			public void failedServer() { System.out.println("monitored (async): failed"); served.countDown(); }
			public void successServer(Object[] response) {
				System.out.println("monitored (async): " + response.length + " items");
				served.countDown();
			}
		});
		await(served);

		// Keeps readings whose temperature is above 22, so of this run's 21.5 and 23.0 only 23.0
		// matches.
		Vector<FilterOp> filters = new Vector<FilterOp>();
		filters.add(new FilterOp("temperature", ">", "22"));
		System.out.println("dump (temperature > 22): " + goflow.getCSDataDumpSync(STATION, start, Instant.now().toString(), filters, Reading.class));

		// Terminating reports crowdsourcingDisabled, which opens the disabled latch.
		goflow.terminateCrowdsourcing();
		System.out.println("terminate: crowdsourcing disabled = " + await(disabled));
	}
}
