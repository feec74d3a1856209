/*
 * Hosts the home screen: a background picture decoded from assets, a looping gallery pager and a
 * check box. initialData must run before the other methods, since it finds the children and shows
 * the bitmap that loadResource loads. releaseResource later recycles that bitmap.
 */
package hci.five.eyeguardian.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.controller.ViewPagerAdapter;
import hci.five.eyeguardian.model.service.FileDecoder;

public class HomeView extends FrameLayout {

    private Bitmap backgroundBitmap;
    private ImageView backgroundImageView;
    private GalleryViewPager viewPager;
    private CheckBox checkBox;

    public HomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialData() {
        viewPager = (GalleryViewPager) findViewById(R.id.viewPager);
        checkBox = (CheckBox) findViewById(R.id.story_checkbox);
        backgroundImageView = (ImageView) findViewById(R.id.home_imageview_background);
        loadResource();
        backgroundImageView.setImageBitmap(backgroundBitmap);
    }

    public void setAdapter(ViewPagerAdapter adapter, int pageMargin) {
        viewPager.setAdapter(adapter);
        viewPager.setPageMargin(pageMargin);
        // Keeps four pages built on each side of the current one. setCurrentItem(2, true) uses the
        // pager's two-argument form, so 2 is a raw position that GalleryViewPager does not shift.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setCurrentItem(2, true);
    }

    public void loadResource() {
        AssetManager assetManager = getContext().getAssets();
        backgroundBitmap = FileDecoder.getBitmapFromAssetsFile(assetManager, "home_background.png");
    }

    public void releaseResource() {
        if (!backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
        }
        backgroundBitmap = null;
        System.gc();
    }

    public int getCurrentIndex() {
        // Returns the pager position reduced modulo the adapter's real count.
        return viewPager.getCurrentItem();
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        viewPager.setOnClickListener(onClickListener);
        checkBox.setOnClickListener(onClickListener);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setChecked(boolean isChecked) {
        checkBox.setChecked(isChecked);
    }
}
