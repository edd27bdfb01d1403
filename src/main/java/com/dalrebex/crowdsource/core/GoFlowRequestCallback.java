package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.GoFlowData;
import com.dalrebex.crowdsource.data.GoFlowRequest;

import java.util.List;

/**
 * failedPull is used both for send or subscribe errors and for responses that yield no data.
 */
public interface GoFlowRequestCallback<D extends GoFlowData, R extends GoFlowRequest> {
	public void failedPull();
	public void updatePull(List<D> data, boolean self);
	// locationCompatible tells whether the location class version is compatible
	// valueCompatible tells whether the value class version is compatible
	public void invalidVersion(boolean locationCompatible, boolean valueCompatible);
	public void receiveRequest(R requestData, boolean self);
}
