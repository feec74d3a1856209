/*
 * Plays the splash animation and, when the view reports completion, opens theme selection if no
 * theme id is stored or the main screen if one is. onCreate registers this activity as the view's
 * AnimationListener, which drives the hand-off in onAnimationCompleted.
 */
package hci.five.eyeguardian.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.model.HomeResourceLoader;
import hci.five.eyeguardian.model.service.MyApplication;
import hci.five.eyeguardian.view.SplashView;

import pl.droidsonroids.gif.AnimationListener;

public class SplashController extends BaseController implements
		AnimationListener {
	SplashView splashView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_splash);

		loadResource();

		splashView = (SplashView) findViewById(R.id.splash_view);
		splashView.initialData();
		splashView.setListener(this);
		splashView.startAnimation();
	}

	@Override
	public void onBackPressed() {
		showPromptDialog();
	}

	/**
	 * Back asks for confirmation; confirm exits the whole application, and cancel has no listener
	 * so it only closes the dialog.
	 */
	public void showPromptDialog() {
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon_dialog)
				.setTitle(R.string.tip_leave_fight_activity)
				.setPositiveButton(R.string.btn_confirm,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MyApplication.getInstance().exit();
							}
						}).setNegativeButton(R.string.btn_cancle, null).show();
	}

	@Override
	public void loadResource() {
		// 该activity不需要加载任何资源
	}

	@Override
	public void releaseResource() {
		// Only the splash view holds resources, since loadResource loads nothing.
		splashView.releaseResource();
	}

	@Override
	public void onAnimationCompleted() {
		splashView.stopAnimation();
		SharedPreferences preference = getSharedPreferences("test",
				Context.MODE_PRIVATE);
		// -1 is the default meaning no theme has been stored under choiceThemeId.
		if (preference.getInt("choiceThemeId", -1) == -1) {
			Intent intent = new Intent(SplashController.this,
					HomeController.class);
			startActivity(intent);
		} else {
			// Prepares the stored theme from assets before the main screen starts, then releases
			// the loader's own resources.
			HomeResourceLoader loader = new HomeResourceLoader();
			loader.loadInitialData(getAssets());
			loader.setPickedId(preference.getInt("choiceThemeId", -1));
			Intent intent = new Intent(SplashController.this,
					MainController.class);
			startActivity(intent);
			loader.releaseResource();
		}
		MyApplication.getInstance().removeActivity(this);
	}

}
