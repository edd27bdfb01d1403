/*
 * Callback pair that reports whether an event publication succeeded or failed.
 */
package com.dalrebex.revent.client;

public interface CallbackPublisher {
	void eventPublicatonSucceeded();
	void eventPublicatonFailed();
}
