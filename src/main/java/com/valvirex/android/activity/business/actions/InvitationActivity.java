/*
 * Builds a screen that invites others to a cloud video meeting: it shows the meeting room number
 * and lets the user set a subject, start time and duration, then share the invitation through a
 * bottom sheet of share targets. The share URL, meeting number and copy-link details come from a
 * remote service. onViewAndServiceReady starts those requests, and the replies come back through
 * NotificationHandler, which fills shareUrl, cmrNumber and contentModel. Every share that gets
 * past its checks ends in addCalendarEvent. That method records shareTimeFlag and, for a future
 * meeting with the switch on, writes one calendar event. When the user returns from a share within
 * three minutes and the meeting is "now", onResume offers a dialog that starts the call through
 * makeCall.
 */
package com.valvirex.android.activity.business.actions;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.log.L;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.RequiresApi;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.utils.SafeHandler;
import android.utils.ClipboardUtils;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.activity.MobileApplication;
import com.valvirex.android.business.H5PageManager;
import com.valvirex.android.business.MakeCallManager;
import com.valvirex.android.preferences.GuidePreferenceHelper;
import com.valvirex.android.preferences.AppPreferences;
import com.valvirex.android.rest.model.CloudMeetingRoom;
import com.valvirex.android.rest.model.CopyLinkContentModel;
import com.valvirex.android.rest.model.LoginResponse;
import com.valvirex.android.rest.model.RestMessage;
import com.valvirex.android.thirdparty.ShareHelper;
import com.valvirex.android.utils.CalendarReminderUtils;
import com.valvirex.android.utils.PermissionUtils;
import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.wework.api.IWWAPI;
import com.tencent.wework.api.IwwapiFactory;
import com.jalrovik.analytics.Analytics;
import com.jalrovik.common.widget.dialog.SingleButtonDialog;
import com.jalrovik.common.widget.toast.XYToast;
import com.ycuwq.datepicker.datetime.DateTimePickerDialogFragment;
import com.ycuwq.datepicker.time.TimePickerDialogFragment;
import com.valvirex.android.service.NemoService;

import aidl.RemoteService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 邀请加入云视频会议页面
 */
public class InvitationActivity extends BaseMobileActivity implements View.OnClickListener {
    private static final String TAG = "InvitationActivity";

    /**
     * Intent extra key whose value onCreate reads into intentNC20From.
     */
    public static final String FLAG_INTENT_FROM = "flag_intent_from";
    public static final String FLAG_INTENT_NC20 = "flag_intent_nc20";
    /**
     * Non-empty when the screen is opened from the guide flow. onCreate then locks the time row
     * and trims the share sheet, and back or up navigation clears the guide-shown flag and goes to
     * the main activity instead of finishing.
     */
    private String intentGuideFrom;
    private String intentNC20From;
    /**
     * Built once in onCreate; it holds every share target, and each share click dismisses it
     * through hideShareSheet before doing anything else.
     */
    private BottomSheetDialog bottomSheetDialog;

    private LoginResponse loginResponse;

    /**
     * Number stored in preferences; when it is non-empty, onViewAndServiceReady leaves the number
     * label as it is.
     */
    private String cloudMeetingNum;

    private CloudMeetingRoom cloudMeetingRoom;
    /**
     * Set from the service's room in onViewAndServiceReady and overwritten by each successful
     * share-url reply; cmrNumber must be non-null for makeCall to start a call.
     */
    private String cmrId;
    private String cmrNumber;
    private String loginUserDisplayName;
    private EditText edtMeetingSubject;
    private TextView txtMeetingTime;
    private TextView txtCalendar;
    private Switch switchCalender;
    private TextView txtMeetingDuration;
    private IWXAPI wxapi;
    private IWWAPI iwwapi;
    /**
     * Empty until the service replies. A successful MSG_SHARE_URL reply and a non-null copy-link
     * model both write it, so whichever arrives last wins. shareToWeixin and shareToQyweixin
     * refuse to share while it is empty, and the other targets use it as it is.
     */
    private String shareUrl = "";
    /**
     * True while the meeting starts now; the date picker sets it false only for a future minute.
     * onResume offers the join dialog only when it is true, and addCalendarEvent writes an event
     * only when it is false.
     */
    private boolean isNow = true;

