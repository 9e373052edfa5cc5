package com.belnevo.musix.lite.widgets;

import com.belnevo.musix.widgets.WidgetConfigSizeBase;

/**
 * Adds no behaviour; all configuration logic comes from WidgetConfigSizeBase.
 */
public class WidgetConfigSmall extends WidgetConfigSizeBase {
}
