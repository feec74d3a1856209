/*
 * Exercises the main screen: duration picking and its stored value, and the Start button, which
 * offers red flowers as bonus time and hands startTime, duration and bonusTime to BeginController.
 * It also covers the flower count changed by a session's result, the action-bar items and the Back
 * dialog. Every test starts with theme 1 loaded and isFirstStart false, so no first-start hint
 * appears unless a test turns it back on. Durations are kept in milliseconds and shown as HH:MM,
 * so 3,900,000 ms reads 01:05.
 */
package hci.five.eyeguardian.controller;

import static hci.five.eyeguardian.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.model.service.DataAccessHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void notFirstStart() {
        loadTheme(1);
        prefs().edit().putBoolean("isFirstStart", false).commit();
    }

    /**
     * Builds and resumes a MainController with the given intent, where null means an ordinary
     * launch, then idles so the screen finishes setting up.
     */
    private static MainController open(Intent intent) {
        MainController main = Robolectric.buildActivity(MainController.class, intent).setup().get();
        idle(100);
        return main;
    }

    private static String time(MainController main) {
        return ((TextView) main.findViewById(R.id.main_textview_time)).getText().toString();
    }

    /**
     * Opens the picker, sets hour and minute, and confirms; it returns the picker so a caller can
     * check whether it was replaced.
     */
    private static Dialog pickTime(MainController main, int hour, int minute) {
        main.findViewById(R.id.main_button_settime).performClick();
        Dialog picker = latestDialog();
        ((NumberPicker) picker.findViewById(R.id.custom_time_picker_numpicker_hour)).setValue(hour);
        ((NumberPicker) picker.findViewById(R.id.custom_time_picker_numpicker_minute)).setValue(minute);
        click(picker, R.id.custom_time_picker_button_confirm);
        return picker;
    }

    @Test
    public void setTimeThenStartOpensTheCountdownWithTheDuration() {
        MainController main = open(null);
        assertEquals("00:20", time(main));

        // 1 h 5 min = 65 × 60,000 = 3,900,000 ms, stored under duration and shown as 01:05.
        pickTime(main, 1, 5);
        assertEquals("01:05", time(main));
        assertEquals(3900000L, prefs().getLong("duration", 0));

        main.findViewById(R.id.main_button_start).performClick();
        Intent begin = nextStarted();
        assertEquals(BeginController.class.getName(), begin.getComponent().getClassName());
        assertEquals(3900000L, begin.getLongExtra("duration", 0));
        // No flowers were set, so Begin starts with no offer and bonusTime is 0; the default of -1
        // catches a missing extra.
        assertEquals(0L, begin.getLongExtra("bonusTime", -1));
        // startTime must be the moment of the click, within one second of now.
        assertTrue(Math.abs(System.currentTimeMillis() - begin.getLongExtra("startTime", 0)) < 1000);
        assertTrue(main.isFinishing());
    }

    @Test
    public void timeShowsOnlyAfterTheThemesIntroAnimation() {
        // Theme 0 replaces theme 1 here; with it the time text stays invisible at first and is
        // visible after idle(1500).
        loadTheme(0);
        MainController main = open(null);
        View time = main.findViewById(R.id.main_textview_time);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(1500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("00:20", time(main));
    }

    @Test
    public void firstStartShowsTheThemesHintOnce() {
        prefs().edit().putBoolean("isFirstStart", true).commit();
        open(null);
        Dialog hint = latestDialog();
        assertTrue(text(hint, R.id.alertdialog_textview_message).startsWith("小海豚提醒你"));

        // The hint is shown only once: a second launch must leave the latest dialog unchanged.
        open(null);
        assertEquals(hint, latestDialog());
    }

    @Test
    public void pickerOpensPresetAndAPickUnderOneMinuteIsRefused() {
        // 5,400,000 ms is 90 minutes, so the picker must open preset to 1 hour 30 minutes.
        prefs().edit().putLong("duration", 5400000L).commit();
        MainController main = open(null);
        main.findViewById(R.id.main_button_settime).performClick();
        Dialog preset = latestDialog();
        assertEquals(1, ((NumberPicker) preset.findViewById(R.id.custom_time_picker_numpicker_hour)).getValue());
        assertEquals(30, ((NumberPicker) preset.findViewById(R.id.custom_time_picker_numpicker_minute)).getValue());
        preset.dismiss();

        // 0:00 is refused: a toast appears, a new picker replaces the confirmed one and stays
        // open, and both the stored duration and the display keep 01:30.
        Dialog refused = pickTime(main, 0, 0);
        assertEquals("至少10分钟吧", ShadowToast.getTextOfLatestToast());
        assertNotSame(refused, latestDialog());
        assertTrue(latestDialog().isShowing());
        assertEquals(5400000L, prefs().getLong("duration", 0));
        assertEquals("01:30", time(main));

        // 0:01, one minute, is accepted and stored as 60,000 ms.
        pickTime(main, 0, 1);
        assertEquals(60000L, prefs().getLong("duration", 0));
        assertEquals("00:01", time(main));
    }

    @Test
    public void acceptingFlowersSpendsThemAllForFiveMinutesEach() {
        // Three flowers make Start show an offer first; accepting gives 3 × 5 min = 900,000 ms of
        // bonus and resets the count to 0.
        prefs().edit().putInt("flower_number", 3).commit();
        MainController main = open(null);
        main.findViewById(R.id.main_button_start).performClick();
        Dialog offer = latestDialog();
        assertTrue(text(offer, R.id.alertdialog_textview_message).contains("3个小红花"));
        click(offer, R.id.alertdialog_button_positive);

        assertEquals(15 * 60000L, nextStarted().getLongExtra("bonusTime", 0));
        assertEquals(0, prefs().getInt("flower_number", -1));
    }

    @Test
    public void refusingFlowersKeepsThem() {
        prefs().edit().putInt("flower_number", 2).commit();
        MainController main = open(null);
        main.findViewById(R.id.main_button_start).performClick();
        click(latestDialog(), R.id.alertdialog_button_negative);

        // Declining still starts the session, with bonusTime 0 and both flowers kept.
        assertEquals(0L, nextStarted().getLongExtra("bonusTime", -1));
        assertEquals(2, prefs().getInt("flower_number", -1));
    }

    /**
     * Intent as sent back after a session: fromEnd marks the return and isWin the outcome.
     */
    private static Intent fromEnd(boolean isWin) {
        return new Intent(app(), MainController.class).putExtra("fromEnd", true).putExtra("isWin", isWin);
    }

    @Test
    public void aWinAddsOneFlowerAndALossClearsThem() {
        prefs().edit().putInt("flower_number", 2).commit();
        // A win adds one flower, 2 → 3, and shows the win message.
        MainController main = open(fromEnd(true));
        assertEquals(3, prefs().getInt("flower_number", -1));
        assertEquals(main.getString(R.string.win_msg), text(latestDialog(), R.id.alertdialog_textview_message));

        // A loss sets the count to 0 whatever it was, and shows the lose message.
        open(fromEnd(false));
        assertEquals(0, prefs().getInt("flower_number", -1));
        assertEquals(main.getString(R.string.lose_msg), text(latestDialog(), R.id.alertdialog_textview_message));
    }

    /**
     * Builds a fresh menu, runs create and prepare as the framework would, and returns the
     * resource id the statistics icon was created from.
     */
    private static int statisticsIcon(MainController main) {
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return shadowOf(menu.findItem(R.id.menu_statistics).getIcon()).getCreatedFromResId();
    }

    @Test
    public void actionBarItemsOpenStatisticsAndTheFlowerDialogWithIconsByRecords() {
        MainController main = open(null);
        // With no usage records, the statistics icon is statistics_none.
        assertEquals(R.drawable.statistics_none, statisticsIcon(main));

        shadowOf(main).clickMenuItem(R.id.menu_statistics);
        assertEquals(StatisticsController.class.getName(), nextStarted().getComponent().getClassName());

        // The flower dialog reads the count at click time: 4 flowers × 5 min gives 20 minutes in
        // its message, and its positive button also opens StatisticsController.
        prefs().edit().putInt("flower_number", 4).commit();
        shadowOf(main).clickMenuItem(R.id.menu_red_flower);
        Dialog flowers = latestDialog();
        assertTrue(text(flowers, R.id.alertdialog_textview_message).contains("20分钟"));
        click(flowers, R.id.alertdialog_button_positive);
        assertEquals(StatisticsController.class.getName(), nextStarted().getComponent().getClassName());

        // One saved record is enough for a newly opened main screen to show statistics_normal.
        DataAccessHelper helper = new DataAccessHelper(app());
        helper.saveUsageRecord(3);
        helper.close();
        MainController withRecords = open(null);
        assertEquals(R.drawable.statistics_normal, statisticsIcon(withRecords));
    }

    @Test
    public void backOffersExitThemesOrCancel() {
        MainController main = open(null);
        main.onBackPressed();
        Dialog quit = latestDialog();
        click(quit, R.id.alertdialog_button_negative);
        assertFalse(quit.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // The middle button returns to theme choice and finishes main; the positive button exits.
        click(latestDialog(), R.id.alertdialog_button_middle);
        assertEquals(HomeController.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // A new controller is needed because main is already finishing.
        MainController other = open(null);
        other.onBackPressed();
        click(latestDialog(), R.id.alertdialog_button_positive);
        assertTrue(other.isFinishing());
    }
}
