/*
 * Runs the main screen where the user sets a session length, may trade saved red flowers for bonus
 * time, and launches the timed session in BeginController. onCreate reads extras from a finished
 * session to show a win or lose dialog and update the flower count in the "test" preferences, then
 * loads theme sounds and finishes view setup in a posted task. The duration field is shared by the
 * picker dialog, the start check and start(), and is stored under "duration". Menu icon ids are
 * chosen in onCreate and applied in onPrepareOptionsMenu after invalidateOptionsMenu.
 */
package hci.five.eyeguardian.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
import hci.five.eyeguardian.model.service.SoundPlayer;
import hci.five.eyeguardian.view.CustomTimePicker;
import hci.five.eyeguardian.view.MainView;

import java.io.IOException;
import java.util.HashMap;

public class MainController extends BaseController implements
        View.OnClickListener {
    /**
     * Minimum session length in milliseconds, 60000 ms being one minute; the start button and the
     * picker's confirm button both compare duration against it.
     */
    private long leastTime = 60000L;// 最短1分钟

    /**
     * Wall-clock time taken in start() and sent to BeginController; nothing else reads it.
     */
    private long startTime;
    /**
     * Session length in milliseconds, read from preferences at the end of onCreate and replaced by
     * each picker confirmation.
     */
    private long duration;
    /**
     * Extra milliseconds bought with flowers, reset to 0 in every onCreate and set only when the
     * bonus offer is accepted.
     */
    private long bonusTime;
    /**
     * Drawable ids for the two menu icons, changed in onCreate and applied by
     * onPrepareOptionsMenu.
     */
    private int iconResourceIndex = R.drawable.statistics_normal;
    private int flowerResourceIndex = R.drawable.flower_red_icon;
    private MainView mainView;
    // 设置时间，开始，闹钟，设置声音
    private SoundPlayer soundPlayer;
    /**
     * Opened in loadResource from theme audio paths and closed in releaseResource.
     */
    private AssetFileDescriptor pushSoundAssetFileDescriptor;
    private AssetFileDescriptor alertSoundAssetFileDescriptor;
    private AssetFileDescriptor startSoundAssetFileDescriptor;
    // 设置用户时间

    private CustomTimePicker timePicker;

    /**
     * Kept as fields so their anonymous button listeners can dismiss them.
     */
    private AlertDialog quitDialog;
    private AlertDialog redFlowerDialog;
    private AlertDialog useBonusDialog;
    private AlertDialog resultDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 判断之前是否游戏失败
        // 如果fromEnd为true，获取isWin判断结果
        MyApplication.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);

        // fromEnd is true only when arriving from a finished session; a missing isWin extra counts
        // as a win.
        if (this.getIntent().getBooleanExtra("fromEnd", false)) {
            boolean isWin = this.getIntent().getBooleanExtra("isWin", true);
            if (isWin) {
                flowerResourceIndex = R.drawable.flower_red_icon;
                showResultDialog(this.getResources().getString(R.string.win_msg), R.drawable.flower_red_small);
                SharedPreferences preference = getSharedPreferences("test",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                // A win adds one flower to the stored count, so 2 becomes 3.
                editor.putInt("flower_number",
                        preference.getInt("flower_number", 0) + 1);
                editor.commit();
            } else {
                flowerResourceIndex = R.drawable.flower_gray_icon;
                showResultDialog(this.getResources().getString(R.string.lose_msg), R.drawable.flower_gray);
                SharedPreferences preference = getSharedPreferences("test",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                // A loss wipes every stored flower, not just one.
                editor.putInt("flower_number", 0);
                editor.commit();

            }
            // Makes the menu be prepared again so the flower icon shows the session result.
            this.invalidateOptionsMenu();
        } else {
            DataAccessHelper dataAccessHelper = new DataAccessHelper(this);
            // With no stored records both menu icons switch to statistics_none.
            if (dataAccessHelper.getRecordCount() == 0) {
                iconResourceIndex = R.drawable.statistics_none;
                flowerResourceIndex = R.drawable.statistics_none;
            }
            dataAccessHelper.close();
        }


        soundPlayer = new SoundPlayer();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // 声音根据主题资源获取
        loadResource();

        mainView = (MainView) findViewById(R.id.main_view);
        mainView.setDisplayMetrics(metrics);
        mainView.post(new Runnable() {
            @Override
            public void run() {
                mainView.initialData();
                mainView.setListener(MainController.this);
                mainView.startAnimation();
                mainView.setTimeText(duration);
            }
        });

        SharedPreferences preference = getSharedPreferences("test",
                Context.MODE_PRIVATE);
        // The theme's set_time_hint is shown once, then the flag is written false so later
        // launches skip it.
        boolean isFirstStart = preference.getBoolean("isFirstStart", true);
        if (isFirstStart) {
            String hintStr = ThemeResourcePackage.getInstance().getStringResourceMap().get("set_time_hint");
            showResultDialog(hintStr, R.drawable.icon_dialog);
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean("isFirstStart", false);
            editor.commit();
        }
        // Without a stored value the default is 20 * 60 * 1000 = 1,200,000 ms, twenty minutes.
        duration = preference.getLong("duration", 20 * 60 * 1000);
        bonusTime = 0;
        this.invalidateOptionsMenu();
    }

    @Override
    public void onClick(View v) {
        // 跳转到BeginController界面
        if (v.getId() == R.id.main_button_settime) {
            soundPlayer.play(pushSoundAssetFileDescriptor, 0);
            showPickTimeDialog();
        } else if (v.getId() == R.id.main_button_start) {
            // A long enough duration goes on to the flower offer; a shorter one plays the alert
            // sound, reopens the picker and shows a toast.
            if (duration >= leastTime)
                showDialogToUseFlower();
            else {
                soundPlayer.play(alertSoundAssetFileDescriptor, 0);
                showPickTimeDialog();
                Toast.makeText(this, "至少10分钟吧", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showPickTimeDialog() {
        // 创建AlertDialog的构造器的对象：
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The custom layout is set after show(), replacing the content the AlertDialog installs
        // when it is first shown, and the picker is looked up in it afterwards.
        alertDialog.setContentView(R.layout.layout_custom_timepicker);
        timePicker = (CustomTimePicker) alertDialog
                .findViewById(R.id.custom_time_picker);
        timePicker.initView();
        // 设置时间
        timePicker.setDefaultTime(duration);
        timePicker.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // duration takes the picked value even when it is too short; only a valid value is
                // shown on the view and written to preferences.
                duration = timePicker.getPickedTime();
                if (duration >= leastTime) {
                    mainView.setTimeText(duration);
                    SharedPreferences preference = getSharedPreferences("test",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preference.edit();
                    editor.putLong("duration", duration);
                    editor.commit();
                } else {

                    soundPlayer.play(alertSoundAssetFileDescriptor, 0);
                    // A too-short pick opens a fresh picker; the current dialog is dismissed below
                    // in both branches.
                    showPickTimeDialog();
                    Toast.makeText(MainController.this, "至少10分钟吧",
                            Toast.LENGTH_SHORT).show();
                }
                alertDialog.dismiss();
            }
        });
    }

    // 询问是否使用小红花增加时间
    private void showDialogToUseFlower() {

        SharedPreferences preference = getSharedPreferences("test",
                Context.MODE_PRIVATE);
        // Final so the bonus listener can read the count that was shown in the message.
        final int flowerNumber = preference.getInt("flower_number", 0);
        // With no flowers the offer is skipped and the session starts at once.
        if (flowerNumber > 0) {
            useBonusDialog = new AlertDialog.Builder(this).create();
            useBonusDialog.show();
            // Clearing FLAG_ALT_FOCUSABLE_IM lets the custom dialog content work with the input
            // method.
            useBonusDialog.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            useBonusDialog.setContentView(R.layout.layout_alertdialog);

            ImageView icon = (ImageView) useBonusDialog
                    .findViewById(R.id.alertdialog_imageview_icon);
            icon.setImageResource(R.drawable.flower_red_small);

            TextView title = (TextView) useBonusDialog
                    .findViewById(R.id.alertdialog_textview_title);
            title.setText("时间奖励");

            TextView message = (TextView) useBonusDialog
                    .findViewById(R.id.alertdialog_textview_message);
            // Each flower is worth five minutes, so 4 flowers offer 20 minutes.
            message.setText("你拥有" + flowerNumber + "个小红花,是否使用它来增加"
                    + flowerNumber * 5 + "分钟的游戏时间?");

            Button button_positive = (Button) useBonusDialog
                    .findViewById(R.id.alertdialog_button_positive);
            button_positive.setText(getString(R.string.btn_accept));
            Button button_negative = (Button) useBonusDialog
                    .findViewById(R.id.alertdialog_button_negative);
            button_negative.setText(getString(R.string.btn_reject));
            button_positive.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Computed in int and then widened to long: 2 flowers give 2 * 5 * 60 * 1000 =
                    // 600,000 ms, and counts up to 7158 stay within int range.
                    bonusTime = flowerNumber * 5 * 60 * 1000;
                    SharedPreferences preference = getSharedPreferences(
                            "test", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preference.edit();
                    // Accepting spends all flowers at once; declining leaves the stored count
                    // unchanged.
                    editor.putInt("flower_number", 0);
                    editor.commit();
                    start();
                    useBonusDialog.dismiss();
                }
            });
            button_negative.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    start();
                    useBonusDialog.dismiss();
                }
            });
        } else
            start();

    }


    /**
     * Plays the start sound and hands startTime, duration, bonusTime and fromNotification false to
     * BeginController, with bonusTime 0 unless the offer was just accepted.
     */
    public void start() {
        soundPlayer.play(startSoundAssetFileDescriptor, 0);
        Intent intent = new Intent(MainController.this,
                BeginController.class);
        startTime = System.currentTimeMillis();
        intent.putExtra("startTime", startTime);
        intent.putExtra("duration", duration);
        intent.putExtra("bonusTime", bonusTime);
        intent.putExtra("fromNotification", false);
        startActivity(intent);
        MyApplication.getInstance().removeActivity(this);
    }


    /**
     * Back asks through the quit dialog instead of leaving the screen directly.
     */
    @Override
    public void onBackPressed() {
        showQuitDialog();
    }

    /**
     * One-button dialog used for session results and the first-run hint; the listener reads the
     * resultDialog field when clicked.
     */
    public void showResultDialog(String msg,int ico_resource) {
        resultDialog = new AlertDialog.Builder(this).create();
        resultDialog.show();
        resultDialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        resultDialog.setContentView(R.layout.layout_alertdialog_onebtn);

        ImageView icon = (ImageView) resultDialog
                .findViewById(R.id.alertdialog_imageview_icon);
        icon.setImageResource(ico_resource);

        TextView title = (TextView) resultDialog
                .findViewById(R.id.alertdialog_textview_title);
         title.setText("提醒");

        TextView message = (TextView) resultDialog
                .findViewById(R.id.alertdialog_textview_message);
        message.setText(msg);

        Button button_positive = (Button) resultDialog
                .findViewById(R.id.alertdialog_button_positive);
        button_positive.setText(getString(R.string.btn_get));

        button_positive.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                resultDialog.dismiss();
            }
        });
    }

    /**
     * Three-button dialog: confirm exits the application, the middle button opens HomeController
     * to change theme, and cancel only closes.
     */
    public void showQuitDialog() {
        quitDialog = new AlertDialog.Builder(this).create();
        quitDialog.show();
        quitDialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        quitDialog.setContentView(R.layout.layout_alertdialog_nomsg_threebtn);

        ImageView icon = (ImageView) quitDialog
                .findViewById(R.id.alertdialog_imageview_icon);
        icon.setImageResource(R.drawable.icon);

        TextView title = (TextView) quitDialog
                .findViewById(R.id.alertdialog_textview_title);
        title.setText(R.string.tip_leave_fight_activity);

        Button button_positive = (Button) quitDialog
                .findViewById(R.id.alertdialog_button_positive);
        button_positive.setText(getString(R.string.btn_confirm));
        Button button_middle = (Button) quitDialog
                .findViewById(R.id.alertdialog_button_middle);
        button_middle.setText(getString(R.string.btn_theme));
        Button button_negative = (Button) quitDialog
                .findViewById(R.id.alertdialog_button_negative);
        button_negative.setText(getString(R.string.btn_cancle));

        button_positive.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MyApplication.getInstance().exit();
                quitDialog.dismiss();
            }
        });
        button_middle.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens theme selection and removes this activity from MyApplication's list.
                Intent intent = new Intent(MainController.this,
                        HomeController.class);
                startActivity(intent);
                MyApplication.getInstance().removeActivity(MainController.this);
                quitDialog.dismiss();
            }
        });
        button_negative.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                quitDialog.dismiss();
            }
        });
    }

    /**
     * Looks up the button_push, alert and start entries in the theme's audio map and opens each as
     * an asset descriptor for SoundPlayer.
     */
    @Override
    public void loadResource() {
        ThemeResourcePackage pckg = ThemeResourcePackage.getInstance();
        HashMap<String, String> audiosResNameToPath = pckg.getAudioResourceMap();
        AssetManager assetManager = this.getAssets();
        pushSoundAssetFileDescriptor = FileDecoder
                .getAudioFromAssetsFile(assetManager,
                        audiosResNameToPath.get("button_push"));
        alertSoundAssetFileDescriptor = FileDecoder
                .getAudioFromAssetsFile(assetManager,
                        audiosResNameToPath.get("alert"));
        startSoundAssetFileDescriptor = FileDecoder
                .getAudioFromAssetsFile(assetManager,
                        audiosResNameToPath.get("start"));
    }

    /**
     * One try covers all three closes, so an IOException stops the remaining closes; the player
     * and view are released either way.
     */
    @Override
    public void releaseResource() {
        try {
            pushSoundAssetFileDescriptor.close();
            alertSoundAssetFileDescriptor.close();
            startSoundAssetFileDescriptor.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        soundPlayer.releaseResource();
        mainView.releaseResource();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_action_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The statistics item opens StatisticsController directly; the flower item shows a dialog
        // explaining the stored flowers.
        if (item.getItemId() == R.id.menu_statistics) {
            Intent intent = new Intent(MainController.this,
                    StatisticsController.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_red_flower) {
            SharedPreferences preference = getSharedPreferences("test",
                    Context.MODE_PRIVATE);
            final int flowerNumber = preference.getInt("flower_number", 0);
            redFlowerDialog = new AlertDialog.Builder(this).create();
            redFlowerDialog.show();
            redFlowerDialog.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            redFlowerDialog.setContentView(R.layout.layout_alertdialog);

            ImageView icon = (ImageView) redFlowerDialog
                    .findViewById(R.id.alertdialog_imageview_icon);
            icon.setImageResource(R.drawable.flower_red_small);

            TextView title = (TextView) redFlowerDialog
                    .findViewById(R.id.alertdialog_textview_title);
            title.setText("小红花是什么");

            TextView message = (TextView) redFlowerDialog
                    .findViewById(R.id.alertdialog_textview_message);
            // Uses the same five-minutes-per-flower rule as the start offer, so 3 flowers read as
            // 15 minutes.
            message.setText("你拥有" + flowerNumber
                    + "个小红花,你可以使用它来在下次增加" + flowerNumber * 5 + "分钟的游戏时间");

            Button button_positive = (Button) redFlowerDialog
                    .findViewById(R.id.alertdialog_button_positive);
            button_positive.setText(getString(R.string.btn_go_to_statis));
            Button button_negative = (Button) redFlowerDialog
                    .findViewById(R.id.alertdialog_button_negative);
            button_negative.setText(getString(R.string.btn_back));
            button_positive.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(MainController.this,
                            StatisticsController.class);
                    startActivity(intent);
                    redFlowerDialog.dismiss();
                }

            });
            button_negative.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    redFlowerDialog.dismiss();
                }
            });
        }
        // Both handled items still return the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the icon ids chosen in onCreate; invalidateOptionsMenu makes this run again after
     * they change.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_statistics);
        item.setIcon(iconResourceIndex);
        item = menu.findItem(R.id.menu_red_flower);
        item.setIcon(flowerResourceIndex);
        return super.onPrepareOptionsMenu(menu);
    }

}
