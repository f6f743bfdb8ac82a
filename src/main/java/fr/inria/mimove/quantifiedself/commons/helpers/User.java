/*
 * Decides whether a given hour of the day falls inside the user's sleep or work period. Both
 * checks read their bounds from the default shared preferences, which are reached through the
 * application context held by MeasurementManager. Sleep bounds are stored as hour numbers, while
 * work bounds are stored as names of string resources whose text is parsed up to the first colon.
 * Both checks accept windows that wrap past midnight, and both fall back to constants in Constants
 * when a bound cannot be parsed.
 */
package fr.inria.mimove.quantifiedself.commons.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;

public class User {

    private static final String Tag = "User";
    private static final String SleepStart = "SleepStart";
    private static final String SleepEnd = "SleepEnd";
    private static final String WorkStart = "WorkStart";
    private static final String WorkEnd = "WorkEnd";

    /**
     * Both bounds are inclusive. When the start is later than the end, the window wraps midnight:
     * with 22 and 6, hour 3 fails both "3 < 22 and 3 > 6", so it counts as sleeping, while hour 12
     * passes both and does not.
     */
    public static boolean isSleeping(View v, int hour) {

        boolean retVal = true;
        MeasurementManager.getInstance();
        Context context = MeasurementManager.get_application_context();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The defaults "0" and "8" apply only when the key is absent. A stored value that is not
        // an integer goes to the Constants fallback instead.
        String sleepStart = settings.getString(SleepStart, "0");
        String sleepEnd = settings.getString(SleepEnd, "8");

        int sleepMin = 0;
        int sleepMax = 0;
        try {
            sleepMin = Integer.parseInt(sleepStart);
        } catch (Exception ex) {
            sleepMin = Constants.sleepingStartTimeFallback;
            Log.e(Tag, "Exception in converting sleeping time" + ex.getMessage());
        }
        try {
            sleepMax = Integer.parseInt(sleepEnd);
        } catch (Exception ex) {
            sleepMax = Constants.sleepingEndTimeFallback;
            Log.e(Tag, "Exception in converting sleeping time" + ex.getMessage());
        }

        // For a same-day window such as 0 to 8, hour 8 still counts as sleeping and hour 9 does
        // not.
        if (sleepMin <= sleepMax) {
            if (hour < sleepMin || hour > sleepMax) {
                retVal = false;
            }
        } else {
            if (hour < sleepMin && hour > sleepMax) {
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * The preferences hold resource names, not times. Each name is resolved to a string resource
     * in the app package, and that text gives the hour. Both bounds are inclusive, and the window
     * may wrap midnight.
     */
    public static boolean isWorking(View v, int hour) {
        MeasurementManager.getInstance();
        Context context = MeasurementManager.get_application_context();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String workStart = settings.getString(WorkStart, "work_start_3");
        String workEnd = settings.getString(WorkEnd, "work_end_3");

        int workStartIndex =
                context.getResources().getIdentifier(workStart, "string", context.getPackageName());
        int workEndIndex =
                context.getResources().getIdentifier(workEnd, "string", context.getPackageName());

        String actualWorkStart = v.getResources().getString(workStartIndex);
        String actualWorkEnd = v.getResources().getString(workEndIndex);

        int workMin = 0, workMax = 0;

        try {
            // Only the part before the first ':' is used, so minutes are ignored: "17:30" gives
            // 17.
            workMin = Integer.valueOf(actualWorkStart.split(":")[0]);
        } catch (Exception ex) {
            workMin = Constants.workingStartTimeFallback;
            Log.e(Tag, "Exception in converting working time" + ex.getMessage());
        }

        try {
            workMax = Integer.valueOf(actualWorkEnd.split(":")[0]);
        } catch (Exception ex) {
            workMax = Constants.workingEndTimeFallback;
            Log.e(Tag, "Exception in converting working time" + ex.getMessage());
        }

        // For 9 to 17, hours 9 through 17 inclusive count as working.
        if (workMin <= workMax) {
            if (hour >= workMin && hour <= workMax) {
                return true;
            }
        } else {
            // For a wrapping window such as 22 to 6, hour 23 and hour 2 both count as working.
            if (hour >= workMin || hour <= workMax) {
                return true;
            }
        }

        return false;
    }
}
