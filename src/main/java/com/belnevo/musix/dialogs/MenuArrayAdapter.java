/*
 * ArrayAdapter that applies the MenuText theme to the android.R.id.text1 view of every row, in
 * both the closed and the drop-down forms, so a spinner menu keeps one look. createFromResource
 * loads a text array and passes field id 0, so ArrayAdapter treats each whole row as its text
 * view.
 */
package com.belnevo.musix.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.belnevo.musix.FontCheckedTextView;
import com.belnevo.musix.ThemeBinder;

import java.util.Arrays;
import java.util.List;

public class MenuArrayAdapter<T> extends ArrayAdapter<T> {

	public MenuArrayAdapter(Context context, int resource, T[] objects) {
		super(context, resource, objects);
	}
	
	public MenuArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
	}
	
	public static MenuArrayAdapter<CharSequence> createFromResource(Context context, int textArrayResId, int textViewResourceId) {
        Resources resources = context.getResources();
        CharSequence[] strings = resources.getTextArray(textArrayResId);
        return new MenuArrayAdapter<CharSequence>(context, textViewResourceId, 0, Arrays.asList(strings));
	}
	
	@Override
	public View getDropDownView(int pos, View convertView, ViewGroup parent) {
		// Calls super.getView rather than super.getDropDownView, so drop-down rows are built from
		// the main row layout even if a separate drop-down layout was set.
		View view = super.getView(pos, convertView, parent);
		// The theme is reapplied on every bind, recycled rows included, and each row must contain
		// a FontCheckedTextView with id text1.
		FontCheckedTextView tv1 = (FontCheckedTextView)view.findViewById(android.R.id.text1);
		ThemeBinder.applyFontCheckedTextView(tv1, "MenuText");
		return view;
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View view = super.getView(pos, convertView, parent);
		FontCheckedTextView tv1 = (FontCheckedTextView)view.findViewById(android.R.id.text1);
		ThemeBinder.applyFontCheckedTextView(tv1, "MenuText");
		return view;
	}
	
	
}
