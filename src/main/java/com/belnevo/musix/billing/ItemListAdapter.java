/*
 * Fills the shop list's rows from ItemLists.ItemEntry objects, reusing recycled rows and finding
 * each row's child views by resource name through ResourceHelper.
 */
package com.belnevo.musix.billing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.musix.ResourceHelper;

import java.util.ArrayList;

/**
 * The rows of the shop dialog: an item's icon, title, subtitle and price (shown once the store
 * has told it). An item already owned is dimmed.
 */
public class ItemListAdapter extends ArrayAdapter<ItemLists.ItemEntry> {

    private final int layoutRes;
    private final LayoutInflater inflater;

    public ItemListAdapter(Context context, ArrayList<ItemLists.ItemEntry> items, int layoutRes) {
        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // attachToRoot is false because the list adds the row itself, while parent still
            // supplies the layout params.
            row = inflater.inflate(layoutRes, parent, false);
        }
        ItemLists.ItemEntry item = getItem(position);
        ImageView icon = (ImageView) row.findViewById(ResourceHelper.getViewId("dialog_items_iv_icon"));
        TextView title = (TextView) row.findViewById(ResourceHelper.getViewId("dialog_items_tv_title"));
        TextView subtitle = (TextView) row.findViewById(ResourceHelper.getViewId("dialog_items_tv_subtitle"));
        TextView price = (TextView) row.findViewById(ResourceHelper.getViewId("dialog_items_tv_price"));
        icon.setImageDrawable(ResourceHelper.getDrawable2(item.iconName));
        title.setText(item.titleRes);
        subtitle.setText(item.subtitleRes);
        // Both branches set visibility because a recycled row may still show the price state of
        // the item it held before.
        if (item.price != null) {
            price.setText(item.price);
            price.setVisibility(View.VISIBLE);
        } else {
            price.setVisibility(View.GONE);
        }
        // Alpha is set in both cases for the same reason: a recycled row would otherwise keep the
        // dimming of a previously owned item.
        row.setAlpha(item.owned ? 0.5f : 1f);
        return row;
    }
}
