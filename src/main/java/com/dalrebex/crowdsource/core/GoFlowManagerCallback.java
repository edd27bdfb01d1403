/*
 * Passed as args[1] to initCrowdsourcing; GoFlowManager hands it to the core init and takes its
 * incentive callback.
 */
package com.dalrebex.crowdsource.core;

import com.dalrebex.incentive.core.IncentiveCallback;

//Callback to manage callbacks from server
public interface GoFlowManagerCallback {
	public void crowdsourcingEnabled();
	public void crowdsourcingDisabled();
	public void crowdsourcingNetworkPending();
	public IncentiveCallback getIncentiveCallback();
}
