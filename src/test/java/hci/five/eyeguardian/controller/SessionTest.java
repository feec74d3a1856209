/*
 * Plays full sessions across Main, Begin, Fight, End and back to Main, with theme 0, isFirstStart
 * false and one red flower set before each test. The single flower makes Start show the offer,
 * which the tests decline with the negative button, so no bonus time is added. Moving startTime
 * into the past stands in for waiting out the play time.
 */
package hci.five.eyeguardian.controller;

import static hci.five.eyeguardian.TestSupport.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import hci.five.eyeguardian.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A whole session, from the main screen's start button back to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Before
    public void setUp() {
        loadTheme(0);
        prefs().edit().putBoolean("isFirstStart", false).putInt("flower_number", 1).commit();
    }

    /**
     * Takes the next started intent, checks that it targets the expected screen, and starts that
     * screen with it.
     */
    private static <T extends Activity> T follow(Class<T> screen) {
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /**
     * Plays a session whose play time has already run out (and, when the child doesn't punch, the
     * fight's minute too), and returns to the main screen.
     */
    private static void playSession(boolean punch) {
        MainController main = start(MainController.class, new Intent(app(), MainController.class));
        idle(100);
        main.findViewById(R.id.main_button_start).performClick();
        click(latestDialog(), R.id.alertdialog_button_negative);
        Intent begin = nextStarted();
        // With the default 00:20 duration of 1,200,000 ms, startTime moves back 1,201,000 ms with
        // a punch or 1,261,000 ms without one.
        begin.putExtra("startTime", begin.getLongExtra("startTime", 0) - begin.getLongExtra("duration", 0)
                - (punch ? 1000 : 61000));
        start(BeginController.class, begin);
        BeginTest.tick();

        FightController fight = follow(FightController.class);
        BeginTest.tick();
        if (punch) {
            fight.findViewById(R.id.fight_button_punch).performClick();
        }
        // After the punch, or its absence, idle(1000) runs before End is expected.
        idle(1000);
        EndController end = follow(EndController.class);
        // End needs two taps on its image before returning to Main.
        end.findViewById(R.id.end_imageview).performClick();
        end.findViewById(R.id.end_imageview).performClick();
        follow(MainController.class);
    }

    @Test
    public void startDuringTheIntroLeavesTheCountdownRunning() {
        // The controller is kept so Main can be torn down while Begin is showing.
        ActivityController<MainController> main =
                Robolectric.buildActivity(MainController.class, new Intent(app(), MainController.class)).setup();
        main.get().findViewById(R.id.main_button_start).performClick();
        click(latestDialog(), R.id.alertdialog_button_negative);
        BeginController begin = follow(BeginController.class);
        // Destroying Main while its intro is still running must not affect the countdown started
        // in Begin.
        main.pause().stop().destroy();
        idle(1500);
        Intent session = begin.getIntent();
        // The expected remaining time is startTime + duration − now, read from Begin's own intent.
        BeginTest.assertLeft(begin, session.getLongExtra("startTime", 0) + session.getLongExtra("duration", 0)
                - System.currentTimeMillis());
    }

    @Test
    public void aWonSessionEndsWithOneMoreFlower() {
        playSession(true);
        // Winning adds to the one flower set in setUp, 1 → 2.
        assertEquals(2, prefs().getInt("flower_number", -1));
    }

    @Test
    public void aLostSessionEndsWithNoFlowers() {
        playSession(false);
        // Losing clears it, 1 → 0.
        assertEquals(0, prefs().getInt("flower_number", -1));
    }
}
