/*
 * Plays a themed story animation with a skip button, taking the animation path and the skip image
 * path from the theme package. initialData looks up the views and loads both resources, so it must
 * run before setListener, which hooks up the skip click and a completion counter, and before
 * startAnimation. After every tenth completed loop the counter returns to 0 and the animation is
 * reset to its first frame.
 */
package hci.five.eyeguardian.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.model.ThemeResourcePackage;
import hci.five.eyeguardian.model.service.FileDecoder;

import java.io.IOException;
import java.util.HashMap;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * story intro animation with a skip button
 */

public class StoryView extends FrameLayout{

    private GifImageView gifImageView;
    private GifDrawable gifDrawable;
    private ImageButton imageButton;
    private Bitmap skipBitmap;
    /**
     * Number of completed loops since the last reset; only the completion listener changes it.
     */
    private int counter = 0;

    public StoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialData() {
        gifImageView = (GifImageView) findViewById(R.id.story_gifimageview_storyintro);
        imageButton = (ImageButton) findViewById(R.id.story_button_skip);

        loadResource();

        imageButton.setImageBitmap(skipBitmap);
    }

    public void setListener(OnClickListener listener)
    {
        imageButton.setOnClickListener(listener);
        gifDrawable.addAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationCompleted() {
                // On the tenth completion the counter goes back to 0 and reset rewinds the
                // animation, so this branch runs again after the next ten loops.
                counter++;
                if(counter == 10)
                {
                    counter = 0;
                    gifDrawable.reset();
                }
            }
        });
    }

    public void startAnimation()
    {
        gifImageView.setImageDrawable(gifDrawable);
        gifDrawable.start();
    }

    public void loadResource()
    {
        ThemeResourcePackage themeResourcePackage = ThemeResourcePackage.getInstance();
        HashMap<String, String> animationMap = themeResourcePackage.getAnimationResourceMap();
        HashMap<String, String> imageMap = themeResourcePackage.getImageResourceMap();
        AssetManager assetManager = getContext().getAssets();

        try{
            // The map values are asset paths; if the GIF constructor throws, the bitmap line never
            // runs, so the skip bitmap is not loaded either.
            gifDrawable = new GifDrawable(assetManager, animationMap.get("story_animation"));
            skipBitmap = FileDecoder.getBitmapFromAssetsFile(assetManager, imageMap.get("story_skip"));
        }
        catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void releaseResource()
    {
        // Only drops the references; loadResource must run again before the drawable or bitmap is
        // used.
        gifDrawable = null;
        skipBitmap = null;
    }
}
