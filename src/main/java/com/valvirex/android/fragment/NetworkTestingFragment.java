/*
 * Runs a network diagnosis while showing a spinning image and a percentage. onStart hides the
 * host's retry menu and starts the test. The NetworkDiagnoser singleton gets this fragment as its
 * callback and a config built from ServerConfig and the stored device id, while an Rx interval
 * drives a simulated percentage on the main thread. onStop removes the callback, stops the
 * diagnoser and disposes the timer. A result is written into the host activity's intent, and the
 * fragment is then replaced by NetworkTestingResultFragment; an error replaces the host with
 * NetworkUnavailableActivity.
 */
package com.valvirex.android.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvirex.android.R;
import com.valvirex.android.activity.base.BaseFragment;
import com.valvirex.android.activity.business.setting.NetworkTestingActivity;
import com.valvirex.android.activity.business.setting.NetworkUnavailableActivity;
import com.valvirex.android.business.DatabaseAccessor;
import com.jalrovik.net.config.ServerConfig;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

import vulture.nettool.DiagnoseConfig;
import vulture.nettool.DiagnoseException;
import vulture.nettool.DiagnoseResult;
import vulture.nettool.DiagnoseWorker;
import vulture.nettool.NetworkDiagnoser;

public class NetworkTestingFragment extends BaseFragment implements DiagnoseWorker.Callback {

    private View rootView;

    private ImageView progressImage;
    private TextView progressText;

    /**
     * Holds the progress timer so stopTest can dispose of it; it stays null when startTest returns
     * early.
     */
    private Disposable progressDisposable;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_network_testing, null);
        initViews();
        return rootView;
    }

    private void initViews() {
        progressImage = (ImageView) rootView.findViewById(R.id.imgProgress);
        progressText = (TextView) rootView.findViewById(R.id.txtProgress);
        // The label starts at 0% and the spinner starts turning before any test runs.
        showProgress(0);
        startRotation();
    }

    private void startRotation() {
        // One full turn around the image's center every 2000 ms, linear and repeated without end
        // until onDestroyView clears it.
        RotateAnimation ra = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        ra.setInterpolator(lin);
        ra.setDuration(2000);
        ra.setRepeatCount(RotateAnimation.INFINITE);
        ra.setFillAfter(false);
        ra.setStartOffset(0);
        progressImage.setAnimation(ra);
    }

    private void showProgress(int progress) {
        // Only the number and the "%" after the fixed prefix are colored. For example, with
        // progress 42 the span covers the 3 characters "42%" that start at the prefix length.
        int cln = getString(R.string.network_testing_progress).length();
        String num = String.valueOf(progress) + "%";
        SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.network_testing_progress)
                + String.valueOf(progress) + "%");
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.jalrovik_main_blue));
        sb.setSpan(span, cln, cln + num.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        progressText.setText(sb);
    }

    private void stopRotation() {
        progressImage.clearAnimation();
    }

    private void startTest() {
        DatabaseAccessor accessor = new DatabaseAccessor();

        // Without a stored login response and user device there is no device id for the config;
        // the test and the progress timer are then not started.
        if (accessor.getLoginResponse() == null || accessor.getLoginResponse().getUserDevice() == null) {
            return;
        }

        // The callback is set before start so that the diagnoser can report results to this
        // fragment.
        NetworkDiagnoser.getInstance().setCallback(this);

        DiagnoseConfig config = DiagnoseConfig
                .create(ServerConfig.getDiagnoseHost(), Integer.valueOf(ServerConfig.getDiagnosePort()), accessor.getLoginResponse().getUserDevice().getId(),
                        "", Build.VERSION.RELEASE, 2048000, 2048000);
        NetworkDiagnoser.getInstance().start(config);

        // Emits tick 0, 1, 2, ... every 200 ms off the main thread; each tick is mapped to a
        // percentage and shown on the main thread.
        progressDisposable = Observable.interval(200, TimeUnit.MILLISECONDS)
                .map(l -> progressForTime(l))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(p -> showProgress(p));
    }

    private void stopTest() {
        // The callback is cleared before stopping, which detaches this fragment from the
        // diagnoser.
        NetworkDiagnoser.getInstance().setCallback((DiagnoseWorker.Callback) null);
        NetworkDiagnoser.getInstance().stop();
        if (progressDisposable != null && !progressDisposable.isDisposed()) {
            progressDisposable.dispose();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        ((NetworkTestingActivity) getActivity()).hideRetryMenu();
        startTest();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with onStart, so the test and the timer run only while the fragment is started.
        stopTest();
    }

    @Override
    public void onDestroyView() {
        stopRotation();
        super.onDestroyView();
    }

    @Override
    public void onResult(DiagnoseResult content) {
        // NetworkTestingResultFragment reads the quality values from these intent extras in its
        // onResume.
        getActivity().getIntent().putExtra("sendQuality", content.content.sendQuality);
        getActivity().getIntent().putExtra("recvQuality", content.content.recvQuality);
        getActivity().getIntent().putParcelableArrayListExtra("sendResult",
                content.content.sendResult);
        getActivity().getIntent().putParcelableArrayListExtra("recvResult",
                content.content.recvResult);

        // Replaces this fragment, so its onStop runs and stopTest ends the diagnoser and the
        // timer.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new NetworkTestingResultFragment()).commit();
    }

    @Override
    public void onError(DiagnoseException e) {
        // Leaves the testing screen completely: the unavailable screen is opened and the host
        // finishes.
        Intent toNetworkUnavailable = new Intent(getContext(), NetworkUnavailableActivity.class);
        startActivity(toNetworkUnavailable);
        getActivity().finish();
    }

    @Override
    public void onDiagnoseStart() {

    }

    // maps the tick count to a percentage that never reaches 100
    private int progressForTime(long currentSecond) {
        double progress = 0;
        if (currentSecond <= 5) {
            progress = currentSecond * 3.5;
        } else {
            progress = currentSecond * 4;
        }
        if (progress >= 100) {
            progress = 99;
        }
        return (int) progress;
    }
}
