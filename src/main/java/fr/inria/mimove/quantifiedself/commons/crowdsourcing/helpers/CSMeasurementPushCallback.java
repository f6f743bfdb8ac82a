/*
 * Logs measurement push outcomes and, for successes, translates request ids back to measurement
 * ids. SendDataHelper's continuous upload calls setIdMap after each sendData, so successPush can
 * name the measurement that reached the server.
 */
package fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers;

import android.util.Log;

import com.dalrebex.crowdsource.core.GoFlowPushCallback;
import com.dalrebex.crowdsource.core.GoFlowPushTask;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSMeasurement;

import java.util.HashMap;

public class  CSMeasurementPushCallback implements GoFlowPushCallback<CSMeasurement> {
    private static final String Tag = "CSMeasurementPushCallback";
	private GoFlowPushTask<CSMeasurement> pushTaskMeasurment = null;
	private HashMap<Long,Long> experimentItemsMap = new HashMap<Long,Long>();
	private int logSentCounter = 0;
	private int logRequestCounter = 0;
	
	/**
	 * A repeated request id overwrites the earlier measurement id.
	 */
	public void setIdMap(Long requestID,Long measurementId){
		Log.d(Tag,"sent datato goflow with id "+ requestID);
		this.experimentItemsMap.put(requestID, measurementId);
	}
	public void setTask(GoFlowPushTask<CSMeasurement> task){
		this.pushTaskMeasurment = task;
	}
	@Override
	public void failedPush(long reqId) {
		Log.e(Tag,"Push failed: "+reqId);
	}
	@Override
	public void successPush(long reqId) {
		// This is null for any id never passed to setIdMap, such as results on callbacks built for
		// single sends. In that case the log shows null.
		Long IdForPush = experimentItemsMap.get(reqId);
		Log.d(Tag,"Network push succeeded for entry "+IdForPush);
	}
	@Override
	public void delayedPush(long reqId) {
		Log.d(Tag,"Push delayed: "+reqId);
	}
}
