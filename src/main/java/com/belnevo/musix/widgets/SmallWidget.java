/*
 * Supplies BaseWidget with the small layout and its background drawable, both looked up by
 * resource name through ResourceHelper on each call.
 */
package com.belnevo.musix.widgets;

import com.belnevo.musix.ResourceHelper;

/**
 * Small skin with its own layout and texture.
 */
public class SmallWidget extends BaseWidget {
    public SmallWidget() {
    }

    @Override
    protected int getLayoutId() {
        return ResourceHelper.getLayoutId("widget_small_layout");
    }

    @Override
    protected int getBackgroundRes() {
        return ResourceHelper.getDrawableId("widget_bg_texture_small");
    }
}
