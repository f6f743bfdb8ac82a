/*
 * Receives battery-status broadcasts and only logs whether the device is charging, keeping no
 * state. getInstance lazily creates one shared receiver, and this class never registers that
 * receiver itself.
 */
package fr.inria.mimove.quantifiedself.commons.sensing.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

public class EnergyHelper extends BroadcastReceiver {

    private static final String Tag = "EnergyHelper";

    private static EnergyHelper instance;

    public static EnergyHelper getInstance() {
        if (instance == null) {
            instance = new EnergyHelper();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Tag, "Battery status change");
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging. A missing status extra yields -1, which matches
        // neither constant, so it is logged as not charging.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

        if (isCharging) {

            Log.d(Tag, "Battery charging");
        }
        else {
            Log.d(Tag, "Battery NOT charging");
        }
    }
}
