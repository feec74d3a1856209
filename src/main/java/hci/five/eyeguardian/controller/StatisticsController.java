/*
 * Shows the seven-day usage chart and drives the opt-in cloud sync of usage records and the user's
 * rank. Worker threads (register, upload, rank) call DataAccessHelper off the main thread and post
 * their results to the handler. The handler updates the view and chains the next step: a
 * successful register starts an upload, and each finished upload starts a rank fetch. Turning the
 * cloud switch on requires, in order, a network connection, a correct math answer, and a nickname
 * if no user ID is stored yet. The "isOpenCloud" flag in the "test" preferences keeps the switch
 * state across launches.
 */
package hci.five.eyeguardian.controller;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.model.Constant;
import hci.five.eyeguardian.model.ThemeResourcePackage;
import hci.five.eyeguardian.model.service.DataAccessHelper;
import hci.five.eyeguardian.model.service.DataTransformer;
import hci.five.eyeguardian.model.service.FileDecoder;
import hci.five.eyeguardian.model.service.MyApplication;
import hci.five.eyeguardian.model.service.SoundPlayer;
import hci.five.eyeguardian.model.service.SystemHelper;
import hci.five.eyeguardian.view.MathDialogView;
import hci.five.eyeguardian.view.StatisticsView;

import java.io.IOException;
import java.util.HashMap;

