/*
 * Adapts a list of `Item` rows for a list view, with text filtering over title and artist and a
 * multi-selection mode. Selection is stored in bit 0 of each item's track number and mirrored in
 * `selectedItems`. The constructor keeps the caller's list as the visible list and a copy as the
 * full list. `ItemFilter` searches the copy, and `publishResults` swaps in the result and refills
 * the adapter's own list. `getView` binds each row and wires its drag handle to toggle selection,
 * then tells the fragment for `MainActivity.currentPageIndex` to show, hide or update its
 * selection bar.
 */
package com.belnevo.musix.database;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.audiolibscreen.ArtistAlbumLibraryFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.dragndrop.Item;

import java.util.ArrayList;

public class ItemListAdapter extends ArrayAdapter {
    private Context context;
    private ArrayList<Item> visibleItems;
    /**
     * A shallow copy made once in the constructor, so items added to the caller's list later are
     * never searched. Selection bits live on the shared `Item` objects, so they stay in step.
     */
    private ArrayList<Item> allItems = null;
    private ItemFilter filter;
    private ArrayList<Item> selectedItems;
    /**
     * Not read anywhere in this adapter.
     */
    private int mode = 0;

    public ItemListAdapter(Context context, ArrayList<Item> items) {
        super(context, 0, items);
        this.context = context;
        allItems = new ArrayList<Item>();
        allItems.addAll(items);
        this.visibleItems = items;
        selectedItems = new ArrayList<Item>();
        Item item;
        // Items whose bit 0 is already set start selected. For example, track number 5 (binary
        // 101) is added, while 4 (binary 100) is not.
        for(int i = 0, len = visibleItems.size(); i < len; i++){
            item = (Item)visibleItems.get(i);
            if((item.getTrackNumber() & 0x00000001) > 0){
                selectItem(item);
            }
        }
    }

    @Override
    public Filter getFilter() {
        if(filter == null){
            filter = new ItemFilter();
        }
        return filter;
    }

