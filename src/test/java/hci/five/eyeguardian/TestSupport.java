package hci.five.eyeguardian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import hci.five.eyeguardian.model.HomeResourceLoader;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: the theme, the preferences, the main looper and the started screens. */
public final class TestSupport {
    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Loads theme 0 (forest, with an intro animation) or 1 (ocean, without), as the app does. */
    public static void loadTheme(int themeId) {
        HomeResourceLoader loader = new HomeResourceLoader();
        // The themes are read from the assets before one is picked.
        loader.loadInitialData(app().getAssets());
        loader.setPickedId(themeId);
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("test", Context.MODE_PRIVATE);
    }

    public static void idle(long millis) {
        // Runs main-looper tasks due within millis and moves the clock forward; 0 runs only the
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static Intent nextStarted() {
        // Takes the oldest started intent off the queue, so each one is seen once; null when none
        // is left.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Starts the screen the intent names, as the system would. */
    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup runs create, start and resume, so the screen is ready when returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String text(Dialog dialog, int id) {
        // The id must name a TextView inside the dialog.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    public static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Runs what the click posted before the caller asserts.
        idle(0);
    }
}
