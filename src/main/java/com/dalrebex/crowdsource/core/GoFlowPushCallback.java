package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.GoFlowData;

/**
 * Callback of a {@link GoFlowPushTask}, informed of the outcome of each push by its request id
 * 
 * @param <D>  Class of the data pushed
 */
public interface GoFlowPushCallback<D extends GoFlowData> {

	void successPush(long reqId);

	void failedPush(long reqId);

	/**
	 * The data is kept and will be sent later, e.g. when the network is back
	 */
	void delayedPush(long reqId);
}
