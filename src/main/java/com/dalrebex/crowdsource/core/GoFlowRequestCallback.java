package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.GoFlowData;
import com.dalrebex.crowdsource.data.GoFlowRequest;

import java.util.List;

/**
 * Callback of a {@link GoFlowRequestTask}
 * 
 * @param <D>  Class of the data received in response
 * @param <R>  Class of the requests
 */
public interface GoFlowRequestCallback<D extends GoFlowData, R extends GoFlowRequest> {

	/**
	 * @param results  the data received, possibly empty
	 * @param self  true if the data was published by this client
	 */
	void updatePull(List<D> results, boolean self);

	void failedPull();

	/**
	 * @param request  the request received
	 * @param self  true if the request was published by this client
	 */
	void receiveRequest(R request, boolean self);

	/**
	 * The response received has a location or value class version other than the local one
	 */
	void invalidVersion(boolean locationVersionValid, boolean valueVersionValid);
}
