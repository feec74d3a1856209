/*
 * Runs the countdown screen between the main and fight screens. onCreate waits until the view is
 * attached, then reads startTime, duration and bonusTime from the launching intent and starts a
 * one-second Timer. Each tick posts a message to a handler on the UI thread, which refreshes the
 * view and, once duration plus bonusTime has elapsed since startTime, starts FightController with
 * the same three extras. While the screen is paused for any reason but the back action,
 * NotificationService is started with those extras and is stopped again on resume. The back action
 * records the elapsed minutes and returns to MainController; a confirmation dialog comes first
 * when bonusTime is positive.
 */
package hci.five.eyeguardian.controller;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.model.ThemeResourcePackage;
import hci.five.eyeguardian.model.service.DataAccessHelper;
import hci.five.eyeguardian.model.service.FileDecoder;
import hci.five.eyeguardian.model.service.MyApplication;
import hci.five.eyeguardian.model.service.NotificationService;
import hci.five.eyeguardian.model.service.SoundPlayer;
import hci.five.eyeguardian.view.BeginView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/*
 * This activity is transition activity between MainController activity and FightController activity
 *
 * */
public class BeginController extends BaseController implements View.OnClickListener {
    private BeginView beginView;
    /**
     * Stays null until the posted initialization in onCreate calls startFirstStage.
     */
    private Timer firstStageTimer;
    private long startTime; // The countdown starting time
    /**
     * Milliseconds, like startTime and bonusTime: handleBackEvent compares it with
     * currentTimeMillis differences and divides by 60,000 to get minutes.
     */
    private long duration;
    /**
     * Extra milliseconds added after duration before the hand-off; a positive value makes the back
     * button ask for confirmation first.
     */
    private long bonusTime;
    /**
     * Set by handleBackEvent before this screen pauses, so onPause does not start
     * NotificationService.
     */
    private boolean isBack = false; // Whether back button has been clicked

    private AlertDialog backAlertDialog;
    private AlertDialog quitAlertDialog;

    private AssetFileDescriptor playSoundAssetFileDescriptor;

    private SoundPlayer soundPlayer;

    /**
     * Offset passed to initTimeParam, raised by one minute (60,000 ms) on each tick until it
     * passes bonusTime.
     */
    private long tempMinute = 0L;

