/*
 * Stores and reads crowdsourcing experiments, their noise measurements, pending measurements and
 * experiment hashtags in a local SQLite database reached through a shared DatabaseHandler. Each
 * public database method brackets its work between openHandler and closeHandler. Those two count
 * active users and close the handler once the count falls back to zero, so init must have stored a
 * context first. A measurement goes into the expMeausrements table and, separately, as a full Gson
 * copy into pendingMeasurements, keyed by measurement id. Removing an experiment first removes its
 * measurements.
 */
package fr.inria.mimove.quantifiedself.features.journey.controlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Experiment;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.persistency.DatabaseHandler;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.features.journey.models.Hashtag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExperimentHelper {
    private final static String Tag = "ExperimentHelper";
    /**
     * Application context kept for openHandler, which fetches a fresh DatabaseHandler from it
     * whenever the usage count is zero.
     */
    private static Context _application_context;

    // Singleton
    private static ExperimentHelper singleton = null;

    /**
     * Handler shared by all methods; replaced by openHandler when no caller holds it, and closed
     * by closeHandler when the last caller releases it.
     */
    private static DatabaseHandler _dbHandler = null;

    // Number of callers currently using the shared database handler
    private static int openHandlers = 0;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static ExperimentHelper getInstance() {
        if (singleton == null) {
            singleton = new ExperimentHelper();
        }
        return singleton;
    }

    private ExperimentHelper() {
    }

    /**
     * Must run before any database method, since it records the context that openHandler later
     * uses to fetch the handler.
     */
    public void init(Context context) {
        _application_context = context;
        _dbHandler = DatabaseHandler.getInstance(_application_context);
    }

    /**
     * Empties the measurement, pending and experiment tables in one counted session; the hashtags
     * table is left untouched.
     */
    public void removeAllMeasurements() {
        openHandler();
        SQLiteDatabase _db = ExperimentHelper._dbHandler.getWritableDatabase();
        // Deletions are skipped without notice when the writable database is not open; a null
        // where clause deletes every row.
        if (_db.isOpen()) {
            _db.delete("expMeausrements",
                    null, null);
            _db.delete("pendingMeasurements",
                    null, null);
            _db.delete("experiments",
                    null, null);
        }
        closeHandler();
    }

    /* START EXPERIMENT DB */
    public void insertExperiment(Experiment experiment) {
        openHandler();
        SQLiteDatabase _db = ExperimentHelper._dbHandler.getWritableDatabase();
        DatabaseHandler.saveExperiement(_db, experiment);
        closeHandler();
    }

    /**
     * Reads every experiment row, largest id first. Rows that DatabaseHandler cannot convert are
     * logged and skipped, so the list can be shorter than the table, and it is empty for an empty
     * table.
     */
    public List<Experiment> loadExperimentsFromDatabase() {
        List<Experiment> experiments = new ArrayList<Experiment>();
        String[] projection = getExperimentItemProjection();
        String sortOrder = "id DESC";
        openHandler();
        SQLiteDatabase _db = _dbHandler.getReadableDatabase();
        Cursor cursor = _db.query("experiments", projection,
                null, null, null, null, sortOrder);
        // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
        // runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Experiment experiment = DatabaseHandler.getExperimentEntry(cursor);
            if (experiment != null) {
                experiments.add(experiment);
            } else {
                Log.d(Tag, "unable to load/convert an experiment");
            }
            cursor.moveToNext();
        }
        cursor.close();
        closeHandler();
        return experiments;
    }

    /**
     * Looks up one experiment by its experiment_id string, not by the numeric id column, and
     * converts the first matching row.
     */
    public Experiment getExperimentById(String id) {
        Experiment experiment = null;
        String[] projection = getExperimentItemProjection();
        openHandler();
        SQLiteDatabase _db = _dbHandler.getReadableDatabase();

        Cursor cursor = _db.query("experiments", projection,
                "experiment_id=?",
                new String[]{id}, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            experiment = DatabaseHandler.getExperimentEntry(cursor);
            cursor.close();
        }
        closeHandler();
        return experiment;
    }

    public void removeExperiment(String experimentId) {
        // Measurements are removed first, in their own counted session that opens and closes
        // before this method opens its session.
        removeExpMeasurements(experimentId);
        String selection = "experiment_id=?";
        String[] seletion_args = {String.valueOf(experimentId)};
        openHandler();
        _dbHandler.getWritableDatabase().delete("experiments", selection, seletion_args);
        closeHandler();
    }

    /**
     * Matches on the numeric id column, not on experiment_id; returns the number of updated rows,
     * which is 0 when no row has that id.
     */
    public int updateExperimentNbMeasurements(long requestId, int nbMeasurements) {
        ContentValues values = new ContentValues();
        values.put("nb_measurements", nbMeasurements);
        openHandler();
        SQLiteDatabase _db = ExperimentHelper._dbHandler.getWritableDatabase();
        int response = _db.update("experiments", values,
                "id=" + requestId, null);
        closeHandler();
        return response;
    }

    /**
     * This method and updateExperimentLastMeasurementDate match on experiment_id, store the time
     * string as given and return the affected row count.
     */
    public int updateExperimentsStartTime(String experimentId, String startTime) {
        ContentValues values = new ContentValues();
        values.put("start_time", startTime);
        openHandler();
        SQLiteDatabase _db = ExperimentHelper._dbHandler.getWritableDatabase();
        int response = _db.update("experiments", values,
                "experiment_id=?",
                new String[]{String.valueOf(experimentId)});
        closeHandler();
        return response;
    }

    public int updateExperimentLastMeasurementDate(String requestId, String lastMeasurementDate) {
        ContentValues values = new ContentValues();
        values.put("last_measurement_time", lastMeasurementDate);
        openHandler();
        SQLiteDatabase _db = ExperimentHelper._dbHandler.getWritableDatabase();
        int response = _db.update("experiments", values,
                "experiment_id=?", new String[]{String.valueOf(requestId)});
        closeHandler();
        return response;
    }

    /**
     * DatabaseHandler decides which row and columns are written; the count it returns is logged
     * and then returned.
     */
    public int updateExperiment(Experiment experiment) {
        openHandler();
        SQLiteDatabase _db = ExperimentHelper._dbHandler.getWritableDatabase();
        int response = DatabaseHandler.updateExperimentEntry(_db, experiment);
        closeHandler();
        Log.d(Tag, "response=" + response);
        return response;
    }

    /**
     * Scans all experiments loaded from the database. experimentName must not be null, since
     * equals is called on it. Example: with stored names A and B, asking for B returns true on the
     * second comparison.
     */
    public boolean experimentExists(String experimentName) {
        boolean experimentExists = false;
        List<Experiment> experiments = loadExperimentsFromDatabase();
        for (Experiment experiment : experiments) {
            if (experimentName.equals(experiment.getName())) {
                experimentExists = true;
                break;
            }
        }
        return experimentExists;
    }

    /* END EXPERIMENT DB */

    public void correctOldExperimentsSendToServerValue() {
        // Marks every experiment row with send_to_server = 1, one update per row keyed by its
        // numeric id, while the cursor over the table stays open.
        openHandler();
        SQLiteDatabase _db = ExperimentHelper._dbHandler.getWritableDatabase();
        Cursor cursor = _db.query("experiments", null,
                null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ContentValues values = new ContentValues();
            values.put("send_to_server", 1);
            _db.update(
                    "experiments",
                    values,
                    "id"
                            + "='"
                            + cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                            + "'", null);
            cursor.moveToNext();
        }
        cursor.close();
        closeHandler();
    }

    /* START EXPERIMENT MEASUREMENT DB */

    public void removeExpMeasurements(String experimentId) {
        // Loads the experiment's measurements through MeasurementManager before opening this
        // helper's session, then deletes each one by id from expMeausrements; their pending copies
        // are not removed here.
        List<Measurement> expMeasurements = MeasurementManager.getInstance().loadMeasuremntsForExperiment("" + experimentId);
        openHandler();
        SQLiteDatabase _db = ExperimentHelper._dbHandler.getWritableDatabase();
        for (Measurement expMeasurement : expMeasurements) {
            String selection = "id=?";
            String[] seletion_args = {String.valueOf(expMeasurement.get_id())};
            _db.delete("expMeausrements",
                    selection, seletion_args);
        }
        closeHandler();
    }

    /**
     * Deletes a single measurement and its pending copy; the pending row is matched on
     * measurement_id, which holds the measurement's id.
     */
    public void removeExpMeasurement(long id) {
        openHandler();

        SQLiteDatabase _db = ExperimentHelper._dbHandler.getWritableDatabase();
        String selection = "id=?";
        String[] seletion_args = {String.valueOf(id)};

        _db.delete("expMeausrements",
                selection, seletion_args);

        selection = "measurement_id=?";
        seletion_args = new String[] {String.valueOf(id)};

        _db.delete("pendingMeasurements",
                selection, seletion_args);

        closeHandler();
    }

    /**
     * Invalid measurements are dropped with no feedback. The method is synchronized on the
     * instance, so concurrent inserts through it run one after another.
     */
    public synchronized void insertExpMeasurement(Measurement expMeasurement) {
        if (expMeasurement.isValid()) {
            openHandler();
            SQLiteDatabase _db = ExperimentHelper._dbHandler.getWritableDatabase();
            saveAExperimentMeasurementEntry(_db, expMeasurement);
            closeHandler();
        }
    }


    /**
     * Flattens a measurement into column values and inserts it. It returns the new row id, or -1
     * when the database is null or closed; insert itself also returns -1 on failure. Location
     * columns are set only when a location is present, and booleans are stored as 1 or 0.
     */
    static long saveAExperimentMeasurementEntry(SQLiteDatabase _db, Measurement expMeasurement) {
        ContentValues values = new ContentValues();
        values.put("time", expMeasurement.get_startTime());
        // Epoch milliseconds derived from the same start time string, so both columns describe one
        // instant; DateUtils must be able to parse that string.
        values.put("time_milis",
                DateUtils.convertStringToCalendar(expMeasurement.get_startTime()).getTimeInMillis());
        values.put("noise_average", expMeasurement.get_noiseAverage());
        values.put("gain", expMeasurement.get_bias());
        values.put("experiment_id", expMeasurement.getExperimentId());

        if (expMeasurement.get_location() != null) {
            values.put("location_lat", expMeasurement.get_location().getLatitude());
            values.put("location_lon", expMeasurement.get_location().getLongitude());
            values.put("location_accuracy", expMeasurement.get_location().getAccuracy());
            values.put("location_provider", expMeasurement.get_location().getProvider());
        }
        values.put("type", expMeasurement.getMeasurementType());
        values.put("activity", expMeasurement.getRecogActivity());
        values.put("activity_confidence", expMeasurement.getRecogConfidence());
        values.put("proximity", expMeasurement.isProximity() ? 1 : 0);
        values.put("upload", expMeasurement.isUploadStatus() ? 1 : 0);
        // The measurement's own id is written here, which lets removeExpMeasurement and
        // updateUploadStatusForExpMeasurement find the row by that id.
        values.put("id", expMeasurement.get_id());
        Gson gson = new Gson();
        String sensorsjsonstr;
        // Sensors are stored as JSON only when present and not equal to the empty string. A
        // serialization error is printed and the column left out, and the insert still goes ahead.
        if (expMeasurement.getSensors() != null && !expMeasurement.getSensors().equals("")) {
            try {
                sensorsjsonstr = gson.toJson(expMeasurement.getSensors());
                values.put("jsonsensors", sensorsjsonstr);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (expMeasurement.getAppData() != null) {
            // DatabaseHandler converts the app data map to a JSON string; when the map is absent
            // the column stays unset.
            values.put("appData", DatabaseHandler.convertMapToJSONString(expMeasurement.getAppData()));
        }

        long newRowId = -1;
        if (_db != null && _db.isOpen()) {
            newRowId = _db.insert("expMeausrements",
                    DatabaseHandler.ExpMeasurementDatabaseItem.COLUMN_NAME_NULLABLE,
                    values);
        }
        return newRowId;
    }

    /**
     * Sets upload to 1 on the row whose id matches; it changes nothing when no row matches.
     */
    public void updateUploadStatusForExpMeasurement(long id) {
        ContentValues values = new ContentValues();
        values.put("upload", 1);
        openHandler();
        SQLiteDatabase _db = ExperimentHelper._dbHandler.getWritableDatabase();
        _db.update("expMeausrements", values,
                "id=" + id, null);
        closeHandler();
    }

    /* END EXPERIMENT MEASUREMENT DB */

    /* START EXPERIMENT MEASUREMENT PENDING DB */

    public void removePendingMeasurement(long id) {
        String selection = "measurement_id=?";
        String[] selection_args = {String.valueOf(id)};
        openHandler();
        SQLiteDatabase _db = ExperimentHelper._dbHandler.getWritableDatabase();
        _db.delete("pendingMeasurements",
                selection, selection_args);
        closeHandler();
    }

    /**
     * Uses the same validity gate and locking as insertExpMeasurement, but writes to the pending
     * table.
     */
    public synchronized void insertPendingMeasurement(Measurement measurement) {
        if (measurement.isValid()) {
            openHandler();
            SQLiteDatabase _db = ExperimentHelper._dbHandler.getWritableDatabase();
            savePendingAExperimentMeasurementEntry(_db, measurement);
            closeHandler();
        }
    }

    /**
     * The whole measurement is serialized with Gson into the value column next to its id. Unlike
     * the measurement insert, this one does not check that the database is open.
     */
    public static long savePendingAExperimentMeasurementEntry(SQLiteDatabase _db, Measurement measurement) {
        Gson gson = new Gson();
        ContentValues values = new ContentValues();
        values.put("value", gson.toJson(measurement));
        values.put("measurement_id", measurement.get_id());
        long newRowId = _db.insert("pendingMeasurements", DatabaseHandler.PendingMeasurementDatabaseItem.COLUMN_NAME_NULLABLE, values);
        return newRowId;
    }

    /**
     * Lowers the user count under the singleton's lock and closes the handler only when the last
     * user leaves. Example: two overlapping calls raise the count to 2; the first close lowers it
     * to 1 and the database stays open, and the second reaches 0 and closes it. Each call must
     * pair with exactly one openHandler.
     */
    private void closeHandler() {
        synchronized (singleton) {
            --openHandlers;
            if (openHandlers == 0)
                _dbHandler.close();
        }
    }

    /**
     * Re-fetches the handler from the stored context when nobody is using it, because an earlier
     * closeHandler may have closed it, then counts the new user.
     */
    private void openHandler() {
        synchronized (singleton) {
            if (openHandlers == 0) {
                _dbHandler = DatabaseHandler.getInstance(_application_context);
            }
            ++openHandlers;
        }
    }

    /* END EXPERIMENT MEASUREMENT PENDING DB */

    /* START HASHTAG DB */

    private String[] getHashtagProjection() {
        // Columns read back by getHashtagsForExperiment.
        String[] projection = {
                "id",
                "hashtag_name",
                "experiment_id",
        };
        return projection;
    }

    /**
     * Columns requested by the experiment queries and handed, through the cursor, to
     * DatabaseHandler.getExperimentEntry for conversion.
     */
    private String[] getExperimentItemProjection() {
        String[] projection = {
                "id",
                "name",
                "description",
                "access_type",
                "hashtags",
                "experiment_id",
                "nickname",
                "duration",
                "interval",
                "continuous_sensing",
                "share_tags",
                "send_to_server",
                "start_time",
                "last_measurement_time",
                "nb_measurements",
                "appData",
        };
        return projection;
    }

    /**
     * Builds one map per experiment holding its name and its numeric id as a string, keeping the
     * input order; an empty list gives an empty result.
     */
    public ArrayList<HashMap<String, String>> getExperimentsListView(List<Experiment> experiments) {
        ArrayList<HashMap<String, String>> experimentItems = new ArrayList<HashMap<String, String>>();
        for (Experiment experiment : experiments) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("name", experiment.getName());
            map.put("id", String.valueOf(experiment.getId()));
            experimentItems.add(map);
        }
        return experimentItems;
    }

    /**
     * Counted like the other methods, so the database is closed only when no one else uses it.
     */
    public void removeAllExperiments() {
        openHandler();
        SQLiteDatabase _db = ExperimentHelper._dbHandler.getWritableDatabase();
        // Only the experiments table is cleared; measurements and hashtags stay in place.
        if (_db.isOpen()) {
            _db.delete("experiments",
                    null, null);
        }
        closeHandler();
    }

    /**
     * Returns the names of hashtags whose experiment_id matches the experiment's, in query order;
     * an experiment with no hashtags gives an empty list.
     */
    public List<String> getHashtagsForExperiment(Experiment experiment) {
        List<String> hashtagsNames = new ArrayList<String>();
        List<Hashtag> hashtags = new ArrayList<Hashtag>();
        String[] projection = getHashtagProjection();
        openHandler();
        SQLiteDatabase _db = ExperimentHelper._dbHandler.getWritableDatabase();

        Cursor cursor = _db.query("hashtags", projection,
                "experiment_id=?",
                new String[]{experiment.getExperimentId()}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Hashtag hashtag = new Hashtag();
            hashtag.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
            hashtag.setExperimentId(cursor.getString(cursor.getColumnIndexOrThrow("experiment_id")));
            hashtag.setHashtag_name(cursor.getString(cursor
                    .getColumnIndexOrThrow("hashtag_name")));
            hashtags.add(hashtag);
            hashtagsNames.add(cursor.getString(cursor.getColumnIndexOrThrow("hashtag_name")));
            cursor.moveToNext();
        }
        cursor.close();
        closeHandler();
        return hashtagsNames;
    }

    /**
     * Counted with openHandler/closeHandler, as removeAllExperiments.
     */
    public void insertHashtagForExperiment(String hashtagName, String experimentId) {
        // No check for an existing name is made here; the row id from insert, or -1 on failure, is
        // only logged.
        ContentValues values = new ContentValues();
        values.put("hashtag_name", hashtagName);
        values.put("experiment_id", experimentId);
        openHandler();
        SQLiteDatabase _db = ExperimentHelper._dbHandler.getWritableDatabase();
        long newRowId = _db.insert("hashtags",
                DatabaseHandler.HashtagDatabaseItem.COLUMN_NAME_NULLABLE,
                values);
        Log.d(Tag, "newRowId=" + newRowId);
        closeHandler();
    }
    /* END HASHTAG DB */
}
