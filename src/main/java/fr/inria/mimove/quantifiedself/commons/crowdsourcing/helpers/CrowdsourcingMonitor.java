package fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers;

import android.util.Log;

import com.dalrebex.crowdsource.core.GoFlowManagerCallback;
import com.dalrebex.incentive.core.IncentiveCallback;

/**
 * Told by GoFlow of the state of the crowdsourcing connection, which it only logs. The app uses no
 * incentives, so there is no incentive callback.
 */
public class CrowdsourcingMonitor implements GoFlowManagerCallback {
	private static final String Tag = "CrowdsourcingMonitor";

	@Override
	public void crowdsourcingEnabled() {
		Log.d(Tag, "Crowdsourcing enabled");
	}
	@Override
	public void crowdsourcingDisabled() {
		Log.d(Tag, "Crowdsourcing disabled");
	}
	@Override
	public void crowdsourcingNetworkPending() {
		Log.d(Tag, "Crowdsourcing network pending");
	}
	@Override
	public IncentiveCallback getIncentiveCallback() {
		return null;
	}
}
