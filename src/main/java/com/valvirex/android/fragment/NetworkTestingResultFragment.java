/*
 * Shows the send and receive quality of a finished network test, read from the host activity's
 * intent extras that NetworkTestingFragment wrote. A button opens NetworkTestingDetailFragment on
 * top, and resuming this fragment brings the host's retry menu back.
 */
package com.valvirex.android.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvirex.android.R;
import com.valvirex.android.activity.base.BaseFragment;
import com.valvirex.android.activity.business.setting.NetworkTestingActivity;

public class NetworkTestingResultFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;

    /**
     * Indexed by quality minus 1, so quality 1 uses the first entry and 5 the last; the same index
     * picks the label from the network_quality string array.
     */
    private static final int[] recvImages = {R.drawable.net_test_recv_nice,
            R.drawable.net_test_recv_good, R.drawable.net_test_recv_commonly,
            R.drawable.net_test_recv_poor, R.drawable.net_test_recv_veak};

    private static final int[] sendImages = {R.drawable.net_test_send_nice,
            R.drawable.net_test_send_good, R.drawable.net_test_send_commonly,
            R.drawable.net_test_send_poor, R.drawable.net_test_send_veak};

    private ImageView recvImage;
    private ImageView sendImage;
    private TextView recvText;
    private TextView sendText;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_network_testing_result, null);
        initViews();
        return rootView;
    }

    private void initViews() {
        rootView.findViewById(R.id.btnDetail).setOnClickListener(this);
        recvImage = (ImageView) rootView.findViewById(R.id.imgRecv);
        sendImage = (ImageView) rootView.findViewById(R.id.imgSend);
        recvText = (TextView) rootView.findViewById(R.id.txtRecv);
        sendText = (TextView) rootView.findViewById(R.id.txtSend);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnDetail) {
            // Added rather than replaced and put on the back stack under "network_testing", so
            // Back returns to this result view.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new NetworkTestingDetailFragment())
                    .addToBackStack("network_testing").commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((NetworkTestingActivity) getActivity()).showRetryMenu();
        // A missing extra gives 0, which fails the range checks below and leaves the default image
        // and text in place.
        int sendQuality = getActivity().getIntent().getIntExtra("sendQuality", 0);
        int recvQuality = getActivity().getIntent().getIntExtra("recvQuality", 0);
        // For example, a recvQuality of 2 picks recvImages[1], the "good" image, and the second
        // network_quality label, after the receiving prefix and a full-width colon.
        if (recvQuality >= 1 && recvQuality <= recvImages.length) {
            recvImage.setImageResource(recvImages[recvQuality - 1]);
            recvText.setText(getString(R.string.network_testing_receiving) + "："
                    + getResources().getStringArray(R.array.network_quality)[recvQuality - 1]);
        }
        if (sendQuality >= 1 && sendQuality <= sendImages.length) {
            sendImage.setImageResource(sendImages[sendQuality - 1]);
            sendText.setText(getString(R.string.network_testing_transmitting) + "："
                    + getResources().getStringArray(R.array.network_quality)[sendQuality - 1]);
        }
    }
}
