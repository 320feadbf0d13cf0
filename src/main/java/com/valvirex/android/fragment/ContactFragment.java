/*
 * Shows the enterprise address-book tab: a list with a header row is filled from a
 * ContactPresenter, and the screen switches between the enterprise list, an empty-data view and a
 * no-enterprise view. onCreateView finds the views, starts a loading spinner and wires the click
 * handlers. onResume and the refresh button call reloadData, and onServiceConnected hands the
 * remote service to the presenter before querying. The presenter then calls back into
 * refreshListView, updateListData, addEnterprise, deleteEnterpris and the insert callbacks to
 * redraw. Scrolling reports the visible range and the bottom of the list back to the presenter.
 * The invite button drives a per-user red-point flag, a dialog and a WeChat mini-app share, which
 * reads the loginResponse kept from the service.
 */
package com.valvirex.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.log.L;
import android.os.Bundle;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.android.R;
import com.valvirex.android.activity.MainActivity;
import com.valvirex.android.activity.base.BaseFragment;
import com.valvirex.android.activity.business.ContactListActivity;
import com.valvirex.android.activity.business.ContactSearchActivity;
import com.valvirex.android.activity.business.EnterpriseContactDetailActivity;
import com.valvirex.android.activity.business.EnterpriseContactGroupActivity;
import com.valvirex.android.activity.business.NemosActivity;
import com.valvirex.android.adapter.ContactAdapter;
import com.valvirex.android.business.contact.ContactInterface;
import com.valvirex.android.business.contact.ContactPresenter;
import com.valvirex.android.data.AllDepartments;
import com.valvirex.android.data.DepartmentsMumber;
import com.valvirex.android.enterprise.CreateEnterpriseActivity;
import com.valvirex.android.preferences.EnterprisePreferences;
import com.valvirex.android.preferences.RedPointPreferences;
import com.valvirex.android.preferences.UserPreferences;
import com.valvirex.android.rest.model.LoginResponse;
import com.valvirex.android.thirdparty.ShareHelper;
import com.valvirex.android.utils.DisplayUtil;
import com.valvirex.android.utils.InvitedDialogFragment;
import com.valvirex.android.utils.LanguageSettings;
import com.valvirex.android.utils.ViewUtils;
import com.valvirex.android.view.widget.SideBar;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.wework.api.IWWAPI;
import com.tencent.wework.api.IwwapiFactory;
import com.jalrovik.common.widget.button.BlueButton;
import com.jalrovik.common.widget.toast.XYToast;
import com.jalrovik.net.util.StringUtils;

import aidl.RemoteService;

import java.util.List;

/**
 * 企业通讯录
 */
public class ContactFragment extends BaseFragment implements MainActivity.ActionCallback, ContactInterface, ContactFragmentCallback {
    private static final String TAG = "ContactFragment";
    /**
     * View-type ids compared with contactAdapter.getItemViewType in the item click handler; they
     * must match the values the adapter returns, or taps fall through the switch and do nothing.
     */
    private static final int TYPE_DEPARTMENT = 0;
    private static final int TYPE_MEMBER = 1;
    private View rootView;
    private InvitedDialogFragment inviteDialog;
    private ContactAdapter contactAdapter;
    /**
     * Built during field initialisation with this fragment as its callback, so it already exists
     * when onAttach runs, before any view has been created.
     */
    private ContactPresenter presenter = new ContactPresenter(this);
    /**
     * Set only in onServiceConnected; while it is null, refreshListView falls back to the user id
     * in UserPreferences, and shareInvite returns without sharing.
     */
    private LoginResponse loginResponse;
    private ListView sortListView;
    private SideBar sideBar;
    private TextView dialogText;
    private View headerView;
    private EditText searchEditText;
    private RelativeLayout selfGroupView;
    private TextView entNameText;
    private View entNameView;
    private View hasEnterpriseView;
    private Button createEnterpriseButton;
    private View linearSelfNemo;
    private View noContactSelfNemo;
    private RelativeLayout loadingLayout;
    private ImageView loadingImage;
    private Animation rotateAnimation;
    private View linearInvitateJoin;
    private Button jumpToInviteButton;
    private ImageView inviteRedTip;
    private View nullLayout;
    private View lineBg;
    private View emptyEnterpriseView;
    private BlueButton refreshButton;
    private LinearLayout emptyContactDataView;
    private View emptyEnterpriseTouchView;
    private IWXAPI wxApi;
    private IWWAPI weworkApi;
    /**
     * Not read or written by the code here.
     */
    private boolean isInitialized;
    private boolean isDataPending;
    /**
     * User id resolved by the latest refreshListView, and 0 until that first runs; addEnterprise
     * and deleteEnterpris write the enterprise preferences under this id.
     */
    private long userId;
    /**
     * List range saved by onScroll and read when scrolling stops, so the presenter is queried with
     * the last range seen before the list came to rest.
     */
    private int firstVisibleItem;
    private int visibleItemCount;
    /**
     * Guards the load-more request so it fires once per arrival at the bottom; onScroll clears it
     * as soon as the last row is no longer at the bottom.
     */
    private boolean isLoadingMore;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


