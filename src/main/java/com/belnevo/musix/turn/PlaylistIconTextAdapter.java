/*
 * Shows PlaylistItem rows as an icon picked from the item's type plus the item's name, styled with
 * the MenuText font. The list and drop-down rows share one layout and one binding path. Each row
 * keeps a ViewHolder in its tag so recycled views skip the lookups. insertItem and removeItem edit
 * the backing list under a lock and then refresh attached views.
 */
package com.belnevo.musix.turn;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;

import java.util.ArrayList;
import java.util.List;

public class PlaylistIconTextAdapter extends BaseAdapter {

    /**
     * Holds the caller's list by reference, so edits made through this adapter also show in that
     * list.
     */
    private List<PlaylistItem> items;
    /**
     * When non-null, inserts and removes go here instead of items, while getCount and getItemAt
     * still read items.
     */
    private ArrayList pendingItems;
    private final Object lock = new Object();
    private Context context;
    private int layoutResId;
    private int dropDownResId;
    private LayoutInflater inflater;
    private boolean notifyEnabled = true;

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }


    public PlaylistIconTextAdapter(Context context, int layoutResId, List<PlaylistItem> items) {
        initialize(context, layoutResId, items);
    }

    /**
     * position must be in 0..size, or List.add throws IndexOutOfBoundsException; inserting at 2
     * into a 2-item list appends.
     */
    public void insertItem(PlaylistItem item, int position) {
        synchronized (lock) {
            if (pendingItems != null) {
                pendingItems.add(position, item);
            } else {
                items.add(position, item);
            }
        }
        if (notifyEnabled) {
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the first element that equals item. PlaylistItem does not override equals, so this
     * matches the same instance only.
     */
    public void removeItem(PlaylistItem item) {
        synchronized (lock) {
            if (pendingItems != null) {
                pendingItems.remove(item);
            } else {
                items.remove(item);
            }
        }
        if (notifyEnabled) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Every refresh sets the flag back to true, so the next insert or remove will notify
        // again.
        notifyEnabled = true;
    }

    private void initialize(Context context, int layoutResId, List items) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Drop-down rows use the same layout as normal rows.
        this.dropDownResId = layoutResId;
        this.layoutResId = layoutResId;
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public PlaylistItem getItemAt(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so after an insert at 0 every later row's id shifts by one.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, layoutResId);
    }

    private View bindView(int position, View convertView, ViewGroup parent, int resource) {
        ViewHolder holder;
        if (convertView == null) {
            // attachToRoot is false so the parent's layout params apply while the AdapterView
            // attaches the row itself.
            convertView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            try {
                holder.icon = (ImageView) convertView.findViewById(ResourceIds.getViewId("icon"));
                holder.text = (FontTextView) convertView.findViewById(ResourceIds.getViewId("text"));
            } catch (ClassCastException e) {
                Log.e("PlaylistIconTextAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "PlaylistIconTextAdapter requires the resource ID to be a TextView", e);
            }
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder set above, so no findViewById calls are
            // made for it.
            holder = (ViewHolder) convertView.getTag();
        }
        PlaylistItem item = getItemAt(position);
        // Pick the icon by playlist type: -1 new, 0 queue, 1 favorites, otherwise a regular playlist.
        String iconKey = "tab_ic_playlist";
        if(item.getType()==-1)
        {
            iconKey = "menu_ic_playlist_new";
        }
        else if(item.getType()==0)
        {
            iconKey = "tab_ic_queue";
        }
        else if(item.getType()==1)
        {
            iconKey = "tab_ic_favorite";
        }
        holder.icon.setImageDrawable(ResourceIds.getDrawable2(iconKey));
        holder.text.setText(item.toString());
        // Applied on every bind, so recycled rows get the theme font again too.
        ThemeBinder.applyFontTextView(holder.text,"MenuText");
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, dropDownResId);
    }


    public static final class ViewHolder {
        ImageView icon;
        FontTextView text;

        public ViewHolder() {
        }
    }


}
