/*
 * Keeps one best-known location fed by the GPS and network providers, and pushes each improvement
 * to registered BetterLocationListener objects. start and stop count clients so that updates are
 * requested only when the count goes from zero to one, and removed when it returns to zero. Both
 * the platform callback and the explicit queries (findBestLocation, getBestLastKnownLocation) run
 * candidates through isBetterLocation, which judges by age and accuracy. Winners are stored in the
 * shared currentBestLocation field. onBetterLocation then filters by accuracy or freshness before
 * notifying listeners.
 */
package fr.inria.mimove.quantifiedself.commons.sensing.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * This class manages location updates and notifies listeners whenever a better location is found.
 */
public class LocationManagerHelper {
    private static final String Tag = "LocationManagerHelper";

    /**
     * Accuracy in metres at or under which a location is forwarded to listeners; it is also the
     * accuracy given to the placeholder location.
     */
    public static final int MIN_ACCURACY_M = 1000;
    /**
     * Age in seconds at or under which a location is forwarded even when its accuracy exceeds
     * MIN_ACCURACY_M.
     */
    public static final int MIN_FRESHNESS_SEC = 60;
    public static final String PROVIDER_GPS = "gps";
    public static final String PROVIDER_NETW = "network";
    static LocationManagerHelper singleton = null;
    private boolean active;
    private LocationManager mLocationManager;
    /**
     * Shared by the platform callback and the query methods; it stays null until some candidate
     * wins, and getBestLastKnownLocation may replace it with a placeholder.
     */
    private Location currentBestLocation;
    private List<BetterLocationListener> listenerList;
    private Context appContext;
    // keeps track of clients
    static int clients = 0;

