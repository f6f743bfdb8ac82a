package fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.opencsv.CSVWriter;

import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Experiment;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.interfaces.MeasurementsChangedListener;
import fr.inria.mimove.quantifiedself.commons.persistency.DatabaseHandler;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.commons.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Manage the measurements list, add or remove measurement form the list any
 * changes will be reported to the activity class implementing
 * {@link fr.inria.mimove.quantifiedself.commons.noiseinfo.interfaces.MeasurementsChangedListener}
 * <p/>
 */
public class MeasurementManager implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String Tag = "MeasurementManager";

	public enum ChangeType {
		MeasurementAdded, MeasurementRemoved, MeasurementChanged, MeasurementRemoveAll
	};

	// list of listeners wants to know when measurements changes
	private List<MeasurementsChangedListener> _changedListeners;

	private static MeasurementManager singleton;

	private static Context _application_context;

	private boolean _changed;

	private ArrayList<Measurement> _latestMeasurements;

	private HashMap<Long, Measurement> _activeMeasurements;

	private static DatabaseHandler _dbHandler = null;

	private static int openHandlers = 0;

	private Measurement _currentPendingMeasurement;

	private int _reMeasureCounter = Constants.DEFAULT_REMEASURE_COUNTER;
	
	private ArrayList<Float> _batteryLevels;
	
	private static SimpleDateFormat timeFormatEntry = new SimpleDateFormat("HH:mm:ss", Locale.US);
	private static SimpleDateFormat dayFormatEntry = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private static SimpleDateFormat timeFormatFilename = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
	
	private static char SEPARATOR = ',';

	// Stops object creation outside.
	private MeasurementManager() {
		_changedListeners = new ArrayList<MeasurementsChangedListener>(4);
		_latestMeasurements = new ArrayList<Measurement>();
		_activeMeasurements = new HashMap<Long, Measurement>();
		_batteryLevels = new ArrayList<Float>();
		_changed = false;
	}

	/**
	 * Created lazily on the first call. init must run before any database method, since the
	 * context used to get the handler comes from it.
	 */
	public static MeasurementManager getInstance() {
		if (singleton == null) {
			singleton = new MeasurementManager();
		}
		return singleton;
	}

	/**
	 * initialize the measurement manager with the application context
	 * 
	 * @param context
	 */
	public void init(Context context) {
		// TODO refactor to use only one db handler (use open then
		// getWritableDatabase()
		_application_context = context;
		_dbHandler = DatabaseHandler.getInstance(_application_context);
		// The listener is registered on the default preferences, but onSharedPreferenceChanged
		// ignores every key.
		PreferenceManager.getDefaultSharedPreferences(_application_context).registerOnSharedPreferenceChangeListener(this); 
		showCounts();
	}

	public void removeAllMeasurements() {
		openHandler();
		SQLiteDatabase _db = _dbHandler.getWritableDatabase();
		if(_db.isOpen()){
			// Clears only the measurements table; the experiment and pending tables are left
			// untouched. Listeners get MeasurementRemoveAll with a null measurement.
			_db.delete("measurements", null, null);	
		}
		
		_latestMeasurements.clear();
		reportChange(ChangeType.MeasurementRemoveAll, null);
		closeHandler();
		
	}

	/**
	 * insert a measurement then report the change to the listeners
	 * 
	 * @param requestId
	 *            the request id returned by the crowdsourcing server
	 * @param measurement
	 *            the measurement
	 */
	public void insertMeasurement(long requestId, Measurement measurement, boolean isActive) {
		// Null or invalid measurements are ignored with no notification. Active ones are also kept
		// in memory by request id, and a repeated id replaces the earlier entry.
		if (measurement != null && measurement.isValid()) {

			if (isActive && _activeMeasurements != null)
				_activeMeasurements.put(requestId, measurement);

			openHandler();
			SQLiteDatabase _db = _dbHandler.getWritableDatabase();
			// The row is written before the in-memory list and the listeners are updated, so
			// listeners are told about a measurement that is already stored.
			DatabaseHandler.saveAMeasurementEntry(_db, measurement);
			_latestMeasurements.add(measurement);
			reportChange(ChangeType.MeasurementAdded, measurement);
			
			//check and set first timestamp if needed
			setFirstEntryTimestamp(_db);
			closeHandler();
		}
	}

	/**
	 * update a measurement then report the change to the listeners
	 * 
	 * @param measurement
	 *            the measurement (must have valid item id)
	 */
	public void updateMeasurement(Measurement measurement) {
		if (measurement != null && measurement.isValid()) {
			openHandler();
			SQLiteDatabase _db = _dbHandler.getWritableDatabase();
			DatabaseHandler.updateAMeasurementEntry(_db, measurement);
			reportChange(ChangeType.MeasurementChanged, measurement);
			closeHandler();
		}
	}

	public List<Measurement> getAllMeasurements() {
		openHandler();
		SQLiteDatabase _db = _dbHandler.getWritableDatabase();
		List<Measurement> results = DatabaseHandler.getAllMeasurements(_db);
		closeHandler();
		return results;
	}
	
	/**
	 * Retrieve and set the first entry timestamp
	 * @param _db
	 */
	public long setFirstEntryTimestamp(SQLiteDatabase _db){
		
		// Stores the time of the oldest measurement under first_start_timestamp and returns it. A
		// non-null database from the caller is used instead of opening a readable one.
		String sorting = "ASC";
		int limit = 1;
		
		String[] projection = getMeasurementItemProjection();
		// to query the select on this column use something like:
		// selection = "column >?"
		// selectionArgs[] ={valueW}
		final String sortOrder = "time_milis " + sorting + " LIMIT " + limit;

		openHandler();
		SQLiteDatabase _dbLocal;
		if(_db == null)
			_dbLocal = _dbHandler.getReadableDatabase();
		else 
			_dbLocal = _db;
		
		//Query local database
		Cursor cursor = _dbLocal.query("measurements",
				projection, null, null, null, null, sortOrder);
		   
		// In insertMeasurement this runs right after a row is written, so the table has at least
		// one row there.
		cursor.moveToFirst();
		long initts = cursor.getLong(cursor.getColumnIndexOrThrow("time_milis"));
		cursor.close();

		//Save in shared preferences
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_application_context);
		SharedPreferences.Editor edit = settings.edit();
		edit.putLong("first_start_timestamp", initts);
		edit.commit();
		
		// Paired with the openHandler above, also when the caller's database is used.
		closeHandler();

		return initts;

	}

	/**
	 * Load the latest measurements, it will load them from the local
	 * database to the local manager.
	 * 
	 * @param sorting
	 *            the sorting of the result, either ASC or DESC
	 * @param limit
	 *            the maximum number of rows to get.
	 */
	public void loadLatestMeasurementsFromDatabase(String sorting, int limit) {
		// The whole list is replaced, not updated, so a list obtained earlier from
		// get_latestMeasurements keeps its old contents.
		ArrayList<Measurement> newmeasurements = new ArrayList<Measurement>();

		// Used to compute the beginning of the last day
		Calendar day = Calendar.getInstance(); 
		// Rows must be newer than now minus one day. This is a rolling 24-hour window, not a
		// calendar day.
		day.add(Calendar.DATE, -1);

		String[] projection = getMeasurementItemProjection();
		// to query the select on this column use something like:
		// selection = "column >?"
		// selectionArgs[] ={valueW}
		final String sortOrder = "id " + sorting + " LIMIT " + limit;

		openHandler();
		SQLiteDatabase _db = _dbHandler.getReadableDatabase();
		Cursor cursor = _db.query("measurements",
				projection, "time_milis > ?",
				new String[] { "" + day.getTimeInMillis()}, null, null, sortOrder);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Measurement newMeasurement = DatabaseHandler
					.getMeasurementEntry(cursor);
			newmeasurements.add(newMeasurement);
			cursor.moveToNext();
		}
		cursor.close();
		closeHandler();
		// Reversing turns DESC results into oldest first and newest last.
		Collections.reverse(newmeasurements);
		// new measurements are the last measurement
		_latestMeasurements = newmeasurements;
	}
	
	/**
	 * Load the latest measurements, it will load them from the local
	 * database to the local manager.
	 * 
	 * @param sorting
	 *            the sorting of the result, either ASC or DESC
	 */
	public ArrayList<Measurement> loadLatestMeasurements(String sorting) {
		// Same rolling 24-hour window as loadLatestMeasurementsFromDatabase, but with no row
		// limit. The result is returned and _latestMeasurements is left as it is.
		ArrayList<Measurement> newmeasurements = new ArrayList<Measurement>();

		// Used to compute the beginning of the last day
		Calendar day = Calendar.getInstance(); 
		day.add(Calendar.DATE, -1);

		String[] projection = getMeasurementItemProjection();
		// to query the select on this column use something like:
		// selection = "column >?"
		// selectionArgs[] ={valueW}
		final String sortOrder = "id " + sorting;

		openHandler();
		SQLiteDatabase _db = _dbHandler.getReadableDatabase();
		Cursor cursor = _db.query("measurements",
				projection, "time_milis > ?",
				new String[] { "" + day.getTimeInMillis()}, null, null, sortOrder);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Measurement newMeasurement = DatabaseHandler
					.getMeasurementEntry(cursor);
			newmeasurements.add(newMeasurement);
			cursor.moveToNext();
		}
		cursor.close();
		closeHandler();
		Collections.reverse(newmeasurements);
		// new measurements are the last measurement
		return newmeasurements;
	}

	/**
	 * Load all the measurement taken on the given day.
	 * The method queries a window around that day from the local database
	 * and keeps only the measurements of the same year and day of year.
	 */
	public ArrayList<Measurement> loadDailyMeasurementsFromDatabase(Calendar day) {

		ArrayList<Measurement> daily_measurements = new ArrayList<Measurement>();

		try {
			String[] projection = getMeasurementItemProjection();
			// to query the select on this column use something like:
			// selection = "column >?"
			// selectionArgs[] ={valueW}
			final String sortOrder = "id ASC";

			// The query window is wider than the day. It runs from midnight of the day before to
			// midnight two days after, 72 hours in all, and the loop below keeps only rows on the
			// given year and day of year.
			Calendar startday = Calendar.getInstance(); 
			startday.set(Calendar.YEAR, day.get(Calendar.YEAR));
			startday.set(Calendar.MONTH, day.get(Calendar.MONTH));
			startday.set(Calendar.DAY_OF_YEAR, day.get(Calendar.DAY_OF_YEAR));
			startday.set(Calendar.HOUR_OF_DAY, 0);
			startday.clear(Calendar.MINUTE);
			startday.clear(Calendar.SECOND);
			startday.clear(Calendar.MILLISECOND);
			startday.setTimeZone(TimeZone.getTimeZone("GMT"));
			startday.add(Calendar.DATE, -1);
			long tsStartOfDay = startday.getTimeInMillis();
			
			Calendar endday = Calendar.getInstance(); 
			endday.set(Calendar.YEAR, day.get(Calendar.YEAR));
			endday.set(Calendar.MONTH, day.get(Calendar.MONTH));
			endday.set(Calendar.DAY_OF_YEAR, day.get(Calendar.DAY_OF_YEAR));
			endday.set(Calendar.HOUR_OF_DAY, 0);
			endday.clear(Calendar.MINUTE);
			endday.clear(Calendar.SECOND);
			endday.clear(Calendar.MILLISECOND);
			endday.setTimeZone(TimeZone.getTimeZone("GMT"));
			endday.add(Calendar.DATE, 2);
			long tsEndOfDay = endday.getTimeInMillis();
			
			openHandler();
			SQLiteDatabase _db = _dbHandler.getReadableDatabase();
			Cursor cursor = _db.query(
					"measurements",
					projection,
					"time_milis > ? AND time_milis < ?",
					new String[] { "" + tsStartOfDay , "" + tsEndOfDay}, null, null, sortOrder);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Measurement newMeasurement = DatabaseHandler
						.getMeasurementEntry(cursor);

				try {
					// Matching uses the parsed start time string, not time_milis. A row whose
					// start time cannot be parsed is logged and skipped, and the loop goes on.
					Date measurementDate = DateUtils.parseDateInDBFormat(newMeasurement.get_startTime());

					Calendar measurementCal = Calendar.getInstance(); 
					measurementCal.setTime(measurementDate);
					boolean sameYear;
					if(measurementCal.get(Calendar.YEAR) == day.get(Calendar.YEAR))
						sameYear = true;
					else sameYear = false;
					boolean sameDay;
					if(measurementCal.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR))
						sameDay = true;
					else sameDay = false;
					
					if(sameYear && sameDay){
						daily_measurements.add(newMeasurement);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				cursor.moveToNext();

			}
			cursor.close();
			closeHandler();
		} catch (Exception e) {

		}
		
		// Any failure above is swallowed, so the caller gets the rows collected so far, possibly
		// an empty list.
		return daily_measurements; 
	}
	
	public ArrayList<Measurement> loadMonthlyMeasurementsFromDatabase(Calendar day) {

		String[] projection = getMeasurementItemProjection();
		// to query the select on this column use something like:
		// selection = "column >?"
		// selectionArgs[] ={valueW}
		final String sortOrder = "id ASC";

		ArrayList<Measurement> monthly_measurements = new ArrayList<Measurement>();

		//Set the first day of the month at midnight
		Calendar startCalendar = Calendar.getInstance(); 
		startCalendar.set(Calendar.YEAR, day.get(Calendar.YEAR));
		startCalendar.set(Calendar.MONTH, day.get(Calendar.MONTH));
		startCalendar.set(Calendar.HOUR_OF_DAY, 0);
		startCalendar.clear(Calendar.MINUTE);
		startCalendar.clear(Calendar.SECOND);
		startCalendar.clear(Calendar.MILLISECOND);
		startCalendar.set(Calendar.DAY_OF_MONTH, 1);
		long tsStartOfMonth = startCalendar.getTimeInMillis();

		// The end of the month is found by moving to the next month, setting day 1 and stepping
		// back one day, then setting 23:59:59.999. For December the add rolls into January of the
		// next year, and the step back lands on December 31.
		Calendar endCalendar = Calendar.getInstance(); 
		endCalendar.set(Calendar.YEAR, day.get(Calendar.YEAR));
		endCalendar.set(Calendar.MONTH, day.get(Calendar.MONTH));
		endCalendar.add(Calendar.MONTH, 1);
		endCalendar.set(Calendar.DAY_OF_MONTH, 1);
		endCalendar.add(Calendar.DAY_OF_YEAR, -1);
		endCalendar.set(Calendar.HOUR_OF_DAY, 23);
		endCalendar.set(Calendar.MINUTE, 59);
		endCalendar.set(Calendar.SECOND, 59);
		endCalendar.set(Calendar.MILLISECOND, 999);
		long tsEndOfMonth = endCalendar.getTimeInMillis();
		Log.d("MeasurementManager", "tsEndOfMonth =" + tsEndOfMonth);

		openHandler();
		SQLiteDatabase _db = _dbHandler.getReadableDatabase();

		// Both bounds are exclusive, so a row stamped exactly at midnight on the 1st is not
		// returned. Rows are filtered again by year and month below.
		Cursor cursor = _db.query("measurements",
				projection,
				"time_milis > ? AND time_milis < ? ",
						new String[] { "" + tsStartOfMonth , "" + tsEndOfMonth}, null, null, sortOrder);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Measurement newMeasurement = DatabaseHandler
					.getMeasurementEntry(cursor);

			try {
				Date measurementDate = DateUtils.parseDateInDBFormat(newMeasurement.get_startTime());

				Calendar measurementCal = Calendar.getInstance(); 
				measurementCal.setTime(measurementDate);
				boolean sameYear;
				if(measurementCal.get(Calendar.YEAR) == day.get(Calendar.YEAR))
					sameYear = true;
				else sameYear = false;
				boolean sameMonth;
				if(measurementCal.get(Calendar.MONTH) == day.get(Calendar.MONTH))
					sameMonth = true;
				else sameMonth = false;

				if(sameYear && sameMonth){
					monthly_measurements.add(newMeasurement);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			cursor.moveToNext();

		}
		cursor.close();

		closeHandler();
		Log.d("MeasurementManager", "monthlyMeasurements="+ monthly_measurements.size());
		return monthly_measurements; 
	}

	/**
	 * Load all measurements taken during an experiment.
	 */
	public List<Measurement> loadMeasuremntsForExperiment(Date start,
			Date finish) {
		
		// Both bounds are exclusive, and results come highest id first.
		long tsStart = start.getTime();
		long tsEnd = finish.getTime();
		
		ArrayList<Measurement> experimentMeasurements = new ArrayList<Measurement>();
		openHandler();
		SQLiteDatabase _db = _dbHandler.getReadableDatabase();
		final String sortOrder;

		sortOrder = "id " + "DESC";
		Cursor cursor = _db.query("expMeausrements",
				getExpMeasurementItemProjection(),
				"time_milis > ? AND time_milis < ? ",
						new String[] { "" + tsStart, "" + tsEnd}, null, null, sortOrder);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Measurement expMeasurement = DatabaseHandler.getExperimentMeasurementEntry(cursor);
			// TODO add try catch and jsonsyntax exception
			experimentMeasurements.add(expMeasurement);
			cursor.moveToNext();
		}
		cursor.close();
		closeHandler();
		
		Log.d("MeasurementManager", "size=" + experimentMeasurements.size());
		return experimentMeasurements;
	}

	public List<Measurement> loadMeasuremntsForExperiment(String experimentId) {

		Log.d("MeasurementManager", "experimentId=" + experimentId);
		ArrayList<Measurement> experimentMeasurements = new ArrayList<Measurement>();
		final String sortOrder;

		sortOrder = "id " + "DESC";

		openHandler();
		SQLiteDatabase _db = _dbHandler.getReadableDatabase();
		Cursor cursor = _db.query("expMeausrements",
				getExpMeasurementItemProjection(),
				"experiment_id=?",
				new String[] { experimentId }, null, null, sortOrder);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Measurement expMeasurement = DatabaseHandler
					.getExperimentMeasurementEntry(cursor);
			// TODO add try catch and jsonsyntax exception
			experimentMeasurements.add(expMeasurement);
			cursor.moveToNext();
		}
		cursor.close();
		closeHandler();
		Log.d("MeasurementManager", "size=" + experimentMeasurements.size());
		return experimentMeasurements;
	}

	public Measurement getExMeasurementById(long id) {
		String[] projection = getExpMeasurementItemProjection();
		Measurement expMeasurement = new Measurement();
		openHandler();
		SQLiteDatabase _db = _dbHandler.getReadableDatabase();
		Cursor cursor = _db.query("expMeausrements",
				projection, "id=?",
				new String[] { String.valueOf(id) }, null, null, null);
		// If the cursor is null, an empty Measurement is returned rather than null.
		if (cursor != null) {
			cursor.moveToFirst();
			expMeasurement = DatabaseHandler.getExperimentMeasurementEntry(cursor);
			// TODO add try catch and json syntax exception
			cursor.close();
		}
		closeHandler();
		return expMeasurement;
	}

	public Measurement getPendingMeasurementById(String experimentId, long measurementId){
		Gson gson = new Gson();
		Measurement measurement = null;
		String[] projection = getPendingMeasurementItemProjection();
		openHandler();
		SQLiteDatabase _db = _dbHandler.getReadableDatabase();
		Cursor cursor = _db.query(
				"pendingMeasurements", projection,
				"measurement_id=?",
				new String[] { String.valueOf(measurementId) }, null, null,
				null);
		Log.d("MeasurementManager", "Get the json data for exp measurement with id="
				+ measurementId + " got nb=" + cursor.getCount());
		if (cursor != null) {
			cursor.moveToFirst();
			// When several pending rows share the measurement id, the first whose experiment id
			// matches wins. If none matches, the last row parsed is returned. A single row is
			// returned without checking its experiment id, and no row gives null.
			if (cursor.getCount() > 1) { // In case there is more than one
											// experiment
				while (!cursor.isAfterLast()) {
					final String value = cursor
							.getString(cursor
									.getColumnIndexOrThrow("value"));
					measurement = gson.fromJson(value, Measurement.class);
					if (measurement.getExperimentId().equals(experimentId)) {
						break;
					}
					cursor.moveToNext();
				}
			} else if (cursor.getCount() == 1) {
				final String value = cursor
						.getString(cursor
								.getColumnIndexOrThrow("value"));
				measurement = gson.fromJson(value, Measurement.class);
			}
			cursor.close();
		}
		closeHandler();
		return measurement;
	}
	
	public int getMeasurementsSizeForExperiment(Experiment experiment) {
		String experimentId = experiment.getExperimentId();
		openHandler();
		SQLiteDatabase _db = _dbHandler.getReadableDatabase();
		Cursor cursor = _db.query("expMeausrements",
				getExpMeasurementItemProjection(),
				"experiment_id=?",
				new String[] { experimentId }, null, null, null);
		// Counts only this experiment's rows in the experiment table.
		int nbitems = cursor.getCount();
		cursor.close();
		closeHandler();
		return nbitems;
	}

	public void removeMeasurement(Measurement measure) {
		// Listeners are notified only. No row is deleted and _latestMeasurements is unchanged.
		reportChange(ChangeType.MeasurementRemoved, measure);
	}

	/**
	 * Marks the manager as changed and notifies listeners in registration order, skipping null
	 * entries.
	 */
	public void reportChange(ChangeType type, Measurement measurement) {
		_changed = true;
		for (MeasurementsChangedListener listener : _changedListeners) {
			if (listener != null)
				listener.onChange(type, measurement);
		}
	}


	public ArrayList<Measurement> get_latestMeasurements() {
		return _latestMeasurements;
	}

	public static Context get_application_context() {
		return _application_context;
	}

	public void set_reMeasureCounter(int _reMeasureCounter) {
		this._reMeasureCounter = _reMeasureCounter;
	}

	public Measurement get_currentPendingMeasurement() {
		return _currentPendingMeasurement;
	}

	public void set_currentPendingMeasurement(
			Measurement _currentPendingMeasurement) {
		this._currentPendingMeasurement = _currentPendingMeasurement;
	}

	public HashMap<Long, Measurement> get_activeMeasurements() {
		return _activeMeasurements;
	}

	public ArrayList<Float> get_batteryLevels() {
		return _batteryLevels;
	}

	private String[] getMeasurementItemProjection() {
		String[] projection = { "id",
				"time",
				"time_milis",
				"noise_average",
				"gain",
				"location_lat",
				"location_lon",
				"location_accuracy",
				"type",
				"source" };
		return projection;
	}

	private String[] getExpMeasurementItemProjection() {
		String[] projection = { "id",
				"time",
				"time_milis",
				"noise_average",
				"gain",
				"location_lat",
				"location_lon",
				"location_accuracy",
				"location_provider",
				"type",
				"experiment_id",
				"activity",
				"activity_confidence",
				"proximity",
				"jsonsensors",
				"upload", "appData" };
		return projection;
	}

	private String[] getPendingMeasurementItemProjection() {
		String[] projection = {
				"id",
				"measurement_id",
				"value" };
		return projection;
	}

	/**
	 * The database is closed only when the count drops back to zero, so an open made inside
	 * another method keeps the outer caller's database usable.
	 */
	private void closeHandler() {
		synchronized (singleton) {
			--openHandlers;
			if (openHandlers == 0) {
				_dbHandler.close();
			}
		}
	}

	/**
	 * Each call raises openHandlers and must be paired with exactly one closeHandler. The
	 * DatabaseHandler is fetched again only when the count is zero, on the first open.
	 */
	private void openHandler() {
		synchronized (singleton) {
			if (openHandlers == 0) {
				_dbHandler = DatabaseHandler
						.getInstance(_application_context);
			}

			++openHandlers;
		}
	}

	/**
	 * Display number of items
	 */
	public void showCounts() {
		//Get all items from db an display length
		openHandler();
		// Logs the row counts of the measurement, experiment and pending tables; init calls this
		// once.
		SQLiteDatabase _db = _dbHandler.getWritableDatabase();
		String[] projection = { "time_milis" };
		Cursor cursor = _db
				.query("measurements",
						projection, null, null, null, null, null);
		Log.d("MeasurementManager", "DB count measurements " + cursor.getCount()); 
		cursor.close();
		
		//Get all items from exp db an display length
		cursor = _db.query("expMeausrements",
						projection, null, null, null, null, null);
		Log.d("MeasurementManager", "DB count exp measurements " + cursor.getCount()); 
		cursor.close();
		
		//Get all items from pending db an display length
		projection = getPendingMeasurementItemProjection();
		cursor = _db.query(
				"pendingMeasurements", projection,
				null, null, null, null,
				null);
		Log.d("MeasurementManager", "DB count pending measurements " + cursor.getCount()); 
		cursor.close();
		
		closeHandler();
	}
	
	/**
	 * Export data in an easyly readable format as a CSV file
	 * Return the absolute filename
	 * @return
	 * @throws IOException
	 */
	public String exportAllData() throws IOException {
		//Create a CSV file
				String[] projection = {
						"time_milis",
						"noise_average",
						"location_lat",
						"location_lon",
						"location_accuracy"};	
		
		File rootExtDir= Environment.getExternalStorageDirectory();
		String dirname = rootExtDir + FileUtils.BRALADOR_STORAGE_DIR;
		new File(dirname).mkdirs();
		String filename = "Bralador_data_" + timeFormatFilename.format(new Date()) + ".csv";
		String fullfilename = rootExtDir + FileUtils.BRALADOR_STORAGE_DIR + "/" + filename;
		
		// Every exception, including I/O errors, is caught here and turns into a null return. The
		// header row is written first, and Index counts data rows from 0.
		try{
			CSVWriter writer = new CSVWriter(new FileWriter(fullfilename), SEPARATOR);

			//Write first entry for column names
			String[] tmpEntry = new String[8];
			tmpEntry[0] = "Index";
			tmpEntry[1] = "Timestamp";
			tmpEntry[2] = "Day";
			tmpEntry[3] = "Hour";
			tmpEntry[4] = "Noise average";
			tmpEntry[5] = "Lat";
			tmpEntry[6] = "Lon";
			tmpEntry[7] = "Accuracy";
			
			writer.writeNext(tmpEntry);

			long timeEntry = 0;
			String dayEntryStr = "";
			String timeEntryStr = "";
			
			int i = 0;
			
			openHandler();
			SQLiteDatabase _db = _dbHandler.getWritableDatabase();
			Cursor cursor = _db.query(
					"measurements",
					projection,
					null,
					null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				//Get all info
				timeEntry = cursor.getLong(cursor.getColumnIndexOrThrow("time_milis"));
				final Date tmpdate = new Date(timeEntry);
				// Day and Hour are formatted in the device's default time zone, while Timestamp is
				// the raw epoch milliseconds.
				dayEntryStr = dayFormatEntry.format(tmpdate);
				timeEntryStr = timeFormatEntry.format(tmpdate);
				
				//Store in array
				tmpEntry[0] = "" + i;
				tmpEntry[1] = "" + timeEntry;
				tmpEntry[2] = dayEntryStr;
				tmpEntry[3] = timeEntryStr;
				tmpEntry[4] = "" + cursor.getFloat(cursor.getColumnIndexOrThrow("noise_average"));
				tmpEntry[5] = "" + cursor.getFloat(cursor.getColumnIndexOrThrow("location_lat"));
				tmpEntry[6] = "" + cursor.getFloat(cursor.getColumnIndexOrThrow("location_lon"));
				tmpEntry[7] = "" + cursor.getFloat(cursor.getColumnIndexOrThrow("location_accuracy"));
				
				//Write to file
				writer.writeNext(tmpEntry);
			
				//Move to next entry
				cursor.moveToNext();
				++i;
			}
			cursor.close();
			closeHandler();


			writer.close();
			Log.d("MeasurementManager", "export data completed, data in file " + fullfilename);
		} catch (Exception e){
			fullfilename = null;
		}

		return fullfilename;

	}
	
	/**
	 * Export experiment data in an easily readable form as a csv file.
	 * @return
	 * @throws IOException
	 */
	public String exportExperiementData(String experimentId, float current_bias) throws IOException {
		//Create a CSV file
		File rootExtDir= Environment.getExternalStorageDirectory();
		String filename = "Bralador_experiment_" + experimentId + "_" + timeFormatFilename.format(new Date()) + ".csv";
		String fullfilename = rootExtDir + FileUtils.BRALADOR_STORAGE_DIR + "/" + filename;
		// Unlike exportAllData, failures here propagate as exceptions. Rows come in descending id
		// order, and the same bias is written on every row.
		CSVWriter writer = new CSVWriter(new FileWriter(fullfilename), SEPARATOR);

		//Write first entry
		String[] tmpEntry = new String[9];
		tmpEntry[0] = "Index";
		tmpEntry[1] = "Timestamp";
		tmpEntry[2] = "Day";
		tmpEntry[3] = "Hour";
		tmpEntry[4] = "Noise average";
		tmpEntry[5] = "Lat";
		tmpEntry[6] = "Lon";
		tmpEntry[7] = "Accuracy";
		tmpEntry[8] = "Bias";
		writer.writeNext(tmpEntry);
		
		//Get measurements
		PreferenceManager.getDefaultSharedPreferences(_application_context);
		List<Measurement> measures = loadMeasuremntsForExperiment(experimentId);
				
		//Write to CSV file
		int index = 0;
		long timest = 0;
		String timeEntryStr = "";
		String dayEntryStr = "";
		for (Measurement measure : measures) {
			timest = DateUtils.convertStringToCalendar(measure.get_startTime()).getTimeInMillis();

			final Date tmpdate = new Date(timest);
			dayEntryStr = dayFormatEntry.format(tmpdate);
			timeEntryStr = timeFormatEntry.format(tmpdate);

			//Store in array
			tmpEntry[0] = "" + index;
			tmpEntry[1] = "" + timest;
			tmpEntry[2] = dayEntryStr;
			tmpEntry[3] = timeEntryStr;
			tmpEntry[4] = "" + measure.get_noiseAverage();
			tmpEntry[5] = "" + measure.get_location().getLatitude();
			tmpEntry[6] = "" + measure.get_location().getLongitude();
			tmpEntry[7] = "" + measure.get_location().getAccuracy();
			tmpEntry[8] = "" + current_bias;

			//Write to disk
			writer.writeNext(tmpEntry);

			++index;
		}

		writer.close();
		Log.d("MeasurementManager", "export data completed, data in file " + fullfilename);

		return fullfilename;
	}
	
	/*
	 * Subtract the stored gain from the noise average of every measurement stored in the DB
	 */
	public void correctMeasurementsStoredInDB(){
		Log.d("MeasurementManager", "correctMeasurementsStoredInDB");
		openHandler();
		SQLiteDatabase _db = _dbHandler.getWritableDatabase();
		
		Cursor cursor = _db.query(
				"measurements",
				null, null,
				null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ContentValues values = new ContentValues();
			// Subtracts the stored gain from every row's noise_average in place. The gain column
			// is left as it is, so each call subtracts it again: 70.0 with gain 5.0 becomes 65.0,
			// then 60.0 on a second call.
			Float correctedNoise = cursor.getFloat(cursor.getColumnIndexOrThrow("noise_average")) - cursor.getFloat(cursor.getColumnIndexOrThrow("gain"));
			values.put("noise_average", correctedNoise);
			_db.update("measurements", values, "id=" + cursor.getLong(cursor.getColumnIndexOrThrow("id")) , null);
			cursor.moveToNext();
		}
		cursor.close();
		closeHandler();
	}



	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
	}

	/**
	 * Sends the pending measurement with the given app data and keeps it in the active map under
	 * the returned request id. It then clears the pending measurement, so a repeated call does
	 * nothing.
	 */
	public void updateCurrentPendingMeasurement(String code, String place,
			String feeling) {
		
		boolean send = true;
		final Measurement measurement = MeasurementManager
				.getInstance().get_currentPendingMeasurement();
		if (measurement != null) {
			Map<String, String> appData = new HashMap<String, String>();
			appData.put("code", code);
			appData.put("place", place);
			appData.put("feeling", feeling);

			measurement.setAppData(appData);
			// Stays 0 only if nothing is sent. With send always true here, the server call always
			// runs.
			long requestId = 0;
			if (send) {
				requestId = SendDataHelper.getInstance()
						.sendMeasurementToServer(measurement);
				SendDataHelper.getInstance().disconnectCrowdsourcing(false);
			}
			getInstance().get_activeMeasurements().put(requestId,
					measurement);

			MeasurementManager.getInstance()
					.set_currentPendingMeasurement(null);

		}
	}


}
