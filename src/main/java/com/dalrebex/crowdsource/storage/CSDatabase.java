package com.dalrebex.crowdsource.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalrebex.crowdsource.core.CSEntry;
import com.dalrebex.crowdsource.core.GoFlowPersistency;

import java.util.Vector;

/**
 * This class manages all the local-database operations (Creation, Opening, Closing, SQL queries)
 */
public class CSDatabase implements GoFlowPersistency {

    /** Attributes **/
    private static final int VERSION_DB = 7;
    private static final String NAME_DB = "csdata.db";

    public static final String TABLE_CSDATA = "table_csdata";
    private static final String COL_id = "ID";
    /**
     * Each NUM_COL_* index must match the column order in createDBQuery, because the queries use
     * SELECT * and read columns by position.
     */
    private static final int NUM_COL_id = 0;
    private static final String COL_uid = "UID";
    private static final int NUM_COL_uid = 1;
    private static final String COL_channel = "CH";
    private static final int NUM_COL_channel = 2;
    private static final String COL_topic = "TP";
    private static final int NUM_COL_topic = 3;
    private static final String COL_content = "CT";
    private static final int NUM_COL_content = 4;

    private SQLiteDatabase bdd;

    private CSSQLite mySqlLite;

    /**
     * Constructor
     *
     * @param context
     */
    public CSDatabase(final Context context) {
        mySqlLite = new CSSQLite(context, NAME_DB, null, VERSION_DB);
    }

    /**
     * Open the database to execute write queries
     */
    @Override
    public void open() {
        // Must be called before any query or close(), since bdd stays null until then.
        bdd = mySqlLite.getWritableDatabase();
    }

    /** Close the database */
    @Override
    public void close() {
        bdd.close();
    }

    /**
     *
     * @return the SQLiteDatabase Object
     */
    public SQLiteDatabase getBDD() {
        return bdd;
    }

    /**
     *
     * @return the number of entries
     */
    public int count() {
        Cursor cursor;
        String selectQuery = "SELECT * FROM " + TABLE_CSDATA + " ORDER BY " + COL_id + " DESC";

        // Only the row count is used, so the ORDER BY has no effect on the result.
        cursor = bdd.rawQuery(selectQuery, null);

        int res = cursor.getCount();
        cursor.close();

        return res;
    }

    /**
     *
     * @return the number of entries older than the specified timestamp
     */
    public int countOlder(long timestamp) {
        Cursor cursor;
        // The timestamp is a long concatenated as a number, so it needs no quoting. Only entries
        // with an ID strictly below it are counted.
        String selectQuery =
                selectQueryTS1 + timestamp + selectQueryTS2;

        cursor = bdd.rawQuery(selectQuery, null);

        int res = cursor.getCount();
        cursor.close();

        return res;
    }

    // Add an entry to the last position

    /**
     * Insert the entry on the last position
     *
     * @param simpleCS
     * @return the row ID of the inserted entry, or -1 on error
     */
    public long insertEntryLast(CSEntry simpleCS) {
        ContentValues values = new ContentValues();

        values.put(COL_uid, simpleCS.getUid());
        values.put(COL_channel, simpleCS.getChannel());
        values.put(COL_topic, simpleCS.getTopic());
        values.put(COL_content, simpleCS.getContent());

        // The ID column holds the entry timestamp rather than an autoincrement value. Queries
        // ordered by ID DESC therefore return the newest entries first.
        values.put(COL_id, simpleCS.getTimestamp());

        // SQLiteDatabase.insert reports most SQL errors by returning -1 rather than throwing.
        long res = bdd.insert(TABLE_CSDATA, null, values);
        return res;
    }

    // Remove an entry

    /**
     * Remove the entry with the specified UID if the entry exists
     *
     * @param uid
     * @return true if the entry has been properly removed (including if it was not present in the
     *         first place)
     */
    public boolean removeEntry(String uid) {
        boolean res;
        try {
            // Deleting a UID that is absent affects no rows and still yields true.
            bdd.delete(TABLE_CSDATA, COL_uid + " = ?", new String[] { String.valueOf(uid) });
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
            res = false;
        }
        return res;
    }

    // Private functions

    /**
     * convert a cursor to a entry
     *
     * @param c
     * @return a CSEntry
     */
    private CSEntry cursorToEntry(Cursor c) {
        CSEntry res;
        // Returns null for an empty cursor. Otherwise the caller must already have positioned the
        // cursor on a row, as the moveToFirst() calls do.
        if (c.getCount() == 0) {
            res = null;
        } else {
            res = new CSEntry();
            res.setUid(c.getString(NUM_COL_uid));
            res.setTopic(c.getString(NUM_COL_topic));
            res.setChannel(c.getString(NUM_COL_channel));
            res.setContent(c.getString(NUM_COL_content));
            res.setTimestamp(c.getLong(NUM_COL_id));
        }
        return res;
    }

