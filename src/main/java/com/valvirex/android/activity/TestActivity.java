/*
 * Screen that wires two image buttons to a VideoGridView: the previous button removes every cell
 * from the grid, and the next button adds a remote cell. onCreate inflates the layout, looks up
 * the three views and registers the activity itself as the buttons' click listener. onClick
 * reports each click to VdsAgent and then dispatches on the view id.
 */
package com.valvirex.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.valvirex.android.R;
import com.valvirex.android.activity.call.view.svc.VideoGridView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class TestActivity extends BaseMobileActivity implements View.OnClickListener {

    private VideoGridView videoGrid;
    private ImageView prevButton;
    private ImageView nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        videoGrid = (VideoGridView) findViewById(R.id.videoGroup);
        prevButton = (ImageView) findViewById(R.id.imgPrev);
        nextButton = (ImageView) findViewById(R.id.imgNext);

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Only these two views are registered; any other id falls through the switch with no
        // effect.
        switch (v.getId()) {
            case R.id.imgPrev:
                videoGrid.removeAllCell();
                break;
            case R.id.imgNext:
                videoGrid.addRemoteCell();
                break;
        }
    }

}
