/*
 * Lists network diagnose records from two parcelable lists on the hosting activity's intent, the
 * send results under sendResult and the receive results under recvResult. Each list fills its own
 * LinearLayout with one TextView row per record.
 */
package com.valvirex.android.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.android.R;

import java.util.ArrayList;

import vulture.nettool.DiagnoseRecord;

/**
 * Shows the probes of both directions that NetworkTestingFragment stored on the activity's intent.
 */
public class NetworkTestingDetailFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_network_testing_detail, container, false);
        // Each direction reads its own extra into its own container, so one can be empty while the
        // other is filled.
        show(root.findViewById(R.id.listSend), "sendResult");
        show(root.findViewById(R.id.listRecv), "recvResult");
        return root;
    }

    private void show(LinearLayout list, String key) {
        ArrayList<DiagnoseRecord> records = getActivity().getIntent().getParcelableArrayListExtra(key);
        // With no extra under that key, the container is left empty instead of failing.
        if (records == null) {
            return;
        }
        for (DiagnoseRecord record : records) {
            TextView row = new TextView(getContext());
            row.setPadding(0, 8, 0, 8);
            // Bytes are shown in whole KiB by integer division, e.g. 3000 bytes gives 2.
            row.setText(getString(R.string.network_testing_detail_row, record.index,
                    record.getRoundTripMillis(), record.bytes / 1024, record.getTransferMillis(), record.getKbps()));
            list.addView(row);
        }
    }
}
