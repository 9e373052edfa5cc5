/*
 * Image button whose picture comes from a bitmap carried in a Bundle; setDrawableFromBundle wraps
 * that bitmap in a one-entry state list and sets it as the image.
 */
package com.belnevo.musix.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class BundleDrawableImageButton extends ImageButton {

	public BundleDrawableImageButton(Context context) {
		super(context);
	}
	
	public BundleDrawableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BundleDrawableImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Always installs a new StateListDrawable showing the bitmap stored under "drawable". A null
	 * bundle throws NullPointerException before the image changes.
	 */
	public void setDrawableFromBundle(Bundle bundle) {
		StateListDrawable stateListDrawable = new StateListDrawable();
		// The empty state set matches every state, so the same bitmap shows whether the button is
		// pressed, focused or idle. A value under "drawable" that is not a Bitmap fails the cast
		// with ClassCastException.
		stateListDrawable.addState(new int[0], new BitmapDrawable(getResources(), (Bitmap) bundle.getParcelable("drawable")));
		setImageDrawable(stateListDrawable);
	}
	
	
}
