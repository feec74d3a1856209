/*
 * Covers the statistics screen and DataTransformer: a line chart of daily minutes with zeros for
 * days without a record, and a user name taken from preferences, then external storage, then a
 * greeting. It also checks the rank, shown as a percentage with a badge chosen by band, and the
 * JSON built for upload. Screen tests seed the database through DataAccessHelper, while
 * transformer tests feed hand-built cursors. Dates come from daysAgo, so the expected labels
 * follow the test's clock.
 */
package hci.five.eyeguardian.controller;

import static hci.five.eyeguardian.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static hci.five.eyeguardian.model.DataAccessHelperTest.daysAgo;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.model.service.DataAccessHelper;
import hci.five.eyeguardian.model.service.DataTransformer;
import hci.five.eyeguardian.view.StatisticsView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    @Before
    public void setUp() {
        loadTheme(0);
        // External storage is reported mounted so the name can be written to it and read from it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Builds a cursor with the table's columns from date-and-minutes pairs, using each pair's
     * start index as id and 1 for dirty; rows() with no arguments gives an empty cursor.
     */
    private static Cursor rows(String... dateAndMinutes) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"id", "date", "time", "dirty"});
        for (int i = 0; i < dateAndMinutes.length; i += 2) {
            cursor.addRow(new Object[] {i, dateAndMinutes[i], Integer.valueOf(dateAndMinutes[i + 1]), 1});
        }
        return cursor;
    }

    /**
     * Places each entry's value at its x index, so the array lists values in day order whatever
     * the entry order.
     */
    private static float[] values(LineData data) {
        float[] values = new float[data.getDataSet().getYVals().size()];
        for (Entry entry : data.getDataSet().getYVals()) {
            values[entry.getXIndex()] = entry.getVal();
        }
        return values;
    }

    private static String text(StatisticsController statistics, int id) {
        return ((TextView) statistics.findViewById(id)).getText().toString();
    }

    @Test
    public void chartShowsTheLatestRecordsWithMissingDaysAsZerosAndRestoresNameAndRank() {
        DataAccessHelper helper = new DataAccessHelper(app());
        // The first save creates today's row, which the update then moves to five days ago with 10
        // minutes.
        helper.saveUsageRecord(0);
        helper.getWritableDatabase().execSQL("update usage_record set date = ?, time = ?", new Object[] {daysAgo(5), 10});
        // A second save makes a new row for today; only it matches date = today, so it alone
        // becomes three days ago with 20 minutes.
        helper.saveUsageRecord(0);
        helper.getWritableDatabase().execSQL("update usage_record set date = ?, time = ? where date = ?",
                new Object[] {daysAgo(3), 20, daysAgo(0)});
        helper.close();
        prefs().edit().putString("userName", "小明").putInt("rank", 70).commit();

        StatisticsController statistics = start(StatisticsController.class, null);
        LineData data = ((LineChart) statistics.findViewById(R.id.statistics_linechart)).getData();
        // Five days ago through one day ago gives five points: 10, a zero for four days ago, 20,
        // then zeros for two days and one day ago.
        assertArrayEquals(new float[] {10, 0, 20, 0, 0}, values(data), 0);
        // X labels are the dates without their first five characters, the year and dash, leaving
        // MM-dd.
        assertEquals(daysAgo(4).substring(5), data.getXVals().get(1));
        assertEquals("小明", text(statistics, R.id.statistics_textview_username));
        // Rank 70 shows as 70% and falls in the 61–80 band, which gives badge_4.
        assertEquals("70%", text(statistics, R.id.statistics_textview_rank));
        assertEquals(R.drawable.badge_4, shadowOf(((ImageView) statistics.findViewById(R.id.statistics_imageview_badge))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void nameFallsBackToExternalStorageThenTheGreeting() {
        // With no name in preferences or storage, the greeting is shown.
        assertEquals("你好,", text(start(StatisticsController.class, null), R.id.statistics_textview_username));
        DataAccessHelper helper = new DataAccessHelper(app());
        // A name written to external storage is shown when preferences hold none.
        helper.writeNameToSDCard("小红");
        helper.close();
        assertEquals("小红", text(start(StatisticsController.class, null), R.id.statistics_textview_username));
    }

    @Test
    public void chartGapsAreFilledWithZeroDaysAndNoRecordsGiveNoData() {
        LineData data = DataTransformer.databaseToLineData(rows(daysAgo(4), "5", daysAgo(2), "7", daysAgo(1), "9"));
        // Records from four, two and one days ago give four points, with a zero for three days
        // ago.
        assertArrayEquals(new float[] {5, 0, 7, 9}, values(data), 0);
        assertEquals(daysAgo(3).substring(5), data.getXVals().get(1));
        assertNull(DataTransformer.databaseToLineData(rows()));
    }

    @Test
    public void uploadJsonHoldsEachFinishedDayAndNothingIsBuiltForNoRecords() throws Exception {
        // Each row becomes an object with its date and minutes inside array, in cursor order, next
        // to userid.
        JSONObject json = new JSONObject(DataTransformer.databaseToJSON(rows("2026-12-01", "30", "2026-12-02", "15"), "u1"));
        assertEquals("u1", json.getString("userid"));
        assertEquals(2, json.getJSONArray("array").length());
        assertEquals("2026-12-02", json.getJSONArray("array").getJSONObject(1).getString("date"));
        assertEquals(15, json.getJSONArray("array").getJSONObject(1).getInt("time"));
        // An empty cursor yields null for both chart and JSON instead of empty data.
        assertNull(DataTransformer.databaseToJSON(rows(), "u1"));
    }

    @Test
    public void rankBandsPickTheBadges() {
        StatisticsView view = start(StatisticsController.class, null).findViewById(R.id.statistics_view);
        // The pairs test each band's edges: 81–100 gives badge_5, 61–80 badge_4, 41–60 badge_3,
        // 21–40 badge_2 and 0–20 badge_1.
        int[][] bands = {{100, R.drawable.badge_5}, {81, R.drawable.badge_5}, {80, R.drawable.badge_4},
                {61, R.drawable.badge_4}, {60, R.drawable.badge_3}, {41, R.drawable.badge_3},
                {40, R.drawable.badge_2}, {21, R.drawable.badge_2}, {20, R.drawable.badge_1}, {0, R.drawable.badge_1}};
        for (int[] band : bands) {
            // setRank returns the chosen drawable id and must also store the rank for getRank.
            assertEquals("rank " + band[0], band[1], view.setRank(band[0]));
            assertEquals(band[0], view.getRank());
        }
    }
}
