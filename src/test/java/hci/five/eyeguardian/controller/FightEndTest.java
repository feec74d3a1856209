/*
 * Checks the fight screen that follows the countdown and the end screen that follows the fight,
 * with theme 1 loaded. The fight gives one minute to punch: a punch within it wins, and letting it
 * run out loses. In both cases the end screen is opened once with the result, after the main
 * looper runs one simulated second. The tests also check that the fight's countdown stops when its
 * screen is destroyed, that the end screen needs two taps to go home, and that back asks before
 * leaving either screen.
 */
package hci.five.eyeguardian.controller;

import static hci.five.eyeguardian.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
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
public class FightEndTest {

    @Before
    public void theme() {
        loadTheme(1);
    }

    private static FightController fight(long secondsAgo) {
        // The 540000 ms duration and the 60000 ms bonus add up to 600000 ms, so the session's time
        // ran out secondsAgo seconds ago; with 0 the whole fight minute is still ahead.
        long start = System.currentTimeMillis() - 600000L - secondsAgo * 1000L;
        FightController fight = start(FightController.class,
                BeginTest.session(FightController.class, start, 540000L, 60000L));
        // One second of real time lets the timer thread show its first value.
        BeginTest.tick();
        return fight;
    }

    @Test
    public void punchInTimeWinsAndEndsInTheWinScreen() {
        FightController fight = fight(0);
        // Opening the fight stops the notification service.
        assertEquals(NotificationService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // About a second of the minute has gone, so the display reads 00:00:5 followed by one more
        // digit.
        assertTrue(((TextView) fight.findViewById(R.id.fight_textview_time)).getText().toString().startsWith("00:00:5"));
        DataAccessHelper helper = new DataAccessHelper(app());
        Cursor cursor = helper.query("select time from usage_record", null);
        cursor.moveToFirst();
        // The usage row holds 9 minutes, the 540000 ms duration divided by 60000; the bonus minute
        // is not counted.
        assertEquals(9, cursor.getInt(0));
        cursor.close();
        helper.close();

        fight.findViewById(R.id.fight_button_punch).performClick();
        // The punch button stops being clickable at once, while the end screen opens only after
        // one simulated second.
        assertFalse(fight.findViewById(R.id.fight_button_punch).isClickable());
        assertNull(nextStarted());
        idle(1000);
        Intent end = nextStarted();
        assertEquals(EndController.class.getName(), end.getComponent().getClassName());
        assertTrue(end.getBooleanExtra("isWin", false));
        assertTrue(fight.isFinishing());
    }

    @Test
    public void theMinuteRunningOutLoses() {
        // Started 61 seconds past the end of the session, the fight minute is already over, so the
        // display shows zero and the result is a loss.
        FightController fight = fight(61);
        assertEquals("00:00:00", ((TextView) fight.findViewById(R.id.fight_textview_time)).getText().toString());
        idle(1000);
        Intent end = nextStarted();
        assertFalse(end.getBooleanExtra("isWin", true));
        // A further second must not open a second end screen.
        BeginTest.tick();
        assertNull(nextStarted());
    }

    @Test
    public void aScreenTheSystemDestroysStopsItsCountdown() {
        long start = System.currentTimeMillis() - 600000L;
        ActivityController<FightController> controller = Robolectric.buildActivity(FightController.class,
                BeginTest.session(FightController.class, start, 540000L, 60000L)).setup();
        BeginTest.tick();
        TextView time = controller.get().findViewById(R.id.fight_textview_time);
        String shown = time.getText().toString();
        // After destroy, two more seconds leave the shown time unchanged.
        controller.pause().stop().destroy();
        BeginTest.tick();
        BeginTest.tick();
        assertEquals(shown, time.getText().toString());
    }

    @Test
    public void endShowsTheResultAndASecondTapWithinFourSecondsGoesToMain() {
        EndController end = start(EndController.class, new Intent(app(), EndController.class).putExtra("isWin", false));
        ImageView image = end.findViewById(R.id.end_imageview);
        // The result image is decoded at a width of 360 pixels.
        assertEquals(360, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // The first tap only shows a toast; the second opens the main screen, marked as coming
        // from the end screen and carrying the result on.
        image.performClick();
        assertEquals("再按一次回家", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        image.performClick();
        Intent main = nextStarted();
        assertEquals(MainController.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("fromEnd", false));
        assertFalse(main.getBooleanExtra("isWin", true));
        assertTrue(end.isFinishing());
    }

    @Test
    public void backOnTheFightAndEndScreensAsksBeforeQuitting() {
        FightController fight = fight(0);
        fight.onBackPressed();
        click(latestDialog(), R.id.alertdialog_button_positive);
        assertTrue(fight.isFinishing());

        // The end screen is started without an isWin extra; cancelling the dialog keeps it open,
        // and confirming finishes it.
        EndController end = start(EndController.class, new Intent(app(), EndController.class));
        end.onBackPressed();
        click(latestDialog(), R.id.alertdialog_button_negative);
        assertFalse(end.isFinishing());
        end.onBackPressed();
        click(latestDialog(), R.id.alertdialog_button_positive);
        assertTrue(end.isFinishing());
    }
}
