/*
 * Runs the last, one-minute stage of a session. On entry it stops NotificationService, saves the
 * finished session length in minutes, and plays a warning sound. A java.util.Timer ticks once a
 * second, and each tick is passed to a main-thread Handler. The Handler refreshes the countdown in
 * FightView and declares a loss once 60000 ms have passed since the stage began. Pressing the
 * punch button stops the countdown and plays the win animation, while a timeout plays the lose
 * animation. Either animation ends in onAnimationCompleted, which opens EndController with isWin.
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

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.model.StaticClass;
import hci.five.eyeguardian.model.ThemeResourcePackage;
import hci.five.eyeguardian.model.service.DataAccessHelper;
import hci.five.eyeguardian.model.service.FileDecoder;
import hci.five.eyeguardian.model.service.MyApplication;
import hci.five.eyeguardian.model.service.NotificationService;
import hci.five.eyeguardian.model.service.SoundPlayer;
import hci.five.eyeguardian.view.FightView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.AnimationListener;

public class FightController extends BaseController implements View.OnClickListener, AnimationListener {

    private SoundPlayer soundPlayer;
    private AssetFileDescriptor helpSoundAssetFileDescriptor;
    private AssetFileDescriptor failSoundAssetFileDescriptor;
    private AssetFileDescriptor dangerousSoundAssetFileDescriptor;
    private AssetFileDescriptor thunderSoundAssetFileDescriptor;

    private AlertDialog quitAlertDialog;
    private FightView fightView;
    /**
     * Starts as true and is set to false only by a timeout in secondStageHandler. The punch button
     * leaves it true.
     */
    private Boolean isWin = true;
    /**
     * After onCreate, holds the moment this stage begins: the incoming start time plus the session
     * duration plus the bonus time.
     */
    private long startTime;
    /**
     * Holds two values in turn: first the incoming session length (used for the usage record),
     * then the 60000 ms length of this stage.
     */
    private long duration;
    private long bonusTime;
    private Timer secondStageTimer;
    @SuppressLint("HandlerLeak")
    private Handler secondStageHandler = new Handler() {
        public void handleMessage(Message msg) {
            long currentTime = fightView.updateDurationTextView();
            if (currentTime - startTime >= duration) {
                isWin = false;
                // Cancelling here stops any further ticks from reaching the loss check.
                secondStageTimer.cancel();
                FightController.this.finishTime();
            }
        }
    };
    private TimerTask secondStageTimerTask = new TimerTask() {
        public void run() {
            // The timer thread must not touch views, so it only posts an empty message for the
            // handler.
            Message message = new Message();
            secondStageHandler.sendMessage(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyApplication.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fight);

        // The flag is set before the service is stopped.
        StaticClass.alreadyLeave = true;
        Intent it = new Intent(this, NotificationService.class);
        stopService(it);

        // Loads the descriptors before the player is created and the "dangerous" sound starts,
        // since play needs that descriptor.
        loadResource();
        soundPlayer = new SoundPlayer();
        soundPlayer.play(dangerousSoundAssetFileDescriptor, 0);

        startTime = getIntent().getLongExtra("startTime", 0);
        duration = getIntent().getLongExtra("duration", 0);
        bonusTime = getIntent().getLongExtra("bonusTime", 0);
        // Example: a start of 1000, a duration of 1500000 and a bonus of 300000 give a stage start
        // of 1801000.
        startTime += duration + bonusTime;
        DataAccessHelper dataAccessHelper = new DataAccessHelper(this);
        // Must run before duration is overwritten below. Integer division truncates, so 1559999 ms
        // is stored as 25 minutes.
        dataAccessHelper.saveUsageRecord((int) (duration / 60000));
        dataAccessHelper.close();
        duration = 60000;
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Changes the same DisplayMetrics object that is passed to fightView, so the view gets the
        // height without the status bar.
        calculateSize(metric);

        fightView = (FightView) findViewById(R.id.fight_view);
        fightView.initTimeParam(startTime, duration);
        fightView.setDisplayMetrics(metric);

        // Runs after the view has been laid out and attached. Only then is the data loaded, the
        // listener set, and the countdown started.
        fightView.post(new Runnable() {

            @Override
            public void run() {
                fightView.initialData();
                fightView.setListener(FightController.this);
                fightView.startAnimation();

                // The timer begins only here, so no tick can reach fightView before initialData
                // has run.
                beginTime();
            }
        });

    }

    // Subtracts the status bar height from the usable screen height
    private void calculateSize(DisplayMetrics metric) {
        Rect frame = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the visible display frame is taken as the status bar height.
        int statusBarHeight = frame.top;
        metric.heightPixels -= statusBarHeight;
    }

    @Override
    protected void onDestroy() {
        // A screen that the system destroys stops its countdown and drops the ticks already
        // queued, so none reaches the released view.
        if (secondStageTimer != null) {
            secondStageTimer.cancel();
        }
        secondStageHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        leaveApp();
    }

    public void leaveApp() {
        quitAlertDialog = new AlertDialog.Builder(FightController.this).create();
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

        ((Button) quitAlertDialog.findViewById(R.id.alertdialog_button_positive))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Cancels the countdown and clears the field before exiting, so no tick
                        // fires the loss path while the app closes.
                        secondStageTimer.cancel();
                        secondStageTimer = null;
                        MyApplication.getInstance().exit();
                        quitAlertDialog.dismiss();
                    }
                });
        ((Button) quitAlertDialog.findViewById(R.id.alertdialog_button_negative))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        quitAlertDialog.dismiss();
                    }
                });

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fight_button_punch) {
            // Stops the countdown, so a later timeout can no longer set isWin to false.
            secondStageTimer.cancel();
            // Both sounds are started back to back from the same player.
            soundPlayer.play(helpSoundAssetFileDescriptor, 0);
            soundPlayer.play(thunderSoundAssetFileDescriptor, 0);
            fightView.playWinAnimation();
        }
    }

    public void beginTime() {
        secondStageTimer = new Timer();
        // The first run has no delay, so the countdown text updates at once and then every 1000
        // ms.
        secondStageTimer.schedule(secondStageTimerTask, 0, 1000);
    }

    public void finishTime() {
        // When called from the handler, the timer is already cancelled. Timer.cancel does nothing
        // on a second call.
        secondStageTimer.cancel();
        soundPlayer.play(failSoundAssetFileDescriptor, 0);
        fightView.playLoseAnimation();
    }

    public void showEndView() {
        Intent intent = new Intent(FightController.this, EndController.class);
        intent.putExtra("isWin", isWin);
        startActivity(intent);
        // The service is stopped again when leaving for the end screen, as it was in onCreate.
        Intent it = new Intent(this, NotificationService.class);
        stopService(it);
        MyApplication.getInstance().removeActivity(FightController.this);
    }

    @Override
    public void loadResource() {
        ThemeResourcePackage themeResourcePackage = ThemeResourcePackage.getInstance();
        HashMap<String, String> audioResourceMap = themeResourcePackage.getAudioResourceMap();

        AssetManager assetManager = getAssets();
        // Four sounds are looked up in the theme's audio map under the keys "help", "fail",
        // "dangerous" and "thunder".
        helpSoundAssetFileDescriptor = FileDecoder.getAudioFromAssetsFile(assetManager, audioResourceMap.get("help"));
        failSoundAssetFileDescriptor = FileDecoder.getAudioFromAssetsFile(assetManager, audioResourceMap.get("fail"));
        dangerousSoundAssetFileDescriptor = FileDecoder.getAudioFromAssetsFile(assetManager, audioResourceMap.get("dangerous"));
        thunderSoundAssetFileDescriptor = FileDecoder.getAudioFromAssetsFile(assetManager, audioResourceMap.get("thunder"));
    }

    @Override
    public void releaseResource() {
        try {
            helpSoundAssetFileDescriptor.close();
            failSoundAssetFileDescriptor.close();
            dangerousSoundAssetFileDescriptor.close();
            thunderSoundAssetFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        soundPlayer.releaseResource();
        fightView.releaseResource();
        // Drops any tick messages still queued, so none runs against the released view.
        secondStageHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onAnimationCompleted() {
        // Called when either the win or the lose animation finishes. isWin chooses the final frame
        // and is passed on to EndController.
        fightView.stopAnimation(isWin);
        showEndView();
    }
}
