/*
 * Shows a list of artist name strings in a list view and numbers each row from one. getView
 * inflates the row layout only when the list offers no view to recycle. It caches the child views
 * in a holder kept in the view's tag, then on every call fills the icon, name and number for the
 * requested position. The list is stored by reference, so count and items follow its current
 * contents.
 */
package com.belnevo.musix.database;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

import java.util.List;

public class ArtistListAdapter extends BaseAdapter {

	Context context;
	List<String> items;
	private int selectedIndex = 0;

	public ArtistListAdapter(Context context, List<String> items) {
		super();
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return items.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The position doubles as the id, so ids shift whenever items are inserted or removed.
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ArtistListViewHolder holder;
		// A recycled view already carries its holder and theme styles, so only new views pay for
		// inflation and view lookups.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(ResourceHelper.getLayoutId("fragment_audiolib_listview_artist_item"), null, true);

			holder = new ArtistListViewHolder();
			holder.artistName = (FontTextView) convertView.findViewById(ResourceHelper.getViewId("item_tv_artist"));
			holder.positionText = (FontTextView) convertView.findViewById(ResourceHelper.getViewId("item_tv_position"));
			holder.icon = (ImageView) convertView.findViewById(ResourceHelper.getViewId("item_iv_icon"));
			holder.icon.setBackgroundDrawable(null);
			ThemeBinder.applyFontTextView(holder.positionText, "LibInnerTextCategoryQtyText");
			ThemeBinder.applyFontTextView(holder.artistName, "LibInnerTextCategoryNameText");
			convertView.setTag(holder);
		} else {
			holder = (ArtistListViewHolder) convertView.getTag();
		}

		Drawable selected = ResourceHelper.getDrawable2("list_item_lib");
		holder.icon.setImageDrawable(selected);
		holder.artistName.setText(items.get(position));
		// Rows are numbered from one: position 0 shows "1" and position 4 shows "5".
		holder.positionText.setText("" + (position + 1));
		return convertView;
	}

	static class ArtistListViewHolder {
		FontTextView artistName;
		FontTextView positionText;
		ImageView icon;
	}

}
