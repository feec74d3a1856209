/*
 * Runs NotificationService in Robolectric with a session of one minute of play plus one minute of
 * bonus starting now. The tests watch the floating views it adds, through the WindowManager
 * shadow, and the target of its foreground notification. At the two-minute mark a time-up float
 * appears and the notification switches from BeginController to FightController; floats vanish
 * within ten seconds, and a late reminder follows a minute later. Further tests cover a restart
 * with the redelivered intent and a cleared theme singleton, and the float's tap and close
 * buttons.
 */
package hci.five.eyeguardian.model;

import static hci.five.eyeguardian.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.controller.BeginController;
import hci.five.eyeguardian.controller.FightController;
import hci.five.eyeguardian.model.service.NotificationService;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private long start;
    private Intent session;
    private ServiceController<NotificationService> controller;

    @Before
    public void startReminder() {
        loadTheme(0);
        // start is kept so the float's tap intent can be checked for the same startTime.
        start = System.currentTimeMillis();
        session = new Intent(app(), NotificationService.class).putExtra("startTime", start)
                .putExtra("duration", 60000L).putExtra("bonusTime", 60000L);
        // create, then startCommand with flags 0 and start id 1, as a first delivery.
        controller = Robolectric.buildService(NotificationService.class, session).create().startCommand(0, 1);
    }

    /**
     * Views currently attached to the window manager, as tracked by its shadow.
     */
    private static List<View> floats() {
        WindowManager windowManager = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private static String floatText() {
        List<View> views = floats();
        // Reads the message of the most recently added float.
        return ((TextView) views.get(views.size() - 1).findViewById(R.id.float_notification_msgview)).getText().toString();
    }

    private String notificationTarget() {
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // The notification's target is the component of its PendingIntent's saved intent.
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void remindsWhenTimeIsUpAndAgainAMinuteLater() {
        assertEquals(BeginController.class.getName(), notificationTarget());
        // Play ends at 120,000 ms (60,000 duration + 60,000 bonus): nothing is floated at 115 s,
        // and the time-up float shows by 121 s.
        idle(115000);
        assertTrue(floats().isEmpty());

        idle(6000);
        assertEquals("时间到啦！小树苗需要你的帮助，快回来！", floatText());
        assertEquals(FightController.class.getName(), notificationTarget());

        // The float is gone 10 s later; about a minute after time-up, a late reminder appears and
        // is then removed again.
        idle(10000);
        assertTrue(floats().isEmpty());
        idle(50000);
        assertEquals("你来晚了，森林里的小动物们都很着急！", floatText());
        idle(10000);
        assertTrue(floats().isEmpty());
    }

    @Test
    public void restartedInANewProcessItRemindsWithTheRedeliveredTimesInTheSavedTheme() throws Exception {
        controller.destroy();
        // Clearing the private static instance by reflection mimics a new process, so the
        // restarted service must load the theme from choiceThemeId, here 1, instead of reusing
        // theme 0.
        Field theme = ThemeResourcePackage.class.getDeclaredField("instance");
        theme.setAccessible(true);
        theme.set(null, null);
        prefs().edit().putInt("choiceThemeId", 1).commit();
        NotificationService restarted = Robolectric.buildService(NotificationService.class, session).create().get();
        // onStartCommand is called directly with the redelivery flag and must return
        // START_REDELIVER_INTENT, so the system would hand the session intent back after killing
        // the service.
        assertEquals(Service.START_REDELIVER_INTENT, restarted.onStartCommand(session, Service.START_FLAG_REDELIVERY, 2));
        idle(115000);
        assertTrue(floats().isEmpty());
        idle(6000);
        // The time-up text now carries theme 1's wording, and the timing still follows the
        // redelivered startTime.
        assertEquals("时间到啦！小海豚需要你的帮助，快回来！", floatText());
    }

    @Test
    public void tappingTheFloatOpensTheFightAndItsCloseButtonStopsTheService() {
        idle(121000);
        // Tapping the float opens FightController with the session's startTime and bonusTime, and
        // removes the float.
        floats().get(0).performClick();
        Intent fight = shadowOf(app()).getNextStartedActivity();
        assertEquals(FightController.class.getName(), fight.getComponent().getClassName());
        assertEquals(start, fight.getLongExtra("startTime", 0));
        assertEquals(60000L, fight.getLongExtra("bonusTime", 0));
        assertTrue(floats().isEmpty());

        idle(60000);
        // The late reminder's close button stops the service, and destroying it leaves no floats.
        floats().get(0).findViewById(R.id.notification_close).performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertTrue(floats().isEmpty());
    }
}
