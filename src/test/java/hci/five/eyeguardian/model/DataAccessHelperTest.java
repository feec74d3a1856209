/*
 * Tests DataAccessHelper against Robolectric's SQLite. Saves and updates add minutes into one row
 * per day, dirty rows from past days are handed out for upload and then cleared, and the latest
 * records come back oldest first. Each test opens a new helper and closes it afterwards. Rows are
 * keyed by date strings from daysAgo, and insert writes them directly so date and dirty can be set
 * freely.
 */
package hci.five.eyeguardian.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.database.Cursor;

import hci.five.eyeguardian.TestSupport;
import hci.five.eyeguardian.model.service.DataAccessHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataAccessHelperTest {
    private DataAccessHelper helper;

    @Before
    public void open() {
        helper = new DataAccessHelper(TestSupport.app());
    }

    @After
    public void close() {
        helper.close();
    }

    /**
     * Formats now minus days × 86,400,000 ms as yyyy-MM-dd in the default time zone;
     * StatisticsTest shares it so dates match across tests.
     */
    public static String daysAgo(int days) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(System.currentTimeMillis() - days * 86400000L);
    }

    static void insert(DataAccessHelper helper, String date, int minutes, int dirty) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("time", minutes);
        values.put("dirty", dirty);
        helper.getWritableDatabase().insert(Constant.TABLE_NAME, null, values);
    }

    @Test
    public void savingAndUpdatingAddToTodaysRow() {
        // 5 + 3 + 2 = 10 minutes land in the single row for today, marked dirty.
        helper.saveUsageRecord(5);
        helper.updateUsageRecord(3);
        helper.saveUsageRecord(2);

        Cursor cursor = helper.query("select * from " + Constant.TABLE_NAME, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(daysAgo(0), cursor.getString(cursor.getColumnIndex("date")));
        assertEquals(10, cursor.getInt(cursor.getColumnIndex("time")));
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("dirty")));
        cursor.close();
    }

    @Test
    public void finishedDirtyDaysAreReadForUploadAndClearedAfterwards() {
        // Rows are clean three days ago, dirty two days and one day ago, plus today's dirty row
        // from the save; only the two past dirty rows come back, oldest first.
        insert(helper, daysAgo(3), 40, 0);
        insert(helper, daysAgo(2), 30, 1);
        insert(helper, daysAgo(1), 20, 1);
        helper.saveUsageRecord(10);

        Cursor upload = helper.getUsageRecord();
        assertEquals(2, upload.getCount());
        upload.moveToFirst();
        assertEquals(daysAgo(2), upload.getString(upload.getColumnIndex("date")));
        upload.close();

        // Clearing leaves today's row dirty; here only the past dirty rows are affected.
        helper.clearDirtyRecord();
        Cursor after = helper.getUsageRecord();
        assertFalse(after.moveToFirst());
        after.close();
        Cursor today = helper.query("select * from " + Constant.TABLE_NAME + " where dirty = 1", null);
        assertEquals(1, today.getCount());
        today.close();
    }

    @Test
    public void latestSixRecordsComeBackOldestFirst() {
        // Eight rows run from eight days ago to one, each with minutes equal to its age;
        // getSevenDayRecord(0) returns the newest six, six days ago to one, in ascending date,
        // while the record count is all eight.
        for (int day = 8; day >= 1; day--) {
            insert(helper, daysAgo(day), day, 0);
        }
        Cursor cursor = helper.getSevenDayRecord(0);
        assertEquals(6, cursor.getCount());
        for (int day = 6; day >= 1; day--) {
            cursor.moveToNext();
            assertEquals(daysAgo(day), cursor.getString(cursor.getColumnIndex("date")));
        }
        cursor.close();
        assertEquals(8, helper.getRecordCount());
    }
}
