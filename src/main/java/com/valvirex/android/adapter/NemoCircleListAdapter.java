/*
 * Lists circles as tickable rows, each backed by a model that holds whether the contact was in the
 * circle at the start (isContained) and whether the row is ticked now (isChecked). A tap flips
 * isChecked on the model and on the row, and getAddedIds and getRemovedIds compare the two flags
 * to report the change as circle ids.
 */
package com.valvirex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.valvirex.android.model.ContactDetailNemoCircleModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's circles as rows to tick, ticked where the contact is; tells which circles were
 * ticked or unticked since.
 */
public class NemoCircleListAdapter extends BaseAdapter {

    private final Context context;

    private final List<ContactDetailNemoCircleModel> data = new ArrayList<>();

    public NemoCircleListAdapter(Context context, List<ContactDetailNemoCircleModel> data) {
        this.context = context;
        setData(data);
    }

    /**
     * The list must not be null; it is copied, so later changes to the caller's list do not reach
     * the rows.
     */
    public void setData(List<ContactDetailNemoCircleModel> list) {
        List<ContactDetailNemoCircleModel> copy = new ArrayList<>(list);
        data.clear();
        data.addAll(copy);
        notifyDataSetChanged();
    }

    /** Circles ticked now but not at the start. */
    public long[] getAddedIds() {
        return changed(true);
    }

    /** Circles ticked at the start but not now. */
    public long[] getRemovedIds() {
        return changed(false);
    }

    /**
     * For added it keeps ticked rows whose circle did not hold the contact; otherwise unticked
     * rows whose circle did. A circle ticked at the start and still ticked matches neither case
     * and is never reported.
     */
    private long[] changed(boolean added) {
        List<Long> ids = new ArrayList<>();
        for (ContactDetailNemoCircleModel model : data) {
            if (model.isChecked() == added && model.isContained() != added) {
                ids.add(model.getCircle().getId());
            }
        }
        long[] changed = new long[ids.size()];
        for (int i = 0; i < changed.length; i++) {
            changed[i] = ids.get(i);
        }
        return changed;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ContactDetailNemoCircleModel getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getCircle().getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        ContactDetailNemoCircleModel model = getItem(position);
        row.setText(model.getCircle().getNemo().getDisplayName());
        row.setChecked(model.isChecked());
        // The listener is set again on every bind, so a recycled row toggles the model of its
        // current position.
        row.setOnClickListener(v -> {
            model.setChecked(!model.isChecked());
            row.setChecked(model.isChecked());
        });
        return row;
    }
}
