// Stand-in for the GrowingIO analytics SDK's VdsAgent, which no registry serves: the static
// tracking hooks that GrowingIO's bytecode weaving left in the code. Tracking is not collected
// here, so every hook is a no-op; isRightClass answers false, so the callers never attempt the
// casts that follow it.
package com.growingio.android.sdk.agent;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.Toast;

public final class VdsAgent {
    private VdsAgent() {
    }

    /** Whether the woven call site's receiver is of targetClass; answers false, so no cast is tried. */
    public static boolean isRightClass(String owner, String method, String desc, String targetClass) {
        return false;
    }

    public static void handleClickResult(Object result) {
    }

    public static void onClick(Object listener, View view) {
    }

    public static void onCheckedChanged(Object listener, CompoundButton button, boolean checked) {
    }

    public static void onFocusChange(Object listener, View view, boolean hasFocus) {
    }

    public static void onItemClick(Object listener, AdapterView<?> parent, View view, int position, long id) {
    }

    public static void onOptionsItemSelected(Object owner, MenuItem item) {
    }

    public static void onFragmentResume(Object fragment) {
    }

    public static void onFragmentPause(Object fragment) {
    }

    public static void onFragmentHiddenChanged(Object fragment, boolean hidden) {
    }

    public static void setFragmentUserVisibleHint(Object fragment, boolean isVisibleToUser) {
    }

    public static void showAsDropDown(PopupWindow window, View anchor, int xoff, int yoff) {
    }

    public static void showDialog(Dialog dialog) {
    }

    public static void showDialog(TimePickerDialog dialog) {
    }

    public static void showDialogFragment(DialogFragment fragment, FragmentManager manager, String tag) {
    }

    public static void showPopupMenu(PopupMenu menu) {
    }

    public static void showToast(Toast toast) {
    }
}
