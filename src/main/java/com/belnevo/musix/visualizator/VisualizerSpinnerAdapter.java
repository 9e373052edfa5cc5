/*
 * Turns a string array into spinner rows, each with a themed title and, on one chosen row, a
 * checkmark image. Callers move the mark with setSelectedPosition or turn it off with
 * hideCheckmarks. Both only change fields that the next getView call reads.
 */
package com.belnevo.musix.visualizator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

public class VisualizerSpinnerAdapter extends ArrayAdapter<String> {

    Context context;
    private int selectedPosition = 0;

    boolean checkmarkVisible = true;

    /**
     * The constructor sets this from its resourceId. getView uses it only when it is above zero
     * and otherwise inflates the layout named visualizator_spinner.
     */
    int layoutResId = -1;
    
    public VisualizerSpinnerAdapter(Context context, int resourceId, String[] items) {
        super(context, resourceId, items);
        this.context = context;
        layoutResId = resourceId;
    }

    /** Hide checkmark */
    public void hideCheckmarks() {
        this.checkmarkVisible = false;
    }

    /** Sets the position of the checkmark */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = getItem(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View item_view;
        
        // A new row is inflated on every call, so convertView is ignored and no row state carries
        // over between positions.
        if(layoutResId>0)
            item_view = inflater.inflate(layoutResId, null);
        else
            item_view = inflater.inflate(ResourceHelper.getLayoutId("visualizator_spinner"), null);
        
        FontTextView ft_title = (FontTextView) item_view.findViewById(ResourceHelper.getViewId("text"));
        ThemeBinder.applyFontTextView(ft_title, "SpinnerText");
        ImageView checkImage = (ImageView) item_view.findViewById(ResourceHelper.getViewId("iv"));
        ft_title.setText(item);

        // For example, with selectedPosition 2 only row 2 gets the drawable and is made visible.
        // Other rows keep whatever visibility the layout gives the image, as does every row after
        // hideCheckmarks.
        if (position == selectedPosition && checkmarkVisible && checkImage != null) {
            // Set checkmark on current position
            checkImage.setImageDrawable(ResourceHelper.getDrawable2("dialog_checkmark"));
            checkImage.setVisibility(View.VISIBLE);
        }

        // View.setMinimumHeight takes pixels, so the floor is 60 pixels whatever the screen
        // density.
        item_view.setMinimumHeight(60);
        
        return item_view;
    }
}
