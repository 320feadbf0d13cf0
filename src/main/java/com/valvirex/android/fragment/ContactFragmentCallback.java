package com.valvirex.android.fragment;

import android.view.KeyEvent;

/**
 * What the main screen tells the fragment of each tab.
 */
public interface ContactFragmentCallback {

    /** A change of the tab's state: its tab was shown (the tab's view id), or another state code. */
    default void onStateChanged(int view) {
    }

    /** A key pressed while the tab is shown; true when the tab consumed it. */
    default boolean onKeyPressed(int keyCode, KeyEvent event) {
        return false;
    }
}
