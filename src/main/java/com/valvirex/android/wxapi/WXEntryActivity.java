/*
 * Turns WeChat's authorization result into a sign-in. onCreate hands the launching intent to the
 * WeChat API, which reports back through onResp, and an approved SendAuth response keeps its code.
 * onViewAndServiceReady sends that code to the service as a "wechat" OAuth login. The service
 * answers through onMessage: a login response starts a server-config fetch, and a successful
 * config opens the main screen. Every failure goes through onFailed, which shows a toast and
 * closes this screen.
 */
package com.valvirex.android.wxapi;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import aidl.RemoteService;

import com.jalrovik.common.widget.toast.XYToast;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.activity.MainActivity;
import com.valvirex.android.activity.login.LoginRequests;
import com.valvirex.android.activity.login.OtherLoginActivity;
import com.valvirex.android.rest.model.LoginResponse;
import com.valvirex.android.rest.model.oauth.OauthLoginParams;
import com.valvirex.android.service.NemoService;

/**
 * WeChat's answer to the sign-in screen's consent request, which the WeChat SDK hands to this
 * screen: a granted consent signs in with its code as the third-party sign-in does.
 */
public class WXEntryActivity extends BaseMobileActivity implements IWXAPIEventHandler {

    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A false result from handleIntent is treated as a failed sign-in.
        if (!WXAPIFactory.createWXAPI(this, MainActivity.WECHAT_APP_ID).handleIntent(getIntent(), this)) {
            onFailed();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only an approved authorization response keeps a code; a cancelled or denied one, or any
        // other response type, ends the screen with the failure toast.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            code = ((SendAuth.Resp) resp).code;
        } else {
            onFailed();
        }
    }

    @Override
    protected void onViewAndServiceReady(RemoteService service) {
        // The code is whatever onResp stored, and it is still null if no approved response has
        // arrived by then.
        OauthLoginParams params = OtherLoginActivity.oauthLoginParams(this, "wechat", code, null);
        LoginRequests.callService(this, remote -> remote.loginOauth(params));
    }

    @Override
    protected void onMessage(Message msg) {
        // The tests run in order. A login response carrying a LoginResponse fetches the server
        // configuration. A login response without one, or a config message whose arg1 is not 200,
        // fails; && binds before ||, so the 200 check applies only to config messages. A config
        // message with 200 opens the main screen, and any other message is ignored.
        if (msg.what == NemoService.MSG_LOGIN_RESPONSE && msg.obj instanceof LoginResponse) {
            try {
                getAIDLService().fetchServerConfig(true, true);
            } catch (RemoteException e) {
                onFailed();
            }
        } else if (msg.what == NemoService.MSG_LOGIN_RESPONSE || msg.what == NemoService.MSG_SERVER_CONFIG && msg.arg1 != 200) {
            onFailed();
        } else if (msg.what == NemoService.MSG_SERVER_CONFIG) {
            hideDialog();
            goMainActivity();
        }
    }

    /**
     * Shared failure path: hides the progress dialog, shows the failure toast and finishes this
     * activity.
     */
    private void onFailed() {
        hideDialog();
        XYToast.show(this, R.string.weixin_login_failed);
        finish();
    }
}
