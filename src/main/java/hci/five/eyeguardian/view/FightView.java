/*
 * Runs the fight screen: a looping normal GIF, a help button placed and sized by fractions from
 * the theme's location map, a countdown label, and win and lose GIFs swapped in when the fight
 * ends. setDisplayMetrics must come before initialData, which finds the views and builds all three
 * GIF drawables through loadResource. setListener then registers one object both for button clicks
 * and for the end-of-animation callbacks. After playWinAnimation or playLoseAnimation, the caller
 * passes the same outcome to stopAnimation to pause that GIF.
 */
package hci.five.eyeguardian.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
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

public class FightView extends FrameLayout {

    private Button helpButton;
    private GifImageView gifImageView;
    private GifDrawable normalGifDrawable;
    private GifDrawable winGifDrawable;
    private GifDrawable loseGifDrawable;
    private DisplayMetrics displayMetrics;
    private TextView timeTextView;
    private long startTime;
    private long duration;


    public FightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisplayMetrics(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    public void initialData() {
        gifImageView = (GifImageView) findViewById(R.id.fight_gifimageview);
        timeTextView = (TextView) findViewById(R.id.fight_textview_time);
        helpButton = (Button) findViewById(R.id.fight_button_punch);

        loadResource();
    }

    /**
     * The cast requires the listener to also implement AnimationListener, or it throws
     * ClassCastException. It also needs loadResource to have created the win and lose drawables.
     */
    public void setListener(OnClickListener onClickListener) {
        helpButton.setOnClickListener(onClickListener);
        winGifDrawable.addAnimationListener((AnimationListener) onClickListener);
        loseGifDrawable.addAnimationListener((AnimationListener) onClickListener);
    }

    public void startAnimation() {
        gifImageView.setImageDrawable(normalGifDrawable);
        normalGifDrawable.start();
    }

    /**
     * Disabling the help button stops further clicks once the outcome is decided. reset rewinds
     * the win GIF so it plays from its first frame even if it was played before.
     */
    public void playWinAnimation() {
        normalGifDrawable.stop();
        helpButton.setClickable(false);
        winGifDrawable.reset();
        gifImageView.setImageDrawable(winGifDrawable);
        winGifDrawable.start();
    }

    public void playLoseAnimation() {
        normalGifDrawable.stop();
        helpButton.setClickable(false);
        loseGifDrawable.reset();
        gifImageView.setImageDrawable(loseGifDrawable);
        loseGifDrawable.start();
    }

    /**
     * Pauses only the drawable for the given outcome, since the play methods have already stopped
     * the normal GIF.
     */
    public void stopAnimation(boolean isWin) {
        if (isWin) {
            winGifDrawable.pause();
        } else {
            loseGifDrawable.pause();
        }
    }

    public void initTimeParam(long startTime, long duration) {
        this.startTime = startTime;
        this.duration = duration;
    }

    public long updateDurationTextView() {
        long currentTime = System.currentTimeMillis();
        // Same countdown as the start screen but with no bonus: remaining = duration − elapsed,
        // shown as 00:00:00 once negative. Example: a 600,000 ms duration with 90,000 ms elapsed
        // leaves 510,000, shown as 00:08:30.
        long remainTime = duration - (currentTime - startTime);
        if (remainTime >= 0) {
            timeTextView.setText(formatTime(remainTime));
        } else {
            timeTextView.setText("00:00:00");
        }
        return currentTime;

    }

    /**
     * Uses the same hour, minute and second split and zero padding as BeginView, so 59,999 ms
     * shows as 00:00:59.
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

    public void loadResource() {
        ThemeResourcePackage resourcePackage = ThemeResourcePackage.getInstance();
        HashMap<String, String> animationResourceMap = resourcePackage.getAnimationResourceMap();
        HashMap<String, String> locationResourceMap = resourcePackage.getLocationResourceMap();
        AssetManager assetManager = getContext().getAssets();
        try {
            // set button position
            int[] gifImageViewPosition = new int[2];
            gifImageView.getLocationOnScreen(gifImageViewPosition);
            String positionString = locationResourceMap.get("fight_button_help");
            String[] position = positionString.split(":");
            // Entry fields are x:y:width:height fractions, and Y scales by the height below the
            // GIF view's top and then adds that top back. Example: "0.1:0.5:0.3:0.1" on a
            // 1080x1920 screen with the top at 120 gives X 108, Y 0.5 × 1800 + 120 = 1020, width
            // 324 and height 192.
            float verticalOffset = displayMetrics.heightPixels - gifImageViewPosition[1];
            float positionY = Float.parseFloat(position[1]) * verticalOffset + gifImageViewPosition[1];
            float positionX = Float.parseFloat(position[0]) * displayMetrics.widthPixels;
            helpButton.setX(positionX);
            helpButton.setY(positionY);
            int width = (int) (Float.parseFloat(position[2]) * displayMetrics.widthPixels);
            int height = (int) (Float.parseFloat(position[3]) * displayMetrics.heightPixels);
            helpButton.setWidth(width);
            helpButton.setHeight(height);
            // The drawables are built in order, so an IOException, which is only printed, leaves
            // the remaining ones with their prior values.
            normalGifDrawable = new GifDrawable(assetManager, animationResourceMap.get("fight_animation_normal"));
            winGifDrawable = new GifDrawable(assetManager, animationResourceMap.get("fight_animation_win"));
            loseGifDrawable = new GifDrawable(assetManager, animationResourceMap.get("fight_animation_lose"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only drops the three GIF references; nothing is recycled.
     */
    public void releaseResource() {
        normalGifDrawable = null;
        winGifDrawable = null;
        loseGifDrawable = null;
    }
}
