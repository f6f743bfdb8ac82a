/*
 * Terminates the opt-in push task on its first success or failure and drops the reference, so a
 * later callback finds null and does nothing.
 */
package fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers;

import com.dalrebex.crowdsource.core.GoFlowPushCallback;
import com.dalrebex.crowdsource.core.GoFlowPushTask;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSOptIn;

public class CSOptInCallback implements GoFlowPushCallback<CSOptIn> {
	private static final String Tag = "CSOptInPushCallback";
	private GoFlowPushTask<CSOptIn> pushTask = null;
	
	@Override
	public void failedPush(long reqId) {
		if (pushTask!=null) {
			pushTask.terminate();
			pushTask = null;
		}
	}
	@Override
	public void successPush(long reqId) {
		if (pushTask!=null) {
			pushTask.terminate();
			pushTask = null;
		}
	}
	/**
	 * A delay leaves the task running.
	 */
	@Override
	public void delayedPush(long reqId) {
	}

	public void setTask(GoFlowPushTask<CSOptIn> task) {
		pushTask = task;
	}
}
