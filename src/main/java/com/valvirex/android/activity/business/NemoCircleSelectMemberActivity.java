/*
 * Once the service is ready, builds a multi-choice list of people and devices to add to a circle:
 * friends first, then the user's devices. An entry is skipped when the key_data_list extra already
 * holds a member of the same type and id. The candidates and the adapter rows are filled in the
 * same order, so a checked position i maps to candidates.get(i). Done returns the checked
 * candidates in key_data_list with RESULT_OK, or with RESULT_CANCELED when nothing is checked.
 */
package com.valvirex.android.activity.business;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.rest.model.NemoCircleCollModel;
import com.valvirex.android.rest.model.UserDevice;
import com.valvirex.android.rest.model.UserProfile;

import aidl.RemoteService;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks members to add to a device's circle: the user's friends and devices not in it yet
 * ("key_data_list" holds those that are). The picked ones come back in "key_data_list".
 */
public class NemoCircleSelectMemberActivity extends BaseMobileActivity {

    public static final String KEY_DATA_LIST = "key_data_list";

    /**
     * Same order as the list rows: friends first, then devices.
     */
    private final List<NemoCircleCollModel> candidates = new ArrayList<>();

    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_member);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.select_members);
        list = (ListView) findViewById(R.id.select_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        findViewById(R.id.select_done).setOnClickListener(v -> done());
    }

    @Override
    protected void onViewAndServiceReady(RemoteService service) {
        List<NemoCircleCollModel> members = getIntent().getParcelableArrayListExtra(KEY_DATA_LIST);
        List<String> rows = new ArrayList<>();
        try {
            for (UserProfile friend : service.getFriends()) {
                // Matching uses type and id together, so a user and a device that share an id
                // don't hide each other.
                if (!contains(members, NemoCircleCollModel.Type.USER, friend.getId())) {
                    candidates.add(new NemoCircleCollModel(NemoCircleCollModel.Type.USER, friend, false));
                    rows.add(friend.getDisplayName());
                }
            }
            for (UserDevice device : service.getUserDevices()) {
                if (!contains(members, NemoCircleCollModel.Type.NEMO, device.getId())) {
                    candidates.add(new NemoCircleCollModel(NemoCircleCollModel.Type.NEMO, device, false));
                    rows.add(device.getDisplayName() + " (" + device.getNemoNumber() + ")");
                }
            }
        } catch (RemoteException ignored) {
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, rows));
    }

    private static boolean contains(List<NemoCircleCollModel> members, NemoCircleCollModel.Type type, long id) {
        // A missing extra counts as no existing members, so every friend and device is offered.
        for (NemoCircleCollModel member : members == null ? new ArrayList<NemoCircleCollModel>() : members) {
            if (member.getType() == type && member.getDataId() == id) {
                return true;
            }
        }
        return false;
    }

    private void done() {
        ArrayList<NemoCircleCollModel> picked = new ArrayList<>();
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < candidates.size(); i++) {
            // get returns false for any position the array does not hold, so positions never
            // touched count as unchecked.
            if (checked.get(i)) {
                picked.add(candidates.get(i));
            }
        }
        // The result intent is set even when the result is cancelled; the caller then receives an
        // empty list.
        setResult(picked.isEmpty() ? RESULT_CANCELED : RESULT_OK, new Intent().putParcelableArrayListExtra(KEY_DATA_LIST, picked));
        finish();
    }
}
