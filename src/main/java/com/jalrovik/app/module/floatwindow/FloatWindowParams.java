package com.jalrovik.app.module.floatwindow;

/**
 * The float window's sizes and state, in px, as FloatWindowManager fills them in.
 */
public class FloatWindowParams {

    public int screenWidth;
    public int screenHeight;
    public int statusBarHeight;

    /** FloatWindowManager.WINDOW_TYPE_VIDEO or WINDOW_TYPE_AUDIO. */
    public int windowType;

    public int videoModeWindowWidth;
    public int videoModeWindowHeight;
    public int audioModeWindowWidth;
    public int audioModeWindowHeight;

    /** Where the window sits when shown. */
    public int startX;
    public int startY;

    public boolean isMute;
    public boolean isHoldMode;
}
