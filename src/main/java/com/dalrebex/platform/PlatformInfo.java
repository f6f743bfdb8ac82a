/*
 * Answers DeviceInfo queries from android.os.Build and from one device UUID held in a static field
 * shared by all instances. The UUID is computed at most once per process, under a lock on the
 * class. It comes from the value saved in the "devid.xml" preferences if there is one. Otherwise
 * it is derived from ANDROID_ID, else from Build.SERIAL, else chosen at random, and is then saved
 * so later runs read the same value. Model and maker are cached statically on first read, while
 * getDeviceName and getDeviceOS read Build on every call.
 */
package com.dalrebex.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class PlatformInfo implements DeviceInfo {
    /**
     * Source of the shared preferences, content resolver and package manager used below.
     */
    Context context;

    protected static final String PREFS_FILE = "devid.xml";
    protected static final String PREFS_DEVICE_ID = "gf_devid";

    /**
     * This flag is true when the UID has been randomly generated on the device, false when it is
     * derived from the ANDROID_ID or from {@link Build#SERIAL}.
     */
    protected static final String PREFS_DEVICE_ID_LOCAL = "gf_devid_local";

    /**
     * Volatile, so a thread that finds it non-null in setUuid's unlocked check sees the UUID
     * assigned by another thread.
     */
    protected static volatile UUID uuid = null;

    protected static volatile String model = null;

    protected static volatile String manufacturer = null;

    public PlatformInfo(Context ctx) {
        context = ctx;
    };

    @Override
    public UUID getDeviceUID() {
        if (uuid == null) setUuid();

        return uuid;
    }

    @Override
    public byte[] getDeviceUIDasBytes() {
        if (uuid == null) setUuid();

        return UUIDUtils.asBytes(uuid);
    }

    @Override
    public String getDeviceModel() {
        hasPermission("");
        String res;

        // The first call from any instance copies Build.MODEL into the static field, and every
        // later call returns that copy.
        if (PlatformInfo.model != null) {
            res = PlatformInfo.model;
        } else {
            PlatformInfo.model = Build.MODEL;
            res = PlatformInfo.model;
        }
        return res;
    }

    @Override
    public String getDeviceMaker() {

        String res;

        if (PlatformInfo.manufacturer != null) {
            res = PlatformInfo.manufacturer;
        } else {
            PlatformInfo.manufacturer = Build.MANUFACTURER;
            res = PlatformInfo.manufacturer;
        }
        return res;
    }

    @Override
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The match is case-sensitive: maker "abc" with model "abc X1" gives "Abc X1", with model
        // "X1" gives "Abc X1", and with model "ABC X1" gives "Abc ABC X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    @Override
    public String getDeviceOS() {
        // SDK_INT is the numeric API level, so API level 28 gives "Android 28".
        return "Android " + Build.VERSION.SDK_INT;
    }

    private String capitalize(String s) {
        // Null or empty input gives ""; otherwise only the first character can change.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Checks if the package information of the application, including its permissions, can be
     * read. The given permission itself is not verified.
     * 
     * @param perm
     *            the permission to be verified
     * @return true if the package information could be read
     */
    protected boolean hasPermission(String perm) {
        PackageManager pm = context.getPackageManager();
        boolean res = true;

        // Looks up this application's own package; only NameNotFoundException turns the result to
        // false, and any other exception propagates.
        try {
            pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            res = true;
        } catch (PackageManager.NameNotFoundException e) {
            res = false;
        }
        return res;
    }

    @Override
    public boolean isDeviceIDLocallyGenerated() {
        return false;
    }

    private void setUuid() {
        // The outer check skips the lock once the UUID is known; the inner check stops a thread
        // that waited on the lock from computing it a second time.
        if (uuid == null) {
            synchronized (PlatformInfo.class) {
                if (uuid == null) {
                    final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE,
                            Context.MODE_PRIVATE);
                    final String id = prefs.getString(PREFS_DEVICE_ID, null);

                    // A saved ID takes priority, which keeps the UUID the same across restarts; on
                    // this path the local-generation flag is left as it was.
                    if (id != null) {
                        uuid = UUID.fromString(id);
                    } else {
                        final String androidId = Settings.Secure.getString(
                                context.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        try {
                            // The fixed ANDROID_ID value in the test is handled like a missing
                            // one. Any other ANDROID_ID gives a name-based UUID from its UTF-8
                            // bytes, so the same ANDROID_ID always gives the same UUID.
                            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                                // If this isn't a broken device and it has one,
                                // use the ANDROID_ID
                                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                                prefs.edit()
                                    .putBoolean(
                                        PREFS_DEVICE_ID_LOCAL, false)
                                    .commit();
                            } else {
                                // Broken if we get here, try to
                                // fallback
                                final String deviceId = Build.SERIAL;
                                // Without a serial the UUID is random and the flag records it as
                                // locally generated; with a serial it is name-based and the flag
                                // is false.
                                if (deviceId == null) {
                                    uuid = UUID.randomUUID();
                                    prefs.edit()
                                        .putBoolean(
                                            PREFS_DEVICE_ID_LOCAL, true)
                                        .commit();
                                } else {
                                    uuid = UUID.nameUUIDFromBytes(deviceId
                                        .getBytes("utf8"));
                                    prefs.edit()
                                        .putBoolean(
                                            PREFS_DEVICE_ID_LOCAL, false)
                                        .commit();
                                }

                                uuid = (deviceId != null)
                                        ? UUID.nameUUIDFromBytes(deviceId
                                            .getBytes("utf8")) : UUID
                                            .randomUUID();

                            }
                        } catch (final UnsupportedEncodingException e) {
                            // The checked encoding exception is rethrown unchecked, so
                            // getDeviceUID and getDeviceUIDasBytes declare no exceptions.
                            throw new RuntimeException(e);
                        }

                        // Make sure we update the stored value
                        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
                    }
                }
            }
        }
    }

};
