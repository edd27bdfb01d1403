/*
 * Callback for a server fetch: either a failure or the fetched items as an array.
 */
package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.GoFlowData;

public interface GoFlowServerCallback<D extends GoFlowData> {
	public void failedServer();
	public void successServer(Object[] response);
}
