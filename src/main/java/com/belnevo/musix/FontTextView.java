package com.belnevo.musix;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose font family and style the theme sets (ThemeBinder.applyFontTextViews).
 */
public class FontTextView extends TextView {

	public FontTextView(Context context) {
		super(context);
	}

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** family is a font family name such as "sans-serif"; style a Typeface style (bold, italic). */
	public void setFont(String family, int style) {
		setTypeface(Typeface.create(family, style));
	}
}
