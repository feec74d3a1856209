/*
 * Runs a foreground countdown for one play session and raises reminders when it ends.
 * onStartCommand reads the start time, duration and bonus time, shows a notification that opens
 * BeginController, and posts a task for whatever time is left. When that task runs, it shows a
 * floating overlay with the help message and plays the theme's alarm. It then replaces the
 * notification with one that opens FightController with the same times, and a minute later it
 * shows a second overlay. Both overlays share the windowManager and linearLayout fields and remove
 * themselves after ten seconds.
 */
package hci.five.eyeguardian.model.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.controller.BeginController;
import hci.five.eyeguardian.controller.FightController;
import hci.five.eyeguardian.model.Constant;
import hci.five.eyeguardian.model.HomeResourceLoader;
import hci.five.eyeguardian.model.ThemeResourcePackage;

import java.io.IOException;
import java.util.HashMap;

/**
 * Listens for clicks on both the overlay body and its close button, and onClick tells them apart
 * by view id.
 */
public class NotificationService extends Service implements View.OnClickListener
{
    private SoundPlayer soundPlayer;
    /**
     * Opened in onCreate from the theme's alarm asset and closed in onDestroy.
     */
    private AssetFileDescriptor alarmAudioAssetFileDescriptor;

    /**
     * Created in the constructor, so posted tasks run on the thread that built the service.
     */
    private Handler handler;
    /**
     * Session times in milliseconds. They are kept between calls and forwarded to FightController
     * from the timer and from overlay taps.
     */
    private long startTime = 0;
    private long duration = 0;
    private long bonusTime = 0;

    /**
     * Rebuilt for each overlay. linearLayout is null while no overlay is attached, and
     * destroyFloatView relies on that.
     */
    private ImageButton closeButton;
    private TextView textView;
    private WindowManager.LayoutParams layoutParams;
    private LinearLayout linearLayout;
    private WindowManager windowManager;

    public NotificationService()
    {
        handler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound, so it returns no binder.
        return null;
    }

