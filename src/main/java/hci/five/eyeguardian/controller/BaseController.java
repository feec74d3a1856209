/*
 * Abstract base for the app's activities: creating one switches the audio system to normal mode
 * before the usual setup, and destroying one hands the subclass's releaseResource to a background
 * AsyncTask, so that cleanup runs off the UI thread.
 */
package hci.five.eyeguardian.controller;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Base activity: sets the audio mode and releases resources off the UI thread on destroy.
 */
public abstract class BaseController extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		IOAsynTask io_task = new IOAsynTask();
		// execute() only queues the task, so super.onDestroy below runs without waiting for
		// releaseResource to finish.
		io_task.execute();
		super.onDestroy();
	}

	class IOAsynTask extends AsyncTask<Integer, Integer, String>
	{
		@Override
		protected String doInBackground(Integer... params)
		{
			releaseResource();
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
		}
	}

	/**
	 * @Title: loadResource
	 * @Description:加载该活动需要的资源（图片、音频等）
	 *
	 */
	public abstract void loadResource();

	/**
	 * @Title: releaseResource
	 * @Description:释放该活动占据的资源
	 *
	 */
	public abstract void releaseResource();
}
