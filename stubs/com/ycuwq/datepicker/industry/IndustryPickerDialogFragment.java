// Stand-in for an IndustryPickerDialogFragment in the ycuwq DatePicker package (a forked class of
// that library, which no registry serves): a support DialogFragment showing, as a list built in
// code, the ArrayList<String> given under argument "data". Tapping an entry hands its text and
// index to the listener set with setOnChooseListener and dismisses. With showAnimation the dialog
// slides in from the bottom.
package com.ycuwq.datepicker.industry;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class IndustryPickerDialogFragment extends DialogFragment {

    /** The argument key holding the ArrayList<String> of choices. */
    public static final String ARG_DATA = "data";

    /** The chosen text and its index in the "data" list. */
    public interface OnChooseListener {
        void onChoose(String text, int position);
    }

    private OnChooseListener listener;
    private boolean animate;

    public void showAnimation(boolean animate) {
        this.animate = animate;
    }

    public void setOnChooseListener(OnChooseListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        ArrayList<String> data = args == null ? null : args.getStringArrayList(ARG_DATA);
        final List<String> items = data == null ? new ArrayList<String>() : data;
        final int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<String>(getContext(), 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                row.setPadding(pad, pad, pad, pad);
                row.setGravity(Gravity.CENTER);
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                row.setText(getItem(position));
                return row;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onChoose(items.get(position), position);
            }
            dismissAllowingStateLoss();
        });
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (animate && getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setGravity(Gravity.BOTTOM);
                window.setWindowAnimations(android.R.style.Animation_InputMethod);
            }
        }
    }
}
