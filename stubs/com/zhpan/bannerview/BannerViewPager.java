// Stand-in for BannerViewPager (not served): a ViewPager2 showing the adapter's pages, one per item.
package com.zhpan.bannerview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.widget.ViewPager2;
import java.util.List;

public class BannerViewPager<T> extends FrameLayout {
    private final ViewPager2 viewPager;
    private BaseBannerAdapter<T> adapter;

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager2(context);
        addView(viewPager, new LayoutParams(-1, -1));
    }

    public ViewPager2 getViewPager() {
        return viewPager;
    }

    /** The stand-in draws no indicator, so the slider sizes are not used. */
    public BannerViewPager<T> setIndicatorSliderRadius(int normalRadius, int checkedRadius) {
        return this;
    }

    public BannerViewPager<T> setAdapter(BaseBannerAdapter<T> adapter) {
        this.adapter = adapter;
        return this;
    }

    /** The stand-in does not auto-play, so it has nothing to stop with the lifecycle. */
    public BannerViewPager<T> setLifecycleRegistry(Lifecycle lifecycle) {
        return this;
    }

    public BannerViewPager<T> registerOnPageChangeCallback(ViewPager2.OnPageChangeCallback callback) {
        viewPager.registerOnPageChangeCallback(callback);
        return this;
    }

    /**
     * Pages do not loop here, unlike the library, which loops by default.
     */
    public void create(List<T> data) {
        adapter.data.clear();
        adapter.data.addAll(data);
        viewPager.setAdapter(adapter);
    }
}
