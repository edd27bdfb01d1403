package com.dalrebex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dalrebex.crowdsource.core.GoFlowFactory;
import com.dalrebex.crowdsource.core.GoFlowManagerCallback;
import com.dalrebex.crowdsource.core.GoFlowPushCallback;
import com.dalrebex.crowdsource.core.GoFlowRequestCallback;
import com.dalrebex.crowdsource.core.GoFlowServerCallback;
import com.dalrebex.crowdsource.core.Incentives;
import com.dalrebex.example.ExampleApp.Reading;
import com.dalrebex.example.ExampleApp.ReadingRequest;
import com.dalrebex.incentive.core.IncentiveCallback;
import com.dalrebex.incentive.core.IncentiveItem;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test helper: every callback of the library, recorded as events ("enabled", "push 17",
 * "joke ...", "pull 21.5 self", ...) that a test takes in order, running the main looper meanwhile.
 */
public class Recorder implements GoFlowManagerCallback, IncentiveCallback, GoFlowPushCallback<Reading>,
		GoFlowRequestCallback<Reading, ReadingRequest>, GoFlowServerCallback<Reading> {

	public static final String APP = "goflowApp", USER = "goflowUser", PWD = "goflowPwd1";
	public static final String URL = "https://localhost:8443/goflow/";

	/** The manager keeps the callback of its first init, so a JVM has one recorder. */
	public static final Recorder EVENTS = new Recorder();
	private static boolean enabled = false;

	final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	/** Inits the manager on this test's host, the first time waiting until it is enabled. */
	public static Context init() throws Exception {
		Context context = ExampleApp.host();
		GoFlowFactory.getSingleton().initCrowdsourcing(new Object[] { context, EVENTS, Incentives.FUN }, true);
		if (!enabled) enabled = EVENTS.take("enabled") != null;
		return context;
	}

	/** The host's network goes up or down, and the connectivity broadcast is sent. */
	public static void network(Context context, boolean up) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public String take(String prefix) throws InterruptedException {
		return take(prefix, 30000);
	}

	/** Takes the first event that starts with prefix, waiting at most millis; null if none came. */
	public String take(String prefix, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			synchronized (events) {
				for (String e : events) {
					if (e.startsWith(prefix)) {
						events.remove(e);
						return e;
					}
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		return null;
	}

	public void crowdsourcingEnabled() { events.add("enabled"); }
	public void crowdsourcingDisabled() { events.add("disabled"); }
	public void crowdsourcingNetworkPending() { events.add("pending"); }
	public IncentiveCallback getIncentiveCallback() { return this; }
	public void handleNewIncentive(IncentiveItem info) { events.add("joke " + info.getText()); }
	public void successPush(long uid) { events.add("push " + uid); }
	public void failedPush(long uid) { events.add("failedPush " + uid); }
	public void delayedPush(long uid) { events.add("delayedPush " + uid); }
	public void failedPull() { events.add("failedPull"); }
	public void updatePull(List<Reading> data, boolean self) {
		events.add("pull " + data.get(0).getCrowdSourcedValue().temperature + (self ? " self" : ""));
	}
	public void invalidVersion(boolean locationCompatible, boolean valueCompatible) { events.add("invalid " + locationCompatible + " " + valueCompatible); }
	public void receiveRequest(ReadingRequest request, boolean self) { events.add("request " + request.getLocationId()); }
	public void failedServer() { events.add("failedServer"); }
	public void successServer(Object[] response) { events.add("server " + response.length); }
}
