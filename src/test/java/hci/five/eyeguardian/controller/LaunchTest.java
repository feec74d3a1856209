/*
 * Checks the splash screen's routing. After a delay it opens theme choice on a fresh install; once
 * a theme is saved and isFirstStart is false, it loads that theme and opens the main screen
 * instead. Back offers to quit.
 */
package hci.five.eyeguardian.controller;

import static hci.five.eyeguardian.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.model.ThemeResourcePackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void freshInstallGoesFromSplashToThemeChoice() {
        SplashController splash = Robolectric.buildActivity(SplashController.class).setup().get();
        // Nothing may start within the first 500 of idle time, so the splash waits before routing;
        // by 2000 in total, Home must have started.
        idle(500);
        assertEquals(null, nextStarted());

        idle(1500);
        assertEquals(HomeController.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void savedThemeIsLoadedAndMainShowsStoredDuration() {
        // Theme id 1 plus isFirstStart false skips theme choice; commit, unlike apply, writes
        // synchronously, so the values are in place before the splash reads them.
        prefs().edit().putInt("choiceThemeId", 1).putBoolean("isFirstStart", false).commit();
        Robolectric.buildActivity(SplashController.class).setup();
        idle(2000);

        Intent next = nextStarted();
        assertEquals(MainController.class.getName(), next.getComponent().getClassName());
        assertEquals("ocean/main_normal.gif",
                ThemeResourcePackage.getInstance().getAnimationResourceMap().get("main_animation_normal"));
        // The Main intent from the splash is replayed into a real MainController; no duration was
        // saved, so it shows 00:20.
        MainController main = start(MainController.class, next);
        idle(100);
        assertEquals("00:20", ((TextView) main.findViewById(R.id.main_textview_time)).getText().toString());
    }

    @Test
    public void backOnSplashOffersToQuit() {
        SplashController splash = Robolectric.buildActivity(SplashController.class).setup().get();
        splash.onBackPressed();
        Dialog prompt = latestDialog();
        assertTrue(prompt.isShowing());

        ((android.app.AlertDialog) prompt).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The positive button of the quit prompt finishes the splash.
        idle(0);
        assertTrue(splash.isFinishing());
    }
}
