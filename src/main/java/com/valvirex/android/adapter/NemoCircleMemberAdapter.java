/*
 * Draws a grid of tiles from NemoCircleCollModel items: an ACTION item is an add or delete button,
 * a USER item a person and any other type a device, each with its own name and icon. A tap is
 * passed to the one listener: action tiles go to onActionClick, member tiles in remove mode to
 * onRemoveClick and all others to onItemClick. The remove mark shows only on member tiles in
 * remove mode.
 */
package com.valvirex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvirex.android.R;
import com.valvirex.android.rest.model.NemoCircleCollModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The tiles of a device's member grid: users, devices and the add / delete actions. In remove
 * mode a tap on a member asks to remove it.
 */
public class NemoCircleMemberAdapter extends BaseAdapter {

    /**
     * Receives the tile taps; exactly one method is called for each tap, chosen by the tapped
     * item's type and remove mode.
     */
    public interface NemoCircleMemberListener {
        void onItemClick(NemoCircleCollModel model);

        void onRemoveClick(NemoCircleCollModel model);

        void onActionClick(NemoCircleCollModel model);
    }

    private final Context context;

    private final List<NemoCircleCollModel> data = new ArrayList<>();

    /**
     * May stay null; taps are then ignored.
     */
    private NemoCircleMemberListener listener;

    public NemoCircleMemberAdapter(Context context, List<NemoCircleCollModel> data) {
        this.context = context;
        setData(data);
    }

    public void setListener(NemoCircleMemberListener listener) {
        this.listener = listener;
    }

    /** Keeps a copy: the caller fills its list off the main thread. */
    public void setData(List<NemoCircleCollModel> list) {
        List<NemoCircleCollModel> copy = new ArrayList<>(list);
        data.clear();
        data.addAll(copy);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public NemoCircleCollModel getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View tile = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_nemo_circle_member, parent, false);
        NemoCircleCollModel model = getItem(position);
        TextView name = (TextView) tile.findViewById(R.id.member_name);
        ImageView icon = (ImageView) tile.findViewById(R.id.member_icon);
        boolean action = model.getType() == NemoCircleCollModel.Type.ACTION;
        if (action) {
            // Any action type other than ADD is drawn as the delete button.
            boolean add = model.getActionType() == NemoCircleCollModel.ActionType.ADD;
            name.setText(add ? R.string.member_action_add : R.string.member_action_delete);
            icon.setImageResource(add ? R.drawable.ic_member_add : R.drawable.ic_member_delete);
        } else if (model.getType() == NemoCircleCollModel.Type.USER) {
            name.setText(model.getUserProfile().getDisplayName());
            icon.setImageResource(R.drawable.ic_contact_user_capture_no_border);
        } else {
            name.setText(model.getUserDevice().getDisplayName());
            icon.setImageResource(R.drawable.ic_nemo_big);
        }
        // The mark's visibility is set on every bind, so a recycled tile never keeps it from
        // another item.
        tile.findViewById(R.id.member_remove).setVisibility(!action && model.isActionRemoveMode() ? View.VISIBLE : View.GONE);
        // The listener field is read at tap time, so a listener set after binding still receives
        // the tap.
        tile.setOnClickListener(v -> {
            if (listener == null) {
                return;
            }
            if (action) {
                listener.onActionClick(model);
            } else if (model.isActionRemoveMode()) {
                listener.onRemoveClick(model);
            } else {
                listener.onItemClick(model);
            }
        });
        return tile;
    }
}
