/*
 * Plays the story sound and animation when created. The story ends by skip, which plays a push
 * sound and opens MainController, or by Back, which returns to HomeController. Both exits start
 * the next activity and then remove this one from the application's activity list. Sound
 * descriptors are opened in loadResource before the first play and closed in releaseResource.
 */
package hci.five.eyeguardian.controller;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.model.ThemeResourcePackage;
import hci.five.eyeguardian.model.service.FileDecoder;
import hci.five.eyeguardian.model.service.MyApplication;
import hci.five.eyeguardian.model.service.SoundPlayer;
import hci.five.eyeguardian.view.StoryView;

import java.io.IOException;
import java.util.HashMap;

public class StoryController extends BaseController implements
		View.OnClickListener {

	private StoryView storyView;

	/** sound effect */
	private SoundPlayer soundPlayer;
	private AssetFileDescriptor pushSoundAssetFileDescriptor;
	private AssetFileDescriptor storySoundAssetFileDescriptor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		MyApplication.getInstance().addActivity(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_story);

		// This must come before the play call below, which uses the story descriptor it opens.
		loadResource();

		soundPlayer = new SoundPlayer();
		soundPlayer.play(storySoundAssetFileDescriptor, 0);

		storyView = (StoryView) findViewById(R.id.story_view);
		storyView.initialData();
		storyView.setListener(this);
		storyView.startAnimation();

	}

	@Override
	public void onClick(View v) {
		// Only the skip button is handled; clicks from any other view are ignored.
		switch (v.getId()) {
		case R.id.story_button_skip:
			skipStoryAnimation();
			break;
		default:
			break;
		}

	}

	protected void skipStoryAnimation() {
		soundPlayer.play(pushSoundAssetFileDescriptor, 0);

		Intent intent = new Intent(this, MainController.class);
		startActivity(intent);
		MyApplication.getInstance().removeActivity(this);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, HomeController.class);
		startActivity(intent);
		MyApplication.getInstance().removeActivity(this);
	}

	@Override
	public void loadResource() {
		ThemeResourcePackage resourcePackage = ThemeResourcePackage
				.getInstance();
		HashMap<String, String> audio = resourcePackage.getAudioResourceMap();
		AssetManager assetManager = this.getAssets();

		pushSoundAssetFileDescriptor = FileDecoder
				.getAudioFromAssetsFile(assetManager,
						audio.get("button_push"));
		storySoundAssetFileDescriptor = FileDecoder
				.getAudioFromAssetsFile(assetManager,
						audio.get("story"));

	}

	@Override
	public void releaseResource() {

		// An IOException is only logged, so the player and view are still released afterwards.
		try {
			pushSoundAssetFileDescriptor.close();
			storySoundAssetFileDescriptor.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		soundPlayer.releaseResource();
		storyView.releaseResource();
	}

}
