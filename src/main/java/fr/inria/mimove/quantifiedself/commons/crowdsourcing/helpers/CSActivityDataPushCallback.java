/*
 * Logs the outcome of each activity-data push by its request id: failures at error level,
 * successes and delays at debug level, with no other effect on the push task.
 */
package fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers;

import android.util.Log;

import com.dalrebex.crowdsource.core.GoFlowPushCallback;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSActivityData;

public class CSActivityDataPushCallback implements GoFlowPushCallback<CSActivityData> {
    private static final String Tag = "CSActivityDataPushCallback";
	@Override
	public void failedPush(long reqId) {
		Log.e(Tag,"Push failed: "+reqId);
			
	}
	@Override
	public void successPush(long reqId) {
		Log.d(Tag,"Push succeeded: "+reqId);
	}
	@Override
	public void delayedPush(long reqId) {
		Log.d(Tag,"Push delayed: "+reqId);
	}
}
