package com.privezo.alto;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The app's ViewPager, used for the main tabs.
 */
public class AltoViewPager extends ViewPager {

    public AltoViewPager(Context context) {
        super(context);
    }

    public AltoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
