package hci.five.eyeguardian.model.service;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's open screens so that a screen handing over can leave, and quitting can close
 * them all.
 */
public class MyApplication {
    /**
     * Lazy creation without locking, so it assumes calls come from a single thread.
     */
    public static MyApplication getInstance() {
        if (instance == null) {
            instance = new MyApplication();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        // A screen added twice is listed twice, because the list does not check for duplicates.
        activityList.add(activity);
    }

    /**
     * Takes the screen off the list and leaves it.
     */
    public void removeActivity(Activity activity) {
        // Only the first listed occurrence is dropped. Activity keeps Object's equals, so the
        // match is by identity.
        activityList.remove(activity);
        activity.finish();
    }

    /**
     * Closes every screen still listed.
     */
    public void exit() {
        // finish only schedules the close, so the whole list is walked before it is emptied.
        for (Activity activity : activityList) {
            activity.finish();
        }
        activityList.clear();
    }

    private MyApplication() {
        // singleton
    }

    /**
     * Strong references, so a listed screen stays reachable until it is removed or exit runs.
     */
    private final List<Activity> activityList = new ArrayList<Activity>();

    private static MyApplication instance;
}
