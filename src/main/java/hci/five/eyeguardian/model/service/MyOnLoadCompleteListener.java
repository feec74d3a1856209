/*
 * Plays each sound as soon as SoundPool finishes loading it, looping repeatCount extra times.
 */
package hci.five.eyeguardian.model.service;

import android.media.SoundPool;

/**
 * This class implements sound effect playing control.
 *
 */
public class MyOnLoadCompleteListener implements SoundPool.OnLoadCompleteListener{
    public MyOnLoadCompleteListener(int repeatCount) {
    this.repeatCount = repeatCount;
}

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // Full volume on both channels, priority 0, and normal playback rate.
        soundPool.play(sampleId, 1, 1, 0, repeatCount, 1);
    }

    private int repeatCount;
}
