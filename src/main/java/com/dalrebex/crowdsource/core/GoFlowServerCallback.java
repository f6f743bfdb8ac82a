package com.dalrebex.crowdsource.core;

/**
 * Callback of an asynchronous query of monitored data
 * 
 * @param <D>  Class of the data queried
 */
public interface GoFlowServerCallback<D> {

	/**
	 * @param items  the data items returned, of the class queried
	 */
	void successServer(Object[] items);

	void failedServer();
}
