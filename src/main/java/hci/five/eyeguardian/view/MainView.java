/*
 * Shows the themed home screen: a GIF area, a set-time button, a start button and a countdown
 * text, each placed at screen-relative positions read from the theme package. Callers must set the
 * display metrics first, then call initialData, which looks up the child views and runs
 * loadResource, then setListener, then startAnimation. If the theme supplies an intro "show"
 * animation, startAnimation plays it, and the listener added in setListener then switches to the
 * normal animation and reveals the time text. Without one, the normal animation and the text start
 * at once.
 */
package hci.five.eyeguardian.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.model.ThemeResourcePackage;

import java.io.IOException;
import java.util.HashMap;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * welcome view with start button and timers
 */

public class MainView extends FrameLayout{

    private GifImageView gifImageView;
    private GifDrawable normalGifDrawable;
    /**
     * Optional intro animation; stays null when the theme's main_animation_show entry is missing
     * or empty, and setListener and startAnimation both branch on that.
     */
    private GifDrawable showGifDrawable;
    /**
     * Must be set through setDisplayMetrics before initialData, since loadResource scales every
     * position and size by its width and height.
     */
    private DisplayMetrics displayMetrics;
    private Button setTimeButton;
    private Button startButton;
    private TextView timeTextView;

    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisplayMetrics(DisplayMetrics metrics)
    {
        displayMetrics = metrics;
    }

    public void initialData() {
        gifImageView = (GifImageView) findViewById(R.id.main_gifimageview);
        setTimeButton = (Button)findViewById(R.id.main_button_settime);
        startButton = (Button)findViewById(R.id.main_button_start);
        timeTextView = (TextView)findViewById(R.id.main_textview_time);
        loadResource();

        gifImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The time text stays hidden until startAnimation's else branch or the show animation's
        // completion listener makes it visible.
        timeTextView.setVisibility(INVISIBLE);
    }

    public void setListener(OnClickListener listener)
    {
        setTimeButton.setOnClickListener(listener);
        startButton.setOnClickListener(listener);

        // The completion listener is attached only when a show animation was loaded; with none,
        // startAnimation takes its else branch instead.
        if(showGifDrawable != null)
        {
            showGifDrawable.addAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationCompleted() {
                    // Runs when the show animation ends: stop it, rewind the normal animation to
                    // its first frame, put it in the view and start it, then reveal the time text.
                    showGifDrawable.stop();
                    normalGifDrawable.reset();
                    gifImageView.setImageDrawable(normalGifDrawable);
                    normalGifDrawable.start();
                    timeTextView.setVisibility(VISIBLE);
                }
            });
        }
    }

    public void startAnimation()
    {
        if(showGifDrawable != null)
        {
            gifImageView.setImageDrawable(showGifDrawable);
            showGifDrawable.start();
        }
        else
        {
            timeTextView.setVisibility(VISIBLE);
            gifImageView.setImageDrawable(normalGifDrawable);
            normalGifDrawable.start();
        }
    }

    public void setTimeText(int hour, int minute)
    {
        // Formats as HH:MM, padding only values below 10: hour 7 and minute 5 give "07:05"; an
        // hour of 10 or more is appended unchanged, so 125 gives "125:05".
        StringBuilder stringBuilder = new StringBuilder();
        if(hour < 10)
        {
            stringBuilder.append("0");
        }
        stringBuilder.append(hour);
        stringBuilder.append(":");
        if(minute < 10)
        {
            stringBuilder.append("0");
        }
        stringBuilder.append(minute);
        timeTextView.setText(stringBuilder.toString());
    }

    public void setTimeText(long timeToStop)
    {
        // timeToStop is in milliseconds: 5,400,000 gives hour 1, and the 1,800,000 remainder gives
        // minute 30, so the text reads "01:30"; leftover seconds are dropped by integer division.
        int hour = (int)(timeToStop / (3600*1000));
        int minute = (int)((timeToStop % (3600*1000)) / (60*1000));
        setTimeText(hour, minute);
    }

    public void loadResource()
    {
        ThemeResourcePackage themeResourcePackage = ThemeResourcePackage.getInstance();
        HashMap<String, String> animationMap = themeResourcePackage.getAnimationResourceMap();
        HashMap<String, String> locationMap = themeResourcePackage.getLocationResourceMap();
        AssetManager assetManager = getContext().getAssets();

        try{
            // Top-left of the GIF view on screen; only its y value is used, to reduce the height
            // that vertical fractions are scaled against.
            int locationOnScreen[] = new int[2];
            gifImageView.getLocationOnScreen(locationOnScreen);

            // Each location entry holds colon-separated fractions x:y:width:height. With a
            // 1080x1920 screen, a view top of 0 and "0.1:0.5:0.3:0.1", the button lands at x 108
            // and y 960 and is 324 by 192 pixels.
            String[] valueString = locationMap.get("main_button_settime").split(":");
            float y = Float.parseFloat(valueString[1]) * (displayMetrics.heightPixels - locationOnScreen[1]);
            setTimeButton.setX(Float.parseFloat(valueString[0]) * displayMetrics.widthPixels);
            setTimeButton.setY(y);
            setTimeButton.setWidth((int)(Float.parseFloat(valueString[2]) * displayMetrics.widthPixels));
            setTimeButton.setHeight((int)(Float.parseFloat(valueString[3]) * displayMetrics.heightPixels));

            valueString = locationMap.get("main_textview_time").split(":");
            y = Float.parseFloat(valueString[1]) * (displayMetrics.heightPixels - locationOnScreen[1]);
            timeTextView.setX(Float.parseFloat(valueString[0]) * displayMetrics.widthPixels);
            timeTextView.setY(y);
            timeTextView.setWidth((int)(Float.parseFloat(valueString[2]) * displayMetrics.widthPixels));
            timeTextView.setHeight((int)(Float.parseFloat(valueString[3]) * displayMetrics.heightPixels));
            // The time text entry has a fifth field, parsed as an integer and passed as the text
            // size.
            timeTextView.setTextSize(Integer.parseInt(valueString[4]));

            valueString = locationMap.get("main_button_start").split(":");
            y = Float.parseFloat(valueString[1]) * (displayMetrics.heightPixels - locationOnScreen[1]);
            startButton.setX(Float.parseFloat(valueString[0]) * displayMetrics.widthPixels);
            startButton.setY(y);
            startButton.setWidth((int)(Float.parseFloat(valueString[2]) * displayMetrics.widthPixels));
            startButton.setHeight((int)(Float.parseFloat(valueString[3]) * displayMetrics.heightPixels));

            // An absent or empty show entry sets showGifDrawable to null, so the view goes
            // straight to the normal animation.
            if(animationMap.get("main_animation_show") != null && !animationMap.get("main_animation_show").equals(""))
            {
                showGifDrawable = new GifDrawable(assetManager, animationMap.get("main_animation_show"));
            }
            else
            {
                showGifDrawable = null;
            }
            normalGifDrawable = new GifDrawable(assetManager, animationMap.get("main_animation_normal"));
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void releaseResource()
    {
        // Only drops the references; loadResource must run again before startAnimation or the show
        // listener use the drawables.
        showGifDrawable = null;
        normalGifDrawable = null;
    }
}
