/*
 * Supplies MenuItem rows to a list view, inflating a themed row layout once per recycled view and
 * caching its child views in a ViewHolder stored as the view's tag. A row with non-null text is
 * drawn as a header with the header background, no padding, the title text color and no icon. Any
 * other row gets a transparent background, 4px padding, its label looked up by resource id, the
 * menu text color and its icon. Each branch sets background, padding, text color and icon
 * visibility, so a recycled view of the other kind is fully restyled.
 */
package com.belnevo.musix.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;

import java.util.ArrayList;

public class MenuItemAdapter extends BaseAdapter {

	ArrayList<MenuItem> items;
	Context context;
	public MenuItemAdapter(Context context,ArrayList<MenuItem> items) {
		this.items = items;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The label resource id doubles as the item id; header rows keep the default label id of
		// 0, so every header reports id 0.
		return items.get(position).getLabelId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		MenuItem currentItem = items.get(position);
		// A null convertView means nothing can be reused; otherwise the holder saved in the tag
		// skips three findViewById calls.
		if(convertView==null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(ResourceIds.getLayoutId("context_dialog_item_layout"),null,true);
			holder = new ViewHolder();
			holder.rootLayout = (RelativeLayout) convertView.findViewById(ResourceIds.getViewId("dialog_item_rl_parent"));
			
			holder.nameText = (FontTextView)convertView.findViewById(ResourceIds.getViewId("dialog_item_tv_name"));
			holder.iconView = (ImageView)convertView.findViewById(ResourceIds.getViewId("dialog_item_iv_icon"));
			convertView.setTag(holder);
		} else holder = (ViewHolder) convertView.getTag();
		// A non-null text is what marks a header; action rows built with the (id, icon)
		// constructor always leave text null.
		if(currentItem.getText()!=null) {
			holder.rootLayout.setBackgroundDrawable(ResourceIds.getDrawable2("queue_info_background"));
			holder.rootLayout.setPadding(0, 0, 0, 0);
			holder.nameText.setText(currentItem.getText());
			ThemeBinder.bindTextColor(holder.nameText,"MenuTitleText");
			holder.iconView.setVisibility(View.GONE);
		} else {
				
			// setBackground exists only from API 16; older versions fall back to the deprecated
			// setBackgroundDrawable with an empty bitmap drawable.
			if (Build.VERSION.SDK_INT >= 16) {
				holder.rootLayout.setBackground(new ColorDrawable(
						Color.TRANSPARENT));
			} else {
				holder.rootLayout.setBackgroundDrawable(new BitmapDrawable());
			}
			
			holder.rootLayout.setPadding(4,4,4,4);
		
			try {
				holder.nameText.setText(context.getResources().getString(currentItem.getLabelId()));
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();				
				holder.nameText.setText("ERR");
			}
			
			ThemeBinder.bindTextColor(holder.nameText,"MenuText");
			holder.iconView.setVisibility(View.VISIBLE);
			holder.iconView.setImageDrawable(ResourceIds.getDrawable2(currentItem.getIconName()));
		}
		return convertView;
	}
	
	private class ViewHolder {
		FontTextView nameText;
		ImageView iconView;
		RelativeLayout rootLayout;
	}
}