    /**
     * Starts at the current time; the date picker's listener overwrites it, or resets it to now
     * when the pick is not in the future.
     */
    private Calendar calendar;//选择的日期
    private int durationHour = 1;//会议时长默认1小时00分钟
    private int durationMinute = 0;//会议时长默认1小时00分钟
    /**
     * Set after one calendar event is written so later shares of the same meeting add no
     * duplicate; a new future pick clears it.
     */
    private boolean hasSetCalendar;//是否已经设置了日历
    /**
     * May stay null; every reader then substitutes an empty string for its numbers and password.
     */
    private CopyLinkContentModel contentModel;
    private String title;
    /**
     * Recreated on each showAddMeetingDialog; onResume checks isShowing on the latest one so
     * returning twice does not stack two dialogs.
     */
    private AlertDialog joinMeetingDialog;
    private DialogFragment nc20MeetingDialog;
    /**
     * Both pickers are created lazily on first use and reused afterwards, so each listener is
     * attached only once.
     */
    private DateTimePickerDialogFragment dateTimeDialog;
    private TimePickerDialogFragment durationDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode shifts the window to keep the focused field visible when the keyboard opens,
        // instead of resizing the layout.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_invitation);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // A stored number is shown at once, before the service connects.
        cloudMeetingNum = AppPreferences.getInstance().getString("cloudMeetingNumber");
        if (!TextUtils.isEmpty(cloudMeetingNum)) {
            ((TextView) findViewById(R.id.cmr_number)).setText(cloudMeetingNum);
        }

        this.intentGuideFrom = getIntent().getStringExtra("flag_intent_guide_from");
        this.intentNC20From = getIntent().getStringExtra(FLAG_INTENT_FROM);
        findViewById(R.id.reg_next_step_button).setOnClickListener(this);
        findViewById(R.id.seeting_meeting).setOnClickListener(this);
        findViewById(R.id.layoutTime).setOnClickListener(this);
        findViewById(R.id.layoutDuration).setOnClickListener(this);
        edtMeetingSubject = (EditText) findViewById(R.id.edtMeetingSubject);
        edtMeetingSubject.setOnClickListener(this);
        txtMeetingTime = (TextView) findViewById(R.id.txtMeetingTime);
        txtMeetingDuration = (TextView) findViewById(R.id.txtMeetingDuration);
        txtCalendar = (TextView) findViewById(R.id.txtCalendar);
        switchCalender = (Switch) findViewById(R.id.switchCalendar);
        // Captures the creation time as the default "now" start, which the picker and calendar
        // event use until the user picks another time.
        calendar =Calendar.getInstance();
        // Permissions are requested up front; every share click checks them again and only
        // requests them if still missing.
        if (noCalendarPermission()) {
            requestCalendarPermission();
        }

        // The inflated sheet view is kept in view so the share items can be hidden and wired
        // below.
        bottomSheetDialog = new BottomSheetDialog(this,R.style.BottomSheetDialog);
        View view = View.inflate(this, R.layout.dialog_invitation_share, null);
        bottomSheetDialog.setContentView(view);

