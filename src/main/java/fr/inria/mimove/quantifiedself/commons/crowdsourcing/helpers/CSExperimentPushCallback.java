/*
 * Reports experiment push results: successes are only logged, while failures and delays are also
 * shown to the user as an alert dialog on the main thread. The dialog's style, title, message and
 * button text come from static resource ids shared by every instance, so setAttributes must run
 * before a failure or delay can build a correct dialog. The dialog is built on the context given
 * to the constructor.
 */
package fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalrebex.crowdsource.core.GoFlowPushCallback;
import com.dalrebex.crowdsource.core.GoFlowPushTask;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSExperiment;

public class CSExperimentPushCallback implements GoFlowPushCallback<CSExperiment> {
    private static final String Tag = "CSExpPushCallback";
	private GoFlowPushTask<CSExperiment> _pushTaskExperiment = null;

    /**
     * Set only through setAttributes. Because they are static, one call configures all instances.
     */
    private static int dialogStyle, ok_id, exp_retry_later, exp_error_connexion;
    private Context context;

    public CSExperimentPushCallback(Context context) {
        this.context = context;
    }

    /**
     * The arguments come in a different order from the field declaration: style, title, button
     * label, then message.
     */
    public static void setAttributes(int mDialogStyle, int mExpErrorConnexion, int mOkId, int mExpRetryLater){
        dialogStyle = mDialogStyle;
        exp_error_connexion = mExpErrorConnexion;
        ok_id = mOkId;
        exp_retry_later = mExpRetryLater;
    }

	@Override
	public void failedPush(long reqId) {
		Log.e(Tag,"Push failed: "+reqId);

        // The dialog is built inside a Runnable posted to the main looper, since Android only lets
        // dialogs be shown from the UI thread. failedPush itself returns at once.
        Handler mHandler = new Handler(Looper.getMainLooper());

        final Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // Failures and delays show the same title and message. The button only dismisses.
                // As for a delay, an error while showing it (the Activity is gone) is swallowed.
                try {
                    AlertDialog dialog = new AlertDialog.Builder(context, dialogStyle)
                            .setTitle(exp_error_connexion).setCancelable(true)
                            .setNeutralButton(ok_id,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {

                                        }
                                    })
                            .setMessage(exp_retry_later)
                            .create();
                    dialog.show();
                }catch (Exception e){

                }
            }
        };
        mHandler.post(myRunnable);
	}
	@Override
	public void successPush(long reqId) {
        Log.d(Tag, "Push succeeded: " + reqId);
    }

	@Override
	public void delayedPush(long reqId) {
		Log.d(Tag,"Push delayed: "+reqId);

        // This is the same posting as in failedPush, so a delay shows exactly the same dialog as a
        // failure.
        Handler mHandler = new Handler(Looper.getMainLooper());

        final Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // Any error while showing this dialog is swallowed, so a delayed push never
                // crashes the app.
                try {
                    AlertDialog dialog = new AlertDialog.Builder(context, dialogStyle)
                            .setTitle(exp_error_connexion).setCancelable(true)
                            .setNeutralButton(ok_id,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {

                                        }
                                    })
                            .setMessage(exp_retry_later)
                            .create();
                    dialog.show();
                }catch (Exception e){

                }
            }
        };
        mHandler.post(myRunnable);
	}
	/**
	 * SendDataHelper calls this right after it builds the task with this callback.
	 */
	public void setTask(GoFlowPushTask<CSExperiment> task){
		this._pushTaskExperiment = task;
	}
}
