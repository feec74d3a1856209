/*
 * Shows the win or lose result at the end of a round and plays the matching sound. The "isWin"
 * extra from the previous screen chooses both the view's content and the audio file, and it must
 * be read before loadResource runs. A tap on the end image needs a second tap within four seconds
 * to return to MainController, which also receives the result. Back opens a custom quit dialog
 * that either exits the whole app through MyApplication or just closes itself.
 */
package hci.five.eyeguardian.controller;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.model.ThemeResourcePackage;
import hci.five.eyeguardian.model.service.FileDecoder;
import hci.five.eyeguardian.model.service.MyApplication;
import hci.five.eyeguardian.model.service.SoundPlayer;
import hci.five.eyeguardian.view.EndView;

import java.io.IOException;
import java.util.HashMap;

public class EndController extends BaseController implements View.OnClickListener {

    /**
     * Created in onCreate; releaseResource releases it and sets the field to null, so nothing may
     * play after release.
     */
    private SoundPlayer soundPlayer;
    /**
     * One descriptor for either the win or the lose sound. loadResource opens it and
     * releaseResource closes it.
     */
    private AssetFileDescriptor soundAssetFileDescriptor;
    private AlertDialog quitAlertDialog;

    private EndView endView;
    private Boolean isWin;
    /**
     * Time of the last tap that showed the "tap again" toast. Zero means no tap yet.
     */
    private long lastTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity registers with MyApplication before anything else, so that removeActivity
        // and exit can reach it later.
        MyApplication.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_end);

        soundPlayer = new SoundPlayer();

        // With lastTime at 0, the first tap always shows the toast, because the current time minus
        // 0 is far above 4000.
        lastTime = 0;
        // If the extra is missing, the screen shows a win.
        isWin = getIntent().getBooleanExtra("isWin", true);

        endView = (EndView) findViewById(R.id.end_view);
        endView.initialData(isWin);
        endView.setListener(this);
        endView.startAnimation();

        // Must follow the read of isWin, because loadResource uses it to choose the "win" or
        // "lose" audio key.
        loadResource();
        soundPlayer.play(soundAssetFileDescriptor, 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.end_imageview) {
            // A second tap within four seconds goes back home
            if (System.currentTimeMillis() - lastTime > 4000) {
                lastTime = System.currentTimeMillis();
                Toast.makeText(EndController.this, "再按一次回家", Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(EndController.this, MainController.class);
                // MainController gets both the "fromEnd" flag and the result, so it can tell it
                // was reached from this screen.
                intent.putExtra("fromEnd", true);
                intent.putExtra("isWin", isWin);
                startActivity(intent);
                // This activity is removed through MyApplication instead of finish(), so the app's
                // activity list stays in step.
                MyApplication.getInstance().removeActivity(EndController.this);
            }
        }
    }

    @Override
    public void loadResource() {
        ThemeResourcePackage themeResourcePackage = ThemeResourcePackage.getInstance();
        HashMap<String, String> audioResourceMap = themeResourcePackage.getAudioResourceMap();

        AssetManager assetManager = getAssets();
        // The theme's audio map gives the asset path. The key is "win" or "lose", depending on the
        // round result.
        String audioPath = isWin ? audioResourceMap.get("win") : audioResourceMap.get("lose");

        soundAssetFileDescriptor = FileDecoder.getAudioFromAssetsFile(assetManager, audioPath);
    }

    @Override
    public void releaseResource() {
        try {
            // An IOException on close is only printed, and the player and view are still released
            // after it.
            soundAssetFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        soundPlayer.releaseResource();
        soundPlayer = null;
        endView.releaseResource();
    }

    @Override
    public void onBackPressed() {
        leaveApp();
    }

    public void leaveApp() {
        // The dialog is shown before its content is replaced with the custom layout. The
        // findViewById calls below look up buttons in that layout.
        quitAlertDialog = new AlertDialog.Builder(EndController.this).create();
        quitAlertDialog.show();
        // Clearing FLAG_ALT_FOCUSABLE_IM changes how the dialog window interacts with the soft
        // input method.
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
                        // Exits through MyApplication, which closes the activities it has
                        // registered, and then dismisses the dialog.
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
}
