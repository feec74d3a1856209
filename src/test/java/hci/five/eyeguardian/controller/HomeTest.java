/*
 * Drives the theme-choice screen through Robolectric. Each test builds a fresh HomeController,
 * then taps a cover in its looping pager, the skip checkbox or Back. It then checks saved
 * preferences, the theme resources loaded into the ThemeResourcePackage singleton, the next
 * started activity and whether the screen finishes. Cover 0 maps to theme id 0 with forest files,
 * and cover 1 to id 1 with ocean files. The last two tests set the MIUI version property and the
 * overlay app-op before opening, because the screen decides at creation whether to ask for the
 * overlay permission.
 */
package hci.five.eyeguardian.controller;

import static hci.five.eyeguardian.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.model.ThemeResourcePackage;
import hci.five.eyeguardian.view.GalleryViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Creates, starts and resumes a new HomeController, then idles briefly before handing it to
     * the test.
     */
    private HomeController open() {
        HomeController home = Robolectric.buildActivity(HomeController.class).setup().get();
        idle(100);
        return home;
    }

    /**
     * Clicks the pager's first child view, which is not necessarily the cover at the current item;
     * the tests learn which theme was chosen from the saved id.
     */
    private static void tapCover(HomeController home) {
        GalleryViewPager pager = home.findViewById(R.id.viewPager);
        pager.getChildAt(0).performClick();
    }

    @Test
    public void tappingTheFirstCoverSavesAndLoadsItsThemeAndOpensTheStory() {
        HomeController home = open();
        tapCover(home);

        // The default of -1 makes a missing save fail rather than pass as theme 0.
        assertEquals(0, prefs().getInt("choiceThemeId", -1));
        assertEquals("forest/story.gif",
                ThemeResourcePackage.getInstance().getAnimationResourceMap().get("story_animation"));
        assertEquals(StoryController.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void bothCoversAreReachableInTheLoopingPager() {
        HomeController home = open();
        GalleryViewPager pager = home.findViewById(R.id.viewPager);
        assertEquals(0, pager.getCurrentItem());
        // Each arrow scroll is followed by idle(1000) before getCurrentItem is read; going right
        // from cover 1 wraps back to 0, which shows the pager loops over its two covers.
        pager.arrowScroll(View.FOCUS_RIGHT);
        idle(1000);
        assertEquals(1, pager.getCurrentItem());
        pager.arrowScroll(View.FOCUS_RIGHT);
        idle(1000);
        assertEquals(0, pager.getCurrentItem());
        // Scrolling left from cover 0 wraps to cover 1, which the tap then saves as id 1 with the
        // ocean story animation.
        pager.arrowScroll(View.FOCUS_LEFT);
        idle(1000);
        tapCover(home);
        assertEquals(1, prefs().getInt("choiceThemeId", -1));
        assertEquals("ocean/story.gif",
                ThemeResourcePackage.getInstance().getAnimationResourceMap().get("story_animation"));
    }

    @Test
    public void checkedSkipBoxIsStoredRestoredAndGoesStraightToMain() {
        HomeController home = open();
        CheckBox box = home.findViewById(R.id.story_checkbox);
        // A click toggles the box and must write isSkip at once, not on leaving the screen.
        box.performClick();
        assertTrue(prefs().getBoolean("isSkip", false));

        // A second HomeController must read isSkip back into the box, and with it set, the cover
        // tap goes to MainController instead of StoryController.
        HomeController again = open();
        CheckBox restored = again.findViewById(R.id.story_checkbox);
        assertTrue(restored.isChecked());
        tapCover(again);
        assertEquals(MainController.class.getName(), nextStarted().getComponent().getClassName());

        // Unchecking must store false; the default of true makes a missing write fail.
        restored.performClick();
        assertFalse(prefs().getBoolean("isSkip", true));
    }

    @Test
    public void backShowsTheQuitDialogWhoseButtonsDismissOrExit() {
        HomeController home = open();
        // Back shows a dialog instead of leaving; its negative button only closes it, while the
        // positive one finishes the activity.
        home.onBackPressed();
        Dialog quit = latestDialog();
        assertEquals(home.getString(R.string.tip_leave_fight_activity), text(quit, R.id.alertdialog_textview_title));
        click(quit, R.id.alertdialog_button_negative);
        assertFalse(quit.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        click(latestDialog(), R.id.alertdialog_button_positive);
        assertTrue(home.isFinishing());
    }

    /**
     * Marks the system-alert-window app-op as ignored for this app's uid and package, so the app
     * reads as lacking overlay permission.
     */
    private static void denyOverlay() {
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                app().getApplicationInfo().uid, app().getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    @Test
    public void miuiV5OrV6WithOverlayDeniedPromptsForThePermission() {
        // The property override makes the device look like MIUI V6 before the controller is
        // created, since the check runs at creation.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V6");
        denyOverlay();
        open();
        Dialog prompt = latestDialog();
        assertTrue(prompt.isShowing());

        ((android.app.AlertDialog) prompt).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // The prompt's negative button, clicked above, leads to MIUI's permission editor,
        // addressed to this package through extra_pkgname.
        idle(0);
        Intent settings = nextStarted();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", settings.getAction());
        assertEquals(app().getPackageName(), settings.getStringExtra("extra_pkgname"));
    }

    @Test
    public void noPromptWithoutMiuiOrWithTheOverlayAllowed() {
        denyOverlay();
        // With the overlay denied, version V7 still gets no prompt, so the check depends on the
        // version string and not only on the permission.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V7");
        open();
        assertNull(latestDialog());

        // V5 with the overlay allowed also gets no prompt.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V5");
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                app().getApplicationInfo().uid, app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        open();
        assertNull(latestDialog());
    }
}
