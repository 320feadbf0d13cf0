/*
 * Base activity that gives its subclasses shared plumbing. On create it binds to a remote service
 * and registers a broadcast receiver that launches the package installer for a downloaded APK. It
 * also shows and hides a progress dialog fragment, logs lifecycle steps, and pairs Umeng page
 * tracking in onResume and onPause. Subclasses plug into the service through getMessenger, which
 * supplies a Messenger to register once connected, and through onServiceConnected and
 * onServiceDisconnected. The binding is released in finish and again in onDestroy; the second
 * release is normally skipped because the connection field is cleared after the first successful
 * unbind.
 */
package com.valvirex.android.activity.base;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.log.L;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import aidl.RemoteService;

import com.valvirex.android.intent.IntentActions;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.umeng.analytics.MobclickAgent;
import com.jalrovik.app.module.update.UpdateChecker;
import com.jalrovik.common.widget.dialog.ProgressDialog;
import com.jalrovik.net.util.StringUtils;
import com.jalrovik.util.file.FileUtils;

import java.io.File;

public class BaseActivity extends AppCompatActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Only the most recently shown dialog is kept, and hideProgressDialog acts on that one alone.
     */
    private ProgressDialog progressDialog;

    private InstallApkReceiver receiver;

    /**
     * Set when the service connects and cleared on disconnect. While it is null, reportUserAction
     * does nothing and getAIDLService returns null.
     */
    private RemoteService mService = null;

    /**
     * Kept so that doUnbindService unregisters the same Messenger that was registered.
     */
    private Messenger mMessenger = null;

    /**
     * doUnbindService sets this to null after unbinding, which turns later unbind attempts into
     * no-ops.
     */
    private ServiceConnection servConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            BaseActivity.this.onServiceDisconnected();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            L.i("oscd", "oscd");
            // getMessenger is asked only after the service exists. Its default null return means
            // nothing is registered.
            mService = RemoteService.Stub.asInterface(service);
            mMessenger = getMessenger();
            if (mMessenger != null) {
                try {
                    mService.registerMessenger(mMessenger);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // The subclass hook runs after registration, so it already sees mService set.
            BaseActivity.this.onServiceConnected(mService);
        }
    };

    /**
     * True between onStart and onStop, and it gates the resource-id overload of
     * showProgressDialog.
     */
    private boolean isActive = false;

    public void showProgressDialog(String message) {
        progressDialog = new ProgressDialog.Builder()
                .setMessage(message)
                .build();
        // The tag is per activity class, e.g. "MainActivity_BA", so an earlier dialog from the
        // same class is found and removed before the new one is shown.
        String tag = getClass().getSimpleName() + "_BA";
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (getSupportFragmentManager().findFragmentByTag(tag) != null) {
            Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
            // The removal is committed in its own transaction, and ft is not used again.
            ft.remove(prev).commit();
        }
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            progressDialog.show(fragmentManager, tag);
            // After the real show, VdsAgent is told about it when the dialog counts as a
            // DialogFragment. Exceptions from either step are logged, not rethrown.
            if (VdsAgent.isRightClass("com/jalrovik/common/widget/dialog/ProgressDialog", "show",
                    "(Landroid/support/v4/app/FragmentManager;Ljava/lang/String;)V",
                    "android/support/v4/app/DialogFragment")) {
                VdsAgent.showDialogFragment((DialogFragment) progressDialog, fragmentManager, tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
            L.e("showProgressDialog has Error Msg : " + e.getMessage());
        }
    }

    /**
     * Show progress Dialog with message.
     */
    public void showProgressDialog(int id) {

        // While the activity is stopped, the dialog is not shown and the call is only logged.
        if (isActive()) {
            showProgressDialog(getString(id));
        } else {
            L.i(TAG, "current activity is not active!");
        }
    }

    public void hideProgressDialog() {
        // A dialog that is hidden or was never shown is left alone. dismissAllowingStateLoss lets
        // this run even after state has been saved.
        if (progressDialog != null && progressDialog.isVisible()) {
            try {
                progressDialog.dismissAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
                L.e("hideProgressDialog has Error Msg : " + e.getMessage());
            }
        }
    }

    public RemoteService getAIDLService() {
        return mService;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.i(TAG, "onCreate current activity:" + this.getClass().getName()
                + ", taskId:"
                + this.getTaskId()
                + ", object:"
                + this);

        // Binding and receiver registration start here. onDestroy undoes both and relies on
        // receiver being non-null.
        doBindService();

        receiver = new InstallApkReceiver();
        receiver.register();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
    }

    public boolean isActive() {
        return isActive;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
        L.i(TAG, "onStop current activity:" + this.getClass().getName()
                + ", taskId:"
                + this.getTaskId()
                + ", object:"
                + this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        L.i(TAG, "onRestart current activity:" + this.getClass().getName()
                + ", taskId:"
                + this.getTaskId()
                + ", object:"
                + this);
    }

    @Override
    protected void onDestroy() {
        L.i(TAG, "onDestroy current activity:" + this.getClass().getName()
                + ", taskId:"
                + this.getTaskId()
                + ", object:"
                + this);

        // After finish has already run, the steps inside doUnbindService are normally skipped
        // because mMessenger and servConn were cleared.
        doUnbindService();

        receiver.unregister();

        super.onDestroy();
    }

    @Override
    public void finish() {
        // Releasing here lets the service go as soon as the activity finishes, without waiting for
        // onDestroy.
        doUnbindService();
        super.finish();
    }

    @Override
    protected void onPause() {
        L.i(TAG, "onPause current activity:" + this.getClass().getName()
                + ", taskId:"
                + this.getTaskId()
                + ", object:"
                + this);
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng page statistics are paired: onResume here and onPause in onPause.
        MobclickAgent.onResume(this);
        L.i(TAG, "onResume current activity:" + this.getClass().getName()
                + ", taskId:"
                + this.getTaskId()
                + ", object:"
                + this);
    }

    /**
     * The default returns null, so no Messenger is registered with the service unless a subclass
     * overrides this.
     */
    protected Messenger getMessenger() {
        return null;
    }

    /**
     * Empty hook, called after the binder is wrapped and any Messenger is registered.
     */
    protected void onServiceConnected(RemoteService rs) {
    }

    protected void onServiceDisconnected() {
    }

    @Override
    @Instrumented
    public boolean onOptionsItemSelected(MenuItem item) {
        VdsAgent.onOptionsItemSelected(this, item);
        // The action-bar home/up item hides the keyboard and finishes the activity. VdsAgent
        // receives the result: true when the item is consumed, false otherwise.
        if (item.getItemId() == android.R.id.home) {
            hideInputMethod();
            finish();
            VdsAgent.handleClickResult(new Boolean(true));
            return true;
        }
        VdsAgent.handleClickResult(new Boolean(false));
        return false;
    }

    /**
     * Hides the soft keyboard only when the input method manager exists, is active and some view
     * has focus, since the focused view supplies the window token.
     */
    public void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // 隐藏软键盘
        if (imm != null && imm.isActive() && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void doBindService() {
        // The implicit service intent from IntentActions is turned into an explicit one before
        // binding. BIND_AUTO_CREATE starts the service if it is not running.
        Intent serviceIntent = new Intent(IntentActions.Service.getNemoService(this));
        Intent explicitIntent = new Intent(IntentActions.Service.createExplicitFromImplicitIntent(this, serviceIntent));
        bindService(explicitIntent, servConn, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindService() {
        // Local copies of the fields are taken first. The messenger is unregistered only while
        // both service and messenger are present, and a failure there is printed, not thrown.
        final Messenger messenger = mMessenger;
        final RemoteService rs = mService;
        if (rs != null && messenger != null) {
            try {
                rs.unregisterMessenger(messenger);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMessenger = null;
        }

        if (servConn != null) {
            try {
                unbindService(servConn);
                // Cleared only after a successful unbind, so a later call skips unbinding; if
                // unbindService throws, the field stays set.
                servConn = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when there is no support action bar. Otherwise it shows the home item as an up
     * indicator, which onOptionsItemSelected handles by finishing.
     */
    protected void enableHomeButton(boolean enable) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(enable);
            actionBar.setDisplayHomeAsUpEnabled(enable);
        }
    }

    protected void reportUserAction(String strAction,
                                    String strCategory,
                                    String strLabel) {
        // The report is dropped without notice when the service is not connected. The activity's
        // simple class name is sent as the first argument.
        if (getAIDLService() == null) {
            return;
        }
        try {
            getAIDLService().reportUserAction(getClass().getSimpleName(), strAction, strCategory, strLabel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void checkInstallApkPermission(String apkFilePath) {
        L.i(TAG, "checkInstallApkPermission:" + apkFilePath);
        // On Android 8.0 and later the result of canRequestPackageInstalls is only logged.
        // launchUpgrade runs in both branches, just as it does on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canRequestInstalls = getPackageManager().canRequestPackageInstalls();
            if (canRequestInstalls) {
                //初始化更新
                L.i(TAG, "can request package");
                launchUpgrade(new File(apkFilePath));
            } else {
                L.i(TAG, "can not request package");
                launchUpgrade(new File(apkFilePath));
            }
        } else {
            launchUpgrade(new File(apkFilePath));
        }
    }

    private void launchUpgrade(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // From Android 7.0 on, the receiver is granted read access to the FileUtils URI. Both
        // branches set the APK MIME type and add FLAG_ACTIVITY_NEW_TASK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri contentUri = FileUtils.getFileUri(this, file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            Uri contentUri = FileUtils.getFileUri(this, file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);

        L.i("UpgradeTask launchUpgrade, StartActivity: ACTION_VIEW");

    }

    /**
     * Registered in onCreate and unregistered in onDestroy. The registration accepts broadcasts
     * only from senders holding UpdateChecker.PERMISSION_INSTALL_NEW_APK.
     */
    class InstallApkReceiver extends BroadcastReceiver {

        public void register() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.valvirex.dragoon.ACTION_INSTALL_NEW_APK");
            BaseActivity.this.registerReceiver(this, intentFilter, UpdateChecker.PERMISSION_INSTALL_NEW_APK, null);
        }

        public void unregister() {
            BaseActivity.this.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the install action with a non-empty apkFilePath extra goes on to the installer;
            // any other non-null intent is only logged.
            if (intent != null) {
                L.i(TAG, "receiver:" + intent.getAction());
                if ("com.valvirex.dragoon.ACTION_INSTALL_NEW_APK".equals(intent.getAction())) {
                    String apkFilePath = intent.getStringExtra("apkFilePath");
                    if (StringUtils.isNotEmpty(apkFilePath)) {
                        checkInstallApkPermission(apkFilePath);
                    }
                }
            }
        }
    }
}
