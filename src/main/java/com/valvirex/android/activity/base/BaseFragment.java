/*
 * Binds to the app's remote AIDL service when the fragment attaches and unbinds when it detaches,
 * handing the connected RemoteService to subclasses through the onServiceConnected and
 * onServiceDisconnected hooks. If a subclass returns a Messenger from getMessenger, it is
 * registered on connect and unregistered before unbinding. Two separate loading dialogs are
 * offered: the platform ProgressDialog through popupDialog and hideDialog, and a fragment-based
 * one through showProgressDialog and hideProgressDialog, each kept in its own field. Lifecycle and
 * visibility callbacks are forwarded to VdsAgent and MobclickAgent, keyed by the concrete subclass
 * name. getAIDLService returns null until the connection arrives and after a disconnect, so
 * callers must check it, as reportUserAction does.
 */
package com.valvirex.android.activity.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.PopupMenu;
import android.widget.Toast;

import aidl.RemoteService;

import com.valvirex.android.intent.IntentActions;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.umeng.analytics.MobclickAgent;

@Instrumented
public abstract class BaseFragment extends Fragment {
    /**
     * Set by servConn on connect and cleared on disconnect; null before the first connection.
     */
    private RemoteService mService = null;

    /**
     * Replaced by a fresh instance on every popupDialog call.
     */
    private ProgressDialog dialog;
    /**
     * Built once on the first showProgressDialog call and reused afterwards, so its message is the
     * one passed on that first call.
     */
    private com.jalrovik.common.widget.dialog.ProgressDialog progressDialog;

    /**
     * Held so doUnbindService can unregister the same instance it registered.
     */
    private Messenger mMessenger = null;

    protected RemoteService getAIDLService() {
        return mService;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // bindService is asynchronous, so the service arrives later through servConn and
        // getAIDLService may still return null during the next lifecycle steps.
        doBindService();
    }

    @Override
    public void onDetach() {
        // Runs before the superclass detach, while getActivity() still returns the activity that
        // doUnbindService unbinds from.
        doUnbindService();
        super.onDetach();
    }

    @Override
    public void onPause() {
        VdsAgent.onFragmentPause(this);
        super.onPause();
        // The page is reported under the subclass's simple name, so each subclass is tracked as
        // its own page.
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        VdsAgent.onFragmentResume(this);
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }

    public void popupDialog(CharSequence message) {
        popupDialog("", message);
    }

    public void popupDialog(int resId) {
        String message = getResources().getString(resId);
        popupDialog("", message);
    }

    /**
     * Any dialog left by an earlier call is dismissed first, so this fragment keeps only one of
     * these dialogs on screen at a time.
     */
    public void popupDialog(CharSequence title, CharSequence message) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        // Not cancelable: the back key can't close it; only hideDialog or the next popupDialog
        // call dismisses it.
        dialog.setCancelable(false);
        dialog.setOnCancelListener(null);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.show();
        // analytics hook: only the first matching class is reported
        boolean tracked = false;
        if (VdsAgent.isRightClass("android/app/ProgressDialog", "show", "()V", "android/app/Dialog")) {
            VdsAgent.showDialog((Dialog) dialog);
            tracked = true;
        }
        if (!tracked && VdsAgent.isRightClass("android/app/ProgressDialog", "show", "()V", "android/widget/Toast")) {
            VdsAgent.showToast((Toast) (Object) dialog);
            tracked = true;
        }
        if (!tracked && VdsAgent.isRightClass("android/app/ProgressDialog", "show", "()V",
                "android/app/TimePickerDialog")) {
            VdsAgent.showDialog((TimePickerDialog) (Object) dialog);
            tracked = true;
        }
        if (!tracked && VdsAgent.isRightClass("android/app/ProgressDialog", "show", "()V",
                "android/widget/PopupMenu")) {
            VdsAgent.showPopupMenu((PopupMenu) (Object) dialog);
        }
    }

    /**
     * hide dialog
     */
    public void hideDialog() {
        // The dismissed dialog stays in the field; the next popupDialog dismisses it again before
        // replacing it.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    protected void showProgressDialog(String message) {
        // Later calls skip the builder, so a different message passed here has no effect on the
        // reused dialog.
        if (progressDialog == null) {
            progressDialog = new com.jalrovik.common.widget.dialog.ProgressDialog.Builder()
                    .setMessage(message).build();
        }
        FragmentManager fragmentManager = getFragmentManager();
        // The subclass's simple name is the fragment tag, and is also passed to VdsAgent below.
        String tag = this.getClass().getSimpleName();
        progressDialog.show(fragmentManager, tag);
        if (VdsAgent.isRightClass("com/jalrovik/common/widget/dialog/ProgressDialog", "show", "(Landroid" +
                "/support/v4/app/FragmentManager;Ljava/lang/String;)V", "android/support/v4/app/DialogFragment")) {
            VdsAgent.showDialogFragment((DialogFragment) progressDialog, fragmentManager, tag);
        }
    }

    protected void showProgressDialog(int resId) {
        showProgressDialog(getString(resId));
    }

    protected void hideProgressDialog() {
        // The instance is kept so the next showProgressDialog shows the same dialog again.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void doBindService() {
        Intent intent = new Intent(IntentActions.Service.getNemoService(getActivity()));
        Intent explicitIntent = new Intent(IntentActions.Service.createExplicitFromImplicitIntent(getActivity(), intent));
        // BIND_AUTO_CREATE creates the service if it is not already running, so the bind works
        // even when nothing else has started it.
        getActivity().bindService(explicitIntent, servConn, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection servConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the RemoteService proxy used by every remote call in this
            // class.
            mService = RemoteService.Stub.asInterface(service);
            // A null messenger means the subclass wants no callbacks, and registration is skipped.
            mMessenger = getMessenger();
            if (mMessenger != null) {
                try {
                    mService.registerMessenger(mMessenger);
                } catch (RemoteException e) {
                }
            }
            // Called after registration, so subclasses see the service with their messenger
            // already registered.
            BaseFragment.this.onServiceConnected(mService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // mMessenger is left as is; doUnbindService then skips unregistering because mService
            // is null.
            mService = null;
            BaseFragment.this.onServiceDisconnected();
        }
    };

    private void doUnbindService() {
        // Unregisters only when both a service and a registered messenger exist, then drops the
        // messenger.
        if (mService != null && mMessenger != null) {
            try {
                mService.unregisterMessenger(mMessenger);
            } catch (RemoteException e) {
            }
            mMessenger = null;
        }
        // The unbind itself runs in every case, whether or not a messenger was registered.
        getActivity().unbindService(servConn);
    }

    /**
     * Empty default; subclasses override it to start using the service.
     */
    protected void onServiceConnected(RemoteService mService) {
    }

    protected void onServiceDisconnected() {
    }

    /**
     * Reports are dropped without error while no service is connected; each is tagged with the
     * subclass's simple name.
     */
    protected void reportUserAction(String action, String description, String category) {
        if (getAIDLService() == null) {
            return;
        }
        try {
            getAIDLService().reportUserAction(getClass().getSimpleName(), action, description, category);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Empty default: returning null means no messenger is registered with the service.
     */
    protected Messenger getMessenger() {
        return null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Forwards visibility changes to VdsAgent after the superclass has recorded the hint.
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }
}
