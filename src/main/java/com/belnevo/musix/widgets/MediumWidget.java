/*
 * Supplies the medium layout, textured background and skin secondary text color to the shared
 * widget drawing code, which also enlarges this class's artist and title text.
 */
package com.belnevo.musix.widgets;

import com.belnevo.musix.ResourceHelper;

public class MediumWidget extends BaseWidget {
    public MediumWidget() {
    }

    @Override
    protected int getLayoutId() {
        return ResourceHelper.getLayoutId("widget_medium_layout");
    }

    @Override
    protected int getBackgroundRes() {
        return ResourceHelper.getDrawableId("widget_bg_texture_medium");
    }

    @Override
    protected int getSecondaryTextColor() {
        return ResourceHelper.getColor2("widget_med_second_text_color");
    }
}
