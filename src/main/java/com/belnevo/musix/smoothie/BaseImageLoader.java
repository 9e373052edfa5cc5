package com.belnevo.musix.smoothie;

import android.view.View;
import android.widget.Adapter;

/**
 * What a SmoothieManager loads for the rows of an AsyncGridView: the key of a row's item, the item
 * from memory (UI thread, fast), the item from its source (background thread, slow), and how a
 * loaded item is shown in the row's view.
 */
public abstract class BaseImageLoader {

    /** The key of the item shown at position (UI thread). */
    public abstract Object getItemKey(Adapter adapter, int position);

    /** The item if it is already in memory, else null (UI thread). */
    public abstract Object loadFromMemory(Object key);

    /** Loads the item from its source (background thread); null when there is none. */
    public abstract Object loadItem(Object key);

    /** Shows the item in the row's view (UI thread); fromMemory tells that it came from memory. */
    public abstract void displayItem(View view, Object item, boolean fromMemory);
}