public class StatisticsController extends BaseController implements
		CompoundButton.OnCheckedChangeListener {

	private StatisticsView statisticsView;

	/**
	 * The dialogs are kept as fields so their anonymous click and cancel listeners can dismiss the
	 * dialog they belong to.
	 */
	private AlertDialog registerDialog;
	private AlertDialog mathDialog;
	private AlertDialog internetDialog;
	private AlertDialog badgeDialog;
	private MathDialogView mathDialogView;

	/**
	 * Set on the UI thread by the register dialog before registerThread starts; that thread reads
	 * it to request an ID and sends it back in the REGISTER_TASK bundle.
	 */
	private String userName;

	/** multi thread to do the job */
	private Thread updateThread;
	/**
	 * Each thread field holds only the most recently started worker; starting a new one replaces
	 * the reference and does not stop the old thread.
	 */
	private Thread getDataThread;
	private Thread registerThread;

	private DataAccessHelper dataAccessHelper;

	/** sound effect */
	private SoundPlayer soundPlayer;
	/**
	 * Opened in loadResource and closed in releaseResource; it is played when the fetched rank
	 * changes.
	 */
	private AssetFileDescriptor surpriseSoundAssetFileDescriptor;

	/**
	 * Receives results from the worker threads on the main thread, by the task and failure codes
	 * in Constant.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			switch (msg.what) {

			case Constant.GET_RANK_FAIL:
				statisticsView.setStatus("云端出了点问题，暂时无法获取你的排名情况，请迟点再试吧");
				break;

			case Constant.REGISTER_FAIL:
				statisticsView.setStatus("云端出了点问题，暂时无法注册，请迟点再试吧");

				break;

			case Constant.GET_RANK_TASK:
				statisticsView.setStatus("获取排名成功");
				System.out.println("get rank success");

				// The old rank is read before setRank overwrites it, so the badge dialog appears
				// only when the server rank differs. For example, a shown rank of 5 and a fetched
				// rank of 3 opens the badge whose drawable ID setRank returns.
				int old_rank = statisticsView.getRank();
				int badgeIcon = statisticsView.setRank(bundle.getInt("rank"));

				if (bundle.getInt("rank") != old_rank) {

					showBadgeDialog(badgeIcon);
				}

				// The rank area becomes visible once a rank has been received.
				statisticsView.setVisibility(true);

				break;

			case Constant.UPLOAD_TASK:
				statisticsView.setStatus("\u036c同步数据成功");
				System.out.println("upload success");

				// A finished upload always chains into a rank fetch, so the rank is requested
				// after the records have been sent.
				getDataThread = new getRankThread();
				getDataThread.start();

				break;

			case Constant.REGISTER_TASK:
				statisticsView.setStatus("注册成功");
				statisticsView.setUserName(bundle.getString("userName"));
				System.out.println("register success");

				// After registration the stored ID is used to upload records, and that upload in
				// turn triggers the rank fetch.
				updateThread = new uploadThread();
				updateThread.start();
				statisticsView.setStatus("正在同步数据...");
				break;

			default:
				break;
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		MyApplication.getInstance().addActivity(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_statistics);

		// loadResource has to run before any sound plays, because showBadgeDialog uses the
		// descriptor it opens.
		loadResource();

		soundPlayer = new SoundPlayer();

		dataAccessHelper = new DataAccessHelper(this);

		statisticsView = (StatisticsView) findViewById(R.id.statistics_view);

		statisticsView.initialData();

		// The chart is filled from getSevenDayRecord(0), converted by DataTransformer into line
		// data.
		statisticsView.setLineData(DataTransformer
				.databaseToLineData(dataAccessHelper.getSevenDayRecord(0)));
		// Switch changes are delivered to onCheckedChanged in this class.
		statisticsView.setListener(this);

		String userID = dataAccessHelper.readIDFromSDCard();
		SharedPreferences preferences = getSharedPreferences("test",
				Context.MODE_PRIVATE);
		boolean isOpen = preferences.getBoolean("isOpenCloud", false);

		// There are three start-up cases: cloud off, cloud on but no stored ID (registration never
		// completed), and cloud on with an ID. Only the last case, when online, starts an upload,
		// which then leads to the rank fetch.
		if (!isOpen) {
			statisticsView.setVisibility(false);
			statisticsView.setChecked(false);
		} else if (isOpen && userID == null) {
			statisticsView.setVisibility(false);
			statisticsView.setChecked(false);
		} else {
			if (!SystemHelper.isConnected(this)) {
				// When offline, the switch is shown off and the rank area hidden, but the saved
				// preference is left unchanged.
				showInternetDialog();

				statisticsView.setChecked(false);
				statisticsView.setVisibility(false);
			} else {
				statisticsView.setChecked(true);
				statisticsView.setVisibility(true);

				updateThread = new uploadThread();
				updateThread.start();

			}
		}

	}

	@Override
	public void loadResource() {
		ThemeResourcePackage resourcePackage = ThemeResourcePackage
				.getInstance();
		HashMap<String, String> audio = resourcePackage.getAudioResourceMap();
		// Looks up the theme's "surprise" audio file name and opens it as an asset descriptor.
		AssetManager assetManager = this.getAssets();

		surpriseSoundAssetFileDescriptor = FileDecoder
				.getAudioFromAssetsFile(assetManager,
						audio.get("surprise"));

	}

	@Override
	public void releaseResource() {
		try {
			// An IOException here is only logged, so the player, database helper, handler and view
			// are still released.
			surpriseSoundAssetFileDescriptor.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		soundPlayer.releaseResource();
		dataAccessHelper.close();
		// Drops worker messages already queued, so they are not handled after the view and helper
		// are released.
		handler.removeCallbacksAndMessages(null);

		statisticsView.releaseResource();
	}

	public void showInternetDialog() {
		// show() runs before setContentView because AlertDialog installs its own layout when first
		// shown, which would replace a content view set earlier. Clearing FLAG_ALT_FOCUSABLE_IM
		// lets the dialog window receive soft-keyboard input.
		internetDialog = new AlertDialog.Builder(this).create();

		internetDialog.show();
		internetDialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		internetDialog.setContentView(R.layout.layout_alertdialog);

		ImageView iconview = (ImageView) internetDialog
				.findViewById(R.id.alertdialog_imageview_icon);
		iconview.setImageResource(R.drawable.icon);

		TextView title = (TextView) internetDialog
				.findViewById(R.id.alertdialog_textview_title);
		title.setText("提示");

		TextView message = (TextView) internetDialog
				.findViewById(R.id.alertdialog_textview_message);
		message.setText("你没有开启网络功能，马上去设置吗？");

		Button positiveButton = (Button) internetDialog
				.findViewById(R.id.alertdialog_button_positive);

		positiveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the system Settings screen so the user can turn on networking.
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				startActivity(intent);
				internetDialog.dismiss();
			}
		});

		Button negativeButton = (Button) internetDialog
				.findViewById(R.id.alertdialog_button_negative);
		negativeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				internetDialog.dismiss();

			}
		});
	}

	/**
	 * Plays the surprise sound, then maps the badge drawable ID to its description string. An ID
	 * matching none of badge_1 to badge_5 leaves the description null.
	 */
	public void showBadgeDialog(int resourceID) {

		soundPlayer.play(surpriseSoundAssetFileDescriptor, 0);

		String description = null;

		if (resourceID == R.drawable.badge_5) {
			description = getResources().getString(R.string.badge_description_5);
		} else if (resourceID == R.drawable.badge_4) {
			description = getResources().getString(R.string.badge_description_4);
		} else if (resourceID == R.drawable.badge_3) {
			description = getResources().getString(R.string.badge_description_3);
		} else if (resourceID == R.drawable.badge_2) {
			description = getResources().getString(R.string.badge_description_2);
		} else if (resourceID == R.drawable.badge_1) {
			description = getResources().getString(R.string.badge_description_1);
		}

		badgeDialog = new AlertDialog.Builder(this).create();
		badgeDialog.show();
		badgeDialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		badgeDialog.setContentView(R.layout.layout_dialog_badge);

		ImageView badgeImageView = (ImageView) badgeDialog
				.findViewById(R.id.badge_imageview_badge);
		badgeImageView.setImageResource(resourceID);

		TextView badgeTextView = (TextView) badgeDialog
				.findViewById(R.id.badge_textview_description);
		badgeTextView.setText(description);

		View closeButton = badgeDialog.findViewById(R.id.badge_button_close);

		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				badgeDialog.dismiss();
			}
		});

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Only the cloud switch is handled. Its new state is committed before the network and math
		// checks below, so it is stored even if those later turn the switch back off.
		if (buttonView.getId() == R.id.statistics_switchbutton_cloudswitch) {

			SharedPreferences preferences = getSharedPreferences("test",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("isOpenCloud", isChecked);
			editor.commit();

			System.out.println(isChecked);
			if (isChecked) {
				if (!SystemHelper.isConnected(this)) {
					showInternetDialog();

					// Posted to the view's queue, so the switch is flipped back after the current
					// change callback returns rather than inside it.
					statisticsView.post(new Runnable() {

						@Override
						public void run() {
							statisticsView.switchButton(false);
						}
					});

				} else {
					// When online, the math check comes next, followed by registration or a direct
					// upload.
					showMathsDialog();
				}

			} else {
				// Turning the cloud off only updates the status text and hides the rank area; the
				// stored ID and records stay.
				statisticsView.setStatus(getResources().getString(
						R.string.no_name_info));
				statisticsView.setVisibility(false);
			}

		}

	}

	/**
	 * Builds the gate shown before the cloud is enabled. Confirm moves on to registration only
	 * when the view reports a correct answer. The back button and dialog cancel both flip the
	 * switch back off.
	 */
	private void showMathsDialog() {

		mathDialog = new AlertDialog.Builder(this).create();
		mathDialog.show();
		mathDialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mathDialog.setContentView(R.layout.layout_dialog_maths);

		mathDialogView = (MathDialogView) mathDialog
				.findViewById(R.id.maths_view);
		mathDialogView.initData();

		View confirmButton = mathDialog.findViewById(R.id.maths_button_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mathDialogView.isCorrect()) {
					showRegisterDialog();
					mathDialog.dismiss();
				} else {
					// A wrong answer keeps the dialog open and shows a short toast.
					Toast.makeText(StatisticsController.this, "答案错误哦",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		View cancelButton = mathDialog.findViewById(R.id.maths_button_back);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				statisticsView.switchButton(false);
				mathDialog.dismiss();
			}
		});

		mathDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				statisticsView.switchButton(false);

			}
		});

	}

	private void showRegisterDialog() {
		// Asks for a nickname only when no user ID is stored; with an ID it goes straight to
		// uploading.
		if (dataAccessHelper.readIDFromSDCard() == null) {
			registerDialog = new AlertDialog.Builder(this).create();

			registerDialog.show();
			registerDialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			registerDialog.setContentView(R.layout.layout_dialog_register);

			// The name is saved before registration finishes, so a name can exist without an ID
			// after a failed request; it is pre-filled here.
			if (dataAccessHelper.readNameFromSDCard() != null) {
				EditText editText_name = (EditText) registerDialog
						.findViewById(R.id.register_edittext_name);
				editText_name.setText(dataAccessHelper.readNameFromSDCard());
			}

			View registerButton = registerDialog
					.findViewById(R.id.register_button_register);
			registerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					EditText editText_name = (EditText) registerDialog
							.findViewById(R.id.register_edittext_name);

					String name = editText_name.getText().toString();

					// Only an empty field is rejected, so any non-empty text, including spaces, is
					// accepted as a name.
					if (name != null && !name.equals("")) {
						statisticsView.setStatus("注册中...");

						// set user name
						userName = name;
						// save name
						dataAccessHelper.writeNameToSDCard(userName);

						statisticsView.setUserName(name);
						// register
						registerThread = new registerThread();
						registerThread.start();

						registerDialog.dismiss();
					} else {
						Toast.makeText(StatisticsController.this, "昵称不能为空",
								Toast.LENGTH_SHORT).show();
					}

				}
			});

			// Cancel (back key or tapping outside) turns the switch off. Dismissing after a
			// successful register does not trigger this listener.
			registerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					statisticsView.switchButton(false);

				}
			});

		} else {
			// upload records
			updateThread = new uploadThread();
			updateThread.start();
		}

	}

	/**
	 * Does the blocking server lookup with the stored ID off the main thread and reports the rank
	 * or a failure to the handler. When offline it only shows the internet dialog and sends no
	 * message.
	 */
	class getRankThread extends Thread {

		@Override
		public void run() {

			if (SystemHelper.isConnected(StatisticsController.this)) {

				int rank = dataAccessHelper
						.getRankFromServer(dataAccessHelper.readIDFromSDCard());

				// -1 from the server lookup means failure and becomes GET_RANK_FAIL.
				if (rank != -1) {
					System.out.println(rank);
					Message msg = Message.obtain();
					msg.what = Constant.GET_RANK_TASK;
					Bundle bundle = new Bundle();
					bundle.putInt("rank", rank);

					msg.setData(bundle);

					handler.sendMessage(msg);
				} else {
					Message msg = Message.obtain();
					msg.what = Constant.GET_RANK_FAIL;
					handler.sendMessage(msg);
				}
			} else {
				// dialogs must be created on the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showInternetDialog();
					}
				});
			}
		}

	}

	/**
	 * Serialises the usage records together with the stored ID into JSON and uploads them off the
	 * main thread. When offline it shows the internet dialog instead and sends no message.
	 */
	class uploadThread extends Thread {

		@Override
		public void run() {

			if (SystemHelper.isConnected(StatisticsController.this)) {

				String dataAll = DataTransformer.databaseToJSON(
						dataAccessHelper.getUsageRecord(),
						dataAccessHelper.readIDFromSDCard());

				// Dirty records are cleared only after a successful upload; UPLOAD_TASK is sent even
				// when the upload failed or there was nothing to send.
				if (dataAll != null) {

					if (dataAccessHelper.uploadDataToServer(dataAll)) {
						dataAccessHelper.clearDirtyRecord();
					}
				}

				Message msg = Message.obtain();
				msg.what = Constant.UPLOAD_TASK;
				handler.sendMessage(msg);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showInternetDialog();
					}
				});
			}
		}
	}

	/**
	 * Requests a server ID for userName only when none is stored. An existing ID is treated as
	 * success, so the flow still moves on to upload.
	 */
	class registerThread extends Thread {
		@Override
		public void run() {
			if (SystemHelper.isConnected(StatisticsController.this)) {
				if (dataAccessHelper.readIDFromSDCard() == null) {
					// get ID
					String userID = dataAccessHelper
							.getUserIdFromServer(userName);
					if (userID != null) {
						// The ID is written before the success message, so the upload and rank
						// threads started next can read it.
						dataAccessHelper.writeIDToSDCard(userID);
						System.out.println("get id "
								+ dataAccessHelper.readIDFromSDCard()
								+ " from server");

						Message msg = Message.obtain();
						msg.what = Constant.REGISTER_TASK;
						// getData() creates the message's Bundle if it has none, so the name can
						// be put directly; the handler reads it under "userName".
						msg.getData().putString("userName", userName);
						handler.sendMessage(msg);
					} else {
						Message msg = Message.obtain();
						msg.what = Constant.REGISTER_FAIL;
						handler.sendMessage(msg);
					}

				} else {
					Message msg = Message.obtain();
					msg.what = Constant.REGISTER_TASK;
					msg.getData().putString("userName", userName);
					handler.sendMessage(msg);
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showInternetDialog();
					}
				});
			}

		}
	}
}
