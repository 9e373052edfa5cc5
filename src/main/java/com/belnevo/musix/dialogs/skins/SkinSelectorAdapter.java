/*
 * An ArrayAdapter that lists skin package names, one row per package, and loads each package's
 * preview and label lazily. The constructor and replaceSkins fill a parallel SkinItem list, and
 * getCount, getItem and getView read that list rather than the superclass's storage. Row views are
 * recycled through a SkinViewHolder kept in the view tag. The row for the app's own package shows
 * the built-in name and preview and hides its delete button. Each other row's delete button
 * carries its package name in its tag, and its touch listener opens the system uninstall screen
 * for that package.
 */
package com.belnevo.musix.dialogs.skins;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

import java.util.ArrayList;
import java.util.List;

public class SkinSelectorAdapter extends ArrayAdapter
{
    private Context context;
    /**
     * A default layout id that the constructor overwrites with its itemLayout argument.
     */
    private int itemLayout = ResourceHelper.getLayoutId("skin_selector_item");
    private ArrayList<SkinItem> skinItems = new ArrayList<SkinItem>();

	/**
	 * Returns the package name from the SkinItem list, so positions agree with getCount.
	 */
	@Override
	public Object getItem(int position) {
		return getPackageAt(position);
	}

    /**
     * Every element of objects must be a String; any other type fails the cast in the loop.
     */
    public SkinSelectorAdapter(Context context, int itemLayout, List objects)
    {
        super(context, itemLayout, objects);
        this.context = context;
        this.itemLayout = itemLayout;
        for(Object item:objects){
            skinItems.add(new SkinItem((String)item));
        }
    }

    /**
     * Rebuilds both the SkinItem list and the superclass storage from the same names. Previously
     * loaded previews and labels are dropped, so the next getView reads them again. refreshSkins
     * calls notifyDataSetInvalidated after this.
     */
    public void replaceSkins(List<String> packages){
        skinItems = new ArrayList<SkinItem>();
        super.clear();
        for(String item:packages){
            skinItems.add(new SkinItem(item));
            super.add(item);
        }
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        SkinViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(itemLayout, null, false);
            viewHolder = new SkinViewHolder();

            viewHolder.nameView = (FontTextView) convertView.findViewById(ResourceHelper.getViewId("tvSkinName"));
            viewHolder.previewView = (ImageView) convertView.findViewById(ResourceHelper.getViewId("ivSkinPreview"));
            viewHolder.deleteButton = (ImageButton) convertView.findViewById(ResourceHelper.getViewId("ibDelete"));
            ThemeBinder.bindImageDrawable(viewHolder.deleteButton, "viz_settings_ic_delete");
            // The themed image stays, but the default button background is removed.
            viewHolder.deleteButton.setBackgroundDrawable(null);
            convertView.setTag(viewHolder);
        }
        else{
            viewHolder = (SkinViewHolder) convertView.getTag();
        }

        ThemeBinder.applyFontTextView(viewHolder.nameView , "DialogNormalText");
        // uninstallSkin reads the package name back from this tag.
        viewHolder.deleteButton.setTag(skinItems.get(position).packageName);
        // The built-in skin cannot be uninstalled
        if(skinItems.get(position).packageName.equals(context.getPackageName())){
            viewHolder.deleteButton.setVisibility(View.INVISIBLE);
            // A recycled row may still carry the uninstall listener from another skin, so it is
            // removed here.
            viewHolder.deleteButton.setOnTouchListener(null);
            viewHolder.nameView.setText(getContext().getString(ResourceHelper.getStringId("skin_default_name")));
            viewHolder.previewView.setImageDrawable(
                    getContext().getResources().getDrawable(ResourceHelper.getDrawableIdFromPackage("skin_preview"))
            );
            // Returns early, so the built-in row never queries the package manager.
            return convertView;
        }
        viewHolder.deleteButton.setOnTouchListener(itemTouchListener);
        viewHolder.deleteButton.setVisibility(View.VISIBLE);

        PackageManager pm = context.getPackageManager();
        try {
            // Preview and name are read once from the skin package's resources and cached
            if(skinItems.get(position).loaded == false){
                // Throws NameNotFoundException if the package is no longer installed; the catch
                // below then blanks the row.
                Resources res = pm.getResourcesForApplication(skinItems.get(position).packageName);
                int previewId = res.getIdentifier("skin_preview", "drawable", skinItems.get(position).packageName);
                // getIdentifier returns 0 when the skin package has no such resource, which leaves
                // preview or label null.
                if (previewId != 0) {
                    skinItems.get(position).preview = res.getDrawable(previewId);
                }

                if(skinItems.get(position).packageName.equals(context.getPackageName())){
                    skinItems.get(position).label = context.getString(ResourceHelper.getStringId("skin_default_name"));
                }
                else{
                    int nameId = res.getIdentifier("skin_name", "string", skinItems.get(position).packageName);
                    if (nameId != 0) {
                        skinItems.get(position).label = res.getString(nameId);
                    }
                }
                // Marked loaded even when resources were missing, so the lookup is not repeated
                // for this item.
                skinItems.get(position).loaded = true;
            }

            viewHolder.nameView.setText(skinItems.get(position).label);
            viewHolder.previewView.setImageDrawable(skinItems.get(position).preview);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
            // loaded stays false in this case, so the next getView for this row tries again.
            viewHolder.nameView.setText(null);
            viewHolder.previewView.setImageDrawable(null);
        }
        return convertView;
    }

    /**
     * Acts only when the view's tag is a String. It starts ACTION_DELETE with a "package:" URI and
     * leaves the list unchanged; refreshSkins updates it.
     */
    public void uninstallSkin(View view)
    {
        if (view.getTag() instanceof String) {
            Uri packageUri = Uri.parse("package:" + (String) view.getTag());
            Intent uninstallIntent =
                    new Intent(Intent.ACTION_DELETE, packageUri);
            context.startActivity(uninstallIntent);
        }
    }


    @Override
    public int getCount(){
        return skinItems.size();
    }

    public String getPackageAt(int index){
        return skinItems.get(index).packageName;
    }

    // Uninstalls the skin when the touch is released; a press outside the button's bounds is not consumed
    View.OnTouchListener itemTouchListener = new View.OnTouchListener(){
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The bounds start at 0,0 because the event coordinates are relative to the touched
            // view.
            Rect rect = new Rect(0,0,v.getWidth(),v.getHeight());
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                // Returning false for a press outside the bounds means the listener receives none
                // of the rest of that gesture.
                if(!rect.contains((int)event.getX(),(int)event.getY()))return false;
            }
            else if(event.getAction() == MotionEvent.ACTION_UP){
                if(rect.contains((int)event.getX(),(int)event.getY()))uninstallSkin(v);
            }
            // Moves are consumed too. A release outside the bounds ends the gesture without
            // uninstalling.
            return true;
        }
    };
    private class SkinViewHolder
    {
        public FontTextView nameView;
        public ImageView previewView;
        public ImageButton deleteButton;
    }
    /**
     * Caches one package's preview and label. loaded tells getView whether the package resources
     * were already read.
     */
    private class SkinItem
    {
        public Drawable preview = null;
        public String label = null;
        public String packageName = null;
        public boolean loaded = false;

        public SkinItem(String packageName)
        {
            this.packageName = packageName;
        }
    }
}
