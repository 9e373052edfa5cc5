package com.belnevo.musix.widgets;

/**
 * Configuration screen of the medium widget: WidgetConfigActivity gives this class (and the lite
 * WidgetConfigMedium) artist and title 2 sp larger and, on screens of 5 inches or more, a default
 * height limit of 40 dp instead of 20 dp.
 */
public class WidgetConfigBase extends WidgetConfigActivity {
}