    @Override
    public void onCreate()
    {
        System.out.println("NotificationService onCreate");
        super.onCreate();
        // Sets up the alarm descriptor before the sound player exists; the player is needed only
        // when the timer runs.
        loadResource();
        soundPlayer = new SoundPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Missing extras keep the previous field values. The intent is redelivered when the system
        // restarts the service after killing its process, so the session's times come back.
        startTime = intent.getLongExtra("startTime", startTime);
        duration = intent.getLongExtra("duration", duration);
        bonusTime = intent.getLongExtra("bonusTime", bonusTime);

        PendingIntent mainInterface = PendingIntent.getActivity(this, 0,
                new Intent(this, BeginController.class), 0);
        // Goes foreground at once, so a notification is showing while the timer waits.
        switchToFore(mainInterface);

        // Time left is the full allowance minus the time passed since startTime. For example,
        // 1,800,000 plus 300,000 with 600,000 already gone leaves 1,500,000 ms.
        long tempDuration = duration + bonusTime - (System.currentTimeMillis() - startTime);

        // An allowance already spent, as after a late restart, makes the reminder run at once
        // instead of getting a negative delay.
        if (tempDuration < 0) tempDuration = 0;

        // Each start command posts its own timer, and earlier timers are not removed here.
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                createFloatView(Constant.NEED_HELP_FLOAT_VIEW);
                showFloatView();

                // A loop count of 0 plays the alarm once.
                soundPlayer.play(alarmAudioAssetFileDescriptor, 0);

                // Removes the current notification before the fight notification is posted under
                // the same id.
                switchToBack();
                Intent fightController = new Intent(NotificationService.this, FightController.class);
                fightController.putExtra("startTime", startTime);
                fightController.putExtra("duration", duration);
                fightController.putExtra("bonusTime", bonusTime);
                // Uses request code 0, the same as the main interface intent but for a different
                // activity; an earlier session's intent gets this session's times.
                PendingIntent fightInterface = PendingIntent.getActivity(NotificationService.this, 0,
                        fightController, PendingIntent.FLAG_UPDATE_CURRENT);
                switchToFore(fightInterface);
                // show a second reminder a minute later
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        createFloatView(Constant.TOO_LATE_FLOAT_VIEW);
                        showFloatView();
                    }
                }, 1000 * 60);
            }
        }, tempDuration);
        System.out.println("NotificationService onStartCommand");
        return START_REDELIVER_INTENT;
    }

    /**
     * Looks up the theme's "alarm" audio name and opens that asset through FileDecoder.
     */
    public void loadResource()
    {
        ThemeResourcePackage resources = ThemeResourcePackage.getInstance();
        if (resources.getAudioResourceMap() == null)
        {
            // A process restarted by the system has lost the theme, so the saved one is loaded.
            HomeResourceLoader loader = new HomeResourceLoader();
            loader.loadInitialData(getAssets());
            // Falls back to theme id 0 when no choice has been saved.
            loader.setPickedId(getSharedPreferences("test", Context.MODE_PRIVATE).getInt("choiceThemeId", 0));
        }
        HashMap<String, String> soundNameRes = resources.getAudioResourceMap();
        AssetManager assets = this.getAssets();
        this.alarmAudioAssetFileDescriptor = FileDecoder.getAudioFromAssetsFile(assets,
                soundNameRes.get("alarm"));
    }

    /**
     * Uses the fixed id 273, so a later call replaces the shown notification; the pending intent
     * decides which screen a tap opens.
     */
    public void switchToFore(PendingIntent mainInterface)
    {
        Notification notification = new Notification(R.drawable.icon,
                getString(R.string.app_name),
                System.currentTimeMillis());
        notification.setLatestEventInfo(this,
                getString(R.string.app_name),
                "放心玩吧，时间到了就叫你哦",
                mainInterface);

        this.startForeground(273, notification);
    }

    public void switchToBack()
    {
        // The true argument also removes the notification.
        this.stopForeground(true);
    }

    /**
     * Each shown view removes itself after 10 seconds unless it was already removed by a click, a
     * newer reminder or onDestroy.
     */
    public void showFloatView()
    {
        //add the view to the window
        windowManager.addView(linearLayout, layoutParams);

        //destroy it after 10 seconds
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                destroyFloatView();
            }
        }, 1000 * 10);
    }

    @SuppressLint("InflateParams")
    private void createFloatView(int type)
    {
        // Builds a fresh view and parameters on every call, and the fields are overwritten, so an
        // earlier view still attached is removed first.
        destroyFloatView();
        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        // The phone-level window type lets the overlay float above other apps.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input still goes to the app underneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;


        // 设置悬浮窗口长宽数据
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.windowAnimations = android.R.style.Animation_Toast;

        LayoutInflater inflater = LayoutInflater.from(getApplication());
        // Inflated without a parent because addView attaches it to the window.
        linearLayout = (LinearLayout) inflater.inflate(R.layout.layout_float_notification, null);
        closeButton = (ImageButton) linearLayout.findViewById(R.id.notification_close);
        textView = (TextView) linearLayout.findViewById(R.id.float_notification_msgview);

        linearLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        ThemeResourcePackage resources = ThemeResourcePackage.getInstance();
        HashMap<String, String> stringRes = resources.getStringResourceMap();
        // Any other type leaves the layout's default text.
        if (type == Constant.NEED_HELP_FLOAT_VIEW)
        {
            textView.setText(stringRes.get("need_help_msg"));
        }
        else if (type == Constant.TOO_LATE_FLOAT_VIEW)
        {
            textView.setText(stringRes.get("too_late_msg"));
        }

    }

    /**
     * Does nothing when no overlay is attached, so the ten-second timer, a click and onDestroy can
     * call it in any order.
     */
    public void destroyFloatView()
    {
        if (linearLayout != null)
        {
            windowManager.removeView(linearLayout);
            linearLayout = null;
        }
    }

    @Override
    public void onDestroy()
    {
        System.out.println("NotificationService onDestroy");
        // Drops the foreground notification first, then releases the sound and the timers.
        switchToBack();
        try
        {
            alarmAudioAssetFileDescriptor.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        soundPlayer.releaseResource();
        soundPlayer = null;
        // Passing null removes every pending task, including reminders and self-removals, so none
        // of them runs after the service is gone.
        handler.removeCallbacksAndMessages(null);
        destroyFloatView();
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        // The close button stops the whole service, and onDestroy then removes the overlay and any
        // pending reminder.
        if(v.getId() == R.id.notification_close)
        {
            stopSelf();
        }
        else
        {
            // A tap elsewhere on the overlay opens the fight screen with this session's times.
            Intent intent = new Intent(NotificationService.this, FightController.class);
            intent.putExtra("startTime", startTime);
            intent.putExtra("duration", duration);
            intent.putExtra("bonusTime", bonusTime);

            // A service has no activity task of its own, so the new activity needs a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            destroyFloatView();
        }
        }
}
