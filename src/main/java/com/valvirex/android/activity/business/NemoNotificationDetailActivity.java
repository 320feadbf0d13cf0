/*
 * Shows a contact linked to a notification and offers one set of actions, chosen from the
 * contact's state and the request type in the launching intent. onCreate reads the intent extras,
 * fills the header and makes exactly one branch's buttons and sections visible.
 * onViewAndServiceReady later fills the device list and the circle list, but only for sections
 * that branch left visible. Each button handler asks the remote AIDL service to do the work and
 * usually shows a loading dialog; the outcome comes back through onMessage, keyed by msg.what,
 * which hides the dialog, shows a toast and then finishes or goes to the main activity.
 * mNemoCircleOptCount is shared by the confirm handler and onMessage to count circle changes that
 * are still waiting for a reply.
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
import com.valvirex.android.utils.SlipButton;
import com.valvirex.android.view.dialog.NemoInputDialog;
import com.valvirex.android.view.dialog.NemoPromptDialog;
import com.valvirex.shared.call.CallMode;
import com.jalrovik.common.widget.toast.XYToast;

import aidl.RemoteService;
import vulture.call.CallModeChecker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NemoNotificationDetailActivity extends BaseMobileActivity {
    /**
     * Intent extra keys read in onCreate; M_CONTACT must hold a UserProfile, or the activity
     * finishes at once.
     */
    public static final String M_CONTACT = "m_contact";
    public static final String M_NOTIFICATION = "m_notification";
    public static final String M_HASNEMO = "m_hasnemo";
    public static final String M_REQUEST_TYPE = "m_requestType";
    /**
     * Values for the M_REQUEST_TYPE extra; onCreate branches only on REQUEST_TYPE_NEMO_OPT and
     * REQUEST_BIND_NEMO.
     */
    public static final int REQUEST_TYPE_CALL = 1;
    public static final int REQUEST_TYPE_NEMO_OPT = 2;
    public static final int REQUEST_ADD_FRIEND = 3;
    public static final int REQUEST_BIND_NEMO = 4;
    public ImageLoader imageLoader;
    private UserProfile mContact;
    private Notification mNotification;
    private TextView mNemoNameText;
    private TextView mNemoNumberText;
    private TextView mUserNameText;
    private TextView mUserPhoneText;
    private TextView mRequestBindNemoText;
    private TextView mNoNemoText;
    private ImageView mProfilePicture;
    private ListView mNemoList;
    private ListView mNemoCircleList;
    private View mNemoListLayout;
    private View mNemoCircleListLayout;
    private ImageButton mCallButton;
    private Button mAddToFrendsButton;
    private Button mAgreeFrendsButton;
    private Button mRequestBindNemoButton;
    private Button mSureButton;
    private NemoListAdapter nemoListAdapter;
    private NemoCircleListAdapter nemoCircleListAdapter;
    /**
     * Filled in onViewAndServiceReady and searched by getMyNemoByDeviceID; it stays null until the
     * service is ready or if it reports no devices.
     */
    private List<UserDevice> myDevices;
    /**
     * Defaults to true when the launching intent omits M_HASNEMO.
     */
    private boolean mHasNemo;
    /**
     * -1 when absent, which matches no constant, so each state branch takes its else path.
     */
    private int mRequestType;
    /**
     * The same list instances are handed to the adapters in onCreate, then cleared, refilled and
     * passed to setData once service data arrives.
     */
    private List<ContactDetailDeviceModel> nemoListData = new ArrayList<ContactDetailDeviceModel>();
    private List<ContactDetailNemoCircleModel> nemocircleListData = new ArrayList<ContactDetailNemoCircleModel>();
    /**
     * Kept in a field so the dialog's confirm callback can dismiss the dialog that created it.
     */
    private DialogFragment inputDialog;
    /**
     * Number of circle add and remove calls still waiting for a 4122 or 4123 reply; set by the
     * confirm button and counted down in onMessage.
     */
    private int mNemoCircleOptCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nemoreq_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The early return stops the rest of setup, which dereferences mContact throughout.
        mContact = (UserProfile) getIntent().getSerializableExtra(M_CONTACT);
        if (mContact == null) {
            finish();
            return;
        }
        mNotification = (Notification) getIntent().getSerializableExtra(M_NOTIFICATION);
        mHasNemo = getIntent().getBooleanExtra(M_HASNEMO, true);
        mRequestType = getIntent().getIntExtra(M_REQUEST_TYPE, -1);

        setTitle(mContact.getDisplayName());

        imageLoader = ImageLoader.getInstance();
        mUserNameText = (TextView) findViewById(R.id.contact_detail_user_name_text);
        mUserPhoneText = (TextView) findViewById(R.id.contact_detail_user_phone_text);
        mNemoNameText = (TextView) findViewById(R.id.prompt_nemo_name_text);
        mNemoNumberText = (TextView) findViewById(R.id.prompt_nemo_number_text);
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
        nemoListPrompt.setText(getString(R.string.prompt_nemo_list, mContact.getDisplayName()));
        mNemoList = (ListView) findViewById(R.id.nemo_list);
        mNemoCircleListLayout = findViewById(R.id.nemocircle_list_layout);
        TextView nemocircleListPrompt = (TextView) findViewById(R.id.nemocircle_list_prompt);
        nemocircleListPrompt.setText(getString(R.string.prompt_nemo_list, mContact.getDisplayName()));
        mNemoCircleList = (ListView) findViewById(R.id.nemocircle_list);

        mNemoNameText.setText(mNotification.getRequesterNemoDisplayName());
        mNemoNumberText.setText(mNotification.getRequesterNemoNumber());
        mUserNameText.setText(mContact.getDisplayName());

        // A stored number such as "86-13800000000" is split on the hyphen and only "13800000000"
        // is shown; a number without a hyphen leaves the text view as the layout set it.
        String phone = mContact.getCellPhone();
        if(phone!=null){
            String[] strArray =  phone.split("-");
            if (strArray.length >= 2 && strArray[1] != null) {
                phone = strArray[1];
                mUserPhoneText.setText(phone);
            }
        }else{
            mUserPhoneText.setText("");
        }

        // Adapters are bound to the empty lists now so onViewAndServiceReady only needs to refill
        // them.
        nemoListAdapter = new NemoListAdapter(this, nemoListData);
        mNemoList.setAdapter(nemoListAdapter);

        nemoCircleListAdapter = new NemoCircleListAdapter(this, nemocircleListData);
        mNemoCircleList.setAdapter(nemoCircleListAdapter);

        // State 4 with REQUEST_TYPE_NEMO_OPT shows a confirm button; the circle list section it
        // shows is what onViewAndServiceReady later fills.
        if (mContact.getState() == 4) {
            mAgreeFrendsButton.setVisibility(View.INVISIBLE);
            if (mRequestType == REQUEST_TYPE_NEMO_OPT) {
                mSureButton.setVisibility(View.VISIBLE);
                // With no nemo, the confirm button just returns to the main activity and sends no
                // remote calls.
                if (!mHasNemo) {
                    mNoNemoText.setVisibility(View.VISIBLE);
                    mSureButton.setOnClickListener(view -> goMainActivity());
                } else {
                    mNemoCircleListLayout.setVisibility(View.VISIBLE);
                    mSureButton.setOnClickListener(view -> {
                        // The adapter supplies the circle ids to add the contact to and remove it
                        // from; e.g. 2 adds and 1 removal give a count of 3, and onMessage leaves
                        // the screen when the third reply arrives.
                        long[] addIds = nemoCircleListAdapter.getAddedIds();
                        long[] removeIds = nemoCircleListAdapter.getRemovedIds();
                        mNemoCircleOptCount = addIds.length + removeIds.length;
                        // With a count of zero no dialog is shown and no call is made, so no reply
                        // comes and the screen stays open.
                        if (mNemoCircleOptCount > 0) {
                            popupDialog(R.string.loading);
                        }
                        if (addIds.length > 0) {
                            for (long id : addIds) {
                                // A failing call hides the dialog and shows a toast, and the loop
                                // goes on with the remaining ids.
                                try {
                                    getAIDLService().addToNemoCircle(id, mContact.getId(), "user", null);
                                } catch (RemoteException e) {
                                    hideDialog();
                                    XYToast.show(this, getString(R.string.add_members_failed), Toast.LENGTH_SHORT);
                                }
                            }
                        }
                        if (removeIds.length > 0) {
                            for (long id : removeIds) {
                                try {
                                    // Removal failures show the same add_members_failed toast as
                                    // additions.
                                    getAIDLService().removeFromNemoCircle(id, mContact.getId(), "user");
                                } catch (RemoteException e) {
                                    hideDialog();
                                    XYToast.show(this, getString(R.string.add_members_failed), Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    });
                }
            } else {
                // State 4 without REQUEST_TYPE_NEMO_OPT only wires the agree-nemo button; its
                // visibility is left as the layout sets it.
                Button mAgreeNemoButton = (Button) findViewById(R.id.contact_detail_agree_nemo_button);
                mAgreeNemoButton.setOnClickListener(view -> onAgreeAddNemosButtonPressed());
            }
        } else if (mContact.getState() == 0) {
            // State 0 either asks to bind a nemo or offers a friend request; both open an input
            // dialog that ends in requestAddFriend.
            if (mRequestType == REQUEST_BIND_NEMO) {
                mRequestBindNemoButton.setVisibility(View.VISIBLE);
                setTitle(R.string.prompt_send_requst_bind_nemo_title);
                mRequestBindNemoText.setText(getResources().getString(R.string.prompt_bind_nemo_msg, mContact.getDisplayName()));
                mRequestBindNemoText.setVisibility(View.VISIBLE);
                mRequestBindNemoButton.setOnClickListener(view -> showBindNemoDialog());
            } else {
                mAddToFrendsButton.setVisibility(View.VISIBLE);
                // Setting the device list INVISIBLE also stops onViewAndServiceReady from loading
                // devices, since that method checks for VISIBLE.
                mNemoListLayout.setVisibility(View.INVISIBLE);
                mAddToFrendsButton.setOnClickListener(view -> showInputDialog());
            }
        } else if (mContact.getState() == 1) {
            // State 1 offers to accept the friend request; the device list is hidden, so
            // getSelectedIds works on an empty adapter.
            mAgreeFrendsButton.setVisibility(View.VISIBLE);
            mNemoListLayout.setVisibility(View.INVISIBLE);
            mAgreeFrendsButton.setOnClickListener(view -> onAgreeFriendButtonPressed());
        } else if (mContact.getState() == 8) {
            Button mAgreeNemoButton = (Button) findViewById(R.id.contact_detail_agree_nemo_button);
            Button mBackButton = (Button) findViewById(R.id.contact_detail_back);
            mAgreeNemoButton.setVisibility(View.VISIBLE);
            findViewById(R.id.layout_device_detail_of_nemo_number).setVisibility(View.VISIBLE);
            TextView nemoPromptOfNemoNumber;
            nemoPromptOfNemoNumber = (TextView) findViewById(R.id.nemo_prompt_of_nemo_number);
            nemoPromptOfNemoNumber.setText(getString(R.string.prompt_nemo_list, mNotification.getTitle()));
            findViewById(R.id.layout_device_detail_of_nemo_number_prompt).setVisibility(View.VISIBLE);
            findViewById(R.id.view_device_detail_of_nemo_number).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.layout_new_invite_msg2)).setText(getString(R.string.new_invite_msg2, mNotification.getRequesteeNemoCircleName()));
            SlipButton addSomeoneHome = (SlipButton) findViewById(R.id.add_someone_home);
            addSomeoneHome.setChecked(true);
            // The switch toggles between the agree and back buttons so that only one of them is
            // shown at a time.
            addSomeoneHome.setOnChangedListener(new SlipButton.OnChangedListener() {
                @Override
                public void OnChanged(boolean checkState) {
                    if (checkState) {
                        mAgreeNemoButton.setVisibility(View.VISIBLE);
                        mBackButton.setVisibility(View.GONE);
                    } else {
                        mBackButton.setVisibility(View.VISIBLE);
                        mAgreeNemoButton.setVisibility(View.GONE);
                    }
                }
            });

            mAgreeNemoButton.setOnClickListener(view -> {
                onAgreeAddNemosButtonPressed();
            });
            mBackButton.setOnClickListener(view -> {
                onBackPressed();
            });
        }
        // The image is loaded only when a picture URL exists; the drawable is the placeholder
        // passed to the loader.
        if (mContact.getProfilePicture() != null) {
            imageLoader.displayImage(mContact.getProfilePicture(), mProfilePicture,
                    R.drawable.ic_contact_user_capture_no_border);
        }
    }

    @Override
    protected void onViewAndServiceReady(RemoteService remoteService) {
        // Devices are fetched only when the device list is visible or the contact is in state 8,
        // where the agree-nemo lookup needs them.
        if (mNemoListLayout.getVisibility() == View.VISIBLE
                || mContact.getState() == 8) {
            try {
                List<UserDevice> devices = remoteService.getUserDevices();
                // An empty or null device list hides the section and leaves myDevices unchanged.
                if (devices == null || devices.size() == 0) {
                    mNemoListLayout.setVisibility(View.GONE);
                } else {
                    myDevices = devices;
                    nemoListData.clear();
                    Iterator<UserDevice> iterator = devices.iterator();
                    while (iterator.hasNext()) {
                        UserDevice device = iterator.next();
                        // Each device is wrapped with the flag set to true before it is handed to
                        // the adapter.
                        ContactDetailDeviceModel data = new ContactDetailDeviceModel(device, true);
                        nemoListData.add(data);
                    }
                    nemoListAdapter.setData(nemoListData);
                }
            } catch (RemoteException e) {
            }
        }
        // Only the state 4 REQUEST_TYPE_NEMO_OPT path with a nemo leaves this section visible.
        if (mNemoCircleListLayout.getVisibility() == View.VISIBLE) {
            try {
                List<NemoCircle> nemoCircles = remoteService.getNemoCircles();
                if (nemoCircles == null || nemoCircles.size() == 0) {
                    mNemoCircleListLayout.setVisibility(View.GONE);
                } else {
                    boolean exist;
                    nemocircleListData.clear();
                    for (NemoCircle circle : nemoCircles) {
                        exist = false;
                        // exist records whether the contact's id appears among the circle's users;
                        // e.g. a contact with id 7 in a circle whose users include id 7 gives
                        // true.
                        for (UserNemoCircle userNemoCircle : circle.getUsers()) {
                            if (userNemoCircle.getUser().getId() == mContact.getId()) {
                                exist = true;
                                break;
                            }
                        }
                        ContactDetailNemoCircleModel data = new ContactDetailNemoCircleModel(circle, exist);
                        nemocircleListData.add(data);
                    }
                    nemoCircleListAdapter.setData(nemocircleListData);
                }
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Linear search of myDevices by id; returns null for a missing list, an empty list or no
     * match.
     */
    private UserDevice getMyNemoByDeviceID(long deviceID) {
        if (myDevices == null || myDevices.size() == 0) {
            return null;
        }

        UserDevice device = null;
        boolean isExist = false;
        Iterator<UserDevice> iterator = myDevices.iterator();
        while (iterator.hasNext()) {
            device = iterator.next();
            if (device.getId() == deviceID) {
                isExist = true;
                break;
            }
        }
        // isExist is needed because, when nothing matches, device still holds the last element
        // after the loop.
        if (isExist) {
            return device;
        } else {
            return null;
        }
    }

    /**
     * The loading dialog is shown first, so every exit path that sends no request has to hide it
     * again.
     */
    private void onAgreeAddNemosButtonPressed() {
        try {
            popupDialog(R.string.loading);
            UserDevice device = getMyNemoByDeviceID(mNotification.getRequesteeNemoDeviceId());
            // The notification's target device must be one of this user's devices; otherwise a
            // failure toast is shown and no request is sent.
            if (device == null) {
                hideDialog();
                XYToast.show(this, R.string.prompt_friend_removed_failed);
                return;
            }
            String resNemoNumber = device.getNemoNumber();

            // Sends the notification's request type, this user's own nemo number and the
            // requester's id; the outcome arrives later through onMessage.
            getAIDLService().agreeAddNemo(mNotification.getNemoRequestType(), resNemoNumber, mNotification.getRequesterId(), null);
        } catch (RemoteException e) {
            L.e("NEMO_UI", "aidl error", e);
            hideDialog();
        }
    }

    private void onAgreeFriendButtonPressed() {
        try {
            popupDialog(R.string.loading);
            // The contact id is sent as a string, together with the device ids selected in the
            // list adapter.
            getAIDLService().agreeFriend(String.valueOf(mContact.getId()), nemoListAdapter.getSelectedIds());
        } catch (RemoteException e) {
            L.e("NEMO_UI", "aidl error", e);
            hideDialog();
        }
    }

    /**
     * Uses telephone mode when the checker reports it, otherwise audio-video, and dials the stored
     * number with any prefix still attached.
     */
    private void onCallButtonPressed() {
        CallModeChecker checker = new CallModeChecker(this);
        CallMode mode = CallMode.CallMode_AudioVideo;
        if (checker.isTelMode())
            mode = CallMode.CallMode_Tel;
        MakeCallManager callManager = new MakeCallManager(this);
        callManager.call(mContact.getCellPhone(), mode);
    }

    private void showInputDialog() {

        // On confirm the dialog is dismissed, then the typed message and the selected device ids
        // go to requestAddFriend.
        inputDialog = NemoInputDialog.newInstance(getSupportFragmentManager(), inviteMessage -> {
            inputDialog.dismiss();
            requestAddFriend(mContact.getId(), inviteMessage, nemoListAdapter.getSelectedIds(), null);
        }, null, R.string.prompt_apply_for_verification_title,
                R.string.prompt_apply_for_verification_content, 1);
    }

    private void showBindNemoDialog() {

        // Sends the same friend request as showInputDialog; only the dialog's title and content
        // strings differ.
        inputDialog = NemoInputDialog.newInstance(getSupportFragmentManager(), inviteMessage -> {
            inputDialog.dismiss();
            requestAddFriend(mContact.getId(), inviteMessage, nemoListAdapter.getSelectedIds(), null);
        }, null, R.string.prompt_apply_for_bind_nemo_title,
                R.string.prompt_apply_for_bindnemo_content, 1);
    }

    /**
     * The loading dialog appears only after the call returns without an exception; on failure a
     * toast is shown and no dialog was opened.
     */
    private void requestAddFriend(long userId, String inviteMsg, long[] nemoIds, NemoPrivacy privacy) {
        try {
            getAIDLService().addFriend(userId, inviteMsg, nemoIds, privacy);
            popupDialog(R.string.loading);
        } catch (RemoteException e) {
            XYToast.show(this, "add friend fail", Toast.LENGTH_SHORT);
        }
    }

    private void addFriendSent() {
        XYToast.show(this, R.string.prompt_add_friend_request_sent);
        goMainActivity();
    }

    /**
     * userName is used only in the prompt text; the confirmed removal always targets mContact's
     * id.
     */
    private void removeFriend(String userName, long userId) {
        NemoPromptDialog.newInstance(getSupportFragmentManager(), () -> {
            try {
                popupDialog(R.string.loading);
                getAIDLService().removeFriend(mContact.getId());
            } catch (RemoteException e) {
                hideDialog();
                XYToast.show(this, R.string.prompt_friend_removed_failed);
            }
        }, null, getString(R.string.dialog_alert_title),
                getString(R.string.prompt_sure_delete, userName),
                R.string.action_delete, R.string.action_cancel);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu.FIRST triggers the removal prompt; the item is still passed on to the superclass.
        if (item.getItemId() == Menu.FIRST) {
            removeFriend(mContact.getDisplayName(), mContact.getId());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMessage(Message msg) {
        // A null obj is taken as success and leads to addFriendSent; a RestMessage picks a toast
        // by its error code, with a generic failure toast for unknown codes.
        if (4065 == msg.what) {
            hideDialog();
            if (msg.obj == null) {
                // success
                addFriendSent();
            } else if (msg.obj instanceof RestMessage) {
                // rest error
                RestMessage result = (RestMessage) msg.obj;
                if (result != null) {
                    switch (result.getErrorCode()) {
                        case 3061:
                            XYToast.show(this, "Invalid user id", Toast.LENGTH_SHORT);
                            break;
                        case 3060:
                            XYToast.show(this, "Already be friends", Toast.LENGTH_SHORT);
                            break;
						case 7003:
							XYToast.show(this,getString(R.string.error_7003), Toast.LENGTH_SHORT);
							break;
                        default:
                            XYToast.show(this, "add friend fail", Toast.LENGTH_SHORT);
                            break;
                    }
                }
            } else if (msg.obj instanceof Exception) {
                // unknown exception
                L.e("failure with exception, unknown.", (Exception) msg.obj);

            }
        } else if (4103 == msg.what) {
            hideDialog();
            if (msg.arg1 == 200) {
                XYToast.show(this, R.string.prompt_friend_removed);
                finish();
            } else if (msg.arg1 == 400) {
                XYToast.show(this, R.string.prompt_friend_removed_failed);
            }
        } else if (4066 == msg.what) {
            hideDialog();
            if (msg.arg1 == 200) {
                finish();
            } else if (msg.arg1 == 400) {
                RestMessage errorMsg = (RestMessage) msg.obj;
                switch (errorMsg.getErrorCode()) {
                    case 3061:
                        XYToast.show(this, "Invalid user id.", Toast.LENGTH_SHORT);
                        break;
                    case 2062:
                        XYToast.show(this, "No valid friend request.", Toast.LENGTH_SHORT);
                        break;
					case 7003:
						XYToast.show(this,getString(R.string.error_7003), Toast.LENGTH_SHORT);
						break;
                    default:
                        XYToast.show(this, getString(R.string.error_op), Toast.LENGTH_SHORT);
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
            // Every 4123 reply counts down, whatever its arg1; the last pending one hides the
            // dialog and returns to the main activity.
            mNemoCircleOptCount--;
            if (mNemoCircleOptCount <= 0) {
                hideDialog();
                XYToast.show(this, R.string.prompt_nemocircle_opt_done);
                goMainActivity();
            }
        } else if (4122 == msg.what) {
            // Only a 200 reply counts down; a 400 or other result hides the dialog and shows a
            // toast without changing the count.
            if (msg.arg1 == 200) {
                mNemoCircleOptCount--;
                if (mNemoCircleOptCount <= 0) {
                    hideDialog();
                    XYToast.show(this, R.string.prompt_nemocircle_opt_done);
                    goMainActivity();
                }
            } else if (msg.arg1 == 400) {
                hideDialog();
                RestMessage errorMsg = (RestMessage) msg.obj;
                if (errorMsg.getErrorCode() != 7003) {
                    XYToast.show(this, getString(R.string.add_members_failed), Toast.LENGTH_SHORT);
                } else {
                    XYToast.show(this, getString(R.string.error_7003), Toast.LENGTH_SHORT);
                }

            } else {
                hideDialog();
                XYToast.show(this, getString(R.string.add_members_failed), Toast.LENGTH_SHORT);
            }
        }
    }
}
