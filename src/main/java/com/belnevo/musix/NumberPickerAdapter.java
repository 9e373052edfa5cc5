/*
 * Shows a fixed array as an endless, wrapping list for a number picker. getCount reports
 * Integer.MAX_VALUE and getItem reduces any position modulo the array length, so scrolling from
 * centerOffset runs far in both directions. Each row shows its item as two digits in a themed
 * FontTextView.
 */
package com.belnevo.musix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class NumberPickerAdapter<T> extends ArrayAdapter {
    private T[] items;
    Context context;
    public final int centerOffset;

    public NumberPickerAdapter(Context context, boolean circular, int textViewResourceId, T[] objects) {
        super(context, textViewResourceId, objects);
        items = objects;
        this.context = context;
        this.circular = circular;
        // Largest multiple of the length not above Integer.MAX_VALUE/2, so this position maps to
        // item 0. Example: 1073741823 with 60 items leaves remainder 3, giving 1073741820. An
        // empty array throws ArithmeticException.
        centerOffset = Integer.MAX_VALUE/2- Integer.MAX_VALUE/2 % objects.length;
    }

    private boolean circular = true;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(ResourceIds.getLayoutId("number_picker_item"), parent, false);

            holder = new ViewHolder();
            holder.textView = (FontTextView) convertView.findViewById(ResourceIds.getViewId("text1"));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Needs integer items: 7 shows as "07".
        holder.textView.setText(String.format("%02d", getItem(position)));

        ThemeBinder.bindFontTextView(holder.textView, "DialogTimerNumberPickerText");

        return convertView;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public T getItem(int position) {
        return items[position % items.length];
    }

    /**
     * Matches by identity, not equals, and returns that item's position within the same cycle as
     * currentPos, or -1. Example: 60 items, currentPos 1073741845: modP 25, cycle base 1073741820,
     * index 30 gives 1073741850.
     */
    public int positionOf(T item, int currentPos){
        int modP = currentPos % items.length;
        int index = 0;

        // Find the index of the chosen item
        while(index < items.length && items[index] != item){
            ++index;
        }

        int offset = 0;
        if(index == items.length) return -1;
        else offset = index + (currentPos - modP);

        return offset;
    }

    private static class ViewHolder {
        public FontTextView textView;
    }
}
