package com.belnevo.musix;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * A CheckedTextView whose font family and style the theme sets
 * (ThemeBinder.applyFontCheckedTextViews).
 */
public class FontCheckedTextView extends CheckedTextView {

	public FontCheckedTextView(Context context) {
		super(context);
	}

	public FontCheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FontCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** family is a font family name such as "sans-serif"; style a Typeface style (bold, italic). */
	public void setFont(String family, int style) {
		setTypeface(Typeface.create(family, style));
	}
}
