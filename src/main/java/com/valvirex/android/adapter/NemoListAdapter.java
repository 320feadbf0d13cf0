/*
 * Lists the user's devices as tickable rows, each labelled with its display name and its number in
 * brackets; a tap flips the selected flag of its model and the row's tick. getSelectedIds then
 * collects the device ids of the rows selected at that moment, in list order.
 */
package com.valvirex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.valvirex.android.model.ContactDetailDeviceModel;
import com.valvirex.android.rest.model.UserDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's devices as rows to tick; a tap ticks or unticks a row.
 */
public class NemoListAdapter extends BaseAdapter {

    private final Context context;

    private final List<ContactDetailDeviceModel> data = new ArrayList<>();

    public NemoListAdapter(Context context, List<ContactDetailDeviceModel> data) {
        this.context = context;
        setData(data);
    }

    /**
     * The list must not be null; it is copied, so the caller's later changes do not reach the rows
     * until setData runs again.
     */
    public void setData(List<ContactDetailDeviceModel> list) {
        List<ContactDetailDeviceModel> copy = new ArrayList<>(list);
        data.clear();
        data.addAll(copy);
        notifyDataSetChanged();
    }

    /** The ids of the ticked devices; empty, never null, when none is. */
    public long[] getSelectedIds() {
        // The ids go through a list first because the count of selected rows is not known until
        // the loop ends.
        List<Long> ids = new ArrayList<>();
        for (ContactDetailDeviceModel model : data) {
            if (model.isSelected()) {
                ids.add(model.getDevice().getId());
            }
        }
        long[] selected = new long[ids.size()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = ids.get(i);
        }
        return selected;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ContactDetailDeviceModel getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the device ids, so an id follows its device when the list is replaced or
        // reordered.
        return getItem(position).getDevice().getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        ContactDetailDeviceModel model = getItem(position);
        UserDevice device = model.getDevice();
        row.setText(device.getDisplayName() + " (" + device.getNemoNumber() + ")");
        row.setChecked(model.isSelected());
        // The listener is set again on every bind, so a recycled row toggles the model now at its
        // position.
        row.setOnClickListener(v -> {
            model.setSelected(!model.isSelected());
            row.setChecked(model.isSelected());
        });
        return row;
    }
}
