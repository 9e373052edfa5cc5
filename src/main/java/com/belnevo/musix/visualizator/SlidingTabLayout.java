/*
 * Builds one title view per page of the pager's adapter inside a SlidingTabStrip, then keeps that
 * strip in step with the pager. setViewPager rebuilds the titles and installs a page listener. The
 * listener passes each scroll position and fraction to the strip for its underline, and scrolls
 * this view so the selected title stays in sight. A click listener finds the index of the tapped
 * title and selects that page. setCustomTabView must be called before setViewPager to affect the
 * titles built, while setTextViewStyle restyles titles that already exist.
 */
package com.belnevo.musix.visualizator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.belnevo.musix.ResourceHelper;

/**
 * A row of tab titles over a ViewPager, one per page, with the selected one underlined by
 * SlidingTabStrip. Tapping a title shows its page; paging moves the underline along and scrolls
 * the row so the selected title stays in sight.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Colours of the indicator under a tab and of the divider after it, by tab position. */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * Density-independent values, turned into pixels with the display density where they are used.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

    /**
     * TITLE_OFFSET_DIPS in pixels: at density 2.0, 24 dp gives 48 px.
     */
    private final int titleOffset;
    private final SlidingTabStrip tabStrip;

    /**
     * Zero means no custom layout was given, so each title is a plain TextView from
     * createDefaultTabView.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    /**
     * Zero means no style was resolved, so applyTextStyle leaves titles unchanged.
     */
    private int textStyleId;

    /**
     * Null until setViewPager is given a pager; tab clicks and onAttachedToWindow use it.
     */
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // The strip fills the width when the titles are narrower than the layout.
        setFillViewport(true);
        titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /** Tab titles are inflated from layoutResId and written into its TextView textViewId. */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /** The text appearance of the titles: a style name of the app's resources. */
    public void setTextViewStyle(String styleName) {
        // The style id is kept for titles built later, and is applied at once to the titles
        // already in the strip.
        textStyleId = ResourceHelper.getStyleIdFromPackage(styleName);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            applyTextStyle(titleOf(tabStrip.getChildAt(i)));
        }
    }

    public void setViewPager(ViewPager viewPager) {
        // Old titles are removed first, so calling this again rebuilds the row rather than adding
        // to it; a null pager leaves the row empty.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            // setOnPageChangeListener keeps a single listener, so this replaces any listener set
            // on the pager before.
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        // 16 dp at density 1.5 gives 24 px on every side.
        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private TextView titleOf(View tabView) {
        // The custom id is used only when a layout was also given; otherwise the tab view itself
        // is the title if it is a TextView, else there is no title (null).
        if (tabViewLayoutId != 0 && tabViewTextViewId != 0) {
            return (TextView) tabView.findViewById(tabViewTextViewId);
        }
        return tabView instanceof TextView ? (TextView) tabView : null;
    }

    private void applyTextStyle(TextView textView) {
        if (textView != null && textStyleId != 0) {
            textView.setTextAppearance(getContext(), textStyleId);
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        final View.OnClickListener tabClickListener = new TabClickListener();
        // The number of tabs is the adapter's count at this call; later changes to the adapter
        // show only after setViewPager runs again.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            if (tabViewLayoutId != 0) {
                // The strip is passed as parent so the layout params are made for it, but the view
                // is not attached until addView below.
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            } else {
                tabView = createDefaultTabView(getContext());
            }
            // A custom layout without the given TextView yields null here; its tab is still added
            // and clickable, just without a title.
            TextView title = titleOf(tabView);
            if (title != null) {
                applyTextStyle(title);
                title.setText(adapter.getPageTitle(i));
            }
            tabView.setOnClickListener(tabClickListener);
            tabStrip.addView(tabView);
        }
        // Puts the indicator under the pager's current page with no sliding fraction.
        tabStrip.setScrollPosition(viewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        // Guards against a position outside the built tabs, for example when the pager has pages
        // but no tabs were built.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // Only the first tab, when at rest, scrolls flush to the left edge; every other target
            // is shifted back. Example: left 300, offset 50, titleOffset 48 gives a scroll of 302.
            if (tabIndex > 0 || positionOffset > 0) {
                // Keeps part of the previous tab in sight.
                targetScrollX -= titleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * The last state the pager reported; onPageSelected reads it.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }
            // positionOffset is the fraction of the way from page position to the next page, from
            // 0 up to 1.
            tabStrip.setScrollPosition(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            // The fraction in pixels of the current title: 0.5 of a 200 px title gives 100 px of
            // extra scroll.
            int extraOffset = selectedTitle != null
                    ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is dragging or settling, onPageScrolled already moves the strip, so
            // only a selection made while idle jumps the strip and scroll here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setScrollPosition(position, 0f);
                scrollToTab(position, 0);
            }
        }
    }

    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tapped view is matched by identity against the strip's children; a view not
            // found there selects nothing.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }
}
