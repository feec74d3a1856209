/*
 * Checks the countdown screen that runs between the start of a session and the fight. It covers
 * the time shown, how the bonus extends it, what play, back and system back do, and that the
 * countdown stops once the screen is destroyed. Every test loads theme 0 and starts the screen
 * from an intent whose extras give the session's start time, planned duration and bonus in
 * milliseconds. The countdown is driven by a real timer thread, so tests wait in wall-clock time,
 * then drain the main looper, and their checks allow for timing slack.
 */
package hci.five.eyeguardian.controller;

import static hci.five.eyeguardian.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.model.service.DataAccessHelper;
import hci.five.eyeguardian.model.service.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BeginTest {

    @Before
    public void theme() {
        loadTheme(0);
    }

    /**
     * Package-level so FightEndTest builds its fight sessions the same way; all three extras are
     * longs in milliseconds.
     */
    static Intent session(Class<?> screen, long startTime, long duration, long bonusTime) {
        return new Intent(app(), screen).putExtra("startTime", startTime)
                .putExtra("duration", duration).putExtra("bonusTime", bonusTime);
    }

    private static ActivityController<BeginController> begin(long startTime, long duration, long bonusTime) {
        ActivityController<BeginController> controller =
                Robolectric.buildActivity(BeginController.class, session(BeginController.class, startTime, duration, bonusTime)).setup();
        // The 300 ms wait gives the timer thread time for its first delivery before the test reads
        // the screen.
        await(300);
        return controller;
    }

    /** Lets the countdown's timer thread deliver its next second, then runs it. */
    static void tick() {
        await(1000);
    }

    /**
     * Sleeping in real time lets the background thread post its update; idle(0) then runs whatever
     * is due on the main looper without moving simulated time on.
     */
    private static void await(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted wait fails the test instead of carrying on with a shortened delay.
            throw new AssertionError(e);
        }
        idle(0);
    }

    /** The time shown is the time left, within two seconds. */
    static void assertLeft(BeginController begin, long left) {
        // Example: "00:59:58" gives (0 × 60 + 59) × 60 + 58 = 3598 s, so 3598000 ms, which passes
        // for any expected value from 3596000 to 3600000.
        String[] shown = time(begin).split(":");
        long shownMillis = ((Long.parseLong(shown[0]) * 60 + Long.parseLong(shown[1])) * 60 + Long.parseLong(shown[2])) * 1000;
        assertTrue(time(begin), Math.abs(shownMillis - left) <= 2000);
    }

    private static String time(BeginController begin) {
        return ((TextView) begin.findViewById(R.id.begin_textview_time)).getText().toString();
    }

    @Test
    public void countdownShowsTimeLeftAndFeedsTheBonusInMinuteByMinute() {
        long now = System.currentTimeMillis();
        BeginController begin = begin(now, 3600000L, 120000L).get();
        // Each tick adds one minute of the 120000 ms bonus to the time left: 3600000, then
        // 3660000, then 3720000, each less the time that has passed.
        assertLeft(begin, 3600000L - (System.currentTimeMillis() - now));
        tick();
        assertLeft(begin, 3660000L - (System.currentTimeMillis() - now));
        tick();
        assertLeft(begin, 3720000L - (System.currentTimeMillis() - now));
        tick();
        // The bonus holds only two minutes, so the third tick adds nothing and only the elapsed
        // time changes the display.
        assertLeft(begin, 3720000L - (System.currentTimeMillis() - now));
        assertNull(nextStarted());
    }

    @Test
    public void timeUpOpensTheFightOnceWithTheSameExtras() {
        // Starting 180001 ms ago, with 120000 + 60000 = 180000 ms in all, leaves the session 1 ms
        // over, so the first delivery already ends it.
        long start = System.currentTimeMillis() - 180001L;
        BeginController begin = begin(start, 120000L, 60000L).get();
        Intent fight = nextStarted();
        assertEquals(FightController.class.getName(), fight.getComponent().getClassName());
        assertEquals(start, fight.getLongExtra("startTime", 0));
        assertEquals(120000L, fight.getLongExtra("duration", 0));
        assertEquals(60000L, fight.getLongExtra("bonusTime", 0));
        assertEquals("00:00:00", time(begin));
        assertTrue(begin.isFinishing());
        // A further second must not open the fight again.
        tick();
        assertNull(nextStarted());
    }

    @Test
    public void playGoesHomeWithTheToastAndPausingHandsOverToTheService() {
        long start = System.currentTimeMillis();
        ActivityController<BeginController> controller = begin(start, 600000L, 0L);
        controller.get().findViewById(R.id.begin_button_play).performClick();
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        assertEquals("去玩吧，森林里的小动物会帮你看着时间！", ShadowToast.getTextOfLatestToast());

        // Pausing hands the session to the notification service with the same start time and
        // duration, and resuming stops that service again.
        controller.pause();
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
        assertEquals(start, service.getLongExtra("startTime", 0));
        assertEquals(600000L, service.getLongExtra("duration", 0));

        controller.resume();
        assertEquals(NotificationService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Reads the minutes stored in the first usage row, or -1 when there is no row.
     */
    private static int minutesToday() {
        DataAccessHelper helper = new DataAccessHelper(app());
        Cursor cursor = helper.query("select time from usage_record", null);
        int minutes = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();
        helper.close();
        return minutes;
    }

    @Test
    public void backRecordsTheMinutesUsedCappedAtTheDurationAndOpensMain() {
        ActivityController<BeginController> controller =
                begin(System.currentTimeMillis() - 150000L, 600000L, 0L);
        controller.get().findViewById(R.id.begin_button_back).performClick();
        // 150000 ms is 2.5 minutes and is stored as 2 whole minutes.
        assertEquals(2, minutesToday());
        assertEquals(MainController.class.getName(), nextStarted().getComponent().getClassName());
        // After leaving by back, pausing starts no service.
        controller.pause();
        assertNull(shadowOf(app()).getNextStartedService());

        // Five minutes have passed against a 120000 ms duration, so only 2 minutes count; this
        // time back asks first, and nothing is stored until the positive button brings the row to
        // 2 + 2 = 4.
        begin(System.currentTimeMillis() - 300000L, 120000L, 600000L).get()
                .findViewById(R.id.begin_button_back).performClick();
        assertEquals(2, minutesToday());
        click(latestDialog(), R.id.alertdialog_button_positive);
        assertEquals(4, minutesToday());
    }

    @Test
    public void aScreenTheSystemDestroysStopsItsCountdown() {
        ActivityController<BeginController> controller = begin(System.currentTimeMillis(), 600000L, 0L);
        String shown = time(controller.get());
        // Tearing the screen down must stop its timer, so two more seconds leave the shown time
        // unchanged.
        controller.pause().stop().destroy();
        tick();
        tick();
        assertEquals(shown, time(controller.get()));
    }

    @Test
    public void backKeyAsksBeforeQuitting() {
        BeginController begin = begin(System.currentTimeMillis(), 600000L, 0L).get();
        // System back raises the leave-fight dialog; confirming it finishes the screen without
        // opening any other.
        begin.onBackPressed();
        assertEquals(begin.getString(R.string.tip_leave_fight_activity),
                text(latestDialog(), R.id.alertdialog_textview_title));
        click(latestDialog(), R.id.alertdialog_button_positive);
        assertTrue(begin.isFinishing());
        tick();
        assertNull(nextStarted());
    }
}
