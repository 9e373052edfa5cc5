package com.belnevo.musix.pulltosort;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belnevo.musix.ResourceHelper;

/**
 * The tag that hangs over the top (or bottom) edge of a pull-to-sort list: a background
 * ("list_pulltosort_tag") with an arrow ("list_pulltosort_tag_arrow") that follows the pull and
 * turns round once releasing would open the sort popup.
 */
public class IndicatorLayout extends FrameLayout {

    static final int ANIMATION_DURATION = 150;

    /** The id this layout carries, so the container can find it again. */
    public final int indicatorId;
    /** The id of the arrow image inside it. */
    public final int arrowViewId;

    private final ImageView arrowView;
    private final Drawable background;
    private final PullToSortBase.PullMode mode;
    private final Animation rotateAnimation;
    private final Animation resetRotateAnimation;

    public IndicatorLayout(Context context, PullToSortBase.PullMode mode) {
        super(context);
        this.mode = mode;
        indicatorId = View.generateViewId();
        arrowViewId = View.generateViewId();
        setId(indicatorId);

        background = ResourceHelper.getDrawable2("list_pulltosort_tag");
        setBackground(background);

        arrowView = new ImageView(context);
        arrowView.setId(arrowViewId);
        arrowView.setImageDrawable(ResourceHelper.getDrawable2("list_pulltosort_tag_arrow"));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        addView(arrowView, lp);

        // The arrow of a footer points the other way.
        if (mode == PullToSortBase.PullMode.PULL_FROM_END) {
            arrowView.setRotation(180f);
        }

        rotateAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(ANIMATION_DURATION);
        rotateAnimation.setFillAfter(true);

        resetRotateAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        resetRotateAnimation.setDuration(ANIMATION_DURATION);
        resetRotateAnimation.setFillAfter(true);
    }

    /** Height of the tag's background drawable, which is taller than the part shown over the list. */
    public int getBgHeight() {
        return background != null ? background.getIntrinsicHeight() : getHeight();
    }

    /** The offset (in pixels) for a pull of ratio (pulled distance / header size), at most this layout's height. */
    public float toPullOffset(float ratio) {
        if (Float.isNaN(ratio) || ratio < 0f) {
            ratio = 0f;
        }
        return Math.min(ratio, 1f) * getHeight();
    }

    /** Moves the tag down (a footer: up) with the pull. */
    public void setPullOffset(float offset) {
        setTranslationY(mode == PullToSortBase.PullMode.PULL_FROM_END ? -offset : offset);
    }

    public final boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void show() {
        arrowView.clearAnimation();
        setVisibility(View.VISIBLE);
    }

    public void showReleaseState() {
        arrowView.startAnimation(rotateAnimation);
    }

    public void showPullState() {
        arrowView.startAnimation(resetRotateAnimation);
    }
}
