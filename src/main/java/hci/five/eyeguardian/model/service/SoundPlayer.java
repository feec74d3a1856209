/*
 * Wraps a SoundPool on the music stream that mixes up to five streams; each play call loads a
 * sound and hands playback to a load-complete listener that carries the loop count.
 */
package hci.five.eyeguardian.model.service;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundPlayer
{
    private SoundPool soundPool;

    public SoundPlayer()
    {
        this.soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    }

    public void play(Context context, int resId, int loop)
    {
        // Replaces any earlier listener, and the sound is loaded again on each call.
        soundPool.setOnLoadCompleteListener(new MyOnLoadCompleteListener(loop));
        soundPool.load(context, resId, 0);
    }

    public void play(AssetFileDescriptor assetFileDescriptor, int loop)
    {
        soundPool.setOnLoadCompleteListener(new MyOnLoadCompleteListener(loop));
        soundPool.load(assetFileDescriptor, 0);
    }

    public void releaseResource()
    {
        if (soundPool != null)
        {
            soundPool.release();
            // Nulling the pool makes a second release do nothing, but play cannot be used after
            // release.
            soundPool = null;
        }
    }
}