    private class ItemFilter extends Filter{
        @Override
        protected FilterResults performFiltering(CharSequence s) {
            // Matching is case-insensitive: the query is lowercased here and each item's text
            // below, so "Rock" matches any `getTitleAndArtist` text containing "ROCK" or "rock".
            String filterString = s == null ? null : s.toString().toLowerCase();
            FilterResults results = new FilterResults();
            // A null or empty query returns `allItems` itself, not a copy, so the next publish
            // makes `visibleItems` that very list.
            if(filterString == null || filterString.toString().length() <= 0){
                synchronized(this){
                    results.values = allItems;
                    results.count = allItems.size();
                }
                return results;
            }
            int count = allItems.size();
            ArrayList<Item> fl = new ArrayList<Item>();
            Item item;
            for(int i = 0; i < count; i++){
                item = allItems.get(i);
                if(item.getTitleAndArtist().toLowerCase().contains(filterString)){
                    fl.add(item);
                }
            }
            results.count = fl.size();
            results.values = fl;
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The adapter's own list (the caller's list passed to `super`) is cleared and refilled
            // from `visibleItems`, so the caller's list changes to match each filter result.
            visibleItems = (ArrayList<Item>)filterResults.values;
            ItemListAdapter.this.notifyDataSetChanged();
            ItemListAdapter.this.clear();
            int count = visibleItems.size();
            for(int i = 0; i < count; i++){
                ItemListAdapter.this.add((Item)visibleItems.get(i));
            }
            ItemListAdapter.this.notifyDataSetInvalidated();
        }
    }

    /**
     * Returns the full list until a filter exists, then whatever the last published result was.
     */
    public ArrayList<Item> getVisibleItems(){
        if(filter == null){
            return allItems;
        }
        return visibleItems;
    }

    @Override
    public int getCount() {
        // Counts `visibleItems` rather than the `ArrayAdapter` storage, so rows follow the last
        // filter result.
        return visibleItems.size();
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    public Item getItemAt(int i){
        return visibleItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the row position, so ids change whenever filtering reorders or removes rows.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Views are inflated and themed only once. Recycled views reuse the holder from their tag,
        // so every field below must be reset on each bind.
        if(convertView == null){
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(ResourceHelper.getLayoutId("fragment_audiolib_listview_item_layout"), null, true);
            viewHolder = new ViewHolder();
            viewHolder.dragHandle = (RelativeLayout)convertView.findViewById(ResourceHelper.getViewId("rl_drager"));
            viewHolder.titleText = (FontTextView)convertView.findViewById(ResourceHelper.getViewId("item_tv_title"));
            viewHolder.positionText = (FontTextView)convertView.findViewById(ResourceHelper.getViewId("item_tv_position"));
            viewHolder.favoriteIcon = (ImageView)convertView.findViewById(ResourceHelper.getViewId("item_iv_favorites"));
            viewHolder.iconView = (ImageView)convertView.findViewById(ResourceHelper.getViewId("item_iv_icon"));
            viewHolder.artistText = (FontTextView)convertView.findViewById(ResourceHelper.getViewId("item_tv_artist"));
            viewHolder.durationText = (FontTextView)convertView.findViewById(ResourceHelper.getViewId("item_tv_duration"));
            viewHolder.background = (RelativeLayout)convertView.findViewById(ResourceHelper.getViewId("item_rl_background"));
            convertView.setTag(viewHolder);
            ThemeBinder.bindFontTextView(viewHolder.titleText, "LibInnerTrackSubText");
            ThemeBinder.bindFontTextView(viewHolder.positionText, "LibInnerTrackNumText");
            ThemeBinder.bindFontTextView(viewHolder.artistText, "LibInnerTrackHeadText");
            ThemeBinder.bindFontTextView(viewHolder.durationText, "LibInnerTrackTimeText");
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }
        viewHolder.favoriteIcon.setImageDrawable(ResourceHelper.getDrawable2("favorite_on"));
        viewHolder.iconView.setBackgroundDrawable(ResourceHelper.getDrawable2("list_item_lib"));
        final Item item = (Item)visibleItems.get(position);
        viewHolder.artistText.setText(item.getArtist());
        viewHolder.titleText.setText(item.getTitle());
        try{
            // `formatDuration` receives `getSize()`. If it throws, the row shows "--:--" instead
            // of failing the whole list.
            viewHolder.durationText.setText(MiscUtils.formatDuration(item.getSize()));
        }catch(Exception ex){
            ex.printStackTrace();
            viewHolder.durationText.setText("--:--");
        }
        // The shown number is 1-based within the visible, filtered list, not within the full
        // library.
        viewHolder.positionText.setText(""+(position + 1));
        // The favourite icon shows only when `getDiscNumber()` is exactly 1; `INVISIBLE` keeps the
        // icon's space so rows stay aligned.
        if(item.getDiscNumber() == 1){
            viewHolder.favoriteIcon.setVisibility(View.VISIBLE);
        }else{
            viewHolder.favoriteIcon.setVisibility(View.INVISIBLE);
        }
        if((item.getTrackNumber() & 0x00000001) > 0){
            viewHolder.iconView.setImageDrawable(ResourceHelper.getDrawable2("list_item_select"));
            viewHolder.background.setBackgroundDrawable(ResourceHelper.getDrawable2("queue_item_selected"));
        }else{
            viewHolder.iconView.setImageDrawable(null);
            viewHolder.background.setBackgroundResource(android.R.color.transparent);
        }
        final ViewHolder clickHolder = viewHolder;
        // A fresh listener is set on every bind so that a recycled view acts on the item now at
        // this position, not the one it first held.
        viewHolder.dragHandle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing bit 0 leaves the other bits intact. For example, track number 7 becomes
                // 6 when deselected and 6 becomes 7 when selected.
                if((item.getTrackNumber() & 0x00000001) > 0){
                    item.setTrackNumber(item.getTrackNumber() & ~0x00000001);
                    clickHolder.iconView.setImageDrawable(null);
                    clickHolder.background.setBackgroundResource(android.R.color.transparent);
                    selectedItems.remove(item);
                    // Removing the last selection hides the bar. Page 1 maps to
                    // `AudioLibFragment2`, page 0 to `AudioLibFragment`, and any other page to
                    // `ArtistAlbumLibraryFragment`.
                    if(selectedItems.size() == 0){
                        if(MainActivity.currentPageIndex == 1){
                            AudioLibFragment2.hideSelectBar(context);
                            AudioLibFragment2.updateSelectionSummary();
                        }else if(MainActivity.currentPageIndex == 0){
                            AudioLibFragment.hideSelectBar(context);
                            AudioLibFragment.updateSelectionSummary();
                        }else{
                            ArtistAlbumLibraryFragment.hideSelectBar(context);
                            ArtistAlbumLibraryFragment.updateSelectionInfo();
                        }
                    }else{
                        if(MainActivity.currentPageIndex == 1){
                            AudioLibFragment2.updateSelectionSummary();
                        }else if(MainActivity.currentPageIndex == 0){
                            AudioLibFragment.updateSelectionSummary();
                        }else{
                            ArtistAlbumLibraryFragment.updateSelectionInfo();
                        }
                    }
                }else{
                    item.setTrackNumber(item.getTrackNumber() | 0x00000001);
                    clickHolder.iconView.setImageDrawable(ResourceHelper.getDrawable2("list_item_select"));
                    clickHolder.background.setBackgroundDrawable(ResourceHelper.getDrawable2("queue_item_selected"));
                    // The bar is shown only when this is the first selection, and it is given this
                    // item's index in the visible list. The check runs before the add below, so
                    // its order matters.
                    if(selectedItems.size() == 0){
                        if(MainActivity.currentPageIndex == 1){
                            AudioLibFragment2.animateSelectBarIn(context, visibleItems.indexOf(item));
                        }else if(MainActivity.currentPageIndex == 0){
                            AudioLibFragment.showSelectBar(context, visibleItems.indexOf(item));
                        }else{
                            ArtistAlbumLibraryFragment.showSelectBarAt(context, visibleItems.indexOf(item));
                        }
                    }
                    // Guards against a duplicate entry, since `selectItem` may already have added
                    // this item.
                    if(!selectedItems.contains(item)) selectedItems.add(item);
                    if(MainActivity.currentPageIndex == 1){
                        AudioLibFragment2.updateSelectionSummary();
                    }else if(MainActivity.currentPageIndex == 0){
                        AudioLibFragment.updateSelectionSummary();
                    }else{
                        ArtistAlbumLibraryFragment.updateSelectionInfo();
                    }
                }
            }
        });
        return convertView;
    }

    public ArrayList<Item> getSelectedItems(){
        return selectedItems;
    }

    public void addSelectedItems(ArrayList<Item> list){
        // Unlike `selectItem`, this skips no duplicates and sets no item bits.
        selectedItems.addAll(list);
    }

    public void selectItem(Item item){
        if(!selectedItems.contains(item)) selectedItems.add(item);
    }

    public void clearSelectedItems(){
        // Only empties the list; bit 0 stays set on the items, so rows still draw as selected on
        // their next bind.
        selectedItems.clear();
    }

    /**
     * Caches a row's child views in the view tag so `getView` avoids repeated `findViewById` calls
     * on recycled rows.
     */
    static class ViewHolder{
        RelativeLayout dragHandle;
        FontTextView titleText, artistText, positionText;
        FontTextView durationText;
        ImageView favoriteIcon;
        ImageView iconView;
        RelativeLayout background;
    }
}
