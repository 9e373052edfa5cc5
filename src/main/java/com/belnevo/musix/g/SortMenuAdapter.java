/*
 * Supplies rows for a popup menu list from a list of MenuItem objects, reusing inflated rows
 * through a ViewHolder stored in each row's tag. Each row takes one of three looks chosen by flags
 * on its item: a header when isSelected is true, a sort choice with a radio button when isEnabled
 * is true, and otherwise a plain entry with an icon. isVisible decides whether the row is enabled
 * and whether the inactive or normal text style applies, and isLocked shows or hides the arrow.
 * The item's id serves both as the list item id and as its string resource.
 */
package com.belnevo.musix.g;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

import java.util.ArrayList;

/**
 * Адаптер меню.
 */

public class SortMenuAdapter extends BaseAdapter {

    /**
     * Stored as passed, not copied; getCount and getView read it directly.
     */
    ArrayList<MenuItem> items;
    Context context;

    public SortMenuAdapter(Context con, ArrayList<MenuItem> temp) { // конструктор
        items = temp;
        context = con;
    }

    @Override
    public int getCount() { // кол-во элементов списка
        return items.size();
    }

    @Override
    public Object getItem(int arg0) { // получить объект по position
        return items.get(arg0);
    }

    @Override
    public long getItemId(int position) { // вернуть id элемента
        return items.get(position).getId();
    }

