/*
 * Applies theme resources to a top bar and to divider views. styleTopBar looks up fixed child view
 * ids in the given group and binds each one it finds to a named drawable or text style through
 * ThemeBinder. styleDividers walks the view tree depth-first and rebinds the background of each
 * view whose tag equals the divider tag string.
 */
package com.belnevo.musix.i;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

public class TopBarStyler {

    /**
     * dividerTag holds the divider_tag string after the first styleDividers call and is shared by
     * all later calls.
     */
    private static String dividerTag=null, cachedTag=null;

    public static void styleTopBar(ViewGroup viewGroup, String iconDrawableName){

        ThemeBinder.bindBackgroundDrawable(viewGroup, "top_bar");

        ImageView pressedGlow=(ImageView)viewGroup.findViewById(ResourceHelper.getViewId("topbar_pressed_glow"));
        if (pressedGlow!=null){
            ThemeBinder.bindImageDrawable(pressedGlow, "top_bar_p");
        }

        ImageView backIcon=(ImageView)viewGroup.findViewById(ResourceHelper.getViewId("topbar_iv_left_back"));
        if (backIcon!=null){
            ThemeBinder.bindImageDrawable(backIcon, "lib_icon_back");
        }

        ImageView addIcon=(ImageView)viewGroup.findViewById(ResourceHelper.getViewId("topbar_iv_add_butt"));
        if (addIcon!=null){
            ThemeBinder.bindImageDrawable(addIcon, "tag_editor_button_selector_false");
        }

        // Unlike the other lookups, the found icon is passed on without a null check, so a group
        // styled with a non-null name is expected to contain topbar_iv_icon.
        if (iconDrawableName!=null){
            ImageView icon=(ImageView)viewGroup.findViewById(ResourceHelper.getViewId("topbar_iv_icon"));
            ThemeBinder.bindImageDrawable(icon, iconDrawableName);
        }

        FontTextView subtitle=(FontTextView)viewGroup.findViewById(ResourceHelper.getViewId("topbar_tv_subtitle"));
        if (subtitle!=null){
            ThemeBinder.bindFontTextView(subtitle, "HeaderSubText");
        }

        FontTextView title=(FontTextView)viewGroup.findViewById(ResourceHelper.getViewId("topbar_tv_title"));
        if (title!=null){
            ThemeBinder.bindFontTextView(title, "HeaderText");
        }
    }

    public static void styleDividers(Context context, ViewGroup viewGroup, String tag){
        if (dividerTag==null) {
            dividerTag = context.getString(ResourceHelper.getStringId("divider_tag"));
        }
        if (viewGroup.getChildCount()>0){
            for (int i=0;i<viewGroup.getChildCount();i++){
                // A view carrying the divider tag is rebound and not searched further; any other
                // ViewGroup is recursed into, so dividers nested at any depth are reached.
                if (viewGroup.getChildAt(i).getTag()!=null &&
                        viewGroup.getChildAt(i).getTag().equals(dividerTag)){
                    ThemeBinder.bindBackgroundDrawable(viewGroup.getChildAt(i), tag);
                }else{
                    if (viewGroup.getChildAt(i) instanceof ViewGroup){
                        styleDividers(context, (ViewGroup)viewGroup.getChildAt(i), tag);
                    }
                }
            }
        }
    }
}
