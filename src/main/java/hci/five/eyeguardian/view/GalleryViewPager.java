/*
 * Makes a ViewPager act as a looping gallery by shifting every one-argument setCurrentItem
 * position up by one adapter count and by reporting the current page modulo the adapter's real
 * item count.
 */
package hci.five.eyeguardian.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import hci.five.eyeguardian.controller.ViewPagerAdapter;

public class GalleryViewPager extends ViewPager {

    private PagerAdapter adapter;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getCurrentItem() {
        return super.getCurrentItem() % ((ViewPagerAdapter)adapter).getRealCount();
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
        setCurrentItem(0);
    }

    @Override
    public void setCurrentItem(int item) {
        // Example: with getCount 5, setCurrentItem(2) moves to 2 % 5 + 5 = 7. The two-argument
        // form is not overridden, so it receives raw positions.
        item = item % getAdapter().getCount() + getOffsetAmount();
        super.setCurrentItem(item);
    }

    private int getOffsetAmount() {
        return adapter.getCount();
    }
}
