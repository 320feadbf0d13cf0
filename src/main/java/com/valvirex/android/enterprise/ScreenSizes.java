/*
 * Named pixel dimensions, two screen widths and four screen heights, kept as constants so callers
 * compare against names instead of bare numbers.
 */
package com.valvirex.android.enterprise;

public class ScreenSizes {
    public static final int WIDTH_1080 = 1080;
    public static final int HEIGHT_1920 = 1920;
    public static final int WIDTH_720 = 720;
    public static final int HEIGHT_1206 = 1206;
    public static final int HEIGHT_1280 = 1280;
    public static final int HEIGHT_2280 = 2280;
}
