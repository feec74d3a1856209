/*
 * Lets the user pick a theme on the home screen. HomeResourceLoader reads the theme cover paths
 * from assets, and an adapter feeds them to a pager inside HomeView. A checkbox, saved as "isSkip"
 * in the "test" SharedPreferences, decides whether a click on any other view opens the story
 * screen or goes straight to MainController. Before leaving, the picked pager index is stored both
 * in the loader and as "choiceThemeId". On start, the screen may ask the user to enable a floating
 * window permission, and Back opens the same quit dialog used on the other screens.
 */
package hci.five.eyeguardian.controller;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.model.HomeResourceLoader;
import hci.five.eyeguardian.model.service.MyApplication;
import hci.five.eyeguardian.model.service.SystemHelper;
import hci.five.eyeguardian.view.HomeView;

public class HomeController extends BaseController implements View.OnClickListener {

    private HomeResourceLoader homeResourceLoader;
    /**
     * Filled by loadResource and handed to the adapter, so loadResource must run before the
     * adapter is created.
     */
    private String[] themeCoverPathList;
    private HomeView homeView;
    private ViewPagerAdapter adapter;
    private AlertDialog quitAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyApplication.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_home);

        loadResource();
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        adapter = new ViewPagerAdapter(HomeController.this, themeCoverPathList);
        homeView = (HomeView) findViewById(R.id.home_view);
        homeView.initialData();
        homeView.setOnClickListener(HomeController.this);
        // The second argument is derived from the screen's horizontal density. Example: an xdpi of
        // 400 gives -(400 × 0.8) = -320 after the int cast.
        homeView.setAdapter(adapter, (int) (-metric.xdpi * 0.8));

        SharedPreferences storyPreference = HomeController.this.getSharedPreferences("test", Context.MODE_PRIVATE);
        // The checkbox starts unchecked when no value has been saved yet.
        boolean isSkip = storyPreference.getBoolean("isSkip", false);

        homeView.setChecked(isSkip);
        checkPermission();
    }

    @Override
    public void onClick(View v) {
        // The checkbox click only saves its new state. Any other click reaching this listener
        // counts as picking the current theme.
        if (v.getId() == R.id.story_checkbox) {
            SharedPreferences preference = HomeController.this.getSharedPreferences("test",
                    Context.MODE_PRIVATE);
            Editor edit = preference.edit();
            boolean isSkip = ((CheckBox) v).isChecked();
            edit.putBoolean("isSkip", isSkip);
            // commit writes synchronously, so the value is stored before the next screen reads it.
            edit.commit();
        } else {
            // The pager's current index is used as the theme id, both for the loader and for the
            // saved preference.
            int themeId = homeView.getCurrentIndex();
            homeResourceLoader.setPickedId(themeId);

            SharedPreferences storyPreference = HomeController.this.getSharedPreferences("test",
                    Context.MODE_PRIVATE);
            Editor editor = storyPreference.edit();
            editor.putInt("choiceThemeId", themeId);
            editor.commit();
            // Checked means the story is skipped and MainController opens directly; otherwise
            // StoryController opens first.
            if (homeView.isChecked()) {
                Intent intent = new Intent(HomeController.this, MainController.class);
                HomeController.this.startActivity(intent);
            } else {
                Intent intent = new Intent(HomeController.this, StoryController.class);
                HomeController.this.startActivity(intent);
            }
            MyApplication.getInstance().removeActivity(HomeController.this);
        }
    }

    @Override
    public void loadResource() {
        homeResourceLoader = new HomeResourceLoader();
        homeResourceLoader.loadInitialData(this.getAssets());
        themeCoverPathList = homeResourceLoader.getCoverPathList();
    }

    @Override
    public void onBackPressed() {
        leaveApp();
    }

    @Override
    public void releaseResource() {
        // The loader field is set to null after release, so loadResource must run again before it
        // can be used.
        homeView.releaseResource();
        homeResourceLoader.releaseResource();
        homeResourceLoader = null;
    }

    // On MIUI V5/V6, asks the user to enable the floating window permission if it is off
    private void checkPermission() {
        // The system property value is compared with "V5" and "V6". On other values no dialog is
        // shown.
        String miui = SystemHelper.getSystemProperty("ro.miui.ui.version.name");
        if (miui.equals("V5") || miui.equals("V6")) {
            if (!SystemHelper.isMiuiFloatWindowOpAllowed(this)) {

                // The negative button opens the permission editor; the positive button has no
                // listener and only closes the dialog.
                new AlertDialog.Builder(this).setTitle("重要提醒")
                        .setMessage("我们检测到你的悬浮窗功能已禁用，为了得到更好的体验，请帮我们应用开启悬浮窗功能。")
                        .setNegativeButton("现在就去", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Opens the security center's permission editor for this
                                    // package, using an explicit component and the package name
                                    // extra.
                                    Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                                    ComponentName componentName = new ComponentName("com.miui.securitycenter",
                                            "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                                    localIntent.setComponent(componentName);
                                    localIntent.putExtra("extra_pkgname", getPackageName());
                                    startActivity(localIntent);
                                } catch (ActivityNotFoundException e) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            }
                        }).setPositiveButton("以后再说", null).show();
            }
        }
    }

    public void leaveApp() {
        quitAlertDialog = new AlertDialog.Builder(HomeController.this).create();
        // The dialog is shown before its content is replaced with the shared quit layout.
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
                        // Exits through MyApplication, which closes the registered activities, and
                        // then dismisses the dialog.
                        MyApplication.getInstance().exit();
                        quitAlertDialog.dismiss();
                    }
                });
        ((Button) quitAlertDialog.findViewById(R.id.alertdialog_button_negative))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Cancel only closes the dialog and leaves the home screen as it was.
                        quitAlertDialog.dismiss();
                    }
                });

    }
}
