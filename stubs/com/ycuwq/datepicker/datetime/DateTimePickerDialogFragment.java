// Stand-in for a DateTimePickerDialogFragment in the ycuwq DatePicker package (a forked class of
// that library, which no registry serves): a support DialogFragment, built in code, with year,
// month (1-12), day, hour and minute NumberPickers. showColumns shows or hides each column;
// setSelectedDateTime preselects (month 1-based; out-of-range values roll over as in a lenient
// Calendar, e.g. day 32 of January becomes 1 February); getMinLeadMinutes is the minimum lead
// time in minutes, the constant MIN_LEAD_MINUTES = 15 (the caller opens the picker at now plus
// that); OK hands the chosen values to the listener set with setOnDateTimeChooseListener and
// dismisses, Cancel only dismisses.
package com.ycuwq.datepicker.datetime;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Locale;

public class DateTimePickerDialogFragment extends DialogFragment {

    /** Month is 1-based. */
    public interface OnDateTimeChooseListener {
        void onDateTimeChoose(int year, int month, int day, int hour, int minute);
    }

    /** Minimum lead time in minutes between now and a chosen start, answered by getMinLeadMinutes(). */
    public static final int MIN_LEAD_MINUTES = 15;
    /** How many years after the current (or preselected) one the year column offers. */
    private static final int YEARS_AHEAD = 10;

    private OnDateTimeChooseListener listener;
    private final boolean[] shown = {true, true, true, true, true};
    // year, month (1-based), day, hour, minute
    private final int[] values = new int[5];
    private NumberPicker[] pickers;

    public DateTimePickerDialogFragment() {
        Calendar now = Calendar.getInstance();
        setSelectedDateTime(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    public void setOnDateTimeChooseListener(OnDateTimeChooseListener listener) {
        this.listener = listener;
    }

    /** Shows or hides the year, month, day, hour and minute columns. */
    public void showColumns(boolean year, boolean month, boolean day, boolean hour, boolean minute) {
        shown[0] = year;
        shown[1] = month;
        shown[2] = day;
        shown[3] = hour;
        shown[4] = minute;
        if (pickers != null) {
            for (int i = 0; i < 5; i++) {
                pickers[i].setVisibility(shown[i] ? View.VISIBLE : View.GONE);
            }
        }
    }

    /** Preselects a date and time (month 1-based). */
    public void setSelectedDateTime(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.setLenient(true);
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        values[0] = c.get(Calendar.YEAR);
        values[1] = c.get(Calendar.MONTH) + 1;
        values[2] = c.get(Calendar.DAY_OF_MONTH);
        values[3] = c.get(Calendar.HOUR_OF_DAY);
        values[4] = c.get(Calendar.MINUTE);
        if (pickers != null) {
            applyValues();
        }
    }

    /** The minimum lead time in minutes: MIN_LEAD_MINUTES. */
    public int getMinLeadMinutes() {
        return MIN_LEAD_MINUTES;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout wheels = new LinearLayout(getContext());
        wheels.setGravity(Gravity.CENTER);
        pickers = new NumberPicker[5];
        for (int i = 0; i < 5; i++) {
            NumberPicker p = new NumberPicker(getContext());
            p.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            if (i > 0) {
                p.setFormatter(v -> String.format(Locale.ROOT, "%02d", v));
            }
            p.setVisibility(shown[i] ? View.VISIBLE : View.GONE);
            wheels.addView(p, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            pickers[i] = p;
        }
        pickers[1].setMinValue(1);
        pickers[1].setMaxValue(12);
        pickers[3].setMinValue(0);
        pickers[3].setMaxValue(23);
        pickers[4].setMinValue(0);
        pickers[4].setMaxValue(59);
        pickers[2].setMinValue(1);
        NumberPicker.OnValueChangeListener monthChanged = (p, oldVal, newVal) -> {
            values[0] = pickers[0].getValue();
            values[1] = pickers[1].getValue();
            values[2] = pickers[2].getValue();
            updateDayRange();
        };
        pickers[0].setOnValueChangedListener(monthChanged);
        pickers[1].setOnValueChangedListener(monthChanged);
        applyValues();
        root.addView(wheels);

        LinearLayout buttons = new LinearLayout(getContext());
        Button cancel = new Button(getContext());
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> dismissAllowingStateLoss());
        Button ok = new Button(getContext());
        ok.setText("OK");
        ok.setOnClickListener(v -> {
            for (int i = 0; i < 5; i++) {
                values[i] = pickers[i].getValue();
            }
            if (listener != null) {
                listener.onDateTimeChoose(values[0], values[1], values[2], values[3], values[4]);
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
        pickers = null;
    }

    private void applyValues() {
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        pickers[0].setMinValue(Math.min(thisYear, values[0]));
        pickers[0].setMaxValue(Math.max(thisYear, values[0]) + YEARS_AHEAD);
        pickers[0].setValue(values[0]);
        pickers[1].setValue(values[1]);
        updateDayRange();
        pickers[3].setValue(values[3]);
        pickers[4].setValue(values[4]);
    }

    /** Day column: 1 .. days in the selected month, keeping the day within it. */
    private void updateDayRange() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(values[0], values[1] - 1, 1);
        int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        values[2] = Math.min(values[2], max);
        pickers[2].setMaxValue(max);
        pickers[2].setValue(values[2]);
    }
}