    @Override
    public View getView(int arg0, View convertView, ViewGroup parentView) {

        ViewHolder holder;

        // A new row is inflated and its child views looked up once; later calls with a reused
        // convertView take them from the tag instead of searching again.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(ResourceHelper.getLayoutId("popup_item_layout"), parentView, false);

            holder = new ViewHolder();

            holder.parentLayout = (RelativeLayout) convertView.findViewById(ResourceHelper.getViewId("menu_item_rl_parent"));
            holder.radioButton = (RadioButton) convertView.findViewById(ResourceHelper.getViewId("menu_item_rb_sort"));
            holder.nameText = (FontTextView) convertView.findViewById(ResourceHelper.getViewId("menu_item_tv_name"));
            holder.iconView = (ImageView) convertView.findViewById(ResourceHelper.getViewId("menu_item_iv_icon"));
            holder.iconContainer = (LinearLayout) convertView.findViewById(ResourceHelper.getViewId("menu_item_iv_icon_cont"));
            holder.arrowView = (ImageView) convertView.findViewById(ResourceHelper.getViewId("arrow_iv"));

            convertView.setTag(holder);  // тэгим конвертвью
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Стрелочка назад
        holder.arrowView.setImageDrawable(ResourceHelper.getDrawable2("lib_icon_back"));	                    


        // Applied on every bind, since a reused row may have been any of the three kinds before.
        ThemeBinder.applyRadioButtonTheme(context, holder.radioButton, "RadioButtonStyle");		

        // menu item
        MenuItem menuItem = items.get(arg0);

        // устанавливаем вьюхам значения
        if (!menuItem.isVisible())
            convertView.setEnabled(false);
        else
            convertView.setEnabled(true);

        // если элемент спрятан
        if (menuItem.isLocked())
            holder.arrowView.setVisibility(View.VISIBLE);
        else
            holder.arrowView.setVisibility(View.GONE);

        // если это заголовок меню
        if (menuItem.isSelected()) {
            // Header rows use the header background with no padding and hide the radio button and
            // icon; their title comes from the resource id in getId.
            holder.radioButton.setVisibility(View.GONE);
            holder.parentLayout.setBackgroundDrawable(ResourceHelper.getDrawable2("popup_header_background"));
            holder.parentLayout.setPadding(0, 0, 0, 0);
            holder.nameText.setText(context.getResources().getString(menuItem.getId()));

            holder.iconView.setVisibility(View.GONE);
            holder.iconContainer.setVisibility(View.GONE);

            if (!menuItem.isVisible()) {
                ThemeBinder.applyFontTextView(holder.nameText, "MenuInactiveTitleText");
                holder.iconView.setAlpha(0.5f);
            }
            else
                ThemeBinder.applyFontTextView(holder.nameText, "MenuTitleText");

        }

        // если это сортировка
        else if (menuItem.isEnabled()) {
            // setBackground exists only from API level 16 (Jelly Bean); older versions fall back
            // to setBackgroundDrawable with an empty BitmapDrawable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                holder.parentLayout.setBackground(new ColorDrawable(Color.TRANSPARENT));
            } else {
                holder.parentLayout.setBackgroundDrawable(new BitmapDrawable());
            }
            holder.parentLayout.setPadding(4, 4, 4, 4);

            // INVISIBLE rather than GONE keeps the icon's space in the row layout.
            holder.iconContainer.setVisibility(View.INVISIBLE);
            holder.iconView.setVisibility(View.INVISIBLE);

            holder.radioButton.setVisibility(View.VISIBLE);
            // The radio mark shows isReversed, not the row's isSelected flag.
            holder.radioButton.setChecked(menuItem.isReversed());
            holder.nameText.setText(menuItem.getId());

            if (!menuItem.isVisible()) {
                ThemeBinder.applyFontTextView(holder.nameText, "MenuInactiveSortText");
                holder.iconView.setAlpha(0.5f);
            }
            else
                ThemeBinder.applyFontTextView(holder.nameText, "MenuSortText");
        }
        // если обычный элемент
        else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                holder.parentLayout.setBackground(new ColorDrawable(Color.TRANSPARENT));
            } else {
                holder.parentLayout.setBackgroundDrawable(new BitmapDrawable());
            }
            holder.parentLayout.setPadding(4, 4, 4, 4);
            // INVISIBLE rather than GONE keeps the radio button's width in the row.
            holder.radioButton.setVisibility(View.INVISIBLE);

            // setTextSize with a float value uses scaled pixels, so this is 18 sp.
            holder.nameText.setTextSize(18f);
            holder.nameText.setText(context.getResources().getString(menuItem.getId()));

            holder.iconContainer.setVisibility(View.VISIBLE);
            holder.iconView.setVisibility(View.VISIBLE);
            // getLabel is used as the name of the drawable resource for the icon.
            holder.iconView.setImageDrawable(ResourceHelper.getDrawable2(menuItem.getLabel()));	                    

            if (!menuItem.isVisible()) {
                // Inactive rows are dimmed by halving the icon's alpha.
                ThemeBinder.applyFontTextView(holder.nameText, "MenuInactiveText");
                holder.iconView.setAlpha(0.5f);
            }
            else if (menuItem.getId() == ResourceHelper.getStringId("menu_buy_pro") ||
                    menuItem.getId() == ResourceHelper.getStringId("menu_try_full")) {
                // The two purchase entries get their own text style, a special background and the
                // icon scaled to 90% of its current layout size, for example 40 px becomes 36.
                ThemeBinder.applyFontTextView(holder.nameText, "MenuProText");
                ViewGroup.LayoutParams params = holder.iconView.getLayoutParams();
                params.height = (int) (1.0 * params.height * 0.9);
                params.width = (int) (1.0 * params.width * 0.9);
                holder.iconView.setLayoutParams(params);

                holder.parentLayout.setBackgroundDrawable(ResourceHelper.getDrawable2("popup_item_bg_buy"));
            }
            else {
                ThemeBinder.applyFontTextView(holder.nameText, "MenuText");
                // Full opacity is restored for ordinary active rows.
                holder.iconView.setAlpha(1.0f);
            }
        }

        return convertView;
    }

    /**
     * View holder для быстрого скрола.
     */
    private class ViewHolder {

        RadioButton radioButton;
        FontTextView nameText;
        ImageView iconView;
        ImageView arrowView;

        LinearLayout iconContainer;
        RelativeLayout parentLayout;
    }

}
