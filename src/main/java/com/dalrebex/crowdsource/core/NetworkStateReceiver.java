/*
 * Turns each connectivity broadcast into one callback per registered listener, called in the order
 * the listeners were added. It asks the ConnectivityManager for the active network and calls
 * networkAvailable when there is one and it is connected, and networkUnavailable otherwise. The
 * shown code only ever adds listeners; none is removed.
 */
package com.dalrebex.crowdsource.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the connectivity broadcasts and tells each listener whether the network is up.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	public interface NetworkStateReceiverListener {
		public void networkAvailable();
		public void networkUnavailable();
	}

	private List<NetworkStateReceiverListener> listeners = new ArrayList<NetworkStateReceiverListener>();

	public void addListener(NetworkStateReceiverListener listener) {
		listeners.add(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network, and it counts as unavailable, the
		// same as a network that exists but is not connected.
		boolean connected = info != null && info.isConnected();
		for (NetworkStateReceiverListener listener : listeners) {
			if (connected) listener.networkAvailable();
			else listener.networkUnavailable();
		}
	}
}
