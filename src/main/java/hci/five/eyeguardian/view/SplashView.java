/*
 * Plays the splash.gif asset in a GIF view; initialData must run first so the drawable exists
 * before setListener attaches the caller's completion listener and startAnimation shows and starts
 * it.
 */
package hci.five.eyeguardian.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import hci.five.eyeguardian.R;

import java.io.IOException;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * startup interface
 */

public class SplashView extends LinearLayout
{
    private GifImageView gifImageView;
    private GifDrawable gifDrawable;

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialData() {
        gifImageView = (GifImageView) findViewById(R.id.splash_gifimageview);
        loadResource();
    }

    public void setListener(AnimationListener splashAnimationListener)
    {
        gifDrawable.addAnimationListener(splashAnimationListener);
    }

    public void startAnimation()
    {
        gifImageView.setImageDrawable(gifDrawable);
        gifDrawable.start();
    }

    public void stopAnimation()
    {
        gifDrawable.stop();
    }

    public void loadResource()
    {
        AssetManager assetManager = getContext().getAssets();
        try {
            // On an IOException the error is only printed and gifDrawable keeps its earlier value,
            // null on the first load.
            gifDrawable = new GifDrawable(assetManager, "splash.gif");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void releaseResource()
    {
        // Only drops the reference; stopAnimation and startAnimation use it, so they need
        // loadResource to run again after this.
        gifDrawable = null;
    }
}
