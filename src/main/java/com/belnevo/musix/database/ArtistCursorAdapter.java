/*
 * Binds artist rows from a database cursor to list items. CursorAdapter calls newView for each row
 * view it must create; newView inflates the item layout, finds its child views, applies theme
 * fonts and stores them in a holder set as the view's tag. bindView then reads that tag for every
 * row shown and fills the name, second label and icon from the cursor's current row, so the tag
 * must exist before any bind.
 */
package com.belnevo.musix.database;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

public class ArtistCursorAdapter extends CursorAdapter {

	private int selectedIndex = 0;

	public ArtistCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup viewgroup) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root the attach flag has no effect, so the row comes back unattached and the
		// list adds it itself.
		View convertView = inflater.inflate(ResourceHelper.getLayoutId("fragment_audiolib_listview_artist_item"), null, true);

		ArtistCursorViewHolder holder = new ArtistCursorViewHolder();
		holder.artistName = (FontTextView) convertView.findViewById(ResourceHelper.getViewId("item_tv_artist"));
		holder.positionText = (FontTextView) convertView.findViewById(ResourceHelper.getViewId("item_tv_position"));
		holder.durationText = (FontTextView) convertView.findViewById(ResourceHelper.getViewId("item_tv_duration"));
		holder.icon = (ImageView) convertView.findViewById(ResourceHelper.getViewId("item_iv_icon"));
		holder.icon.setBackgroundDrawable(null);
		// Styles are applied once per created view here, not again on each bind.
		ThemeBinder.applyFontTextView(holder.positionText, "LibInnerTextCategoryQtyText");
		ThemeBinder.applyFontTextView(holder.artistName, "LibInnerTextCategoryNameText");
		convertView.setTag(holder);

		return convertView;
	}

	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		final ArtistCursorViewHolder holder = (ArtistCursorViewHolder) convertView.getTag();
		// Columns are read by index, 1 for the name and 2 for the second label, so the query's
		// column order must match. A null column 2 shows as the text "null" through the string
		// concatenation.
		holder.artistName.setText(cursor.getString(1));
		holder.positionText.setText("" + cursor.getString(2));
		Drawable selected = ResourceHelper.getDrawable2("list_item_lib");
		holder.icon.setImageDrawable(selected);
	}

	class ArtistCursorViewHolder {
		FontTextView artistName;
		FontTextView durationText;
		FontTextView positionText;
		ImageView icon;
	}

}
