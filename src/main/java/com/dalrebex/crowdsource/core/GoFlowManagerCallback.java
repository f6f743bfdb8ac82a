package com.dalrebex.crowdsource.core;

import com.dalrebex.incentive.core.IncentiveCallback;

/**
 * Callback of the application informed of the state of the crowdsourcing connection
 */
public interface GoFlowManagerCallback {

	/**
	 * The connection to the framework is up
	 */
	void crowdsourcingEnabled();

	/**
	 * The library is not configured, or it has been disconnected
	 */
	void crowdsourcingDisabled();

	/**
	 * The connection failed and is being retried
	 */
	void crowdsourcingNetworkPending();

	/**
	 * @return the callback to give to the incentive manager
	 */
	IncentiveCallback getIncentiveCallback();
}
