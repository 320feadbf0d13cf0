// Stand-in for a TimePickerDialogFragment in the ycuwq DatePicker package (a forked class of that
// library, which no registry serves): a support DialogFragment, built in code, with hour (0-23) and
// minute (0-59) NumberPickers, used as a duration picker. setSelectedTime preselects; OK hands
// the chosen hour and minute to the listener set with setOnTimeChooseListener and dismisses;
// Cancel only dismisses.
package com.ycuwq.datepicker.time;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Locale;

public class TimePickerDialogFragment extends DialogFragment {

    public interface OnTimeChooseListener {
        void onTimeChoose(int hour, int minute);
    }

    private OnTimeChooseListener listener;
    private int hour;
    private int minute;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;

    public void setOnTimeChooseListener(OnTimeChooseListener listener) {
        this.listener = listener;
    }

    /** Preselects hour and minute (clamped to 0-23 and 0-59). */
    public void setSelectedTime(int hour, int minute) {
        this.hour = Math.max(0, Math.min(23, hour));
        this.minute = Math.max(0, Math.min(59, minute));
        if (hourPicker != null) {
            hourPicker.setValue(this.hour);
            minutePicker.setValue(this.minute);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout wheels = new LinearLayout(getContext());
        wheels.setGravity(Gravity.CENTER);
        hourPicker = picker(0, 23, hour);
        minutePicker = picker(0, 59, minute);
        wheels.addView(hourPicker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        wheels.addView(minutePicker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(wheels);

        LinearLayout buttons = new LinearLayout(getContext());
        Button cancel = new Button(getContext());
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> dismissAllowingStateLoss());
        Button ok = new Button(getContext());
        ok.setText("OK");
        ok.setOnClickListener(v -> {
            hour = hourPicker.getValue();
            minute = minutePicker.getValue();
            if (listener != null) {
                listener.onTimeChoose(hour, minute);
            }
            dismissAllowingStateLoss();
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hourPicker = null;
        minutePicker = null;
    }

    private NumberPicker picker(int min, int max, int value) {
        NumberPicker p = new NumberPicker(getContext());
        p.setMinValue(min);
        p.setMaxValue(max);
        p.setValue(value);
        p.setFormatter(v -> String.format(Locale.ROOT, "%02d", v));
        p.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        return p;
    }
}
