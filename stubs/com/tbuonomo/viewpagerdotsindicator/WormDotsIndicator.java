// Stand-in for the WormDotsIndicator library (its support-library build is not served): one dot
// per page of a support ViewPager, the current page's dot wider and coloured.
package com.tbuonomo.viewpagerdotsindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Keeps one dot per adapter page, rebuilt on setViewPager, page selection or data change, with the
 * current dot twice as wide; unlike the library, no worm slides between dots while swiping.
 */
public class WormDotsIndicator extends LinearLayout {
    private static final int CURRENT_COLOR = 0xFFFF9800;
    private static final int OTHER_COLOR = 0xFFBDBDBD;
    private ViewPager pager;
    private PagerAdapter adapter;

    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshDots();
        }
    };

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            refreshDots();
        }
    };

    public WormDotsIndicator(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    /**
     * Unlike the library, attrs sets no dot colour or size here.
     */
    public WormDotsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager viewPager) {
        if (pager != null) {
            pager.removeOnPageChangeListener(pageListener);
        }
        if (adapter != null) {
            adapter.unregisterDataSetObserver(adapterObserver);
        }
        pager = viewPager;
        adapter = viewPager.getAdapter();
        pager.addOnPageChangeListener(pageListener);
        if (adapter != null) {
            adapter.registerDataSetObserver(adapterObserver);
        }
        refreshDots();
    }

    private void refreshDots() {
        int count = adapter == null ? 0 : adapter.getCount();
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        while (getChildCount() < count) {
            addView(new View(getContext()));
        }
        int size = Math.round(8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            boolean current = i == pager.getCurrentItem();
            LayoutParams params = new LayoutParams(current ? size * 2 : size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            GradientDrawable dot = new GradientDrawable();
            dot.setCornerRadius(size / 2f);
            dot.setColor(current ? CURRENT_COLOR : OTHER_COLOR);
            View view = getChildAt(i);
            view.setLayoutParams(params);
            view.setBackground(dot);
        }
    }
}
