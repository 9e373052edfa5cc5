/*
 * Four public static fields: three longs at -1, one null int array.
 */
package com.belnevo.musix;

public class ScheduleState {
    public static long lastSeenTime = -1;
    public static long firstSeenTime = -1;
    public static long savedTime = -1;
    public static int[] cachedIds = null;
}
