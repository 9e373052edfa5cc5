package com.belnevo.musix.lite.widgets;

import com.belnevo.musix.widgets.WidgetConfigBase;

/**
 * Lite-версия WidgetConfigMedium.
 * Наследуется от WidgetConfigBase.
 */
public class WidgetConfigMedium extends WidgetConfigBase {
}
