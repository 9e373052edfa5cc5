package com.belnevo.musix.widgets;

/**
 * Configuration screen of the small widget.
 */
public class WidgetConfigSizeBase extends WidgetConfigActivity {
}
