/*
 * Shows the start screen of a timed session: a themed GIF, play and back image buttons placed by
 * fractional screen coordinates from the theme's location map, and a countdown label. The host
 * must call setDisplayMetrics and then initialData, which finds the child views and runs
 * loadResource before applying the decoded bitmaps and GIF. setListener and the animation calls
 * rely on those fields being set. initTimeParam fixes the session start, length and bonus, and
 * each updateDurationTextView call then recomputes the time left and formats it through
 * formatTime.
 */
package hci.five.eyeguardian.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.model.ThemeResourcePackage;
import hci.five.eyeguardian.model.service.FileDecoder;

import java.io.IOException;
import java.util.HashMap;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class BeginView extends FrameLayout {

    private ImageButton playButton;
    private ImageButton backButton;
    private GifImageView gifImageView;
    private GifDrawable gifDrawable;
    private DisplayMetrics displayMetrics;
    private Bitmap playButtonBitmap;
    private Bitmap backButtonBitmap;
    private TextView timeTextView;
    private long startTime;
    private long duration;
    private long bonusTime;

    public BeginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisplayMetrics(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    /**
     * Child lookup must come first because loadResource reads gifImageView and moves the buttons,
     * and the bitmaps can only be applied after loadResource has decoded them.
     */
    public void initialData() {
        gifImageView = (GifImageView) findViewById(R.id.begin_gifimageview);
        timeTextView = (TextView) findViewById(R.id.begin_textview_time);
        playButton = (ImageButton) findViewById(R.id.begin_button_play);
        backButton = (ImageButton) findViewById(R.id.begin_button_back);

        loadResource();

        playButton.setImageBitmap(playButtonBitmap);
        backButton.setImageBitmap(backButtonBitmap);

        gifImageView.setLayerType(GifImageView.LAYER_TYPE_SOFTWARE, null);
        gifImageView.setImageDrawable(gifDrawable);
        // Starting and at once stopping leaves the GIF attached but not running, so the picture
        // stays still until startAnimation is called.
        gifDrawable.start();
        gifDrawable.stop();

    }

    public void setListener(OnClickListener onClickListener) {
        playButton.setOnClickListener(onClickListener);
        backButton.setOnClickListener(onClickListener);
    }

    public void startAnimation() {
        if (!gifDrawable.isRunning()) {
            gifDrawable.start();
            gifDrawable.stop();
            gifDrawable.start();
        }
    }

    public void stopAnimation() {
        if (gifDrawable.isRunning()) {
            gifDrawable.stop();
        }
    }

    /**
     * Reads the maps of the theme singleton: location entries are "x:y" fractions, and the images
     * and the GIF are loaded from app assets under the file names the maps hold. It needs
     * displayMetrics and gifImageView set first.
     */
    public void loadResource() {
        ThemeResourcePackage resourcePackage = ThemeResourcePackage.getInstance();
        HashMap<String, String> animationResourceMap = resourcePackage.getAnimationResourceMap();
        HashMap<String, String> imageResourceMap = resourcePackage.getImageResourceMap();
        HashMap<String, String> locationResourceMap = resourcePackage.getLocationResourceMap();
        AssetManager assetManager = getContext().getAssets();
        try {
            // set button position
            int[] gifImageViewPosition = new int[2];
            gifImageView.getLocationOnScreen(gifImageViewPosition);
            String positionString = locationResourceMap.get("begin_button_play");
            String[] position = positionString.split(":");
            // X scales by the full screen width, and Y by the screen height below the GIF view's
            // top, without adding that top back. Example: entry "0.5:0.8" on a 1080x1920 screen
            // with the view top at 120 gives X 540 and Y 0.8 × 1800 = 1440.
            float verticalOffset = displayMetrics.heightPixels - gifImageViewPosition[1];
            float positionY = Float.parseFloat(position[1]) * verticalOffset;
            float positionX = Float.parseFloat(position[0]) * displayMetrics.widthPixels;
            playButton.setX(positionX);
            playButton.setY(positionY);
            positionString = locationResourceMap.get("begin_button_back");
            position = positionString.split(":");
            verticalOffset = displayMetrics.heightPixels - gifImageViewPosition[1];
            positionY = Float.parseFloat(position[1]) * verticalOffset;
            positionX = Float.parseFloat(position[0]) * displayMetrics.widthPixels;
            backButton.setX(positionX);
            backButton.setY(positionY);
            // time display color
            String timeColorString = locationResourceMap.get("begin_time_color");
            // Color.parseColor takes forms such as #RRGGBB and throws IllegalArgumentException on
            // other text, which the IOException handler below does not catch.
            timeTextView.setTextColor(Color.parseColor(timeColorString));

            playButtonBitmap = FileDecoder.getBitmapFromAssetsFile(assetManager, imageResourceMap.get("dialog"));
            backButtonBitmap = FileDecoder.getBitmapFromAssetsFile(assetManager, imageResourceMap.get("dialog1"));
            // If this constructor throws IOException, the exception is only printed and
            // gifDrawable keeps whatever it held before.
            gifDrawable = new GifDrawable(assetManager, animationResourceMap.get("begin_animation"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects loadResource to have assigned both bitmaps, since isRecycled is called on them
     * directly; the GIF is only dereferenced, not recycled.
     */
    public void releaseResource() {
        if (!playButtonBitmap.isRecycled()) {
            playButtonBitmap.recycle();
        }
        playButtonBitmap = null;
        if (!backButtonBitmap.isRecycled()) {
            backButtonBitmap.recycle();
        }
        backButtonBitmap = null;
        gifDrawable = null;
    }

    public void initTimeParam(long startTime, long duration, long bonusTime) {
        this.startTime = startTime;
        this.duration = duration;
        this.bonusTime = bonusTime;
    }

    public long updateDurationTextView() {
        long currentTime = System.currentTimeMillis();
        // Time left is duration plus bonus minus the elapsed wall-clock time. Example: a duration
        // of 1,200,000, a bonus of 60,000 and 300,000 elapsed leave 960,000 ms, shown as 00:16:00;
        // a negative result is shown as zeros.
        long remainTime = duration + bonusTime - (currentTime - startTime);
        if (remainTime >= 0) {
            timeTextView.setText(formatTime(remainTime));
        } else {
            timeTextView.setText("00:00:00");
        }
        return currentTime;
    }

    /**
     * Splits the milliseconds into hours, minutes and whole seconds, dropping anything under one
     * second, and zero-pads each part below 10. Example: 3,723,500 ms gives 1, 2 and 3, returned
     * as 01:02:03; hours of 100 or more print with three digits.
     */
    public String formatTime(long millisecond) {
        long hour, min, sec;
        hour = millisecond / (3600 * 1000);
        min = (millisecond % (3600 * 1000)) / (60 * 1000);
        sec = (millisecond % (3600 * 1000)) % (60 * 1000) / 1000;
        StringBuilder timeStringBuilder = new StringBuilder();
        String hourStr = hour < 10 ? "0" + String.valueOf(hour) : String.valueOf(hour);
        String minStr = min < 10 ? "0" + String.valueOf(min) : String.valueOf(min);
        String secStr = sec < 10 ? "0" + String.valueOf(sec) : String.valueOf(sec);
        timeStringBuilder.append(hourStr).append(":");
        timeStringBuilder.append(minStr).append(":");
        timeStringBuilder.append(secStr);
        return timeStringBuilder.toString();
    }
}
