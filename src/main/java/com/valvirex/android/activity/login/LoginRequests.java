package com.valvirex.android.activity.login;

import android.content.Intent;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.widget.Button;

import aidl.RemoteService;

import com.google.gson.Gson;
import com.jalrovik.common.widget.dialog.InputDialog;
import com.jalrovik.common.widget.toast.XYToast;
import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.business.MakeCallManager;
import com.valvirex.android.rest.model.RestMessage;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import retrofit2.HttpException;

/**
 * What the sign-in and sign-up screens share: server requests with their refusals, and joining a
 * meeting by its number.
 */
public final class LoginRequests {

    static final String EXTRA_PHONE = "phone";
    static final String EXTRA_CODE = "code";

    private LoginRequests() {
    }

    /** A sign-in call of the app's service. */
    public interface ServiceCall {
        void on(RemoteService service) throws RemoteException;
    }

    /**
     * Makes the call under the loading dialog; without the service, or when the call fails, the
     * screen says the request failed.
     */
    public static void callService(BaseMobileActivity screen, ServiceCall call) {
        RemoteService service = screen.getAIDLService();
        if (service == null) {
            XYToast.show(screen, R.string.http_connect_failure_exception);
            return;
        }
        try {
            screen.popupDialog(R.string.loading);
            call.on(service);
        } catch (RemoteException e) {
            screen.hideDialog();
            XYToast.show(screen, R.string.http_connect_failure_exception);
        }
    }

    /** Runs the request off the main thread; then done, or failed with the server's error code (0: none). */
    static void run(Completable request, Action done, Consumer<Integer> failed) {
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(done, e -> failed.accept(errorCode(e)));
    }

    /** The error code of the server's refusal; 0 when it gave none or could not be reached. */
    static int errorCode(Throwable e) {
        if (e instanceof HttpException && ((HttpException) e).response() != null) {
            try {
                ResponseBody body = ((HttpException) e).response().errorBody();
                RestMessage message = body == null ? null : new Gson().fromJson(body.string(), RestMessage.class);
                return message == null ? 0 : message.getErrorCode();
            } catch (Exception unreadable) {
                return 0;
            }
        }
        return 0;
    }

    /** The message for a refusal of a sign-up or password request. */
    static int messageFor(int errorCode) {
        switch (errorCode) {
            case 1001:
                return R.string.register_phone_invalid;
            case 2030:
                return R.string.register_phone_taken;
            case 2031:
                return R.string.verify_code_wrong;
            case 2032:
                return R.string.verify_code_expired;
            case 2040:
                return R.string.register_password_short;
            case 10300:
                return R.string.text_user_not_exist;
            default:
                return R.string.http_connect_failure_exception;
        }
    }

    static boolean isPhone(String phone) {
        return phone.matches("\\+?[0-9]{5,15}");
    }

    /** Asks for a meeting number, then starts the call screen with it. */
    static void askMeetingNumber(FragmentActivity activity) {
        InputDialog dialog = new InputDialog.InputDialogBuilder()
                .setTitle(activity.getString(R.string.join_meeting_title))
                .setHint(activity.getString(R.string.join_meeting_hint))
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setSingleLine(true)
                .setPrimaryText(activity.getString(R.string.join_meeting))
                .build();
        dialog.setListener(new InputDialog.OnInputDialogButtonClickListener() {
            @Override
            public void onPrimaryButtonClicked(Button button, String number) {
                new MakeCallManager(activity).callWithSettings(number.trim(), false, false, false);
            }

            @Override
            public void onSecondButtonClicked(Button button) {
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "join_meeting");
    }
}
