/*
 * Shows one contact's profile and offers the action that fits the contact's state: call or edit
 * circle membership for a friend, send a friend or bind request, accept an incoming request, or
 * accept a request to add a device. onCreate reads the contact, optional notification, has-nemo
 * flag and request type from the launching intent, then makes only the matching buttons and lists
 * visible. Once the remote service is ready, onViewAndServiceReady fills the device and circle
 * lists, but only for the layouts left visible. Button handlers call the remote service and show a
 * loading dialog, and onMessage later hides it and reacts to each reply by its message code.
 */
package com.valvirex.android.activity.business;

import android.log.L;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.utils.imagecache.ImageLoader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.adapter.NemoCircleListAdapter;
import com.valvirex.android.adapter.NemoListAdapter;
import com.valvirex.android.business.MakeCallManager;
import com.valvirex.android.model.ContactDetailDeviceModel;
import com.valvirex.android.model.ContactDetailNemoCircleModel;
import com.valvirex.android.rest.model.NemoCircle;
import com.valvirex.android.rest.model.NemoPrivacy;
import com.valvirex.android.rest.model.Notification;
import com.valvirex.android.rest.model.RestMessage;
import com.valvirex.android.rest.model.UserDevice;
import com.valvirex.android.rest.model.UserNemoCircle;
import com.valvirex.android.rest.model.UserProfile;
import com.valvirex.android.utils.AlertUtil;
import com.valvirex.android.utils.SlipButton;
import com.valvirex.android.view.dialog.NemoInputDialog;
import com.valvirex.android.view.dialog.NemoPromptDialog;
import com.valvirex.shared.call.CallMode;
import com.jalrovik.common.widget.toast.XYToast;