    /**
     * Each update replaces the current best only when isBetterLocation accepts it, and then
     * triggers listener notification.
     */
    private LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (isBetterLocation(location)) {
                currentBestLocation = location;
                onBetterLocation(currentBestLocation);
            }
        }
        @Override
        public void onProviderDisabled(String provider) {
            Log.d(Tag, "Provider: "+provider+" disabled");
        }
        @Override
        public void onProviderEnabled(String provider) {
            Log.d(Tag, "Provider: "+provider+" enabled");
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(Tag, "Location status changed");
        }
    };

    private LocationManagerHelper(Context appContext) {
        listenerList = new ArrayList<>();
        this.appContext = appContext;
        mLocationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        // A null result is only logged; the methods below use mLocationManager without checking
        // it.
        if (mLocationManager == null) {
            Log.e(Tag, "Cannot get LocationManager");
        }
    }

    public static LocationManagerHelper getInstance(Context applicationContext) {
        if (singleton == null) {
            // Stores the application context so the singleton does not keep whatever context (for
            // example an activity) the caller passed in.
            singleton = new LocationManagerHelper(applicationContext.getApplicationContext());
        }
        return singleton;
    }

    /**
     * Enable service but is not power hungry if stays passive
     */
    public synchronized void start() {
        clients++;
        Log.d(Tag, "locmgr start client="+clients);
        // Only the first client registers, so repeated starts do not stack duplicate update
        // requests; later clients share the existing registration.
        if (clients == 1) // first start means we must activate request locations.
        {
            // A minTime of 0 ms and a minDistance of 5 m ask for updates as often as the provider
            // delivers them, once the device has moved at least 5 metres.
            int minTime = 0;
            int minDistance = 5;
            for (String provider : getProviders()) {
                // getProviders returns only enabled providers, and of those only gps and network
                // are used.
                if (provider.equals(PROVIDER_GPS) || provider.equals(PROVIDER_NETW)) {
                    mLocationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
                    // Seeds the best location from the provider's cached fix so listeners get a
                    // value without waiting for the first update. A null cached fix is rejected
                    // unless no best exists yet, in which case the best stays null and nothing is
                    // sent.
                    Location lastLocation = mLocationManager.getLastKnownLocation(provider);
                    if (isBetterLocation(lastLocation)) {
                        currentBestLocation = lastLocation;
                        onBetterLocation(currentBestLocation);
                    }
                }
            }
        }
        // Set on every call, not only for the first client.
        active = true;
    }

    /**
     * Just stops updates to location
     */
    public synchronized void stop() {
        clients--;
        // Clamps an unmatched stop back to zero so that a later start still counts as the first
        // client; such a stop also calls removeUpdates again.
        if (clients == -1) clients = 0;
        Log.d(Tag, "locmgr stop client="+clients);

        if (clients == 0) // last means remove request locations.
        {
            mLocationManager.removeUpdates(listener);
            active = false;
        }
    }

    /**
     * Fills an empty best location from all enabled providers' cached fixes, then notifies
     * listeners with the current best even if it did not change; it sets active without requesting
     * updates.
     */
    public void findBestLocation() {
        if (currentBestLocation == null) {
            for (String provider : getProviders()) {
                Location last = mLocationManager.getLastKnownLocation(provider);
                // While the best is still null, the first provider's fix is taken as is, even if
                // null; after that, later providers compete by age and accuracy.
                if (isBetterLocation(last)) currentBestLocation = last;
            }
        }
        onBetterLocation(currentBestLocation);
        active = true;
    }

    public Location getBestLastKnownLocation() {
        // Callers never get null: a placeholder at 0,0 with time zero and accuracy MIN_ACCURACY_M
        // stands in. Its age is counted from zero, so real recent fixes replace it.
        if (currentBestLocation == null) {
            currentBestLocation = new Location("no_loc");
            currentBestLocation.setLatitude(0);
            currentBestLocation.setLongitude(0);
            currentBestLocation.setAccuracy(MIN_ACCURACY_M);
            currentBestLocation.setTime(0l);
        }
        Location gpsLoc = null;
        Location netLoc = null;
        // Each provider is queried in its own try block, so an exception from one (such as an
        // unknown provider or a denied permission) does not stop the other.
        try {
            gpsLoc = mLocationManager.getLastKnownLocation(PROVIDER_GPS);
        } catch (Exception e) {
        }
        try {
            netLoc = mLocationManager.getLastKnownLocation(PROVIDER_NETW);
        } catch (Exception e) {
        }

        try {
            // GPS is tested after network, so when both qualify, the GPS fix is compared against
            // the network fix and wins if it is at least as good.
            if (netLoc != null && isBetterLocation(netLoc)) currentBestLocation = netLoc;
            if (gpsLoc != null && isBetterLocation(gpsLoc)) currentBestLocation = gpsLoc;
        } catch (Exception e) {
        }
        return currentBestLocation;
    }

    public void addBetterLocationListener(BetterLocationListener l) {
        // Duplicates are ignored, and this class has no way to remove a listener.
        if (!listenerList.contains(l)) {
            listenerList.add(l);
        }
    }

    private List<String> getProviders() {
        // The argument true limits the list to enabled providers.
        return mLocationManager.getProviders(true);
    }

    /**
     * Example: a new fix 20 s old against a current fix 40 s old gives a 20 s gap of at least 10,
     * so it is accepted. A new fix 35 s old with 50 m accuracy against a current fix 40 s old with
     * 10 m gives a 5 s gap, and the current one is more accurate, so it is rejected. Any fix older
     * than 300 s is rejected, and anything, even null, wins while the current best is null.
     */
    private boolean isBetterLocation(Location location) {
        boolean ok;

        if (currentBestLocation == null) {
            // A new location is always better than no location
            ok = true;
        } else if (location == null) {
            ok = false;
        } else {
            int delta = ageMeasureSeconds(location);
            int threshold = 60 * 5;
            if (delta > threshold) {
                // The new location is too old
                ok = false;
            } else {

                long deltaCurrent = ageMeasureSeconds(currentBestLocation);
                // Equal ages fall through to the accuracy test.
                if (deltaCurrent < delta) {
                    // The current one is fresher
                    ok = false;
                } else {
                    // If it's been more than 10 seconds since the current location, use the new location
                    // because the user has likely moved.
                    if (deltaCurrent - delta < 10) {
                        // Within 10 seconds, keep the current one if it is more accurate.
                        if (currentBestLocation.getAccuracy() < location.getAccuracy()) ok = false;
                        else ok = true;
                    } else ok = true;
                }
            }
        }

        return ok;
    }

    private void onBetterLocation(Location location) {
        if (location != null) {
            // Either condition is enough: a 2000 m fix 30 s old is sent, but a 2000 m fix 90 s old
            // is not. The test reads currentBestLocation rather than the argument; every caller
            // passes the current best.
            long deltaCurrent = ageMeasureSeconds(currentBestLocation);

            // Send back this new location if its validity allows.
            if (currentBestLocation.getAccuracy() <= MIN_ACCURACY_M || deltaCurrent <= MIN_FRESHNESS_SEC) {
                for (BetterLocationListener listener : listenerList) {
                    listener.onBetterLocation(location);
                }
            }
        }
    }

    public int ageMeasureSeconds(Location last) {
        // Integer division truncates, so 1999 ms gives 1 s.
        return (int) (age(last) / 1000);
    }

    /**
     * Returns age of measurement in milliseconds
     *
     * @param last most recent location measurement
     * @return age in milliseconds
     */
    public long age(Location last) {
        // API 17 and later measure age on the monotonic elapsed-realtime clock, which wall-clock
        // changes do not affect; older versions compare the fix time with the wall clock.
        return (Build.VERSION.SDK_INT >= 17) ? age_ms_api_17(last) : age_ms_api_pre_17(last);
    }

    @TargetApi(17)
    private long age_ms_api_17(Location last) {
        // Dividing nanoseconds by 1,000,000 gives milliseconds.
        return (SystemClock.elapsedRealtimeNanos() - last.getElapsedRealtimeNanos()) / 1000000;
    }

    private long age_ms_api_pre_17(Location last) {
        return System.currentTimeMillis() - last.getTime();
    }

    /**
     * Called synchronously from onBetterLocation, on whichever thread delivered the update or
     * called start or findBestLocation.
     */
    public interface BetterLocationListener extends EventListener {
        public void onBetterLocation(Location location);
    }

}
