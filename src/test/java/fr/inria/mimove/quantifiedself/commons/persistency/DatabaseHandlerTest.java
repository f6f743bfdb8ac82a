/*
 * Checks DatabaseHandler against a real SQLite database under Robolectric. A measurement written
 * and read back keeps its values and app data, and a database marked with a newer version still
 * opens.
 */
package fr.inria.mimove.quantifiedself.commons.persistency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    @Test
    public void measurementComesBackWithItsAppData() {
        SQLiteDatabase db = new DatabaseHandler(RuntimeEnvironment.getApplication()).getWritableDatabase();
        Measurement measurement = new Measurement("1.0", "manual", 64.5f, 0f, "dB(A)", null,
                "2026-12-16T10:30:00+0100", 3000, 3000, 0.125, new float[0]);
        Map<String, String> appData = new HashMap<>();
        appData.put("code", "CODE42");
        appData.put("place", "parc");
        appData.put("feeling", "calme");
        measurement.setAppData(appData);

        DatabaseHandler.saveAMeasurementEntry(db, measurement);

        List<Measurement> stored = DatabaseHandler.getAllMeasurements(db);
        assertEquals(1, stored.size());
        assertEquals(64.5f, stored.get(0).get_noiseAverage(), 0.001);
        assertEquals("2026-12-16T10:30:00+0100", stored.get(0).get_startTime());
        // The app data comes back as a map equal to the one saved, with all three keys.
        assertEquals(appData, stored.get(0).getAppData());
    }

    @Test
    public void databaseOfANewerVersionStillOpens() {
        SQLiteDatabase db = new DatabaseHandler(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Reopening after marking the file one version ahead must not fail. Afterwards the version
        // reads DATABASE_VERSION again and no measurements are left.
        db.setVersion(DatabaseHandler.DATABASE_VERSION + 1);
        db.close();

        db = new DatabaseHandler(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertEquals(DatabaseHandler.DATABASE_VERSION, db.getVersion());
        assertTrue(DatabaseHandler.getAllMeasurements(db).isEmpty());
    }
}
