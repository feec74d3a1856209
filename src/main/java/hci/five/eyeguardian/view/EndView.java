/*
 * Shows a single result picture, chosen by win or loss, that the theme's image map names and that
 * is decoded from assets. initialData stores the outcome and decodes the bitmap, but the image is
 * only put on screen by startAnimation. setListener needs initialData first because it uses the
 * ImageView found there.
 */
package hci.five.eyeguardian.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.model.ThemeResourcePackage;
import hci.five.eyeguardian.model.service.FileDecoder;

import java.util.HashMap;

public class EndView extends FrameLayout {

    private ImageView imageView;
    private Bitmap bitmap;
    private Boolean isWin;

    public EndView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialData(boolean isWin) {
        this.isWin = isWin;
        imageView = (ImageView) findViewById(R.id.end_imageview);
        loadResource();
    }

    public void setListener(OnClickListener onClickListener) {
        imageView.setOnClickListener(onClickListener);
    }

    public void startAnimation() {
        imageView.setImageBitmap(bitmap);
    }

    public void loadResource() {
        ThemeResourcePackage resourcePackage = ThemeResourcePackage.getInstance();
        HashMap<String, String> imageResourceMap = resourcePackage.getImageResourceMap();
        AssetManager assetManager = getContext().getAssets();
        if (isWin) {
            bitmap = FileDecoder.getBitmapFromAssetsFile(assetManager, imageResourceMap.get("end_win"));
        } else {
            bitmap = FileDecoder.getBitmapFromAssetsFile(assetManager, imageResourceMap.get("end_lose"));
        }
    }

    public void releaseResource() {
        // Recycles the bitmap, drops the reference and asks the VM for a garbage collection; it
        // expects loadResource to have run.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        System.gc();
    }
}
