/*
 * Stores the app's noise measurements, experiments and per-experiment measurement rows in a local
 * SQLite file. It is an SQLiteOpenHelper whose one shared instance comes from getInstance, and
 * onCreate and onUpgrade build the tables from the nested column-name classes and the CREATE
 * strings. The static helpers take an SQLiteDatabase from the caller and convert between rows and
 * Measurement or Experiment objects through ContentValues and Cursors. Free-form app data maps are
 * kept as JSON object text in each table's appData column. Hashtags are kept as a JSON object
 * holding one array under "uniqueArrays".
 */
package fr.inria.mimove.quantifiedself.commons.persistency;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.provider.BaseColumns;
import android.util.Log;

import com.google.gson.Gson;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Experiment;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.sensing.models.LocationObject;
import fr.inria.mimove.quantifiedself.commons.sensing.models.SensorInfo;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android compares DATABASE_VERSION with the version stored in the file and calls onCreate,
 * onUpgrade or onDowngrade. Raising it therefore sends existing installs through onUpgrade with
 * their old number, so a new column has to go both into its CREATE string and into an upgrade
 * branch.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    // Database Version
    public static final int DATABASE_VERSION = 4;

    // Database Name
    public static final String DATABASE_NAME = "quantifiedself";

    /**
     * Log tag for the failure message in getExperimentEntry.
     */
    private static final String Tag = "DatabaseHandler";

    /**
     * Placed between column definitions in the CREATE strings; the last column of each table is
     * followed by " )" instead.
     */
    public static final String COMMA_SEP = ",";

    /**
     * Lets the caller choose the file name, cursor factory and version. Handlers made this way are
     * separate objects from the shared one kept in sInstance.
     */
    public DatabaseHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Set by the first getInstance call and reused on every later call; the null check and the
     * assignment are not locked.
     */
    private static DatabaseHandler sInstance = null;

    /**
     * Builds the handler from the application context rather than the passed one, so the cached
     * instance holds no short-lived context such as an Activity.
     */
    public static DatabaseHandler getInstance(Context cnt) {
        if (sInstance == null) {
            sInstance = new DatabaseHandler(cnt.getApplicationContext());
        }
        return sInstance;
    }

    /*
    * Default constructor
    */
    public DatabaseHandler(Context context) {
        // Fixed file name and version; this is the constructor getInstance uses.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /*
    * Creating all tables
    */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file does not exist yet. The current CREATE strings already contain
        // every column that onUpgrade adds, so a fresh install needs no ALTER statements.
        db.execSQL(SQL_CREATE_MEASUREMENT_ENTRIES);
        db.execSQL(SQL_CREATE_RAW_DATA_ENTRIES);
        db.execSQL(SQL_CREATE_EXPERIMENT_ENTRIES);
        db.execSQL(SQL_CREATE_EXPMEASUREMENT_ENTRIES);
        db.execSQL(SQL_CREATE_PENDINGMEASUREMENT_ENTRIES);
        db.execSQL(SQL_CREATE_HASHTAGS_ENTRIES);
    }


    /*
    *  Upgrade Database schema depending on the old version
    */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {

        // These column names are written out as literals rather than taken from the Item
        // constants, so renaming a constant does not change them.
        String newMeasurementColumn_Type = "ALTER TABLE measurements ADD COLUMN type TEXT";
        String newMeasurementColumn_Experiment_ID = "ALTER TABLE measurements ADD experiment_id type TEXT";

        String newActivityExperimentColumn_JSONStrSensor = "ALTER TABLE expMeausrements ADD jsonsensors type TEXT";
        String newActivityColumn_ShareTags = "ALTER TABLE experiments ADD share_tags type INTEGER_TYPE";

        // Branches do not fall through, so each lists every change needed from that old version.
        // From 3 only jsonsensors is added. From 2, jsonsensors and share_tags are added. Older
        // versions get the measurement columns plus four tables built from the current CREATE
        // strings, which already hold jsonsensors and share_tags. A newer version (a downgrade)
        // already has them all.
        if (oldV == 3) {
            db.execSQL(newActivityExperimentColumn_JSONStrSensor);
        } else if (oldV == 2) {
            db.execSQL(newActivityExperimentColumn_JSONStrSensor);
            db.execSQL(newActivityColumn_ShareTags);
        } else if (oldV < 2) {
            db.execSQL(newMeasurementColumn_Type);
            db.execSQL(newMeasurementColumn_Experiment_ID);
            db.execSQL(SQL_CREATE_EXPERIMENT_ENTRIES);
            db.execSQL(SQL_CREATE_EXPMEASUREMENT_ENTRIES);
            db.execSQL(SQL_CREATE_PENDINGMEASUREMENT_ENTRIES);
            db.execSQL(SQL_CREATE_HASHTAGS_ENTRIES);
        }

        // Runs after whichever version branch applied, and also on a downgrade. An ALTER fails
        // when its column already exists. For example, after the oldV < 2 branch the
        // expMeausrements and experiments tables were just built with appData. The first failure
        // jumps to the catch, which skips the statements after it and only prints the trace, so
        // the version change still completes.
        try {
            String newMeasurementAppData = "ALTER TABLE measurements ADD appData TEXT";
            db.execSQL(newMeasurementAppData);
            String newActivityExperimentAppData = "ALTER TABLE expMeausrements ADD appData TEXT";
            db.execSQL(newActivityExperimentAppData);
            String newExperimentCode = "ALTER TABLE experiments ADD appData TEXT";
            db.execSQL(newExperimentCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * SQLiteOpenHelper's own onDowngrade throws, so without this override opening the file with a
     * lower version would fail. With a downgrade from 5 to 4, oldV 5 matches none of onUpgrade's
     * branches, so only the appData block there runs.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldV, int newV) {

        //Downgrade reuses the upgrade path
        onUpgrade(db, oldV, newV);

    }

    /**
     * Each starts with a space so it can follow a column name directly: "time" + TEXT_TYPE gives
     * "time TEXT".
     */
    public static final String INTEGER_TYPE = " INTEGER";
    public static final String TEXT_TYPE = " TEXT";
    public static final String REAL_TYPE = " REAL";

    /*
    * SQL table that stores Measurements with exact timestamp
     */
    static public abstract class RawDataDatabaseItem implements BaseColumns {
    /* Inner class defining a raw data table */

        public static final String TABLE_RawData = "rawdata";

            /* Each column of raw data table is defined here */
        public static final String TIME = "time";
        /**
         * Unlike the measurement tables, rawdata has no id column, and its gain column is INTEGER
         * rather than REAL.
         */
        public static final String NOISE_AVG = "noise_average";
        public static final String GAIN = "gain";
        public static final String UNIT = "unit";
        public static final String LOC_LAT = "location_lat";
        public static final String LOC_LON = "location_lon";
        public static final String LOC_ACC = "location_accuracy";
        public static final String COLUMN_NAME_NULLABLE = null;
    }

    static private final String SQL_CREATE_RAW_DATA_ENTRIES =
            "CREATE TABLE " + RawDataDatabaseItem.TABLE_RawData + " (" +
                    RawDataDatabaseItem.TIME + TEXT_TYPE + COMMA_SEP +
                    RawDataDatabaseItem.NOISE_AVG + REAL_TYPE + COMMA_SEP +
                    RawDataDatabaseItem.GAIN + INTEGER_TYPE + COMMA_SEP +
                    RawDataDatabaseItem.UNIT + TEXT_TYPE + COMMA_SEP +
                    RawDataDatabaseItem.LOC_LAT + REAL_TYPE + COMMA_SEP +
                    RawDataDatabaseItem.LOC_LON + REAL_TYPE + COMMA_SEP +
                    RawDataDatabaseItem.LOC_ACC + REAL_TYPE +
                    " )";

    static private final String SQL_DELETE_RAW_DATA_ENTRIES =
            "DROP TABLE IF EXISTS " + RawDataDatabaseItem.TABLE_RawData;
    /**
     * SQL table that stores Measurements
     */
    static public abstract class MeasurementDatabaseItem implements BaseColumns {
    /* Inner class defining a Measurements table */

        public static final String TABLE_Measurements = "measurements";

        /* Each column of Measurements table is defined here */
        public static final String ID = "id";
        public static final String TIME = "time"; //Human readable string for time
        /**
         * Filled on save from the TIME string through DateUtils.convertStringToCalendar, so both
         * columns hold the same instant; getMeasurementEntry reads it back as the real recording
         * time.
         */
        public static final String TIME_MILIS = "time_milis";
        public static final String NOISE_AVG = "noise_average";
        public static final String GAIN = "gain";
        public static final String UNIT = "unit";
        public static final String TYPE = "type";
        public static final String KEY_SOURCE = "source";
        public static final String LOC_LAT = "location_lat";
        public static final String LOC_LON = "location_lon";
        public static final String LOC_ACC = "location_accuracy";
        public static final String EXPERIMENT_ID = "experiment_id";
        /**
         * Passed to insert as the null-column hack. With null, inserting an empty ContentValues is
         * not turned into a row of NULLs.
         */
        public static final String COLUMN_NAME_NULLABLE = null;

        /**
         * Holds JSON object text from convertMapToJSONString, or NULL when the measurement had no
         * app data map.
         */
        public static final String APP_DATA = "appData";
    }

    /*
    * Track Measurements table
    */
    private static final String SQL_CREATE_MEASUREMENT_ENTRIES =
            "CREATE TABLE " + MeasurementDatabaseItem.TABLE_Measurements + " (" +
                    MeasurementDatabaseItem.ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    MeasurementDatabaseItem.TIME + TEXT_TYPE + COMMA_SEP +
                    MeasurementDatabaseItem.TIME_MILIS + INTEGER_TYPE + COMMA_SEP +
                    MeasurementDatabaseItem.NOISE_AVG + REAL_TYPE + COMMA_SEP +
                    MeasurementDatabaseItem.GAIN + REAL_TYPE + COMMA_SEP +
                    MeasurementDatabaseItem.UNIT + TEXT_TYPE + COMMA_SEP +
                    MeasurementDatabaseItem.TYPE + TEXT_TYPE + COMMA_SEP +
                    MeasurementDatabaseItem.LOC_LAT + REAL_TYPE + COMMA_SEP +
                    MeasurementDatabaseItem.LOC_LON + REAL_TYPE + COMMA_SEP +
                    MeasurementDatabaseItem.LOC_ACC + REAL_TYPE + COMMA_SEP +
                    MeasurementDatabaseItem.KEY_SOURCE + TEXT_TYPE + COMMA_SEP +
                    MeasurementDatabaseItem.APP_DATA + TEXT_TYPE +
                    " )";

    /*
    * Experiment definition table
    */
    static public abstract class ExperimentDatabaseItem implements BaseColumns {
    /* Inner class defining an Experiments table */

        public static final String TABLE_Experiments = "experiments";

        /* Each column of Experiments table is defined here */
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        public static final String NICKNAME = "nickname";
        public static final String ACCESS_TYPE = "access_type";
        /**
         * getExperimentEntry reads this column along with LAST_MEAUSEREMENT_TIME and
         * NB_MEASUREMENTS, but saveExperiement and updateExperimentEntry here write none of the
         * three.
         */
        public static final String START_TIME = "start_time"; // time when experiment has started
        public static final String LAST_MEAUSEREMENT_TIME = "last_measurement_time"; //last time measurement was taken


        /**
         * Text identifier that updateExperimentEntry uses as its WHERE key; it is separate from
         * the integer ID primary key.
         */
        public static final String EXPERIMENT_ID = "experiment_id";
        public static final String NB_MEASUREMENTS = "nb_measurements";
        public static final String SAMPLING_DURATION = "duration";
        public static final String SAMPLING_INTERVAL = "interval";
        /**
         * Holds a JSON object such as {"uniqueArrays":["a","b"]}, built in saveExperiement and
         * updateExperimentEntry and parsed in getExperimentEntry.
         */
        public static final String HASHTAGS = "hashtags";
        /**
         * This flag, PUBLIC_EXPERIMENT, SHARE_TAGS and SEND_TO_SERVER are INTEGER columns. The
         * save methods write 1 or 0, and getExperimentEntry treats only 1 as true.
         */
        public static final String CONTINUOUS_SENSING = "continuous_sensing";
        public static final String PUBLIC_EXPERIMENT = "public";
        public static final String SHARE_TAGS = "share_tags";
        public static final String SEND_TO_SERVER = "send_to_server";

        public static final String COLUMN_NAME_NULLABLE = null;

        public static final String APP_DATA = "appData";
    }

    /**
     * Columns are always read by name through getColumnIndexOrThrow, so their order in this string
     * does not matter.
     */
    private static final String SQL_CREATE_EXPERIMENT_ENTRIES =
            "CREATE TABLE " + ExperimentDatabaseItem.TABLE_Experiments + " (" +
                    ExperimentDatabaseItem.ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    ExperimentDatabaseItem.NAME + TEXT_TYPE + COMMA_SEP +
                    ExperimentDatabaseItem.DESCRIPTION + TEXT_TYPE + COMMA_SEP +
                    ExperimentDatabaseItem.ACCESS_TYPE + INTEGER_TYPE + COMMA_SEP +
                    ExperimentDatabaseItem.HASHTAGS + TEXT_TYPE + COMMA_SEP +
                    ExperimentDatabaseItem.EXPERIMENT_ID + TEXT_TYPE + COMMA_SEP +
                    ExperimentDatabaseItem.NICKNAME + TEXT_TYPE + COMMA_SEP +
                    ExperimentDatabaseItem.SAMPLING_DURATION + INTEGER_TYPE + COMMA_SEP +
                    ExperimentDatabaseItem.SAMPLING_INTERVAL + INTEGER_TYPE + COMMA_SEP +
                    ExperimentDatabaseItem.START_TIME + TEXT_TYPE + COMMA_SEP +
                    ExperimentDatabaseItem.LAST_MEAUSEREMENT_TIME + TEXT_TYPE + COMMA_SEP +
                    ExperimentDatabaseItem.NB_MEASUREMENTS + INTEGER_TYPE + COMMA_SEP +
                    ExperimentDatabaseItem.CONTINUOUS_SENSING + INTEGER_TYPE + COMMA_SEP +
                    ExperimentDatabaseItem.PUBLIC_EXPERIMENT + INTEGER_TYPE + COMMA_SEP +
                    ExperimentDatabaseItem.SHARE_TAGS + INTEGER_TYPE + COMMA_SEP +
                    ExperimentDatabaseItem.SEND_TO_SERVER + INTEGER_TYPE + COMMA_SEP +
                    ExperimentDatabaseItem.APP_DATA + TEXT_TYPE +
                    " )";

    static private final String SQL_DELETE_EXPERIMENT_ENTRIES =
            "DROP TABLE IF EXISTS " + ExperimentDatabaseItem.TABLE_Experiments;

    /**
     * Each row pairs one hashtag name with an experiment through the text experiment_id, not the
     * integer id.
     */
    static public abstract class HashtagDatabaseItem implements BaseColumns {
        public static final String TABLE_Hashtags = "hashtags";
        /* Each column of Hashtags table is defined here */
        public static final String ID = "id";
        public static final String HASHTAG_NAME = "hashtag_name";
        public static final String EXPERIMENT_ID = "experiment_id";
        public static final String COLUMN_NAME_NULLABLE = null;
    }

    static private final String SQL_CREATE_HASHTAGS_ENTRIES =
            "CREATE TABLE " + HashtagDatabaseItem.TABLE_Hashtags + " (" +
                    HashtagDatabaseItem.ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    HashtagDatabaseItem.HASHTAG_NAME + TEXT_TYPE + COMMA_SEP +
                    HashtagDatabaseItem.EXPERIMENT_ID + TEXT_TYPE +
                    " )";

    /**
     * Both the measurement reference and the value are TEXT columns.
     */
    static public abstract class PendingMeasurementDatabaseItem implements BaseColumns {
        public static final String TABLE_PendingMeasurements = "pendingMeasurements";
        /* Each column of PendingMeasurements table is defined here */
        public static final String ID = "id";
        public static final String MEASUREMENT_ID = "measurement_id";
        public static final String VALUE = "value";
        public static final String COLUMN_NAME_NULLABLE = null;
    }

    static private final String SQL_CREATE_PENDINGMEASUREMENT_ENTRIES =
            "CREATE TABLE " + PendingMeasurementDatabaseItem.TABLE_PendingMeasurements + " (" +
                    PendingMeasurementDatabaseItem.ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    PendingMeasurementDatabaseItem.MEASUREMENT_ID + TEXT_TYPE + COMMA_SEP +
                    PendingMeasurementDatabaseItem.VALUE + TEXT_TYPE +
                    " )";

    /**
     * The table name is spelled "expMeausrements", and the ALTER statements in onUpgrade repeat
     * that spelling as literals. Changing the name means changing both places.
     */
    static public abstract class ExpMeasurementDatabaseItem implements BaseColumns {
    /* Inner class defining an Experiment measurements table */

        public static final String TABLE_ExpMeasurements = "expMeausrements";
        /* Each column of Experiment measurements table is defined here */
        public static final String ID = "id";
        public static final String TIME = "time"; //Human readable string for time
        public static final String TIME_MILIS = "time_milis";
        public static final String NOISE_AVG = "noise_average";
        public static final String GAIN = "gain";
        public static final String UNIT = "unit";
        public static final String TYPE = "type";
        public static final String LOC_LAT = "location_lat";
        public static final String LOC_LON = "location_lon";
        public static final String LOC_ACC = "location_accuracy";
        /**
         * Read back into the LocationObject's provider by getExperimentMeasurementEntry.
         */
        public static final String PROVIDER = "location_provider";
        public static final String EXPERIMENT_ID = "experiment_id";
        /**
         * INTEGER confidence stored next to the recognized activity text in ACTIVITY.
         */
        public static final String ACTIVITY_CONFIDENCE = "activity_confidence";
        public static final String ACTIVITY = "activity";
        /**
         * INTEGER flag; getExperimentMeasurementEntry reads any nonzero value as true.
         */
        public static final String PROXIMITY = "proximity";
        /**
         * Holds a Gson-serialized SensorInfo array; NULL or an empty string means no sensors.
         */
        public static final String JSONSENSORS = "jsonsensors";

        /**
         * INTEGER flag; 0 reads as not uploaded and any other value as uploaded.
         */
        public static final String UPLOAD = "upload";
        public static final String APP_DATA = "appData";

        public static final String COLUMN_NAME_NULLABLE = null;
    }

    /**
     * Already includes jsonsensors and appData, which onUpgrade also adds to older tables through
     * ALTER statements.
     */
    private static final String SQL_CREATE_EXPMEASUREMENT_ENTRIES =
            "CREATE TABLE " + ExpMeasurementDatabaseItem.TABLE_ExpMeasurements + " (" +
                    ExpMeasurementDatabaseItem.ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    ExpMeasurementDatabaseItem.TIME + TEXT_TYPE + COMMA_SEP +
                    ExpMeasurementDatabaseItem.TIME_MILIS + INTEGER_TYPE + COMMA_SEP +
                    ExpMeasurementDatabaseItem.NOISE_AVG + REAL_TYPE + COMMA_SEP +
                    ExpMeasurementDatabaseItem.GAIN + REAL_TYPE + COMMA_SEP +
                    ExpMeasurementDatabaseItem.UNIT + TEXT_TYPE + COMMA_SEP +
                    ExpMeasurementDatabaseItem.TYPE + TEXT_TYPE + COMMA_SEP +
                    ExpMeasurementDatabaseItem.LOC_LAT + REAL_TYPE + COMMA_SEP +
                    ExpMeasurementDatabaseItem.LOC_LON + REAL_TYPE + COMMA_SEP +
                    ExpMeasurementDatabaseItem.LOC_ACC + REAL_TYPE + COMMA_SEP +
                    ExpMeasurementDatabaseItem.PROVIDER + TEXT_TYPE + COMMA_SEP +
                    ExpMeasurementDatabaseItem.EXPERIMENT_ID + TEXT_TYPE + COMMA_SEP +
                    ExpMeasurementDatabaseItem.ACTIVITY_CONFIDENCE + INTEGER_TYPE + COMMA_SEP +
                    ExpMeasurementDatabaseItem.ACTIVITY + TEXT_TYPE + COMMA_SEP +
                    ExpMeasurementDatabaseItem.PROXIMITY + INTEGER_TYPE + COMMA_SEP +
                    ExpMeasurementDatabaseItem.JSONSENSORS + TEXT_TYPE + COMMA_SEP +
                    ExpMeasurementDatabaseItem.UPLOAD + INTEGER_TYPE + COMMA_SEP +
                    ExpMeasurementDatabaseItem.APP_DATA + TEXT_TYPE +
                    " )";


    /*
     * Delete table if it exists
     */
    private static final String SQL_DELETE_MEASUREMENT_ENTRIES =
            "DROP TABLE IF EXISTS " + MeasurementDatabaseItem.TABLE_Measurements;


    /*
    * Get Measurement from cursor
     */
    public static Measurement getMeasurementEntry(Cursor cursor) {

        // Reads the row the cursor is positioned on. getColumnIndexOrThrow throws
        // IllegalArgumentException when the cursor lacks a named column, so the query must return
        // every column used here, as SELECT * in getAllMeasurements does.
        Measurement newMeasurement = new Measurement();
        // Rows saved through saveAMeasurementEntry carry the millisecond value derived from TIME.
        newMeasurement.set_realRecordingTime(cursor.getLong(cursor.getColumnIndexOrThrow(MeasurementDatabaseItem.TIME_MILIS)));
        newMeasurement.set_id(cursor.getLong(cursor.getColumnIndexOrThrow(MeasurementDatabaseItem.ID)));
        newMeasurement.set_startTime(cursor.getString(cursor.getColumnIndexOrThrow(MeasurementDatabaseItem.TIME)));
        // Filled from the same column that saveAMeasurementEntry writes from get_noiseAverage.
        newMeasurement.set_volumeAverage(cursor.getFloat(cursor.getColumnIndexOrThrow(MeasurementDatabaseItem.NOISE_AVG)));
        newMeasurement.set_bias(cursor.getFloat(cursor.getColumnIndexOrThrow(MeasurementDatabaseItem.GAIN)));
        newMeasurement.set_noiseSource(cursor.getString(cursor.getColumnIndexOrThrow(MeasurementDatabaseItem.KEY_SOURCE)));

        // NULL when the row was saved without an app data map. The JSONObject constructor then
        // throws, and the catch below leaves the map empty.
        String appDataStr = cursor.getString(cursor.getColumnIndexOrThrow(MeasurementDatabaseItem.APP_DATA));
        Map<String, String> appData = new HashMap<>();

        try {
            JSONObject jsonObject = new JSONObject(appDataStr);
            // Only the keys code, place and feeling are copied, and any other stored key is
            // dropped. getExperimentMeasurementEntry copies every key instead.
            if (jsonObject.has("code")) {
                appData.put("code", jsonObject.getString("code"));
            }
            if (jsonObject.has("place")) {
                appData.put("place", jsonObject.getString("place"));
            }
            if (jsonObject.has("feeling")) {
                appData.put("feeling", jsonObject.getString("feeling"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Always a non-null map: {"code":"A1","x":"y"} gives {code=A1}, and NULL or unparsable
        // text gives an empty map.
        newMeasurement.setAppData(appData);


        // A location object is always attached. Rows saved without a location read their NULL
        // coordinates as 0.
        LocationObject location = new LocationObject();
        location.setLatitude(cursor.getFloat(cursor.getColumnIndexOrThrow(MeasurementDatabaseItem.LOC_LAT)));
        location.setLongitude(cursor.getFloat(cursor.getColumnIndexOrThrow(MeasurementDatabaseItem.LOC_LON)));
        location.setAccuracy(cursor.getFloat(cursor.getColumnIndexOrThrow(MeasurementDatabaseItem.LOC_ACC)));
        newMeasurement.set_location(location);

        return newMeasurement;

    }

    /*
    * Add one new measurement to Measurements table
     */
    public static long saveAMeasurementEntry(SQLiteDatabase _db, Measurement m) {

        // Inserts one row and returns its row id, or -1 when the database is null or closed, or
        // when the insert fails.
        ContentValues values = new ContentValues();

        values.put(MeasurementDatabaseItem.TIME, m.get_startTime());
        // Derived from the same start-time string stored in TIME, so the two columns stay
        // consistent.
        values.put(MeasurementDatabaseItem.TIME_MILIS,
                DateUtils.convertStringToCalendar(m.get_startTime()).getTimeInMillis());
        values.put(MeasurementDatabaseItem.NOISE_AVG, m.get_noiseAverage());
        values.put(MeasurementDatabaseItem.GAIN, m.get_bias());
        values.put(MeasurementDatabaseItem.TYPE, m.getMeasurementType());
        // Without a location the three columns are left out, so they stay NULL.
        if (m.get_location() != null) {
            values.put(MeasurementDatabaseItem.LOC_LAT, m.get_location().getLatitude());
            values.put(MeasurementDatabaseItem.LOC_LON, m.get_location().getLongitude());
            values.put(MeasurementDatabaseItem.LOC_ACC, m.get_location().getAccuracy());
        }
        values.put(MeasurementDatabaseItem.KEY_SOURCE, m.get_noiseSource());

        Map<String, String> appData = m.getAppData();
        // A null map leaves appData NULL; getMeasurementEntry then produces an empty map.
        if (appData != null) {
            String appDataStr = convertMapToJSONString(appData);
            values.put(MeasurementDatabaseItem.APP_DATA, appDataStr);
        }

        // Inserting Row
        long newRowId = -1;

        // Skips the insert when there is no usable connection, so newRowId keeps -1, the same
        // value insert returns on failure.
        if (_db != null && _db.isOpen()) {
            newRowId = _db.insert(
                    MeasurementDatabaseItem.TABLE_Measurements,
                    MeasurementDatabaseItem.COLUMN_NAME_NULLABLE,
                    values);
        }

        // Writes the row id back into the object so a later updateAMeasurementEntry can match the
        // row by id. A value of -1 sends that update down the start-time path instead.
        m.set_id(newRowId);

        return newRowId;
    }

    /**
     * Rewrites a stored measurement with the same columns saveAMeasurementEntry writes. It returns
     * nothing and does nothing when the database is null or closed.
     */
    public static void updateAMeasurementEntry(SQLiteDatabase _db, Measurement m) {

        ContentValues values = new ContentValues();

        values.put(MeasurementDatabaseItem.TIME, m.get_startTime());
        values.put(MeasurementDatabaseItem.TIME_MILIS,
                DateUtils.convertStringToCalendar(m.get_startTime()).getTimeInMillis());
        values.put(MeasurementDatabaseItem.NOISE_AVG, m.get_noiseAverage());
        values.put(MeasurementDatabaseItem.GAIN, m.get_bias());
        values.put(MeasurementDatabaseItem.TYPE, m.getMeasurementType());
        if (m.get_location() != null) {
            values.put(MeasurementDatabaseItem.LOC_LAT, m.get_location().getLatitude());
            values.put(MeasurementDatabaseItem.LOC_LON, m.get_location().getLongitude());
            values.put(MeasurementDatabaseItem.LOC_ACC, m.get_location().getAccuracy());
        }
        values.put(MeasurementDatabaseItem.KEY_SOURCE, m.get_noiseSource());

        Map<String, String> appData = m.getAppData();
        if (appData != null) {
            String appDataStr = convertMapToJSONString(appData);
            values.put(MeasurementDatabaseItem.APP_DATA, appDataStr);
        }

        // Updating Row, by id when known, otherwise by start time
        if (_db != null && _db.isOpen()) {
            // A positive id pins one row. Otherwise TIME is matched with LIKE and the start time
            // as argument, so every row with that start time is changed. Matching ignores ASCII
            // case, and a '%' or '_' in the string acts as a wildcard. With neither an id nor a
            // start time, nothing is updated.
            if (m.get_id() > 0) {
                _db.update(
                        MeasurementDatabaseItem.TABLE_Measurements,
                        values,
                        MeasurementDatabaseItem.ID + "=" + m.get_id(),
                        null
                );
            } else if (m.get_startTime() != null) {
                _db.update(
                        MeasurementDatabaseItem.TABLE_Measurements,
                        values,
                        MeasurementDatabaseItem.TIME + " LIKE ?",
                        new String[]{m.get_startTime()}
                );
            }
        }

    }


    /* Get all measurement of Measurement Table */
    public static List<Measurement> getAllMeasurements(SQLiteDatabase _db) {

        // The list follows the cursor's row order; the query has no ORDER BY.
        List<Measurement> results = new LinkedList<Measurement>();

        String sql = "SELECT * FROM " + MeasurementDatabaseItem.TABLE_Measurements;

        // Unlike the save and update methods, this does not check that _db is non-null and open.
        Cursor cursor = _db.rawQuery(sql, null);

        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop does
        // not run and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Measurement newMeasurement = getMeasurementEntry(cursor);
            results.add(newMeasurement);
            cursor.moveToNext();
        }
        // Closes the cursor once every row is converted; the Measurement objects do not depend on
        // it.
        cursor.close();

        return results;
    }


    /* Get measurement of Experiment Table */
    public static Measurement getExperimentMeasurementEntry(Cursor cursor) {

        // Reads the current row of an expMeausrements cursor; every column named below must be in
        // the query or getColumnIndexOrThrow throws.
        Measurement newMeasurement = new Measurement();

        newMeasurement.set_realRecordingTime(cursor.getLong(cursor.getColumnIndexOrThrow(ExpMeasurementDatabaseItem.TIME_MILIS)));
        newMeasurement.set_id(cursor.getLong(cursor.getColumnIndexOrThrow(ExpMeasurementDatabaseItem.ID)));
        newMeasurement.set_startTime(cursor.getString(cursor.getColumnIndexOrThrow(ExpMeasurementDatabaseItem.TIME)));
        newMeasurement.set_volumeAverage(cursor.getFloat(cursor.getColumnIndexOrThrow(ExpMeasurementDatabaseItem.NOISE_AVG)));
        newMeasurement.set_bias(cursor.getFloat(cursor.getColumnIndexOrThrow(ExpMeasurementDatabaseItem.GAIN)));

        newMeasurement.setMeasurementType(cursor.getString(cursor.getColumnIndexOrThrow(ExpMeasurementDatabaseItem.TYPE)));

        // Looks the column up through MeasurementDatabaseItem.APP_DATA, which has the same name
        // "appData" as the expMeausrements column.
        String appDataStr = cursor.getString(cursor.getColumnIndexOrThrow(MeasurementDatabaseItem.APP_DATA));
        try {
            JSONObject jsonObject = new JSONObject(appDataStr);
            // Copies every key of the stored object. When the column is NULL or invalid, the
            // constructor throws first and setAppData is not called at all.
            Map<String, String> appData = convertJSONToMap(jsonObject);
            newMeasurement.setAppData(appData);
        } catch (Exception e) {
            e.printStackTrace();
        }


        LocationObject location = new LocationObject();
        location.setLatitude(cursor.getFloat(cursor.getColumnIndexOrThrow(ExpMeasurementDatabaseItem.LOC_LAT)));
        location.setLongitude(cursor.getFloat(cursor.getColumnIndexOrThrow(ExpMeasurementDatabaseItem.LOC_LON)));
        location.setAccuracy(cursor.getFloat(cursor.getColumnIndexOrThrow(ExpMeasurementDatabaseItem.LOC_ACC)));
        location.setProvider(cursor.getString(cursor.getColumnIndexOrThrow(ExpMeasurementDatabaseItem.PROVIDER)));

        newMeasurement.setExperimentId(cursor.getString(cursor.getColumnIndexOrThrow(ExpMeasurementDatabaseItem.EXPERIMENT_ID)));
        newMeasurement.setRecogActivity(cursor.getString(cursor.getColumnIndexOrThrow(ExpMeasurementDatabaseItem.ACTIVITY)));
        newMeasurement.setRecogConfidence(cursor.getInt(cursor.getColumnIndexOrThrow(ExpMeasurementDatabaseItem.ACTIVITY_CONFIDENCE)));
        // Any nonzero stored value counts as proximity.
        newMeasurement.setProximity((cursor.getInt(cursor.getColumnIndexOrThrow(ExpMeasurementDatabaseItem.PROXIMITY))) != 0);

        // 0 means not uploaded; any other value, including a NULL read as 0 or 2, decides as
        // shown: NULL and 0 give false, 1 or 2 give true.
        newMeasurement.setUploadStatus((cursor.getInt(cursor.getColumnIndexOrThrow(ExpMeasurementDatabaseItem.UPLOAD))) == 0 ? false : true);


        newMeasurement.set_location(location);

        // NULL or an empty string leaves the sensors unset. Text Gson cannot parse is caught here,
        // so a bad sensor column never fails the whole row.
        try {
            String sensorsjsonstr = cursor.getString(cursor.getColumnIndexOrThrow(ExpMeasurementDatabaseItem.JSONSENSORS));
            if (sensorsjsonstr != null && !sensorsjsonstr.equals("")) {
                Gson gson = new Gson();
                SensorInfo[] sensors = gson.fromJson(sensorsjsonstr, SensorInfo[].class);
                newMeasurement.setSensors(sensors);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return newMeasurement;

    }

    /**
     * Inserts a new experiments row and returns its row id, or -1 when the insert fails. The
     * Experiment object's own id is not updated.
     */
    public static long saveExperiement(SQLiteDatabase _db, Experiment experiment) {

        // A null hashtag array is stored as {"uniqueArrays":[]}, so getExperimentEntry reads back
        // an empty array rather than null.
        String[] hashtags = experiment.getHashtags();
        if (hashtags == null) {
            hashtags = new String[]{};
        }
        JSONObject json = new JSONObject();
        String hastTagsJson = "";
        try {
            // JSONArray's constructor that takes a Java array exists from API 19 (KITKAT). Older
            // devices copy the array into a list and use the collection constructor, which gives
            // the same JSON.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                json.put("uniqueArrays", new JSONArray(hashtags));
            } else {
                ArrayList<String> list = new ArrayList<>();
                java.util.Collections.addAll(list, hashtags);
                json.put("uniqueArrays", new JSONArray(list));
            }
            // Reached only when both puts succeed; if one throws, hastTagsJson stays "", which
            // getExperimentEntry fails to parse and turns into an empty array.
            hastTagsJson = json.toString();
        } catch (JSONException e) {
        }

        ContentValues values = new ContentValues();
        values.put(ExperimentDatabaseItem.NAME, experiment.getName());
        values.put(ExperimentDatabaseItem.DESCRIPTION, experiment.getDescription());
        values.put(ExperimentDatabaseItem.SAMPLING_DURATION, experiment.getSamplingDuration());
        values.put(ExperimentDatabaseItem.ACCESS_TYPE, experiment.getAccessType());
        values.put(ExperimentDatabaseItem.HASHTAGS, hastTagsJson);
        // The text experiment id is written only on insert; updateExperimentEntry uses it to find
        // the row and leaves it unchanged.
        values.put(ExperimentDatabaseItem.EXPERIMENT_ID, experiment.getExperimentId());
        values.put(ExperimentDatabaseItem.NICKNAME, experiment.getExperimentNickname());
        values.put(ExperimentDatabaseItem.SAMPLING_DURATION, experiment.getSamplingDuration());
        values.put(ExperimentDatabaseItem.SAMPLING_INTERVAL, experiment.getSamplingInterval());
        values.put(ExperimentDatabaseItem.CONTINUOUS_SENSING, experiment.isContinuousSampling() ? 1 : 0);
        values.put(ExperimentDatabaseItem.SHARE_TAGS, experiment.isShareTags() ? 1 : 0);
        values.put(ExperimentDatabaseItem.SEND_TO_SERVER, experiment.isSendToServer() ? 1 : 0);

        Map<String, String> appData = experiment.getAppData();
        if (appData != null) {
            String appDataStr = convertMapToJSONString(appData);
            values.put(ExperimentDatabaseItem.APP_DATA, appDataStr);
        }


        // Inserting Row
        long newId = _db.insert(
                ExperimentDatabaseItem.TABLE_Experiments,
                ExperimentDatabaseItem.COLUMN_NAME_NULLABLE,
                values);

        // Unlike saveAMeasurementEntry, there is no null or open check, so _db must be usable.
        return newId;

    }

    /**
     * Rewrites the row whose experiment_id equals the experiment's id, with the same hashtag and
     * app data encoding as saveExperiement. It returns the number of rows changed, and 0 when no
     * row has that id.
     */
    public static int updateExperimentEntry(SQLiteDatabase _db, Experiment experiment) {
        String[] hashtags = experiment.getHashtags();
        if (hashtags == null) {
            hashtags = new String[]{};
        }
        JSONObject json = new JSONObject();
        String hastTagsJson = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                json.put("uniqueArrays", new JSONArray(hashtags));
            } else {
                ArrayList<String> list = new ArrayList<>();
                java.util.Collections.addAll(list, hashtags);
                json.put("uniqueArrays", new JSONArray(list));
            }
            hastTagsJson = json.toString();
        } catch (JSONException e) {
        }

        ContentValues values = new ContentValues();
        values.put(ExperimentDatabaseItem.NAME, experiment.getName());
        values.put(ExperimentDatabaseItem.DESCRIPTION, experiment.getDescription());
        values.put(ExperimentDatabaseItem.SAMPLING_DURATION, experiment.getSamplingDuration());
        values.put(ExperimentDatabaseItem.ACCESS_TYPE, experiment.getAccessType());
        values.put(ExperimentDatabaseItem.HASHTAGS, hastTagsJson);
        values.put(ExperimentDatabaseItem.NICKNAME, experiment.getExperimentNickname());
        values.put(ExperimentDatabaseItem.SAMPLING_DURATION, experiment.getSamplingDuration());
        values.put(ExperimentDatabaseItem.SAMPLING_INTERVAL, experiment.getSamplingInterval());
        values.put(ExperimentDatabaseItem.CONTINUOUS_SENSING, experiment.isContinuousSampling() ? 1 : 0);
        values.put(ExperimentDatabaseItem.SHARE_TAGS, experiment.isShareTags() ? 1 : 0);
        values.put(ExperimentDatabaseItem.SEND_TO_SERVER, experiment.isSendToServer() ? 1 : 0);

        Map<String, String> appData = experiment.getAppData();
        if (appData != null) {
            String appDataStr = convertMapToJSONString(appData);
            values.put(ExperimentDatabaseItem.APP_DATA, appDataStr);
        }

        // updating row
        int response = _db.update(ExperimentDatabaseItem.TABLE_Experiments, values, ExperimentDatabaseItem.EXPERIMENT_ID + "=?", new String[]{String.valueOf(experiment.getExperimentId())});
        // A null app data map leaves the stored appData column as it was, because the column is
        // not in the ContentValues.
        return response;

    }

    /**
     * Builds an Experiment from the current row, or returns null when any read throws, such as a
     * missing column. Callers have to check for null.
     */
    public static Experiment getExperimentEntry(Cursor cursor) {

        Experiment experiment = null;

        try {
            long expid = cursor.getLong(cursor.getColumnIndexOrThrow(ExperimentDatabaseItem.ID));
            String name = cursor.getString(cursor.getColumnIndexOrThrow(ExperimentDatabaseItem.NAME));
            String description = cursor.getString(cursor.getColumnIndexOrThrow(ExperimentDatabaseItem.DESCRIPTION));
            String experimentId = cursor.getString(cursor.getColumnIndexOrThrow(ExperimentDatabaseItem.EXPERIMENT_ID));
            String experimentNickname = cursor.getString(cursor.getColumnIndexOrThrow(ExperimentDatabaseItem.NICKNAME));
            int accessType = cursor.getInt(cursor.getColumnIndexOrThrow(ExperimentDatabaseItem.ACCESS_TYPE));
            String[] hashtags = null;
            // NULL, "" or invalid JSON land in the catch and give an empty array. Valid JSON
            // without the "uniqueArrays" key makes optJSONArray return null, and getStringArray
            // then returns null, so hashtags can still be null here.
            try {
                JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow(ExperimentDatabaseItem.HASHTAGS)));
                JSONArray jsonHashtags = json.optJSONArray("uniqueArrays");
                hashtags = getStringArray(jsonHashtags);
            } catch (Exception ex) {
                hashtags = new String[]{};
            }


            long samplingDuration = cursor.getLong(cursor.getColumnIndexOrThrow(ExperimentDatabaseItem.SAMPLING_DURATION));
            long samplingInterval = cursor.getLong(cursor.getColumnIndexOrThrow(ExperimentDatabaseItem.SAMPLING_INTERVAL));
            // Only a stored 1 counts as true; 0, NULL or 2 give false.
            boolean continuousSampling = (cursor.getInt(cursor.getColumnIndexOrThrow(ExperimentDatabaseItem.CONTINUOUS_SENSING)) == 1) ? true : false;
            // Rows written only by saveExperiement or updateExperimentEntry leave this column
            // NULL, which getInt reads as 0.
            int measurementsNb = cursor.getInt(cursor.getColumnIndexOrThrow(ExperimentDatabaseItem.NB_MEASUREMENTS));
            String startTime = cursor.getString(cursor.getColumnIndexOrThrow(ExperimentDatabaseItem.START_TIME));
            String lastMeasurementDate = cursor.getString(cursor.getColumnIndexOrThrow(ExperimentDatabaseItem.LAST_MEAUSEREMENT_TIME));
            boolean shareTags = (cursor.getInt(cursor.getColumnIndexOrThrow(ExperimentDatabaseItem.SHARE_TAGS)) == 1) ? true : false;
            boolean sendToServer = (cursor.getInt(cursor.getColumnIndexOrThrow(ExperimentDatabaseItem.SEND_TO_SERVER)) == 1) ? true : false;

            // Normalize start times stored with '/' separators
            if (startTime != null && startTime.indexOf('/') >= 0) {
                // The rewritten value goes only into the returned object; the stored row keeps its
                // original text.
                String newDate = DateUtils.getDateInDBFormat(DateUtils.parseDateInDBFormat(startTime));
                startTime = newDate;
            }

            experiment = new Experiment(expid, name, description, experimentId, experimentNickname,
                    accessType, hashtags, samplingDuration, samplingInterval, continuousSampling,
                    measurementsNb, startTime, lastMeasurementDate, shareTags, sendToServer);

            // getColumnIndex returns -1 when the cursor has no appData column. In that case the
            // column names the cursor does have are logged instead.
            if (cursor.getColumnIndex(ExperimentDatabaseItem.APP_DATA) > 0) {
                String appDataStr = cursor.getString(cursor.getColumnIndexOrThrow(ExperimentDatabaseItem.APP_DATA));
                try {
                    // Copies every key as a string; a NULL or invalid column is caught and leaves
                    // the experiment's app data unset.
                    Map<String, String> appData = convertJSONToMap(new JSONObject(appDataStr));
                    experiment.setAppData(appData);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {

                // Builds a comma-separated list of the cursor's column names, for example "id,
                // name, description, ".
                StringBuffer sb = new StringBuffer();
                for(int i = 0 ; i < cursor.getColumnCount(); i++) {
                    sb.append( cursor.getColumnName(i) + ", ");
                }

                Log.d("XXX: column names = ", sb.toString());
            }

        } catch (Exception e) {
            // Any failure in the reads above, including IllegalArgumentException from
            // getColumnIndexOrThrow, is logged and turns the result into null.
            Log.d(Tag, "exception while loading experiment definition=" + e.getMessage());
            experiment = null;
        }

        return experiment;
    }

    /**
     * Returns null for a null array and otherwise one string per element, with non-string elements
     * in string form: ["a",2] gives {"a","2"}.
     */
    private static String[] getStringArray(JSONArray json) {
        String[] resultStringArray = null;
        if (json != null) {
            int arraySize = json.length();
            resultStringArray = new String[arraySize];
            for (int i = 0; i < arraySize; i++) {
                resultStringArray[i] = json.optString(i);
            }
        }
        return resultStringArray;
    }



    /**
     * The map must be non-null; every caller checks before calling. Key order in the output
     * follows the map's iteration order. A null value makes put remove the key, so {a=null}
     * becomes "{}".
     */
    public static String convertMapToJSONString(Map<String, String> appData) {

        JSONObject jsonObject = new JSONObject();
        for (String key : appData.keySet()) {
            try {
                jsonObject.put(key, appData.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject.toString();
    }

    /**
     * getString turns non-string values into text: {"code":5} gives {code=5} with "5" as a String,
     * and a nested object becomes its JSON text. A key whose value cannot be read is skipped after
     * its trace is printed.
     */
    public static Map<String, String> convertJSONToMap(JSONObject jsonObject) {
        Map<String, String> results = new HashMap<>();
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                String value = jsonObject.getString(key);
                results.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return results;
    }

}