            @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {


        /**
         * 初始化View
         */
        rootView = inflater.inflate(R.layout.activity_enterprise_contact, null);
        // The header is inflated on its own and added to the list below; its children (group
        // entry, own-device entry, invite button and red tip) are looked up on headerView, not on
        // rootView.
        headerView = inflater.inflate(R.layout.contact_frame_header, null);
        //红点
        inviteRedTip = (ImageView) headerView.findViewById(R.id.invite_redtip);
        hasEnterpriseView = rootView.findViewById(R.id.has_enterprise_view);
        emptyContactDataView = (LinearLayout) rootView.findViewById(R.id.empty_contact_data_view);
        refreshButton = (BlueButton) rootView.findViewById(R.id.bt_refresh_contact);
        nullLayout = rootView.findViewById(R.id.null_layout);
        lineBg = rootView.findViewById(R.id.line_bg);
        emptyEnterpriseView = rootView.findViewById(R.id.empty_enterprise_view);
        emptyEnterpriseTouchView = rootView.findViewById(R.id.empty_enterprise_touch_view);
        searchEditText = (EditText) rootView.findViewById(R.id.text_search_keyword);
        linearInvitateJoin = headerView.findViewById(R.id.linear_invitate_join);
        jumpToInviteButton = (Button) headerView.findViewById(R.id.bt_jump_to_invite);
        linearSelfNemo = headerView.findViewById(R.id.linear_self_nemo);
        noContactSelfNemo = rootView.findViewById(R.id.no_contact_self_nemo);
        selfGroupView = (RelativeLayout) headerView.findViewById(R.id.self_group);
        loadingImage = (ImageView) rootView.findViewById(R.id.img_loading);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loading_layout);
        createEnterpriseButton = (Button) rootView.findViewById(R.id.bt_create_enterprise);
        /**
         * 加载动画
         */

        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        // The rotation runs at constant speed, so the spinner does not ease at the end of each
        // turn; it keeps spinning until a refresh or insert callback clears it.
        LinearInterpolator interpolator = new LinearInterpolator();  //设置匀速旋转
        rotateAnimation.setInterpolator(interpolator);
        loadingImage.startAnimation(rotateAnimation);

        /**
         * 初始化微信和企业微信
         */
        wxApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WX_APP_ID");
        weworkApi = IwwapiFactory.getInstance().getIwwapi();

