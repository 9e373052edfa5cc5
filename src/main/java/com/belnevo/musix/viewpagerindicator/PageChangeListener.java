package com.belnevo.musix.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * A PageChangeListener is notified of page changes on a ViewPager.
 */
public interface PageChangeListener extends ViewPager.OnPageChangeListener {
}
