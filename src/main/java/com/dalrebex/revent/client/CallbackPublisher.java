package com.dalrebex.revent.client;

/**
 * Callback given with each event published
 */
public interface CallbackPublisher {

	void eventPublicatonSucceeded();

	void eventPublicatonFailed();
}
