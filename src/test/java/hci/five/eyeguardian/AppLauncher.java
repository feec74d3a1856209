/*
 * Walks from the splash screen through each screen it hands over to, so the screen a user would
 * land on can be inspected without a device. Each round runs the main looper for three simulated
 * seconds, takes the intent the current screen started, and builds the screen it names with that
 * intent. The walk ends when no intent was started or the intent names no component. The final
 * screen's visible texts are printed by a depth-first walk, and its decor view is drawn into a
 * bitmap that is written out as a PNG.
 */
package hci.five.eyeguardian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hci.five.eyeguardian.controller.SplashController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app on its host, Robolectric: the manifest's launcher activity first, then each
 * activity the app asks for, until one stays. Prints that screen's class and texts and saves it
 * as target/screen.png. Run with: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Reports external storage as mounted for the whole run, before the first screen is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(SplashController.class).setup().get();
        while (true) {
            // Anything posted with a delay of up to three seconds runs here; a screen that hands
            // over later than that counts as the one that stays.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent next = shadowOf(activity).getNextStartedActivity();
            // An implicit intent, such as one to the home screen, has no component and can't be
            // built here, so it also ends the walk.
            if (next == null || next.getComponent() == null) {
                break;
            }
            Class<? extends Activity> screen =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Passing the intent keeps its extras available to the next screen through getIntent.
            activity = Robolectric.buildActivity(screen, next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // createBitmap rejects a zero width or height, so this relies on setup having already laid
        // the window out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and every printed line gets the same two-space indent whatever
        // its depth.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