        /**
         * 监听我的部门点击事件
         */
        if (selfGroupView != null) {
            // Opens the department group screen; refreshListView shows this entry only when the
            // presenter reports a group.
            selfGroupView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    Intent intent = new Intent(getActivity(), EnterpriseContactGroupActivity.class);
                    startActivity(intent);
                }
            });
        }

        /**
         * 隐藏邀请加入入口
         */
        linearInvitateJoin.setVisibility(View.GONE);
        /**
         * 监听创建企业点击事件
         */
        createEnterpriseButton.setOnClickListener(view -> onCreateEnterpriseClick(view));

        /**
         * 监听我的Nemo点击事件
         */
        linearSelfNemo.setOnClickListener(view -> onSelfNemoClick(view));
        // Must run after jumpToInviteButton and inviteRedTip are found, since it rewrites their
        // layout params.
        adjustButtonLayout();
        /**
         * 监听点击邀请好友事件
         */
        jumpToInviteButton.setOnClickListener(view -> onInviteRedTipClick(view));
        /**
         * 没有联系人的状态下，监听Nemo点击事件
         */
        noContactSelfNemo.setOnClickListener(view -> onNemosClick(view));

        /**
         * 进入联系人搜索页面
         */
        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                Intent intent = new Intent(getActivity(), ContactSearchActivity.class);
                getActivity().startActivity(intent);
            }
        });

        /**
         * 点击屏蔽事件
         */
        emptyEnterpriseTouchView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
            }
        });
        /**
         * 监听刷新按钮
         */
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                reloadData();
            }
        });

        /**
         * 联系人列表的初始化
         */
        sideBar = (SideBar) rootView.findViewById(R.id.sidrbar);
        dialogText = (TextView) rootView.findViewById(R.id.dialog);
        sortListView = (ListView) rootView.findViewById(R.id.sortlist);
        sortListView.setDividerHeight(0);
        sideBar.setTextView(dialogText);
        entNameText = (TextView) headerView.findViewById(R.id.ent_name);
        entNameView = headerView.findViewById(R.id.ent_name_view);
        // Kept before setAdapter: older platform versions reject a header view added after an
        // adapter is set. From here on, list positions count this header as row 0.
        sortListView.addHeaderView(headerView);


        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> adapterView, View view, int number, long l) {
                VdsAgent.onItemClick(this, adapterView, view, number, l);
                // Maps the list position to an adapter index by removing header rows. With one
                // header, a tap on position 1 becomes index 0 and a tap on the header becomes -1
                // and returns.
                number = number - sortListView.getHeaderViewsCount();
                //被点击的是headview
                if (number < 0) {
                    return;
                }
                // Only the department and member view types open a screen; any other type the
                // adapter returns falls through and is ignored.
                switch (contactAdapter.getItemViewType(number)) {
                    case TYPE_DEPARTMENT:
                        final AllDepartments.DepartmentsBean departmentsBean = (AllDepartments.DepartmentsBean) contactAdapter.getItem(number);
                        if (departmentsBean != null) {
                            openContactList(departmentsBean);
                        }
                        break;
                    case TYPE_MEMBER:
                        DepartmentsMumber departmentsMumber = (DepartmentsMumber) contactAdapter.getItem(number);
                        openContactDetail(departmentsMumber);
                        break;
                }
            }
        });

        /**
         * 监听滚动事件
         */
        sortListView.setOnScrollListener(new XYScrollerListener());
        // The adapter starts empty; rows arrive only through setData in refreshListView or
        // updateListData.
        contactAdapter = new ContactAdapter(getActivity());
        sortListView.setAdapter(contactAdapter);
        // Registers this fragment with the main activity's shared instance, which therefore must
        // exist before this view is created.
        MainActivity.getInstance().setWeixinCallback(this);

        clearPending();

        return rootView;

    }

    /**
     *  点击创建企业
     */
    final void onCreateEnterpriseClick(View v) {
        Intent intent = new Intent(getActivity(), CreateEnterpriseActivity.class);
        startActivity(intent);
    }
    /**
     *  点击无联系人状态下面的我的nemo按钮
     */
    final void onNemosClick(View v) {
        Intent intent = new Intent(getActivity(), NemosActivity.class);
        startActivity(intent);
    }

    /**
     *  进入邀请页面
     */
    final void onInviteRedTipClick(View v) {
        // The red-point flag is stored per user, so each account that signs in on the device sees
        // its own tip until it taps it.
        long userId = UserPreferences.getInstance().getUserId();
        boolean isClick = RedPointPreferences.getInstance().isRedPointClicked(userId);
        if (!isClick) {
            RedPointPreferences.getInstance().setRedPointClicked(userId, true);
        }
        // The flag is written before updateRedTip runs, so updateRedTip finds it set and hides the
        // tip.
        showInviteDialog();
        updateRedTip();
        // Sends message 100 to the main activity's handler after every tap, whether or not the
        // flag was already set.
        MainActivity.getInstance().messageHandler.sendEmptyMessage(100);
    }
    /**
     *  进入我的nemo
     */
    final void onSelfNemoClick(View v) {
        Intent intent = new Intent(getActivity(), NemosActivity.class);
        startActivity(intent);
    }

    /**
     * 调整 “等待邀请”按钮
     */
    private void adjustButtonLayout() {
        // Language codes other than "en" take the else branch, so the narrower sizes apply to
        // every other language.
        if (LanguageSettings.getInstance().getCurrentLanguage(getActivity()).equals("en")) {
            // The cast requires the button's parent in the header layout to be a RelativeLayout;
            // any other parent would throw ClassCastException here.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) jumpToInviteButton.getLayoutParams();
            // English gets a 100dp button with the red tip 38dp from the right edge; every other
            // language gets 72dp and 37dp.
            params.width = DisplayUtil.dip2px(100f);
            jumpToInviteButton.setLayoutParams(params);

            RelativeLayout.LayoutParams redParams = (RelativeLayout.LayoutParams) inviteRedTip.getLayoutParams();
            redParams.setMargins(0, 0, DisplayUtil.dip2px(38f), 0);
            inviteRedTip.setLayoutParams(redParams);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) jumpToInviteButton.getLayoutParams();
            params.width = DisplayUtil.dip2px(72f);
            jumpToInviteButton.setLayoutParams(params);

            RelativeLayout.LayoutParams redParams = (RelativeLayout.LayoutParams) inviteRedTip.getLayoutParams();
            redParams.setMargins(0, 0, DisplayUtil.dip2px(37f), 0);
            inviteRedTip.setLayoutParams(redParams);
        }
    }

    /**
     * 打开联系人列表
     */
    private void openContactList(AllDepartments.DepartmentsBean departmentsBean) {
        Intent intent = new Intent(getActivity(), ContactListActivity.class);
        // The bean is sent under the key "departmentsBean", so ContactListActivity must read the
        // same key and the bean must be storable as an intent extra.
        intent.putExtra("departmentsBean", departmentsBean);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the tab resumes, so returning from a detail or create screen shows
        // fresh data.
        reloadData();

    }

    /**
     * 重新加载通讯录数据
     */
    public void reloadData() {
        L.i(TAG, "reload contact data");
        if (presenter != null) {
            presenter.reloadData();
        }
        // Runs after the presenter reload has been requested, and also at the end of onCreateView.
        clearPending();
    }

    //刷新按钮的红点
    private void updateRedTip() {
        long userId = UserPreferences.getInstance().getUserId();
        boolean isClick = RedPointPreferences.getInstance().isRedPointClicked(userId);
        L.i(TAG, "red point is click：" + isClick);
        // Once the flag is set the tip stays hidden; while it is unset, each call shows the tip
        // and sends message 100 to the main activity's handler again.
        if (isClick) {
            inviteRedTip.setVisibility(View.GONE);
        } else {
            inviteRedTip.setVisibility(View.VISIBLE);
            MainActivity.getInstance().messageHandler.sendEmptyMessage(100);
        }
    }

    /**
     * 点击通讯录列表条目打开详情页面
     */
    private void openContactDetail(DepartmentsMumber departmentsMumber) {
        Intent intent = new Intent(getActivity(), EnterpriseContactDetailActivity.class);
        // Stored under "m_enterprise_contact"; the detail screen must read that key.
        intent.putExtra("m_enterprise_contact", departmentsMumber);
        startActivity(intent);
    }


    @Override
    protected void onServiceConnected(RemoteService remoteService) {
        // The service must be set before queryContactData, which is expected to use it.
        presenter.setService(remoteService);
        presenter.queryContactData();
        // With fewer than two wrapped devices, both the header's own-device entry and the
        // empty-state one are hidden; with two or more they keep their layout visibility.
        if (presenter.getWrappedDevices().size() < 2) {
            linearSelfNemo.setVisibility(View.GONE);
            noContactSelfNemo.setVisibility(View.GONE);
        }
        try {
            // Read after the query has started, so a refresh that arrives before this line still
            // sees the old or null loginResponse. On RemoteException the field is left as it was.
            loginResponse = remoteService.getLoginResponse();

        } catch (RemoteException e) {
            e.printStackTrace();

        }

    }

    @Override
    public void refreshListView() {

        L.i(TAG, "refreshListView:contactPresenter=" + presenter);
        if (loadingImage != null) {
            // Every refresh ends the loading state first, whatever started it.
            loadingImage.clearAnimation();
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }

        boolean isUserEnterprise = false;
        // The id comes from the login profile when the service supplied one; otherwise it comes
        // from UserPreferences, where an id of 0 skips the lookup and leaves isUserEnterprise
        // false.
        if (loginResponse != null) {
            if (loginResponse.getUserProfile() != null) {
                userId = loginResponse.getUserProfile().getId();
                isUserEnterprise = EnterprisePreferences.getInstance().isUserEnterprise(userId);
                L.i("contactFragmet:--=" + isUserEnterprise);
                EnterprisePreferences.getInstance().getEnterpriseId(userId);
                L.i(TAG, "contactFragment" + " is UserInterprise:" + isUserEnterprise);
            }
        } else {
            userId = UserPreferences.getInstance().getUserId();
            L.i(TAG, "userId=" + userId);
            if (userId != 0) {
                isUserEnterprise = EnterprisePreferences.getInstance().isUserEnterprise(userId);
                EnterprisePreferences.getInstance().getEnterpriseId(userId);
            }
        }
        boolean hasEnterprise = false;
        if(presenter ==null){
            hasEnterprise = false;
        }else{
            hasEnterprise =  presenter.isHasEnterprise();
        }
        boolean hasGroup = false;
        if(presenter ==null){
            hasGroup = false;
        }else{
            hasGroup =  presenter.isHasGroup();
        }
        L.i(TAG, "refreshListView:hasEnterprise=" + hasEnterprise + "   hasGroup=" + hasGroup);
        // The department group entry depends only on hasGroup, in both the enterprise and
        // non-enterprise branches.
        if (hasGroup) {
            selfGroupView.setVisibility(View.VISIBLE);
        } else {
            selfGroupView.setVisibility(View.GONE);
        }
        if (isUserEnterprise) {
            if (entNameView != null) {
                entNameView.setVisibility(View.VISIBLE);
            }
            if (sideBar != null) {
                sideBar.setVisibility(View.GONE);
            }
            if (hasEnterpriseView != null) {
                hasEnterpriseView.setVisibility(View.VISIBLE);
            }
            if (emptyEnterpriseView != null) {
                emptyEnterpriseView.setVisibility(View.GONE);
            }
            if (nullLayout != null) {
                // nullLayout shows only when there is a group but no enterprise data. With
                // hasEnterprise false and hasGroup true it is VISIBLE; with hasEnterprise true, or
                // with neither, it is GONE, and in the second case emptyContactDataView shows
                // instead.
                nullLayout.setVisibility(hasEnterprise || !hasGroup ? View.GONE : View.VISIBLE);
            }
            if (searchEditText != null) {
                searchEditText.setVisibility(View.VISIBLE);
            }
            /**
             * 有企业时有数据的话隐藏空状态否则显示
             */
            if (hasEnterprise || hasGroup) {
                if (emptyContactDataView != null) {
                    emptyContactDataView.setVisibility(View.GONE);
                }
            } else {
                if (emptyContactDataView != null) {
                    emptyContactDataView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (entNameView != null) {
                entNameView.setVisibility(View.GONE);
            }
            if (sideBar != null) {
                sideBar.setVisibility(View.GONE);
            }
            if (hasEnterpriseView != null) {
                hasEnterpriseView.setVisibility(View.GONE);
            }
            if (emptyEnterpriseView != null) {
                emptyEnterpriseView.setVisibility(View.VISIBLE);
            }
            if (searchEditText != null) {
                searchEditText.setVisibility(View.GONE);
            }
            lineBg.setVisibility(View.GONE);
            emptyContactDataView.setVisibility(View.GONE);
        }
        L.i(TAG, "refreshListView:getContacts=" + presenter.getContacts() + "   getDepartmentsMumberList=" + presenter.getDepartmentsMumberList());
        if (contactAdapter != null) {
            // Department contacts and members are handed over together, replacing what the adapter
            // held.
            contactAdapter.setData(presenter == null ? null : presenter.getContacts(),
                    presenter == null ? null : presenter.getDepartmentsMumberList());
        }
        if (sortListView != null) {
            // Jumps back to the top after every refresh, so the scroll position is not kept across
            // reloads.
            sortListView.setSelection(0);
        }
    }

    @Override
    public void updateListData(final List<DepartmentsMumber> departmentsMumberList) {
        if (contactAdapter != null) {
            // Only the member list is passed on, with null for the department argument.
            contactAdapter.setData(null, departmentsMumberList);
        }

    }

    @Override
    protected Messenger getMessenger() {
        // A new handler that wraps the same presenter is created on each call, so messages from
        // the service reach the presenter through whichever Messenger was handed out.
        return new Messenger(new ContactPresenter.MyselfHandler(presenter));
    }

    @Override
    public void showEntName(String entName) {
        // Empty or null names are skipped, so the previous name stays on screen.
        if (!StringUtils.isEmpty(entName)) {
            ViewUtils.showText(entNameText, entName);
        }
    }

    /**
     * Set true by addEnterprise and false by the two insert callbacks and deleteEnterpris.
     */
    private boolean isInserting = false;

    @Override
    public void instertcontactDataToDb() {
        // These callbacks can arrive when no view exists; the null check then skips the UI work,
        // including resetting isInserting.
        if (loadingImage == null || loadingLayout == null) {
            return;
        }
        loadingImage.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
        isInserting = false;
    }

    @Override
    public void instertContactDataTodbFailed() {
        if (loadingImage == null || loadingLayout == null || hasEnterpriseView == null || emptyEnterpriseView == null) {
            return;
        }
        loadingImage.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
        hasEnterpriseView.setVisibility(View.GONE);
        // On failure the enterprise list is swapped for the no-enterprise view, whatever
        // refreshListView showed before.
        emptyEnterpriseView.setVisibility(View.VISIBLE);
        isInserting = false;
    }

    @Override
    public void addEnterprise() {
        Log.i(TAG, "BS_ADD_ENTERPRISE:" + rotateAnimation + "  " + isInserting);
        isInserting = true;
        if (rotateAnimation != null) {
            loadingImage.startAnimation(rotateAnimation);
            loadingLayout.setVisibility(View.VISIBLE);
        }
        // Marks the current userId as an enterprise user before refreshListView, which reads this
        // flag, so the refresh takes the enterprise branch.
        EnterprisePreferences.getInstance().setUserEnterprise(userId, true);
        refreshListView();
    }

    @Override
    public void deleteEnterpris() {
        loadingImage.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
        isInserting = false;
        // Clears the stored enterprise id and flag for the current userId, so the refresh that
        // follows takes the no-enterprise branch.
        EnterprisePreferences.getInstance().setEnterpriseId(userId, "");
        EnterprisePreferences.getInstance().setUserEnterprise(userId, false);
        refreshListView();
    }


    @Override
    public void onInviteRequested() {
        showInviteDialog();
    }


    class XYScrollerListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            L.i("onScrollStateChanged:scrollState:" + scrollState);
            // When scrolling stops, the last saved range goes to the presenter. For example, first
            // 3 and count 8 give the range 3 to 11; these are list positions that include the
            // header row.
            if (scrollState == SCROLL_STATE_IDLE) {
                //停止滚动
                presenter.queryContactOnline(firstVisibleItem, firstVisibleItem + visibleItemCount);
            }

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // Until the presenter holds company data, scrolling neither saves the range nor
            // requests more rows.
            if (presenter == null || presenter.getCompanyBean() == null) {
                return;
            }
            ContactFragment.this.firstVisibleItem = firstVisibleItem;
            ContactFragment.this.visibleItemCount = visibleItemCount;
            L.i("onScroll：firstVisibleItem：" + firstVisibleItem + "    visibleItemCount：" + visibleItemCount + "   totalItemCount：" + totalItemCount);
            // Bottom test: first 10, visible 5 and total 15 give 10 + 5 == 15, which requests more
            // once. The totalItemCount > 0 check keeps an empty list (0 + 0 == 0) from counting as
            // the bottom.
            if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
                //滑动到底部
                if (presenter != null && !isLoadingMore) {
                    isLoadingMore = true;
                    presenter.AddDepartmentsMumberList();
                }
            } else {
                isLoadingMore = false;
            }
        }
    }


    private void clearPending() {
    }

    @Override
    public boolean onKeyPressed(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onStateChanged(int msgId) {
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Lets the presenter know whether the fragment is attached, since its callbacks may arrive
        // while the fragment is detached.
        if (presenter != null) {
            presenter.setOnAttached(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (presenter != null) {
            presenter.setOnAttached(false);
        }
    }

    private void showInviteDialog() {
        // The dialog and its listener are created once and reused on later calls.
        if (inviteDialog == null) {
            inviteDialog = new InvitedDialogFragment();
            inviteDialog.setOnInviteJoinEnterpriseListener(new InvitedDialogFragment.OnInviteJoinEnterpriseListener() {
                @Override
                public void onInvaJoinEnterprise() {
                    // Without WeChat installed, a short toast is shown and nothing is shared.
                    if (!wxApi.isWXAppInstalled()) {
                        XYToast.show(getActivity(), getString(R.string.vod_share_no_weixin), Toast.LENGTH_SHORT);
                        return;
                    }
                    shareInvite();
                }
            });
        }
        // Skips showing while the dialog is already visible. showNow commits at once, so a quick
        // second tap sees the dialog as visible.
        if (!inviteDialog.isVisible()) {
            inviteDialog.showNow(getChildFragmentManager(), "invitedJoinEnterprise");
        }
    }

    private void shareInvite() {
        // Company id and name are looked up by the login profile id: nothing to share without it.
        if (loginResponse == null || loginResponse.getUserProfile() == null) {
            return;
        }
        // Company id and name come from preferences keyed by the profile id, not by the userId
        // field, and the title is formatted with the company name.
        String companyId = EnterprisePreferences.getInstance().getEnterpriseId(loginResponse.getUserProfile().getId());
        String companyName = EnterprisePreferences.getInstance().getEnterpriseName(loginResponse.getUserProfile().getId());
        String displayName = loginResponse.getUserProfile().getDisplayName();
        String msgTitle = getString(R.string.join_enterprise_tips, companyName);
        // The current time is passed to the share call together with the company and sender
        // details.
        long timestamp = System.currentTimeMillis();

        ShareHelper.shareMiniApp(getContext(), msgTitle,
                "", R.drawable.min_app_bg, companyId, companyName, displayName, timestamp);
    }

}
