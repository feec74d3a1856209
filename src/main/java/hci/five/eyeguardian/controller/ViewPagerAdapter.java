/*
 * Supplies a ViewPager with pages showing asset images named in datas, arranged so the pages seem
 * to loop. getCount reports 100 times the real number of images, and positions are wrapped with
 * modulo. Each page is inflated from gallery_item, gets the context as its click listener and has
 * its image decoded from assets. destroyItem detaches the page, and state saving is turned off.
 */
package hci.five.eyeguardian.controller;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.model.service.FileDecoder;

public class ViewPagerAdapter extends PagerAdapter {

	private LayoutInflater layoutInflater;

	private String[] datas;
	private AssetManager assetManager;
	private View.OnClickListener listener;

	public ViewPagerAdapter(Context context, String[] datas) {

		assetManager = context.getAssets();
		// The context must implement View.OnClickListener, otherwise this cast throws
		// ClassCastException.
		listener = (View.OnClickListener) context;
		layoutInflater = LayoutInflater.from(context);
		this.datas = datas;
	}

	@Override
	public int getCount() {
		// For example, 3 covers give 300 positions, and position 7 shows datas[7 % 3] = datas[1].
		return datas.length * 100;
	}

	/**
	 * Callers use this to map a pager position back to an image index.
	 */
	public int getRealCount() {
		return datas.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		position = position % datas.length;

		View view = (View) object;
		clearImageViewMemory(view);
		container.removeView(view);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		position = position % datas.length;

		View view = layoutInflater.inflate(R.layout.gallery_item, container,
				false);

		ImageView image = (ImageView) view.findViewById(R.id.theme_cover);

		view.setOnClickListener(listener);
		image.setImageBitmap(FileDecoder.getBitmapFromAssetsFile(assetManager,
				datas[position]));

		// Inserted at index 0; instantiateItem returns the page view itself as its key object,
		// which isViewFromObject compares by identity.
		container.addView(view, 0);

		return view;
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	private void clearImageViewMemory(View view) {
		if (null != view && view instanceof ImageView) {
			Drawable d = ((ImageView) view).getDrawable();

			if (null != d && d instanceof BitmapDrawable) {
				Bitmap bmp = ((BitmapDrawable) d).getBitmap();
				bmp.recycle();
			}

			((ImageView) view).setImageBitmap(null);
			if (null != d)
				d.setCallback(null);
		}
		System.gc();
	}
}