    /**
     * constants representing SQL queries
     */
    public final static String createDBQuery =
            "CREATE TABLE " + TABLE_CSDATA + " (" +
                    COL_id + " BIGINT, " +
                    COL_uid + " TEXT NOT NULL, " +
                    COL_channel + " TEXT NOT NULL, " +
                    COL_topic + " TEXT NOT NULL, " +
                    COL_content + " TEXT NOT NULL" +
                    ");";
    public final static String selectQuery = "SELECT * FROM " + TABLE_CSDATA + " ORDER BY " + COL_id + " DESC";
    public final static String selectQueryTS1 = "SELECT * FROM " + TABLE_CSDATA + " WHERE " + COL_id + " < ";
    public final static String selectQueryID1 = "SELECT * FROM " + TABLE_CSDATA + " WHERE " + COL_uid + " = ";
    public final static String selectQueryTS2 = " ORDER BY " + COL_id + " DESC";

    /**
     * Returns the entry with the highest ID, or null when the table is empty.
     */
    @Override
    public CSEntry getFirst() {
        Cursor c;

        c = bdd.rawQuery(selectQuery, null);

        // The empty body is intentional: moveToFirst() is called only to place the cursor on the
        // first row for cursorToEntry(), which checks emptiness itself.
        if (c.moveToFirst()) {
            ;
        }

        CSEntry res = cursorToEntry(c);

        // Close the cursor
        c.close();

        return res;
    }

    /**
     * Returns the newest entry with an ID strictly below the timestamp, or null if there is none.
     */
    @Override
    public CSEntry getFirstOlder(long timestamp) {
        Cursor c;
        String where = selectQueryTS1 + timestamp + selectQueryTS2;

        c = bdd.rawQuery(where, null);

        if (c.moveToFirst()) {
            ;
        }

        CSEntry res = cursorToEntry(c);

        // Close the cursor
        c.close();

        return res;
    }

    @Override
    public boolean addEntry(String uid, String channelName, String topicName, String content) {
        boolean res;
        try {
            CSEntry temp = new CSEntry();
            temp.setUid(uid);
            temp.setChannel(channelName);
            temp.setTopic(topicName);
            temp.setContent(content);
            // insert reports a failure with the row ID -1, or by a thrown exception.
            res = insertEntryLast(temp) != -1;
        } catch (Exception e) {
            res = false;
        }
        return res;
    }

    @Override
    public boolean delEntry(String uid) {
        return removeEntry(uid);
    }

    /**
     * Returns UIDs newest first, or an empty array when no entry is older.
     */
    @Override
    public String[] getOlderIDs(long timestamp) {
        Vector<String> res = new Vector<String>();

        Cursor c;
        String where = selectQueryTS1 + timestamp + selectQueryTS2;

        c = bdd.rawQuery(where, null);

        if (c.moveToFirst()) {
            do {
                res.add(c.getString(NUM_COL_uid));
            } while (c.moveToNext());
        }

        // Close the cursor
        c.close();

        return res.toArray(new String[] {});
    }

    @Override
    public CSEntry getEntry(String uid) {
        // The UID is bound as a parameter rather than concatenated. String.valueOf turns a null
        // uid into the text "null".
        String selectQueryID =
                selectQueryID1 + "?";
        Cursor c;
        c = bdd.rawQuery(selectQueryID, new String[] { String.valueOf(uid) });
        if (c.moveToFirst()) {
            ;
        }

        CSEntry res = cursorToEntry(c);

        // Close the cursor
        c.close();

        return res;
    }

    // Function to print entries

    /**
     * Print all data
     */
    public void showContent() {
        Cursor cur = null;
        System.out.println();
        System.out.println(">All entries");
        System.out.println();
        cur = bdd.rawQuery(selectQuery, null);
        printRecords(cur);
        cur.close();
    }

    /**
     * print a cursor
     *
     * @param cursor
     */
    private static void printRecords(final Cursor cursor) {

        if (cursor.moveToFirst()) {
            do {
                System.out.println(cursor.getString(NUM_COL_uid) + " : " + cursor.getString(NUM_COL_channel) + " " + cursor.getString(NUM_COL_topic) + " with ID " + cursor.getLong(NUM_COL_id));
            } while (cursor.moveToNext());
        }
    }

} // CSDatabase
