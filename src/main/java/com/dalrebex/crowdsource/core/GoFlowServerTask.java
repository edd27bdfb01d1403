/*
 * Fetches monitored data of class D for one location through the factory singleton. execute blocks
 * and returns the array, while executeAsync hands the same request to the factory along with a
 * callback.
 */
package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.GoFlowData;

public abstract class GoFlowServerTask <D extends GoFlowData> {

	private Class<D> clazz;
	String locationId = null;
	/**
	 * Stays -1 unless the three-argument constructor sets it, and is passed unchanged to the
	 * factory.
	 */
	int freshness = -1;

	public GoFlowServerTask(Class<D> clazz, String locationId) { this.clazz = clazz; this.locationId = locationId; }
	public GoFlowServerTask(Class<D> clazz, String locationId, int freshness) { this.clazz = clazz; this.locationId = locationId; this.freshness = freshness; }

	public D[] execute() throws GoFlowException {
		@SuppressWarnings("unchecked")
		D[] items = (D[]) GoFlowFactory.getSingleton().getMonitoredData(locationId, freshness, clazz);
		return items;
	}
	/**
	 * A GoFlowException raised while starting the fetch is reported as failedServer.
	 */
	public void executeAsync(GoFlowServerCallback callback) {
		try {
			GoFlowFactory.getSingleton().getMonitoredDataAsync(locationId, freshness, clazz, callback);
		} catch (GoFlowException e) { callback.failedServer(); }
	}
}