        // A guide value of exactly flag_intent_guide locks the meeting to "now" by making the time
        // row unclickable, and hides the second share row and the SMS, qyweixin and dingding
        // items. Any other non-empty value keeps the layout defaults, and an empty value makes the
        // row clickable with its arrow shown.
        if (!TextUtils.isEmpty(intentGuideFrom)) {
            if (intentGuideFrom.equals("flag_intent_guide")) {
                findViewById(R.id.iv_meeting_time_next).setVisibility(View.GONE);
                findViewById(R.id.layoutTime).setClickable(false);
                view.findViewById(R.id.ll_share_item_second).setVisibility(View.GONE);
                view.findViewById(R.id.invitation_by_sms).setVisibility(View.GONE);
                view.findViewById(R.id.invitation_by_qyweixin).setVisibility(View.GONE);
                view.findViewById(R.id.invitation_by_dingding).setVisibility(View.GONE);
            }
        }else{
            findViewById(R.id.layoutTime).setClickable(true);
            findViewById(R.id.iv_meeting_time_next).setVisibility(View.VISIBLE);
        }
        wxapi = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER");
        iwwapi = IwwapiFactory.getInstance().getIwwapi();
        // Every sheet item routes to onClick, which tells them apart by view id.
        view.findViewById(R.id.invitation_by_weixin).setOnClickListener(this);
        view.findViewById(R.id.invitation_by_sms).setOnClickListener(this);
        view.findViewById(R.id.copy_link).setOnClickListener(this);
        view.findViewById(R.id.invitation_by_email).setOnClickListener(this);
        view.findViewById(R.id.invitation_by_qyweixin).setOnClickListener(this);
        view.findViewById(R.id.invitation_by_dingding).setOnClickListener(this);
        view.findViewById(R.id.tv_share_cancel).setOnClickListener(this);
        if ("ouc".equals("ouc")){
            view.findViewById(R.id.invitation_by_weixin).setVisibility(View.GONE);
            view.findViewById(R.id.ll_place_holder).setVisibility(View.GONE);
        }else{
            ((TextView) findViewById(R.id.reg_next_step_button)).setText(R.string.tips_add_meeting);
        }
    }

    /**
     * Zero means no share is pending a join prompt. addCalendarEvent sets it to the current time,
     * and both buttons of the join dialog reset it to zero.
     */
    private long shareTimeFlag;//分享时的时间点

    @Override
    protected void onResume() {
        super.onResume();
        // The window is 3 * 60 * 1000 = 180000 ms. A return two minutes after a share shows the
        // prompt, and a return after four minutes does not. The flag is not cleared when the
        // window expires, so every resume inside it prompts again until a dialog button is
        // pressed.
        if (shareTimeFlag!=0 && System.currentTimeMillis() - shareTimeFlag < 3 * 60 * 1000) {
            if (isNow) {
                if (joinMeetingDialog != null && joinMeetingDialog.isShowing()) {
                    return;
                }
                showAddMeetingDialog();
            }
        }
    }

    /**
     * Non-cancelable, so the user must pick close or join; both paths zero shareTimeFlag so
     * onResume stops prompting.
     */
    public void showAddMeetingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View content = View.inflate(this, R.layout.dialog_alert_invitation, null);
        builder.setView(content);
        builder.setCancelable(false);
        joinMeetingDialog = builder.create();
        content.findViewById(R.id.dialog_close_iv).setOnClickListener((v) -> {
            shareTimeFlag = 0;
            joinMeetingDialog.dismiss();
        });
        // Joining reuses makeCall, which only shows an error toast while cmrNumber is still null.
        content.findViewById(R.id.btn_sure).setOnClickListener((v) -> {
            shareTimeFlag = 0;
            joinMeetingDialog.dismiss();
            makeCall();
        });
        joinMeetingDialog.show();

        // Width is set to 76% of the display width, truncated to int: on a 1080-pixel-wide
        // display, 1080 * 0.76 = 820.8 gives 820.
        Window window = joinMeetingDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.bg_dialog);
            WindowManager windowManager = getWindowManager();
            Display defaultDisplay = windowManager.getDefaultDisplay();
            WindowManager.LayoutParams attributes = window.getAttributes();
            Point size = new Point();
            defaultDisplay.getSize(size);
            attributes.width = (int) (size.x * 0.76);
            window.setAttributes(attributes);
        }
    }

    private void hideShareSheet() {
        if (bottomSheetDialog!=null && bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
        }
    }

    /**
     * True when either the read or the write calendar permission is missing; both are needed
     * before a share can run.
     */
    private boolean noCalendarPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR)
                        != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for read first and lets its granted callback chain to write. When read is already
     * granted but write is not, it asks for write directly. When both are granted, nothing
     * happens.
     */
    private void requestCalendarPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            requestReadCalendarPermission();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            requestWriteCalendarPermission();
        }
    }

    /**
     * A refusal only shows a toast and does not go on to the write request.
     */
    private void requestReadCalendarPermission() {
        PermissionUtils.requestCalendarPermission(this, Manifest.permission.READ_CALENDAR, new PermissionUtils.PermissionRequestCallback() {
            @Override
            public void onResult(boolean isGranted) {
                if (!isGranted) {
                    XYToast.show(InvitationActivity.this, R.string.need_callendar_permission);
                } else {
                    requestWriteCalendarPermission();
                }
            }
        });
    }

    private void requestWriteCalendarPermission() {
        PermissionUtils.requestCalendarPermission(this, Manifest.permission.WRITE_CALENDAR, new PermissionUtils.PermissionRequestCallback() {
            @Override
            public void onResult(boolean isGranted) {
                if (!isGranted) {
                    XYToast.show(InvitationActivity.this, R.string.need_callendar_permission);
                }
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View v) {
        // Each share item follows the same steps: dismiss the sheet, log an analytics event, then
        // either request the missing calendar permission or share. When a permission is missing,
        // that tap shares nothing and the user must tap the item again after granting.
        switch (v.getId()) {
            case R.id.reg_next_step_button:
                if ("ouc".equals("ouc")) {
                    bottomSheetDialog.show();
                } else {
                    makeCall();
                }
                break;
            case R.id.seeting_meeting:
                // This local shadows the cmrId field and falls back to an empty id when the
                // service has not yet returned a room.
                String cmrId = cloudMeetingRoom == null ? "" : cloudMeetingRoom.getId();
                H5PageManager.getInstance().gotoCloudMeeting(this, cmrId);
                break;
            case R.id.edtMeetingSubject:
                // Shows the cursor and resets the hint colour once the subject field is tapped.
                edtMeetingSubject.setCursorVisible(true);
                edtMeetingSubject.setHintTextColor(getResources().getColor(R.color.color_option_item_input_hint_text));
                break;

            // Opening one picker closes the other, so at most one of them is visible at a time.
            case R.id.layoutTime:
                showDateTimePickerDialog();
                hideDurationPickerDialog();
                break;

            case R.id.layoutDuration:
                showDurationPickerDialog();
                hideDateTimePickerDialog();
                break;

            case R.id.copy_link:
                // The share time is recorded once a share is done (addCalendarEvent), not before the
                // permission check, so returning from the permission request shows no join prompt.
                hideShareSheet();
                Analytics.onEvent(this, "initiate_page_share_copy");
                if (noCalendarPermission()) {
                    requestCalendarPermission();
                } else {
                    shareToCopyLink();
                }
                break;
            case R.id.invitation_by_sms:
                hideShareSheet();
                Analytics.onEvent(this, "initiate_page_share_sms");
                if (noCalendarPermission()) {
                    requestCalendarPermission();
                } else {
                    shareToSms();
                }
                break;
            case R.id.invitation_by_email:
                hideShareSheet();
                Analytics.onEvent(this, "initiate_page_share_email");
                if (noCalendarPermission()) {
                    requestCalendarPermission();
                } else {
                    shareToEmail();
                }
                break;
            case R.id.invitation_by_weixin:
            	hideShareSheet();
                Analytics.onEvent(this, "initiate_page_share_wx");
                if (noCalendarPermission()) {
                    requestCalendarPermission();
                } else {
                    shareToWeixin();
                }
                break;
            case R.id.invitation_by_qyweixin:
                hideShareSheet();
                Analytics.onEvent(this, "initiate_page_share_qywx");
                if (noCalendarPermission()) {
                    requestCalendarPermission();
                } else {
                    shareToQyweixin();
                }
                break;
            case R.id.invitation_by_dingding:
                hideShareSheet();
                Analytics.onEvent(this, "initiate_page_share_dd");
                if (noCalendarPermission()) {
                    requestCalendarPermission();
                } else {
                    shareToDingding();
                }
                break;
            case R.id.tv_share_cancel:
                bottomSheetDialog.dismiss();
                break;
        }
    }



    /**
     * Lazily creates the date-time picker and then shows it with a preselected minute that is at
     * least the picker's minimum lead ahead of now.
     */
    private void showDateTimePickerDialog() {
        if (dateTimeDialog == null) {
            dateTimeDialog = new DateTimePickerDialogFragment();
            dateTimeDialog.setOnDateTimeChooseListener(new DateTimePickerDialogFragment.OnDateTimeChooseListener() {
                @Override
                public void onDateTimeChoose(int year, int month, int day, int hour, int minute) {
                    // The picker reports months from 1 to 12, so 1 is subtracted to match
                    // Calendar.MONTH's 0-based value.
                    L.i(TAG, "onDateTimeChoose, year : " + year + "， month : " + month + ", day : " + day +", hour : " + hour + ", minute : " + minute);
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    // A pick counts as "now" when it matches the current month, day, hour and
                    // minute (the year is not compared), or when it lies in the past. For example,
                    // at 10:05 a pick of 10:05 or 10:04 resets calendar to now and shows the
                    // default label, while 10:30 is kept and shown as "yyyy-MM-dd HH:mm".
                    if ((Calendar.getInstance().get(Calendar.MONTH) == (month - 1))
                            && (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == day)
                            && (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == hour)
                            && (Calendar.getInstance().get(Calendar.MINUTE) == minute)
                            || calendar.getTimeInMillis() < System.currentTimeMillis()) {//同一分钟及过去的时间
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        txtMeetingTime.setText(R.string.my_meeting_time_default);
                        isNow = true;
                    } else {
                        isNow = false;
                        // A new future time may need its own calendar event, so the earlier one no
                        // longer blocks addCalendarEvent.
                        hasSetCalendar = false;
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        txtMeetingTime.setText(dateFormat.format(calendar.getTime()));
                    }
                }
            });
        }
        if (!dateTimeDialog.isVisible()) {
            // showNow commits the fragment synchronously, so the column and selection calls right
            // after it act on a picker that is already attached.
            dateTimeDialog.showNow(getSupportFragmentManager(),"dateTimePicker");
            dateTimeDialog.showColumns(false, true, true, true, true);
            // Preselects the chosen time only when it lies more than getMinLeadMinutes() minutes
            // ahead of now; otherwise the branches below pick the earliest start. For example, at
            // 14:20 with a lead of 15 the picker opens at 14:35.
            if (calendar.getTimeInMillis() - dateTimeDialog.getMinLeadMinutes() * 60 * 1000 > System.currentTimeMillis()) {
                dateTimeDialog.setSelectedDateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            } else {//只能选未来间隔时间以后的时间
                // When the lead pushes past the hour, the selection rounds up to the start of the
                // next hour rather than adding the minutes: at 14:50 with a lead of 15, 65 >= 60
                // gives 15:00. At 23:xx it moves to 00:00 of the next day.
                if (calendar.get(Calendar.MINUTE) + dateTimeDialog.getMinLeadMinutes() >= 60) {//换小时
                    if (calendar.get(Calendar.HOUR_OF_DAY) >= 23) {//再换天
                        // The next day, across a month's or year's end.
                        Calendar next = (Calendar) calendar.clone();
                        next.add(Calendar.DAY_OF_MONTH, 1);
                        dateTimeDialog.setSelectedDateTime(next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, next.get(Calendar.DAY_OF_MONTH), 0, 0);
                    } else {
                        dateTimeDialog.setSelectedDateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY) + 1, 0);
                    }
                } else {
                    dateTimeDialog.setSelectedDateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE) + dateTimeDialog.getMinLeadMinutes());
                }
            }
        }
    }

    /**
     * dismissAllowingStateLoss lets the dialog close even after the activity's state has been
     * saved.
     */
    private void hideDateTimePickerDialog() {
        if (dateTimeDialog!=null && dateTimeDialog.isVisible()) {
            dateTimeDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Lazily creates the duration picker and always reopens it on the current durationHour and
     * durationMinute, which default to 1 h 00.
     */
    private void showDurationPickerDialog() {
        if (durationDialog == null) {
            durationDialog = new TimePickerDialogFragment();
            durationDialog.setOnTimeChooseListener(new TimePickerDialogFragment.OnTimeChooseListener() {
                @Override
                public void onTimeChoose(int hour, int minute) {
                    L.i(TAG, "onTimeChoose, hour : " + hour + ", minute : " + minute);
                    durationHour = hour;
                    durationMinute = minute;
                    // Chooses the label by which parts are non-zero: 1 h 30 shows both strings, 2
                    // h 0 shows hours only, and 0 h 45 shows minutes only. A duration of 0 h 0 is
                    // kept, and the label plus a toast show the zero minutes.
                    if (durationHour > 0) {
                        if (durationMinute > 0) {
                            txtMeetingDuration.setText(getString(R.string.my_meeting_duration_hour, durationHour) + getString(R.string.my_meeting_duration_minute, durationMinute));
                        } else {
                            txtMeetingDuration.setText(getString(R.string.my_meeting_duration_hour, durationHour));
                        }
                    } else {
                        txtMeetingDuration.setText(getString(R.string.my_meeting_duration_minute, durationMinute));

                        if(durationMinute == 0) {
                            XYToast.show(InvitationActivity.this, getString(R.string.my_meeting_duration) + " : " + getString(R.string.my_meeting_duration_minute, durationMinute));
                        }
                    }
                }
            });
        }
        if (!durationDialog.isVisible()) {
            durationDialog.showNow(getSupportFragmentManager(),"durationPicker");
            durationDialog.setSelectedTime(durationHour, durationMinute);
        }
    }

    private void hideDurationPickerDialog() {
        if (durationDialog!=null && durationDialog.isVisible()) {
            durationDialog.dismissAllowingStateLoss();
        }
    }

    private void showWhatIsCMRDialog() {
        Spanned tipMsg;
        // From API 24 the flagged fromHtml overload is used with compact mode; older releases use
        // the one-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tipMsg = Html.fromHtml(getString(R.string.what_meeting_tips), Html.FROM_HTML_MODE_COMPACT);
        } else {
            tipMsg = Html.fromHtml(getString(R.string.what_meeting_tips));
        }

        SingleButtonDialog dialog = new SingleButtonDialog.Builder()
                .setTitle(getString(R.string.what_meeting))
                .setMessage(tipMsg)
                .setButtonText(getString(R.string.bind_nemo_succeed_dialog))
                .build();
        FragmentManager fragmentManager = getSupportFragmentManager();
        dialog.show(fragmentManager, "WhatIsCMR");
    }

    /**
     * Starts the call on cmrNumber through MakeCallManager, or shows the error toast while
     * cmrNumber has not arrived from the service.
     */
    private void makeCall() {
        if (cmrNumber == null) {
            XYToast.show(this, R.string.confluence_error_msg);
        } else {
            new MakeCallManager(this).callWithSettings(cmrNumber, false, false, true);
        }
    }

    /**
     * 分享到微信
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void shareToWeixin() {
        // Needs the app installed and both shareUrl and cmrNumber loaded. When either is missing
        // it asks the service again for the copy-link content and share URL, shows an error and
        // returns, so the user retries after the replies arrive.
        L.i(TAG, "shareToWeixin shareUrl=" + shareUrl + ",cmrNumber=" + cmrNumber);
        if (!wxapi.isWXAppInstalled()) {
            XYToast.show(this, getResources().getString(R.string.vod_share_no_weixin), Toast.LENGTH_SHORT);
            return;
        }
        if (!(!TextUtils.isEmpty(shareUrl) && !TextUtils.isEmpty(cmrNumber))) {
            try {
                getCopyLinkContent(cmrNumber);
                if (getAIDLService() != null && cloudMeetingRoom != null) {
                    getAIDLService().requestShareUrl(cloudMeetingRoom.getId(), cloudMeetingRoom.getMeetingNumber());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            XYToast.show(this, R.string.confluence_error_msg, Toast.LENGTH_SHORT);
            return;
        }
        // The subject falls back to the themevalue text formatted with the user's display name
        // when the field is empty; every share target uses this same rule.
        String theme = !TextUtils.isEmpty(edtMeetingSubject.getText().toString()) ? edtMeetingSubject.getText().toString() : getString(R.string.themevalue, loginUserDisplayName);
        String shareTitle = getString(R.string.cmr_share_time, txtMeetingTime.getText()) + "\n" + getString(R.string.cmr_share_content, cmrNumber);
        // ShareHelper derives the share code from shareUrl and passes it to shareToWeChat along
        // with the time and number.
        String shareCode = ShareHelper.getShareCode(shareUrl);
        L.i(TAG,"shareToWeixin shareCode=" + shareCode);
        ShareHelper.shareToWeChat(this, getString(R.string.click_join_meeting), shareTitle, R.drawable.min_app_bg, theme, txtMeetingTime.getText().toString(), cmrNumber, shareCode);
        reportUserAction("invitation_by_wechat", getString(R.string.invitation_by_weixin), "clicked");
        // Only reached after a share was handed off, which arms the join prompt and may write the
        // calendar event.
        addCalendarEvent();
    }

    /**
     * 分享到企业微信
     */
    private void shareToQyweixin(){
        L.i(TAG, "shareToQyweixin shareUrl=" + shareUrl + ",cmrNumber=" + cmrNumber);
        // Checks both that the app is installed and that it supports the share API, then applies
        // the same empty-data retry as shareToWeixin.
        if (!iwwapi.isWWAppInstalled()) {
            XYToast.show(this, getResources().getString(R.string.vod_share_no_qyweixin), Toast.LENGTH_SHORT);
            return;
        }
        if (!iwwapi.isWWAppSupportAPI()) {
            Toast.makeText(MobileApplication.getContext(), MobileApplication.getContext().getString(R.string.vod_share_nosupport_qyweixin), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!(!TextUtils.isEmpty(shareUrl) && !TextUtils.isEmpty(cmrNumber))) {
            try {
                getCopyLinkContent(cmrNumber);
                if (getAIDLService() != null && cloudMeetingRoom != null) {
                    getAIDLService().requestShareUrl(cloudMeetingRoom.getId(), cloudMeetingRoom.getMeetingNumber());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            XYToast.show(this, R.string.confluence_error_msg, Toast.LENGTH_SHORT);
            return;
        }
        String theme = !TextUtils.isEmpty(edtMeetingSubject.getText().toString()) ? edtMeetingSubject.getText().toString() : getString(R.string.themevalue, loginUserDisplayName);
        String shareCode = ShareHelper.getShareCode(shareUrl);
        L.i(TAG, "shareToQyweixin shareCode=" + shareCode);
        title = getString(R.string.cmr_weixin_title, txtMeetingTime.getText(), loginUserDisplayName);
        String shareTitle = getString(R.string.cmr_share_time, txtMeetingTime.getText()) + "\n" + getString(R.string.theme) + ":" + theme;
        ShareHelper.shareToQyWeChat(this, shareTitle, shareUrl); //分享到企业微信
        reportUserAction("invitation_by_wechat_work", getString(R.string.invitation_by_qywx), "clicked");
        addCalendarEvent();
    }

    /**
     * 分享到钉钉
     */
    private void shareToDingding(){
        L.i(TAG,"shareToDingding");
        // The share API object is created on each call and checked for installation and API
        // support before anything is built.
        IDDShareApi api = DDShareApiFactory.createDDShareApi(MobileApplication.getContext(), "DINGTALK_APP_ID_PLACEHOLDER", true);

        if (!api.isDDAppInstalled()) {
            Toast.makeText(MobileApplication.getContext(), MobileApplication.getContext().getString(R.string.vod_share_no_dingding), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!api.isDDSupportAPI()) {
            Toast.makeText(MobileApplication.getContext(), MobileApplication.getContext().getString(R.string.vod_share_nosupport_dingding), Toast.LENGTH_SHORT).show();
            return;
        }
        String theme = !TextUtils.isEmpty(edtMeetingSubject.getText().toString()) ? edtMeetingSubject.getText().toString() : getString(R.string.themevalue, loginUserDisplayName);
        String shareTitle = getString(R.string.cmr_share_time, txtMeetingTime.getText()) + "\n" + getString(R.string.theme) + ":" + theme;
        // Passes shareUrl as it is, with the time and subject text as the description.
        ShareHelper.shareToDingTalk(shareUrl, getString(R.string.click_join_meeting),shareTitle,null);
        reportUserAction("invitation_by_ding_talk", getString(R.string.invitation_by_dingdingg), "clicked");
        addCalendarEvent();

      }

    /**
     * 分享到sms
     */
    private void shareToSms() {
        String theme = !TextUtils.isEmpty(edtMeetingSubject.getText().toString()) ? edtMeetingSubject.getText().toString() : getString(R.string.themevalue, loginUserDisplayName);
        // The SMS body is the formatted invitation with shareUrl appended to its end.
        String str = getString(R.string.cmr_sms_content, loginUserDisplayName, theme, txtMeetingTime.getText(), cmrNumber) + shareUrl;
        // A missing SMS activity is caught and logged, and addCalendarEvent still runs afterwards.
        try {
            ShareHelper.shareBySms(this, "", str);
            reportUserAction("invitation_by_sms", getString(R.string.invitation_by_sms), "clicked");
        } catch (ActivityNotFoundException e){
            e.printStackTrace();
        }
        addCalendarEvent();
    }

    /**
     * Builds an HTML body with <br/> breaks; when contentModel is null the voice, PSTN and dial-in
     * lines carry empty values.
     */
    private void shareToEmail() {
        title = getString(R.string.cmr_weixin_title, txtMeetingTime.getText(), loginUserDisplayName);
        StringBuffer text = new StringBuffer();
        text.append(getString(R.string.cmr_share_theme, title) + "<br/>")
                .append(getString(R.string.cmr_share_time, txtMeetingTime.getText()) + "<br/>")
                .append(getString(R.string.cmr_share_user, loginUserDisplayName) + "<br/><br/>")
                .append(getString(R.string.cmr_share_link, shareUrl) + "<br/><br/>")
                .append(getString(R.string.cmr_share_cloudnumber, cmrNumber) + "<br/>")
                .append(getString(R.string.cmr_share_voicenumber, contentModel == null ? "" : contentModel.getLinkNumber()) + "<br/>")
                .append(getString(R.string.jalrovik_or_callnumber) + (contentModel == null ? "" : contentModel.getPstnNumber()) + "<br/>")
                .append(getString(R.string.jalrovik_tip_calladd) + (contentModel == null ? "" : contentModel.getVoiceNumber()));

        ShareHelper.shareByEmail(this, "", title, text.toString());

        reportUserAction("invitation_by_email", getString(R.string.invitation_by_email), "clicked");
        addCalendarEvent();
    }


    private void shareToCopyLink() {
        // Copies shareUrl as it is, even when it is still empty, and confirms with a toast.
        ClipboardUtils.copyText(shareUrl, this);
        XYToast.show(this, R.string.cp_ok, Toast.LENGTH_SHORT);
        reportUserAction("invitation_by_copy_link", getString(R.string.copy_link), "clicked");
        addCalendarEvent();
    }

    /**
     * Writes at most one event per chosen meeting: it needs the switch on, no event yet for this
     * time, and a future start.
     */
    private void addCalendarEvent() {
        // Mended slip: the share time was taken before the permission request, whose dialog
        // brought back "join now" although nothing was shared; every completed share comes here.
        shareTimeFlag = System.currentTimeMillis();
        if (switchCalender.isChecked() && !hasSetCalendar && !isNow) {
            StringBuffer description = new StringBuffer();
            description.append(getString(R.string.format_join_my_meeting, loginUserDisplayName) + "\n\n")
                    .append(getString(R.string.format_click_to_meeting, shareUrl) + "\n\n")
                    .append(getString(R.string.cmr_share_cloudnumber, cmrNumber) + "\n")
                    .append(getString(R.string.cmr_share_voicenumber, contentModel == null ? "" : contentModel.getLinkNumber()) + "\n")
                    .append(getString(R.string.jalrovik_or_callnumber) + (contentModel == null ? "" : contentModel.getPstnNumber()) + "\n")
                    .append(getString(R.string.jalrovik_tip_calladd) + (contentModel == null ? "" : contentModel.getVoiceNumber()));

            String theme = !TextUtils.isEmpty(edtMeetingSubject.getText().toString()) ? edtMeetingSubject.getText().toString() : getString(R.string.themevalue, loginUserDisplayName);
            StringBuffer dialUrl = new StringBuffer();
            dialUrl.append("jalrovik://joinMeeting?number=");
            dialUrl.append(cmrNumber);
            dialUrl.append("&");
            dialUrl.append("topic=");
            dialUrl.append(Uri.encode(theme));
            dialUrl.append("&");
            dialUrl.append("pwd=");
            dialUrl.append(contentModel == null ? "" : contentModel.getPassword());
            // the dial url carries the meeting password, so it is not logged
            L.i(TAG, "dialUrl built, number : " + cmrNumber);
            // The deep link is stored in preferences under the share URL as key.
            AppPreferences.getInstance().putString(shareUrl,dialUrl.toString());
            // Location is empty when no share URL has arrived yet.
            String location = !TextUtils.isEmpty(shareUrl) ? getString(R.string.my_meeting_click_to_meeting) + " " + shareUrl : "";
            // Duration is passed in milliseconds: 1 h 30 gives 3600000 + 1800000 = 5400000.
            CalendarReminderUtils.addCalendarEvent(this, theme, description.toString(), location, calendar.getTimeInMillis(), durationHour * 60 * 60 * 1000 + durationMinute * 60 * 1000);
            hasSetCalendar = true;
        }
    }



    @Override
    protected void onViewAndServiceReady(RemoteService aidlService) {
        if (aidlService != null) {
            try {
                loginResponse = aidlService.getLoginResponse();
                cloudMeetingRoom = aidlService.getCloudMeetingRoom();
                if (cloudMeetingRoom != null) {
                    cmrNumber = cloudMeetingRoom.getMeetingNumber();
                    cmrId = cloudMeetingRoom.getId();
                    loginUserDisplayName = loginResponse.getUserProfile().getDisplayName();
                    title = getString(R.string.cmr_weixin_title, txtMeetingTime.getText(), loginUserDisplayName);
                    // The service's number fills the label only when no number was stored in
                    // preferences.
                    if (TextUtils.isEmpty(cloudMeetingNum)) {
                        ((TextView) findViewById(R.id.cmr_number)).setText(cmrNumber);
                    }
                    aidlService.requestShareUrl(cloudMeetingRoom.getId(), cloudMeetingRoom.getMeetingNumber());
                    getCopyLinkContent(cmrNumber);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the model even when it is null; a null model leaves the current shareUrl unchanged.
     */
    private void handleCopyLinkContent(CopyLinkContentModel copyLinkContent) {
        this.contentModel = copyLinkContent;
        if (contentModel != null) {
            shareUrl = this.contentModel.getShareUrl();
            L.i(TAG, "handleCopyLinkContent, shareUrl : " + shareUrl);
        }
    }

    /**
     * A reply with arg1 200 replaces shareUrl, cmrId and cmrNumber, turning a null URL into an
     * empty string. A reply with 403 and error code 5003 shows its toast, and any other reply is
     * ignored.
     */
    private void handleRequestCMRShareUrlResult(Message msg) {

        if (msg.arg1 == 200) {
            shareUrl = msg.getData().getString("shareUrl");

            if (shareUrl == null) {
                L.e(TAG, "share url is null, please check data!");
                shareUrl = "";
            }

            cmrId = msg.getData().getString("cmrId");
            cmrNumber = msg.getData().getString("cmrNumber");
            L.i(getClass().toString(), "onDone: versionResponse:" + shareUrl + "     cmrId:" + cmrId + "   cmrNumber:" + cmrNumber);
            loginUserDisplayName = loginResponse == null ? "" : loginResponse.getUserProfile().getDisplayName();
            title = getString(R.string.cmr_weixin_title, txtMeetingTime.getText(), loginUserDisplayName);
            // Display names longer than 20 characters are cut to their first 16 plus an ellipsis,
            // followed by the themevalue text from its third character on; shorter names are
            // formatted into themevalue whole.
            if (loginUserDisplayName.length() > 20) {
                String tempHint = loginUserDisplayName.substring(0, 16) + "…" + getString(R.string.themevalue).substring(2);
                edtMeetingSubject.setHint(tempHint);
            } else {
                edtMeetingSubject.setHint(getString(R.string.themevalue, loginUserDisplayName));
            }
        } else if (msg.arg1 == 403 && ((RestMessage) msg.obj).getErrorCode() == 5003) {
            XYToast.show(InvitationActivity.this, R.string.error_5003);
        }
    }

    /**
     * Each call wraps a new NotificationHandler bound to this activity, so service replies reach
     * it through handleMessage.
     */
    @Override
    protected Messenger getMessenger() {
        return new Messenger(new InvitationActivity.NotificationHandler(this));
    }

    /**
     * Does nothing when the service is not bound; otherwise the result arrives later as
     * MSG_COPY_LINK_CONTENT.
     */
    public void getCopyLinkContent(String no) {
        try {
            if (getAIDLService() != null) {
                getAIDLService().requestCopyLinkContent(no);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the guide marker when the activity is destroyed.
        this.intentGuideFrom = "";
    }

    @Override
    public void onBackPressed() {
        // In the guide flow, back resets the guide-shown flag and opens the main activity instead
        // of only finishing.
        if(!TextUtils.isEmpty(intentGuideFrom)) {
            GuidePreferenceHelper helper = new GuidePreferenceHelper(this);
            helper.setGuideShown(false);
            goMainActivity();
        }else{
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation hides the keyboard first and then follows the same guide or finish rule as
        // back; other items are not handled.
        if (item.getItemId() == android.R.id.home) {
            hideInputMethod();
            if(!TextUtils.isEmpty(intentGuideFrom)) {
                GuidePreferenceHelper helper = new GuidePreferenceHelper(this);
                helper.setGuideShown(false);
                goMainActivity();
            }else{
                finish();
            }
            return true;
        }
        return false;
    }

    /**
     * Routes service replies by msg.what. Copy-link content is passed on only when msg.obj is a
     * CopyLinkContentModel, and other message kinds are ignored.
     */
    private static final class NotificationHandler extends SafeHandler<InvitationActivity> {

        private NotificationHandler(InvitationActivity reference) {
            super(reference);
        }

        @Override
        public void handleMessage(InvitationActivity reference, Message msg) {
            switch (msg.what) {
                case NemoService.MSG_SHARE_URL: // share url result
                    reference.handleRequestCMRShareUrlResult(msg);
                    break;
                case NemoService.MSG_COPY_LINK_CONTENT: // copy link content
                    if (msg.obj instanceof CopyLinkContentModel) {
                        reference.handleCopyLinkContent((CopyLinkContentModel) msg.obj);
                    }
                    break;
                default:
                    break;

            }
        }
    }
}
