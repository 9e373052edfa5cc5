/*
 * Medium lite widget; its layout and background texture ids are resolved by resource name through
 * ResourceIds.
 */
package com.belnevo.musix.lite.widgets;

import com.belnevo.musix.ResourceIds;

public class MediumWidget extends LiteWidgetBase {
    @Override
    protected int getLayoutId() {

        return ResourceIds.getLayoutId("widget_medium_layout");
    }

    @Override
    protected int getBackgroundRes() {
        return ResourceIds.getDrawableId("widget_bg_texture_medium");
    }
}