import aidl.RemoteService;
import vulture.call.CallModeChecker;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailActivity extends BaseMobileActivity {


    /**
     * Request types are read from the M_REQUEST_TYPE extra; onCreate compares the value with 2 for
     * friends and with REQUEST_BIND_NEMO for non-friends, and any other value falls through to the
     * default branch.
     */
    public static final int REQUEST_TYPE_CALL = 1;

    public static final int REQUEST_TYPE_NEMO_OPT = 2;

    public static final int REQUEST_ADD_FRIEND = 3;

    public static final int REQUEST_BIND_NEMO = 4;

    /**
     * Intent extra keys; M_CONTACT must hold a UserProfile or the activity closes at once.
     */
    public static final String M_REQUEST_TYPE = "m_requestType";

    public static final String M_CONTACT = "m_contact";

    public static final String M_NOTIFICATION = "m_notification";

    public static final String M_HASNEMO = "m_hasnemo";

    /**
     * The contact on display; its getState() value picks which branch of onCreate runs and whether
     * the options menu offers deletion.
     */
    private UserProfile mContact;

    /**
     * Only read in the state 8 branch and when agreeing to add a device, so that case needs the
     * M_NOTIFICATION extra.
     */
    private Notification mNotification;

    /**
     * The user's own devices, filled in onViewAndServiceReady and searched by getMyNemoByDeviceID;
     * null until the service has answered with at least one device.
     */
    private List<UserDevice> myDevices;

    /**
     * Defaults to true when the extra is absent; false replaces the circle list with a no-device
     * prompt.
     */
    private boolean mHasNemo;

    private ImageButton mCallButton;

    private Button mSureButton;

    private Button mAddToFrendsButton;

    private Button mAgreeFrendsButton;

    private Button mRequestBindNemoButton;

    private TextView mRequestBindNemoText;

    private TextView mNoNemoText;

    private ListView mNemoList;

    private ListView mNemoCircleList;

    private TextView mUserNameText;

    private TextView mUserPhoneText;

    private ImageView mProfilePicture;

    public ImageLoader imageLoader;

    /**
     * Number of circle add/remove replies still awaited; set when the sure button is pressed and
     * counted down by messages 4122 and 4123 in onMessage.
     */
    private int mNemoCircleOptCount;

    private View mNemoListLayout;

    private View mNemoCircleListLayout;

    private NemoListAdapter nemoListAdapter;

    private NemoCircleListAdapter nemoCircleListAdapter;

    /**
     * Backing lists handed to the adapters in onCreate, cleared and refilled in
     * onViewAndServiceReady before setData is called.
     */
    private List<ContactDetailDeviceModel> nemoListData = new ArrayList<>();

    private List<ContactDetailNemoCircleModel> nemocircleListData = new ArrayList<>();

    /**
     * Kept in a field so the dialog's confirm lambda can dismiss it before sending the request.
     */
    private DialogFragment inputDialog;

    private int mRequestType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // If the extra is missing the activity finishes and returns before any view is bound or
        // listener set.
        mContact = (UserProfile) getIntent().getSerializableExtra(M_CONTACT);
        if(mContact==null){
            finish();
            return;
        }
        mNotification = (Notification) getIntent().getSerializableExtra(M_NOTIFICATION);
        // Missing extras give mHasNemo true and mRequestType -1, so a friend opened with no type
        // shows the call button.
        mHasNemo = getIntent().getBooleanExtra(M_HASNEMO, true);
        mRequestType = getIntent().getIntExtra(M_REQUEST_TYPE, -1);

        setTitle(mContact.getDisplayName());

        imageLoader = ImageLoader.getInstance();
        mUserNameText = (TextView) findViewById(R.id.contact_detail_user_name_text);
        mUserPhoneText = (TextView) findViewById(R.id.contact_detail_user_phone_text);
        mCallButton = (ImageButton) findViewById(R.id.contact_detail_call_button);
        mSureButton = (Button) findViewById(R.id.contact_detail_sure_button);
        mAddToFrendsButton = (Button) findViewById(R.id.contact_detail_add_button);
        mRequestBindNemoButton = (Button) findViewById(R.id.contact_detail_request_bind_nemo_button);
        mRequestBindNemoText = (TextView) findViewById(R.id.requst_bind_nemo_prompt);
        mNoNemoText = (TextView) findViewById(R.id.no_nemo_prompt);
        mAgreeFrendsButton = (Button) findViewById(R.id.contact_detail_agree_button);
        mProfilePicture = (ImageView) findViewById(R.id.contact_capture);
        mNemoListLayout = findViewById(R.id.nemo_list_layout);
        TextView nemoListPrompt = (TextView) findViewById(R.id.nemo_list_prompt);
        // Both list prompts use the same string resource filled with the contact's display name.
        nemoListPrompt.setText(getString(R.string.prompt_nemo_list, mContact.getDisplayName()));
        mNemoList = (ListView) findViewById(R.id.nemo_list);
        mNemoCircleListLayout = findViewById(R.id.nemocircle_list_layout);
        TextView nemoCircleListPrompt = (TextView) findViewById(R.id.nemocircle_list_prompt);
        nemoCircleListPrompt.setText(getString(R.string.prompt_nemo_list, mContact.getDisplayName()));
        mNemoCircleList = (ListView) findViewById(R.id.nemocircle_list);

        mUserNameText.setText(mContact.getDisplayName());
        // Only the part after the first dash is shown: a value like "86-123" displays "123". With
        // no dash the text view keeps whatever the layout gave it, and a null phone clears it.
        String cellphone = mContact.getCellPhone();
        if(cellphone!=null){
            String[] num = cellphone.split("-");
            if(num!=null && num.length>=2 && num[1]!=null){
                mUserPhoneText.setText(num[1]);
            }
        }else{
            mUserPhoneText.setText("");
        }

        // The adapters keep the lists declared above; onViewAndServiceReady fills them later once
        // the service is bound.
        nemoListAdapter = new NemoListAdapter(this, nemoListData);
        mNemoList.setAdapter(nemoListAdapter);

        nemoCircleListAdapter = new NemoCircleListAdapter(this, nemocircleListData);
        mNemoCircleList.setAdapter(nemoCircleListAdapter);

        if (mContact.getState() == 4) {
            // friend
            if(mRequestType == 2){
                //选圈
                mSureButton.setVisibility(View.VISIBLE);
                // Without a device there is no circle to edit, so the sure button just leaves for
                // the main activity.
                if (!mHasNemo) {
                    mNoNemoText.setVisibility(View.VISIBLE);
                    mSureButton.setOnClickListener(v -> goMainActivity());
                } else {
                    mNemoCircleListLayout.setVisibility(View.VISIBLE);
                    mSureButton.setOnClickListener(v -> {
                        // Each added and removed circle id becomes one remote call; for example 2
                        // adds and 1 removal set the count to 3, and the loading dialog stays
                        // until three replies arrive in onMessage.
                        long[] addIds = nemoCircleListAdapter.getAddedIds();
                        long[] removeIds = nemoCircleListAdapter.getRemovedIds();
                        mNemoCircleOptCount = addIds.length + removeIds.length;
                        // With nothing changed no dialog is shown and no call is made, so no reply
                        // message follows.
                        if(mNemoCircleOptCount>0){
                            popupDialog(R.string.loading);
                        }
                        if(addIds.length>0){
                            for(long addId: addIds){
                                // A failure of one call hides the dialog and shows a toast but the
                                // loop goes on with the remaining ids.
                                try {
                                    getAIDLService().addToNemoCircle(addId, mContact.getId(), "user", null);
                                } catch (RemoteException re) {
                                    hideDialog();
                                    XYToast.show(this, getString(R.string.add_members_failed), Toast.LENGTH_SHORT);
                                }
                            }
                        }
                        if(removeIds.length>0){
                            for(long removeId: removeIds){
                                try {
                                    getAIDLService().removeFromNemoCircle(removeId, mContact.getId(), "user");
                                } catch (RemoteException re) {
                                    hideDialog();
                                    XYToast.show(this, getString(R.string.add_members_failed), Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    });
                }
            }else { //拨号
                mCallButton.setVisibility(View.VISIBLE);
                mCallButton.setOnClickListener(v -> {
                    try {
                        // The network check only blocks the call when the service answers false;
                        // if the check itself throws, the call still proceeds.
                        boolean networkConnected = getAIDLService().isNetworkConnected();
                        if (!networkConnected) {
                            AlertUtil.alertNoNetwork();
                            return;
                        }
                    } catch (RemoteException e) {
                    }
                    onCallButtonPressed();
                });
            }
        } else if (mContact.getState() == 0) {
            // not a friend yet: send a request
            if (mRequestType == REQUEST_BIND_NEMO) {
                mRequestBindNemoButton.setVisibility(View.VISIBLE);
                setTitle(R.string.prompt_send_requst_bind_nemo_title);
                mRequestBindNemoText.setText(getResources().getString(R.string.prompt_bind_nemo_msg, mContact.getDisplayName()));
                mRequestBindNemoText.setVisibility(View.VISIBLE);
                // Both this button and the add-friend button lead to the same requestAddFriend
                // call; only the dialog texts differ.
                mRequestBindNemoButton.setOnClickListener(v -> showBindNemoDialog());
            } else {
                mAddToFrendsButton.setVisibility(View.VISIBLE);
                // The device list is made INVISIBLE here, so onViewAndServiceReady skips loading
                // devices for this case.
                mNemoListLayout.setVisibility(View.INVISIBLE);
                mAddToFrendsButton.setOnClickListener(v -> showInputDialog());
            }
        } else if (mContact.getState() == 1) {
            // incoming friend request
            mAgreeFrendsButton.setVisibility(View.VISIBLE);
            // As in the add-friend case, the list is hidden and no devices are loaded, so
            // getSelectedIds works on an empty adapter.
            mNemoListLayout.setVisibility(View.INVISIBLE);
            mAgreeFrendsButton.setOnClickListener(v -> onAgreeFriendButtonPressed());
        } else if (mContact.getState() == 8) {
            // request to add nemos
            Button agreeNemoButton = (Button) findViewById(R.id.contact_detail_agree_nemo_button);
            final Button back = (Button) findViewById(R.id.contact_detail_back);
            agreeNemoButton.setVisibility(View.VISIBLE);

            findViewById(R.id.layout_device_detail_of_nemo_number).setVisibility(View.VISIBLE);

            TextView mDevicesListPrompt = (TextView)findViewById(R.id.nemo_prompt_of_nemo_number);
            // Reads mNotification without a null check, so this state relies on the notification
            // extra being present.
            mDevicesListPrompt.setText(getString(R.string.prompt_nemo_list, mNotification.getTitle()));
            findViewById(R.id.layout_device_detail_of_nemo_number_prompt).setVisibility(View.VISIBLE);
            findViewById(R.id.view_device_detail_of_nemo_number).setVisibility(View.VISIBLE);

            TextView mNemoName = (TextView) findViewById(R.id.layout_new_invite_msg2);
            mNemoName.setText(getString(R.string.new_invite_msg2, mNotification.getRequesteeNemoCircleName()));

            SlipButton mAddNemoToFamily = (SlipButton) findViewById(R.id.add_someone_home);
            // The switch starts on, and each change swaps which of the agree and back buttons is
            // visible: on shows agree, off shows back.
            mAddNemoToFamily.setChecked(true);
            mAddNemoToFamily.setOnChangedListener(b -> {
                if(b){
                    agreeNemoButton.setVisibility(View.VISIBLE);
                    back.setVisibility(View.GONE);
                }else {
                    back.setVisibility(View.VISIBLE);
                    agreeNemoButton.setVisibility(View.GONE);
                }
            });

            agreeNemoButton.setOnClickListener(v -> onAgreeAddNemosButtonPressed());

            back.setOnClickListener(v -> onBackPressed());
        }

        if(mContact.getProfilePicture() != null){
            // The image is only requested when a URL exists; the drawable is passed to the loader
            // as the placeholder.
            imageLoader.displayImage(mContact.getProfilePicture(), mProfilePicture, R.drawable.ic_contact_user_capture_no_border);
        }
    }

    @Override
    protected void onViewAndServiceReady(RemoteService service) {
        // State 8 loads the devices even though it does not use mNemoListLayout, because
        // onAgreeAddNemosButtonPressed needs myDevices to look up the requested device.
        if (mNemoListLayout.getVisibility() == View.VISIBLE || mContact.getState() == 8) {
            try {
                List<UserDevice> devices = service.getUserDevices(); //取得自己的
                // An empty or null result hides the list and leaves myDevices unchanged, so the
                // later lookup returns null.
                if(devices == null || devices.size() == 0) {
                    mNemoListLayout.setVisibility(View.GONE);
                } else {
                    myDevices = devices;

                    nemoListData.clear();
                    for (UserDevice device : devices) {
                        // Every device is wrapped with true, so each starts selected in the
                        // adapter.
                        ContactDetailDeviceModel model = new ContactDetailDeviceModel(device, true);
                        nemoListData.add(model);
                    }
                    nemoListAdapter.setData(nemoListData);
                }
            } catch (RemoteException re) {
            }
        }

        // The circle list is only visible for a friend opened with request type 2 who has a
        // device.
        if (mNemoCircleListLayout.getVisibility() == View.VISIBLE) {
            try {
                List<NemoCircle> nemoCircles = service.getNemoCircles();
                if(nemoCircles == null || nemoCircles.size() == 0){
                    mNemoCircleListLayout.setVisibility(View.GONE);
                    // Returning here is safe as nothing follows this block.
                    return;
                }

                nemocircleListData.clear();
                for(NemoCircle nemoCircle : nemoCircles){
                    boolean contain = false;
                    // A circle is marked as containing the contact when any of its user entries
                    // has the contact's id, so the adapter can start with those circles checked.
                    for(UserNemoCircle userNemoCircle : nemoCircle.getUsers()){
                        if(userNemoCircle.getUser().getId() == mContact.getId()){
                            contain = true;
                            break;
                        }
                    }
                    ContactDetailNemoCircleModel model = new ContactDetailNemoCircleModel(nemoCircle, contain);
                    nemocircleListData.add(model);
                }
                nemoCircleListAdapter.setData(nemocircleListData);
            } catch (RemoteException re) {
            }
        }
    }

    /**
     * Linear search over the devices loaded in onViewAndServiceReady; returns null before that
     * load or when no id matches.
     */
    private UserDevice getMyNemoByDeviceID(long id) {
        if(myDevices == null || myDevices.size() == 0) return null;

        for (UserDevice device : myDevices) {
            if (device.getId() == id) {
                return device;
            }
        }
        return null;
    }

    private void onAgreeAddNemosButtonPressed() {
        try {
            // The dialog is shown first, so each early exit below must hide it again.
            popupDialog(R.string.loading);
            // The notification names one of the user's own devices by id; its number, not its id,
            // is what agreeAddNemo takes.
            UserDevice device = getMyNemoByDeviceID(mNotification.getRequesteeNemoDeviceId());
            if (device == null) {
                hideDialog();
                XYToast.show(this, R.string.prompt_friend_removed_failed);
                return;
            }
            String nemoNum = device.getNemoNumber();
            getAIDLService().agreeAddNemo(mNotification.getNemoRequestType(), nemoNum , mNotification.getRequesterId(), null);
        } catch (RemoteException re) {
            L.e("NEMO_UI", "aidl error", re);
            hideDialog();
        }
    }

    private void onAgreeFriendButtonPressed() {
        try {
            popupDialog(R.string.loading);
            // The contact id goes as a string, with the ids of the devices selected in the list;
            // the answer comes back as message 4066.
            getAIDLService().agreeFriend(String.valueOf(mContact.getId()), nemoListAdapter.getSelectedIds());
        } catch (RemoteException re) {
            L.e("NEMO_UI", "aidl error", re);
            hideDialog();
        }
    }

    private void onCallButtonPressed() {
        CallModeChecker checker = new CallModeChecker(this);
        // Audio-video is the default; the checker switches to telephone mode when it reports it.
        CallMode mode = CallMode.CallMode_AudioVideo;
        if (checker.isTelMode()) {
            mode = CallMode.CallMode_Tel;
        }
        MakeCallManager makeCallManager = new MakeCallManager(this);
        // The full stored phone value is passed, dash included, not the shortened form shown on
        // screen.
        makeCallManager.call(mContact.getCellPhone(), mode);
    }

    private void showInputDialog() {
        // On confirm the typed text is sent as the request message together with the selected
        // device ids and no privacy setting.
        inputDialog = NemoInputDialog.newInstance(getSupportFragmentManager(),
                (string) -> {
                    inputDialog.dismiss();
                    requestAddFriend(mContact.getId(), string, nemoListAdapter.getSelectedIds(), null);
                }, null,
                R.string.prompt_apply_for_verification_title,
                R.string.prompt_apply_for_verification_content,
                1);
    }

    private void showBindNemoDialog() {
        inputDialog = NemoInputDialog.newInstance(getSupportFragmentManager(),
                (string) -> {
                    inputDialog.dismiss();
                    requestAddFriend(mContact.getId(), string, nemoListAdapter.getSelectedIds(), null);
                }, null,
                R.string.prompt_apply_for_bind_nemo_title,
                R.string.prompt_apply_for_bindnemo_content,
                1);
    }

    /**
     * The answer arrives as message 4065 and is handled in onMessage.
     */
    private void requestAddFriend(long id, String info, long[] nemoIds, NemoPrivacy privacy) {
        try {
            getAIDLService().addFriend(id, info, nemoIds, privacy);
            // The loading dialog is shown only after the call returns. On a RemoteException no
            // dialog appears and no reply is awaited: the failure is told.
            popupDialog(R.string.loading);
        } catch (RemoteException re) {
            XYToast.show(this, "add friend fail", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Called from onMessage when the add-friend reply carries no payload.
     */
    private void addFriendSent() {
        XYToast.show(this, R.string.prompt_add_friend_request_sent);
        goMainActivity();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only friends get the menu: it is cleared and rebuilt with a "more" submenu holding one
        // delete item whose id 1 is matched in onOptionsItemSelected.
        if (mContact.getState() == 4) {
            menu.clear();
            SubMenu sub = menu.addSubMenu(R.string.more);
            Menu more_menu = sub;
            int groupID = 0;
            MenuItem item = more_menu.add(groupID, 1, groupID,
                    getString(R.string.delete_contact));
            item.setIcon(R.drawable.action_item_delete_contact);
            MenuItem subItem = sub.getItem();
            subItem.setIcon(R.drawable.action_item_more);
            // The submenu's own item is shown in the toolbar with the "more" icon, and the delete
            // entry sits inside it.
            subItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows a confirmation first; only the delete choice calls the service, and the answer comes
     * back as message 4103.
     */
    private void removeFriend(String name, long id) {
        NemoPromptDialog.newInstance(getSupportFragmentManager(),
                () -> {
                    try {
                        popupDialog(R.string.loading);
                        // Removes by mContact's id; the name is used only in the prompt text.
                        getAIDLService().removeFriend(mContact.getId());
                    } catch (RemoteException re) {
                        hideDialog();
                        XYToast.show(this, R.string.prompt_friend_removed_failed);
                    }
                }, null,
                getString(R.string.dialog_alert_title),
                getString(R.string.prompt_sure_delete, name),
                R.string.action_delete,
                R.string.action_cancel);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item id 1 is the delete entry added in onPrepareOptionsMenu.
        if (item.getItemId() == 1) {
            removeFriend(mContact.getDisplayName(), mContact.getId());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMessage(Message msg) {
        // Reply to requestAddFriend: a null payload means success, a RestMessage is turned into a
        // toast by its error code, and an Exception is only logged.
        if (4065 == msg.what) {
            hideDialog();
            if (msg.obj == null) {
                addFriendSent();
            } else if (msg.obj instanceof RestMessage) {
                RestMessage message = (RestMessage) msg.obj;
                if (message != null) {
                    switch (message.getErrorCode()){
                        // Code 3061 shows "Invalid user id", 3060 "Already be friends", 7003 a
                        // string resource; any other code shows a generic failure.
                        case 3061:
                            XYToast.show(this, "Invalid user id", Toast.LENGTH_SHORT);
                            break;
                        case 7003:
                            XYToast.show(this, getString(R.string.error_7003), Toast.LENGTH_SHORT);
                            break;
                        case 3060:
                            XYToast.show(this, "Already be friends", Toast.LENGTH_SHORT);
                            break;
                        default:
                            XYToast.show(this, "add friend fail", Toast.LENGTH_SHORT);
                            break;
                    }
                }
            } else if (msg.obj instanceof Exception) {
                Exception exception = (Exception) msg.obj;
                L.e("failure with exception, unknown.", exception);
            }
        } else if (4103 == msg.what) {
            hideDialog();
            if (msg.arg1 == 200) {
                XYToast.show(this, R.string.prompt_friend_removed);
                this.finish();
            } else if (msg.arg1 == 400) {
                XYToast.show(this, R.string.prompt_friend_removed_failed);
            }
        } else if (4066 == msg.what) {
            hideDialog();
            if (msg.arg1 == 200) {
                finish();
            } else if (msg.arg1 == 400) {
                RestMessage restMessage = (RestMessage)msg.obj;
                switch (restMessage.getErrorCode()){
                    case 2062:
                        XYToast.show(this, "No valid friend request.", Toast.LENGTH_SHORT);
                        break;
                    case 3061:
                        XYToast.show(this, "Invalid user id.", Toast.LENGTH_SHORT);
                        break;
                    case 7003:
                        XYToast.show(this, getString(R.string.error_7003), Toast.LENGTH_SHORT);
                        break;
                    default:
                        XYToast.show(this, getString(R.string.error_op), Toast.LENGTH_SHORT);
                        break;
                }
            } else {
                XYToast.show(this, "Agree error.", Toast.LENGTH_SHORT);
            }
        } else if (4070 == msg.what) {
            hideDialog();
            if (msg.arg1 == 400) {
                XYToast.show(this, R.string.prompt_friend_removed_failed);
            }
        } else if (4123 == msg.what) {
            mNemoCircleOptCount --;
            if (mNemoCircleOptCount <= 0) {
                hideDialog();
                XYToast.show(this, R.string.prompt_nemocircle_opt_done);
                goMainActivity();
            }
        } else if (4122 == msg.what) {
            if(msg.arg1 == 200) {
                mNemoCircleOptCount --;
                if (mNemoCircleOptCount <= 0) {
                    hideDialog();
                    XYToast.show(this, R.string.prompt_nemocircle_opt_done);
                    goMainActivity();
                }
            }else if(msg.arg1 == 400){
                hideDialog();
                RestMessage restMessage = (RestMessage)msg.obj;
                // Error 7003 has its own message, and every other code shows the generic
                // add-members failure.
                if(restMessage.getErrorCode() != 7003){
                    XYToast.show(this, getString(R.string.add_members_failed), Toast.LENGTH_SHORT);
                }else {
                    XYToast.show(this, getString(R.string.error_7003), Toast.LENGTH_SHORT);
                }
            }else{
                hideDialog();
                XYToast.show(this, getString(R.string.add_members_failed), Toast.LENGTH_SHORT);
            }

        }
    }
}
