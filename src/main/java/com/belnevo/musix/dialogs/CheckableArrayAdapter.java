/*
 * ArrayAdapter whose rows get a radio-button check mark and the DialogNormalText theme, for
 * single-choice dialog lists. createFromResource loads a text array and passes field id 0, so
 * ArrayAdapter treats each whole row as its text view.
 */
package com.belnevo.musix.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.belnevo.musix.FontCheckedTextView;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

import java.util.Arrays;
import java.util.List;

public class CheckableArrayAdapter<T> extends ArrayAdapter<T> {

	public CheckableArrayAdapter(Context context, int resource, T[] objects) {
		super(context, resource, objects);
	}
	
	public CheckableArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View view = super.getView(pos, convertView, parent);
		// Only freshly inflated rows are styled; recycled rows keep the drawable and theme from
		// their first pass.
		if (convertView == null) {
			FontCheckedTextView tv1 = (FontCheckedTextView)view.findViewById(android.R.id.text1);
			// A row layout without android.R.id.text1 is left unstyled.
			if (tv1 != null) {
				tv1.setCheckMarkDrawable(ResourceHelper.getDrawable2("radio_button"));
				ThemeBinder.applyFontCheckedTextView(tv1, "DialogNormalText");
			}
		}
		return view;
	}
	
	public static CheckableArrayAdapter<CharSequence> createFromResource(Context context, int textArrayResId, int textViewResourceId) {
        Resources resources = context.getResources();
        CharSequence[] strings = resources.getTextArray(textArrayResId);
        return new CheckableArrayAdapter<CharSequence>(context, textViewResourceId, 0, Arrays.asList(strings));
	}
	
}
