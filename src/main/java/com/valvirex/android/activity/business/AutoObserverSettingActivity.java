/*
 * 设置自动旁听方式的页面：三个选项行各带一个勾选图标，值 0、1、2 对应三个常量。点击某一行时先隐藏全部勾选，再显示该行的勾选，并立即把类型写入
 * LocalConfigPreference。页面初始的勾选要等 onViewAndServiceReady：从服务取得用户资料，把用户 id 交给偏好设置，再读取已存的类型并显示对应勾选。
 */
package com.valvirex.android.activity.business;

import android.log.L;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.preferences.LocalConfigPreference;
import com.valvirex.android.rest.model.UserProfile;

import aidl.RemoteService;

/**
 * 自动旁听配置页
 */
public class AutoObserverSettingActivity extends BaseMobileActivity {

    private static final String TAG = "AutoObserverSettingActivity";

    /**
     * 这些值会原样存入 LocalConfigPreference，下次打开页面时再读回。
     */
    public static final int OBSERVER_AUTO = 0;//自动旁听所有者
    public static final int OBSERVER_IN_WIFI = 1;//WIFI下自动旁听所有者
    public static final int OBSERVER_MANUAL = 2;//手动旁听所有者

    private ImageView mObserver_auto_ImageView;
    private ImageView mObserver_in_wifi_ImageView;
    private ImageView mObserver_manual_ImageView;

    private LocalConfigPreference localConfigPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_auto_observer);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mObserver_auto_ImageView = (ImageView) findViewById(R.id.observer_auto_check);
        mObserver_in_wifi_ImageView = (ImageView) findViewById(R.id.observer_in_wifi_check);
        mObserver_manual_ImageView = (ImageView) findViewById(R.id.observer_manual_check);
        // 点击会立即保存，页面没有单独的确认或保存步骤。
        findViewById(R.id.observer_auto).setOnClickListener(view -> {
            setInvisiableAllCheck();
            mObserver_auto_ImageView.setVisibility(View.VISIBLE);
            updatePreference(OBSERVER_AUTO);
        });
        findViewById(R.id.observer_in_wifi).setOnClickListener(view -> {
            setInvisiableAllCheck();
            mObserver_in_wifi_ImageView.setVisibility(View.VISIBLE);
            updatePreference(OBSERVER_IN_WIFI);
        });
        findViewById(R.id.observer_manual).setOnClickListener(view -> {
            setInvisiableAllCheck();
            mObserver_manual_ImageView.setVisibility(View.VISIBLE);
            updatePreference(OBSERVER_MANUAL);
        });
        localConfigPreference = new LocalConfigPreference(this);
    }

    /**
     * 隐藏所有check
     */
    private void setInvisiableAllCheck() {
        mObserver_auto_ImageView.setVisibility(View.INVISIBLE);
        mObserver_in_wifi_ImageView.setVisibility(View.INVISIBLE);
        mObserver_manual_ImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * 设置显示check
     */
    private void setVisiableCheck(int type) {
        // 三个常量以外的值不会改动任何勾选图标。
        switch (type) {
            case OBSERVER_AUTO:
                mObserver_auto_ImageView.setVisibility(View.VISIBLE);
                break;
            case OBSERVER_IN_WIFI:
                mObserver_in_wifi_ImageView.setVisibility(View.VISIBLE);
                break;
            case OBSERVER_MANUAL:
                mObserver_manual_ImageView.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void updatePreference(int type) {
        localConfigPreference.setAutoObserverType(type);
    }

    @Override
    protected void onViewAndServiceReady(RemoteService service) {
        UserProfile userProfile = null;
        try {
            userProfile = service.getUserProfile();
        } catch (RemoteException e) {
            L.e(TAG, e);
        }
        if (userProfile != null) {
            localConfigPreference.setUserId(userProfile.getId());
        }
        // 在 setUserId 之后读取，因此读取时用的是刚写入的用户 id。
        int state = localConfigPreference.getAutoObserverType();
        setVisiableCheck(state);
    }
}