    /*
     * Handler that receives a message every tick: it updates the remaining time
     * text and switches to FightController once the time has run out.
     * */
    @SuppressLint("HandlerLeak")
    private Handler firstStageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // With bonusTime 120,000, the first three ticks pass 0, 60,000 and 120,000, and later
            // ticks skip this block.
            if (tempMinute <= bonusTime) {
                beginView.initTimeParam(startTime, duration, tempMinute);
                tempMinute += 60000;
            }
            long currentTime = beginView.updateDurationTextView();
            // The value returned is compared against startTime, so it is a clock time; with
            // duration 1,500,000 and bonusTime 60,000, the hand-off happens once it passes
            // startTime plus 1,560,000, after 26 minutes.
            long remainTime = duration + bonusTime - (currentTime - startTime);
            // Once negative, the timer is cancelled and the ticks already queued are dropped, so
            // FightController is started only once.
            if (remainTime < 0) {
                Intent intent = new Intent(BeginController.this,
                        FightController.class);
                intent.putExtra("startTime", startTime);
                intent.putExtra("duration", duration);
                intent.putExtra("bonusTime", bonusTime);
                startActivity(intent);
                firstStageTimer.cancel();
                removeCallbacksAndMessages(null);
                MyApplication.getInstance().removeActivity(BeginController.this);
            }
        }
    };

    // Timertask used to send message
    private TimerTask firstStageTimerTask = new TimerTask() {
        @Override
        public void run() {
            // The task runs on the Timer's own thread, so it only sends an empty message; all view
            // work happens in the handler.
            Message msg = new Message();
            firstStageHandler.sendMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyApplication.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_begin);

        // Get screen resolution information
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Shrinks heightPixels by the status bar height before the view receives the metrics.
        calculateSize(displayMetrics);

        soundPlayer = new SoundPlayer();

        beginView = (BeginView) findViewById(R.id.begin_view);
        beginView.setDisplayMetrics(displayMetrics);
        // The runnable runs after the view is attached. Until it does, the three timing values
        // stay zero and no timer exists; missing extras also default to zero.
        beginView.post(new Runnable() {
            public void run() {
                beginView.initialData();
                beginView.setListener(BeginController.this);
                beginView.startAnimation();
                bonusTime = getIntent().getLongExtra("bonusTime", 0L);

                startTime = getIntent().getLongExtra("startTime", 0L);
                duration = getIntent().getLongExtra("duration", 0L);
                beginView.initTimeParam(startTime, duration, 0L);
                startFirstStage();
            }
        });

        loadResource();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.begin_button_play) {
            // calling sound-players play() method will cause our sound player
            // to
            // execute the play action

            soundPlayer.play(playSoundAssetFileDescriptor, 0);

            // Goes to the home screen, which pauses this screen with isBack still false, so
            // onPause starts NotificationService.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            Toast.makeText(
                    BeginController.this,
                    ThemeResourcePackage.getInstance()
                            .getStringResourceMap().get("go_to_play_toast"),
                    Toast.LENGTH_LONG).show();
        } else if (v.getId() == R.id.begin_button_back) {
            if (bonusTime > 0) {

                // Initialize alertDialog and set its properties
                backAlertDialog = new AlertDialog.Builder(this).create();

                // show() comes first so the dialog builds its window; the layout set afterwards
                // replaces the default AlertDialog content.
                backAlertDialog.show();
                backAlertDialog.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                backAlertDialog.setContentView(R.layout.layout_alertdialog);
                ((ImageView) backAlertDialog
                        .findViewById(R.id.alertdialog_imageview_icon))
                        .setImageResource(R.drawable.flower_red_small);
                ((TextView) backAlertDialog
                        .findViewById(R.id.alertdialog_textview_title))
                        .setText("提示");
                ((TextView) backAlertDialog
                        .findViewById(R.id.alertdialog_textview_message))
                        .setText("你已使用了小红花，如果返回将不再返还小红花，你确定停止计时并返回?");
                ((Button) backAlertDialog
                        .findViewById(R.id.alertdialog_button_positive))
                        .setText(getString(R.string.btn_confirm));
                ((Button) backAlertDialog
                        .findViewById(R.id.alertdialog_button_negative))
                        .setText(getString(R.string.btn_cancle));
                ((Button) backAlertDialog
                        .findViewById(R.id.alertdialog_button_positive))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                handleBackEvent();
                                backAlertDialog.dismiss();
                            }
                        });
                ((Button) backAlertDialog
                        .findViewById(R.id.alertdialog_button_negative))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                backAlertDialog.dismiss();
                            }
                        });
            } else {
                // User presses back button, then app middle-activity simply
                // returns
                // to the previous activity
                handleBackEvent();
            }
        }
    }

    public void handleBackEvent() {
        DataAccessHelper databaseHelper = new DataAccessHelper(BeginController.this);
        // Elapsed time is capped at duration, so bonus time is never recorded. Minutes are
        // truncated: 479,000 ms stores 7.
        long temp = System.currentTimeMillis() - startTime;
        if (temp >= duration) {
            temp = duration;
        }
        databaseHelper.updateUsageRecord((int) (temp / (60 * 1000)));
        databaseHelper.close();
        // Stops the ticks so the handler cannot start FightController after the user has left.
        firstStageTimer.cancel();
        Intent intent = new Intent(
                BeginController.this,
                MainController.class);
        startActivity(intent);
        // Set in the same call as startActivity, before the system pauses this screen, so onPause
        // sees it.
        isBack = true;
        MyApplication.getInstance().removeActivity(BeginController.this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop gif animation
        beginView.stopAnimation();
        // Unless the screen is leaving via back, the countdown is handed to NotificationService
        // with the same timing values.
        if (!isBack) {
            switchToBackground();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Start gif animation
        beginView.post(new Runnable() {
            public void run() {
                beginView.startAnimation();
            }
        });
        // The visible screen shows the countdown itself again, so the background service is
        // stopped.
        Intent intent = new Intent(BeginController.this,
                NotificationService.class);
        stopService(intent);
    }

    @Override
    protected void onDestroy() {
        // A screen that the system destroys stops its own countdown and drops the ticks already
        // queued; a recreated screen starts its own.
        if (firstStageTimer != null) {
            firstStageTimer.cancel();
        }
        firstStageHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // User presses back button, then overlay-activity popups to ask for
        // leaving
        leaveApp();
    }

    @Override
    public void loadResource() {

        ThemeResourcePackage themeResourcePackage = ThemeResourcePackage
                .getInstance();
        HashMap<String, String> audioMap = themeResourcePackage
                .getAudioResourceMap();

        AssetManager assetManager = getAssets();

        // The descriptor stays open for repeated plays and is closed in releaseResource.
        playSoundAssetFileDescriptor = FileDecoder.getAudioFromAssetsFile(
                assetManager, audioMap.get("play"));

    }

    @Override
    public void releaseResource() {

        // Called from BaseController's background task after onDestroy, not on the UI thread.
        try {
            playSoundAssetFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        soundPlayer.releaseResource();
        beginView.releaseResource();
        // Also drops any ticks still queued, repeating what onDestroy does.
        firstStageHandler.removeCallbacksAndMessages(null);

    }

    /**
     * @param displayMetrics
     * @Title: calculateSize
     * @Description:从屏幕高度中减去状态栏高度
     */
    private void calculateSize(DisplayMetrics displayMetrics) {
        Rect rect = new Rect();
        Window win = this.getWindow();
        win.getDecorView().getWindowVisibleDisplayFrame(rect);
        // The visible frame starts below the status bar, so its top equals the bar's height: a top
        // of 48 turns 1920 pixels into 1872.
        int statusBarHeight = rect.top;

        displayMetrics.heightPixels -= statusBarHeight;
    }

    /**
     * @Title: leaveApp
     * @Description:离开Activity事件的处理函数
     */
    public void leaveApp() {
        // Initialize alertDialog and set its properties
        quitAlertDialog = new AlertDialog.Builder(this).create();

        quitAlertDialog.show();
        quitAlertDialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        quitAlertDialog.setContentView(R.layout.layout_alertdialog_nomsg);
        ((ImageView) quitAlertDialog
                .findViewById(R.id.alertdialog_imageview_icon))
                .setImageResource(R.drawable.icon);
        ((TextView) quitAlertDialog
                .findViewById(R.id.alertdialog_textview_title))
                .setText(R.string.tip_leave_fight_activity);
        ((Button) quitAlertDialog
                .findViewById(R.id.alertdialog_button_positive))
                .setText(getString(R.string.btn_confirm));
        ((Button) quitAlertDialog
                .findViewById(R.id.alertdialog_button_negative))
                .setText(getString(R.string.btn_cancle));
        ((Button) quitAlertDialog
                .findViewById(R.id.alertdialog_button_positive))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stops the ticks before MyApplication.exit() is called, so no
                        // FightController is launched while the app is being closed.
                        firstStageTimer.cancel();
                        MyApplication.getInstance().exit();
                        quitAlertDialog.dismiss();
                    }
                });
        ((Button) quitAlertDialog
                .findViewById(R.id.alertdialog_button_negative))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        quitAlertDialog.dismiss();
                    }
                });
    }

    /**
     * @Title: switchToBackground
     * @Description:将该Activity切入后台运行
     */
    public void switchToBackground() {
        Intent intent = new Intent(BeginController.this,
                NotificationService.class);
        intent.putExtra("startTime", startTime);
        intent.putExtra("duration", duration);
        intent.putExtra("bonusTime", bonusTime);
        startService(intent);
    }

    /**
     * @Title: startFirstStage
     * @Description:启动每秒触发一次的计时器
     */
    public void startFirstStage() {
        firstStageTimer = new Timer();
        // The first tick fires at once, then one every 1,000 ms. firstStageTimerTask is a single
        // instance, and a TimerTask can be scheduled only once, so a second call on the same
        // activity throws IllegalStateException.
        firstStageTimer.schedule(firstStageTimerTask, 0, 1000);
    }
}
