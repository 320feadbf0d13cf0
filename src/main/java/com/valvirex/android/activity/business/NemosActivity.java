/*
 * Shows two lists from the AIDL service, the circle devices and the pending notifications, and
 * keeps them current. show() reads both when the service becomes ready, and a refreshNemos request
 * follows. Each MSG_NEMOS_REFRESHED message redraws the lists. onResume asks for another refresh
 * whenever the service is already bound. Taps map list positions back into the devices and
 * requests fields, which show() replaces together with the adapters.
 */
package com.valvirex.android.activity.business;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.rest.model.Notification;
import com.valvirex.android.rest.model.UserDevice;
import com.valvirex.android.service.ContactsBackend;

import aidl.RemoteService;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's devices (a tap opens one's circle), the requests waiting for him (a tap opens the
 * request), binding one more device and finding people.
 */
public class NemosActivity extends BaseMobileActivity {

    private ListView deviceList;

    private ListView requestList;

    /**
     * show() replaces this list as a whole, and item taps index into it, so it must match the
     * adapter rows.
     */
    private List<UserDevice> devices = new ArrayList<>();

    private List<Notification> requests = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nemos);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.my_nemos);
        deviceList = (ListView) findViewById(R.id.nemos_list);
        requestList = (ListView) findViewById(R.id.nemos_requests);
        deviceList.setOnItemClickListener((parent, view, position, id) -> {
            UserDevice device = devices.get(position);
            Intent intent = new Intent(this, NemoCircleSettingActivity.class);
            // The device is sent twice: as its id and as the whole object, under separate keys.
            intent.putExtra(NemoCircleSettingActivity.KEY_DEVICE_ID, device.getId());
            intent.putExtra(NemoCircleSettingActivity.KEY_DEVICE, device);
            startActivity(intent);
        });
        requestList.setOnItemClickListener((parent, view, position, id) -> {
            Notification request = requests.get(position);
            Intent intent = new Intent(this, NemoNotificationDetailActivity.class);
            intent.putExtra(NemoNotificationDetailActivity.M_CONTACT, (java.io.Serializable) request.getRequester());
            intent.putExtra(NemoNotificationDetailActivity.M_NOTIFICATION, request);
            try {
                // A non-notice item opens with only the contact and the notification: no request
                // type, no M_HASNEMO, and no read mark.
                if (request.isNotice()) {
                    // A new friend is offered the circles to put him in; a notice is read once opened.
                    intent.putExtra(NemoNotificationDetailActivity.M_REQUEST_TYPE, request.getRequester().getState() == 4
                            ? NemoNotificationDetailActivity.REQUEST_TYPE_NEMO_OPT : -1);
                    // If a remote call here throws, the catch below still lets the screen open,
                    // possibly without M_HASNEMO or the read mark.
                    intent.putExtra(NemoNotificationDetailActivity.M_HASNEMO, !getAIDLService().getUserDevices().isEmpty());
                    getAIDLService().markNotificationRead(request.getId());
                }
            } catch (RemoteException ignored) {
            }
            startActivity(intent);
        });
        findViewById(R.id.nemos_bind).setOnClickListener(v -> startActivity(new Intent(this, BindNemoActivity.class)));
        findViewById(R.id.nemos_find).setOnClickListener(v -> startActivity(new Intent(this, ContactSearchActivity.class)));
    }

    @Override
    protected void onViewAndServiceReady(RemoteService service) {
        show();
        try {
            service.refreshNemos();
        } catch (RemoteException ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the service is not bound, nothing is asked here; onViewAndServiceReady sends the
        // refresh once it is.
        if (getAIDLService() != null) {
            try {
                getAIDLService().refreshNemos();
            } catch (RemoteException ignored) {
            }
        }
    }

    @Override
    protected void onMessage(Message msg) {
        if (msg.what == ContactsBackend.MSG_NEMOS_REFRESHED) {
            show();
        }
    }

    private void show() {
        try {
            // When a read throws, the method returns before the adapters are touched, so the
            // screen keeps its previous rows.
            devices = getAIDLService().getCircleDevices();
            requests = getAIDLService().getNotifications();
        } catch (RemoteException e) {
            return;
        }
        List<String> deviceRows = new ArrayList<>();
        for (UserDevice device : devices) {
            deviceRows.add(device.getDisplayName() + " (" + device.getNemoNumber() + ")");
        }
        List<String> requestRows = new ArrayList<>();
        for (Notification request : requests) {
            String kind = request.getKind();
            // Rows depend on the kind. "nemo" uses the title and the requestee circle name.
            // "accepted" and "removed" use their notice strings. Any other kind, null included,
            // uses the friend request string. Calling equals on the literal means a null kind
            // doesn't throw.
            requestRows.add("nemo".equals(kind) ? getString(R.string.request_nemo_row, request.getTitle(), request.getRequesteeNemoCircleName())
                    : getString("accepted".equals(kind) ? R.string.notice_accepted_row : "removed".equals(kind)
                    ? R.string.notice_removed_row : R.string.request_friend_row, request.getTitle()));
        }
        deviceList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, deviceRows));
        requestList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, requestRows));
        findViewById(R.id.nemos_requests_empty).setVisibility(requests.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
