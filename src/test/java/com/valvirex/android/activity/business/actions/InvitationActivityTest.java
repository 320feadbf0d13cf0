/*
 * Robolectric tests of the invitation screen for the user's cloud meeting room. setUp starts the
 * app with a server holding one account, registers a content provider under the calendar
 * authority, signs in through the bound service and waits until the meeting room is known. Each
 * test then opens the screen with or without guide mode and calendar permission. Sharing goes
 * through the sheet opened by the next-step button, and the checks look at the clipboard, started
 * intents, the last toast, actions the server recorded, or events the provider received. tearDown
 * closes the app after every test.
 */
package com.valvirex.android.activity.business.actions;

import static com.valvirex.android.AppTestSupport.latestToast;
import static com.valvirex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import aidl.RemoteService;

import com.valvirex.android.AppTestSupport;
import com.valvirex.android.R;
import com.valvirex.android.activity.MainActivity;
import com.valvirex.android.activity.call.CallActivity;
import com.valvirex.android.preferences.AppPreferences;
import com.valvirex.android.preferences.GuidePreferenceHelper;
import com.ycuwq.datepicker.datetime.DateTimePickerDialogFragment;
import com.ycuwq.datepicker.time.TimePickerDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Inviting others to the user's cloud meeting room, as the create-enterprise screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class InvitationActivityTest {

    /** The system calendar: one writable calendar, the events put into it. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * Static so the test can read what the screen inserted; it outlives each test, so setUp
         * clears it.
         */
        static final List<ContentValues> EVENTS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its URI or selection, returns one row with _ID 7, so the
            // screen always sees a single calendar.
            MatrixCursor cursor = new MatrixCursor(new String[]{CalendarContract.Calendars._ID});
            cursor.addRow(new Object[]{7});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only inserts into the events URI are recorded; any other URI is answered but not
            // kept.
            if (uri.equals(CalendarContract.Events.CONTENT_URI)) {
                EVENTS.add(values);
            }
            // The id handed back is the event count, e.g. the first event gets id 1; for other
            // URIs it is the count so far.
            return ContentUris.withAppendedId(uri, EVENTS.size());
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private AppTestSupport app;
    private Application context;
    private ActivityController<InvitationActivity> controller;
    private InvitationActivity screen;
    private View sheet;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
        app.server.addAccount("13800000001", "secret", "Alice");
        context = RuntimeEnvironment.getApplication();
        // Cleared before the provider is registered, since the static list would otherwise hold
        // the previous test's events.
        CalendarProvider.EVENTS.clear();
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        RemoteService service = RemoteService.Stub.asInterface(app.service().onBind(new Intent()));
        service.login("13800000001", "secret");
        // The wait swallows exceptions from the service and keeps polling until the meeting room
        // is available, so every test starts with room data loaded.
        waitFor(() -> {
            try {
                return service.getCloudMeetingRoom() != null;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @After
    public void tearDown() {
        app.close();
    }

    private void open(boolean guide, boolean calendarAllowed) {
        // When calendarAllowed is false no permission is granted, which is the case
        // askingForTheCalendarIsNoShareToJoin relies on.
        if (calendarAllowed) {
            shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        }
        Intent intent = new Intent(context, InvitationActivity.class);
        controller = Robolectric.buildActivity(InvitationActivity.class,
                guide ? intent.putExtra("flag_intent_guide_from", "flag_intent_guide") : intent).setup();
        screen = controller.get();
        EditText subject = screen.findViewById(R.id.edtMeetingSubject);
        // The subject hint appears once the screen has loaded the user's data; the first test
        // shows it becomes "Alice's meeting".
        waitFor(() -> subject.getHint() != null);
    }

    private void share(int id) {
        screen.findViewById(R.id.reg_next_step_button).performClick();
        // The sheet's root is reached from the copy_link view of the latest dialog and kept in the
        // field for later visibility checks.
        sheet = ShadowDialog.getLatestDialog().findViewById(R.id.copy_link).getRootView();
        sheet.findViewById(id).performClick();
        // Idling after the click runs work the item posted, such as toasts and started intents,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shareUrl() {
        // The share link is the base URL, "s/" and the room number 9000001 written in base 36.
        return app.server.getBaseUrl() + "s/" + Long.toString(9000001, 36);
    }

    /** The picker's OK. */
    private static void ok(DialogFragment picker) {
        ((ViewGroup) ((ViewGroup) picker.getView()).getChildAt(1)).getChildAt(1).performClick();
        // Idling after OK lets the picker's result reach the screen before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void subjectTimeAndDurationAreSet() {
        open(false, true);
        assertEquals("Alice's meeting", ((EditText) screen.findViewById(R.id.edtMeetingSubject)).getHint().toString());
        // The room number is shown as plain digits, while the share link uses its base-36 form.
        assertEquals("9000001", ((TextView) screen.findViewById(R.id.cmr_number)).getText().toString());

        screen.findViewById(R.id.layoutTime).performClick();
        DateTimePickerDialogFragment time = (DateTimePickerDialogFragment)
                screen.getSupportFragmentManager().findFragmentByTag("dateTimePicker");
        // Two days ahead at 09:30 shows as date and time; the month gets +1 because Calendar
        // counts months from 0 while the picker takes 1 to 12.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 2);
        time.setSelectedDateTime(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, start.get(Calendar.DAY_OF_MONTH), 9, 30);
        ok(time);
        assertEquals(String.format("%1$tY-%1$tm-%1$td 09:30", start),
                ((TextView) screen.findViewById(R.id.txtMeetingTime)).getText().toString());
        screen.findViewById(R.id.layoutTime).performClick();
        // A time in the past is shown as "Now" rather than as a date.
        time.setSelectedDateTime(2020, 1, 1, 9, 30);
        ok(time);
        assertEquals("Now", ((TextView) screen.findViewById(R.id.txtMeetingTime)).getText().toString());

        screen.findViewById(R.id.layoutDuration).performClick();
        TimePickerDialogFragment duration = (TimePickerDialogFragment)
                screen.getSupportFragmentManager().findFragmentByTag("durationPicker");
        // A duration of 1 hour 30 minutes reads "1 h30 min".
        duration.setSelectedTime(1, 30);
        ok(duration);
        assertEquals("1 h30 min", ((TextView) screen.findViewById(R.id.txtMeetingDuration)).getText().toString());
    }

    @Test
    public void invitationIsSharedByLinkSmsAndEmailAndThroughInstalledApps() {
        open(false, true);
        // Copying the link fills the clipboard and toasts at once; the action reaches the server
        // later, hence the wait.
        share(R.id.copy_link);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shareUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(screen.getString(R.string.cp_ok), latestToast());
        waitFor(() -> app.server.getUserActions().stream().anyMatch(a -> "invitation_by_copy_link".equals(a.action)));

        share(R.id.invitation_by_sms);
        // The time was not changed, so the SMS body reads "(Now)"; the body begins with the
        // inviter and subject and ends with the link.
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("Alice invites you to the meeting \"Alice's meeting\" (Now)"));
        assertTrue(sms.getStringExtra("sms_body").endsWith(shareUrl()));

        share(R.id.invitation_by_email);
        // The started intent carries the mail intent in EXTRA_INTENT; its HTML text holds the link
        // and the room number followed by #.
        Intent email = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", email.getDataString());
        assertTrue(email.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("Meeting link: " + shareUrl()));
        assertTrue(email.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("Then enter: 9000001#"));

        share(R.id.invitation_by_qyweixin);
        // With neither app installed, each of these items only toasts.
        assertEquals(screen.getString(R.string.vod_share_no_qyweixin), latestToast());
        share(R.id.invitation_by_dingding);
        assertEquals(screen.getString(R.string.vod_share_no_dingding), ShadowToast.getTextOfLatestToast());
        PackageInfo wecom = new PackageInfo();
        wecom.packageName = "com.tencent.wework";
        // After a package with that name is installed, the same item starts an intent aimed at it,
        // with the link at the end of its text.
        shadowOf(context.getPackageManager()).installPackage(wecom);
        share(R.id.invitation_by_qyweixin);
        Intent toWecom = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.tencent.wework", toWecom.getPackage());
        assertTrue(toWecom.getStringExtra(Intent.EXTRA_TEXT).endsWith(shareUrl()));
    }

    @Test
    public void futureMeetingGoesIntoTheCalendarOnce() {
        open(false, true);
        ((Switch) screen.findViewById(R.id.switchCalendar)).setChecked(true);
        screen.findViewById(R.id.layoutTime).performClick();
        DateTimePickerDialogFragment time = (DateTimePickerDialogFragment)
                screen.getSupportFragmentManager().findFragmentByTag("dateTimePicker");
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        time.setSelectedDateTime(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, start.get(Calendar.DAY_OF_MONTH), 10, 0);
        ok(time);
        // Two shares in a row; the provider holding exactly one event shows that the second share
        // adds none.
        share(R.id.copy_link);
        share(R.id.invitation_by_sms);
        assertEquals(1, CalendarProvider.EVENTS.size());
        ContentValues event = CalendarProvider.EVENTS.get(0);
        assertEquals("Alice's meeting", event.getAsString(CalendarContract.Events.TITLE));
        // DTEND minus DTSTART of 3,600,000 ms is one hour, with no duration chosen in this test.
        assertEquals(3600_000L, event.getAsLong(CalendarContract.Events.DTEND) - event.getAsLong(CalendarContract.Events.DTSTART));
        assertTrue(event.getAsString(CalendarContract.Events.DESCRIPTION).contains("Click " + shareUrl() + " to join"));
        // The app preferences map the share URL to a join link holding the number, the subject
        // with its space encoded as %20, and an empty password.
        assertEquals("jalrovik://joinMeeting?number=9000001&topic=Alice's%20meeting&pwd=",
                AppPreferences.getInstance().getString(shareUrl()));
    }

    @Test
    public void backFromASharedImmediateMeetingOffersToJoinIt() {
        open(false, true);
        share(R.id.copy_link);
        // Leaving and returning after sharing a meeting that starts now; the test expects a join
        // dialog to be showing afterwards.
        controller.pause().stop().restart().start().resume();
        AlertDialog join = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(join.isShowing());
        // Confirming starts the call screen with the room number and the meeting-room flag set.
        join.findViewById(R.id.btn_sure).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("9000001", call.getStringExtra(CallActivity.EXTRA_NUMBER));
        assertTrue(call.getBooleanExtra(CallActivity.EXTRA_MEETING_ROOM, false));
    }

    @Test
    public void askingForTheCalendarIsNoShareToJoin() {
        open(false, false);
        // Without calendar permission, the copy click leaves the clipboard empty and a pause and
        // resume shows no join dialog.
        share(R.id.copy_link);
        assertFalse(((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
        controller.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void meetingRoomSettingsOpenItsPage() {
        open(false, true);
        screen.findViewById(R.id.seeting_meeting).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        // The URL may come as the intent's data or as an extra, so both are accepted; it must
        // start with the base URL and contain "cmr-1".
        String url = page.getData() != null ? page.getDataString() : page.getStringExtra("webpageactivity.key.url");
        assertTrue(url, url.startsWith(app.server.getBaseUrl()) && url.contains("cmr-1"));
    }

    @Test
    public void guideModeIsAnImmediateMeetingAndLeavesToTheMainScreen() {
        // The guide flag is set first so the test can see it cleared when the screen is left.
        new GuidePreferenceHelper(context).setGuideShown(true);
        open(true, true);
        // In guide mode the time arrow is hidden and the time row takes no clicks, so the meeting
        // is immediate.
        assertEquals(View.GONE, screen.findViewById(R.id.iv_meeting_time_next).getVisibility());
        assertFalse(screen.findViewById(R.id.layoutTime).isClickable());
        // Opening the sheet and pressing cancel leaves the sheet field set, so its items can be
        // checked as GONE.
        share(R.id.tv_share_cancel);
        for (int id : new int[]{R.id.ll_share_item_second, R.id.invitation_by_sms, R.id.invitation_by_qyweixin,
                R.id.invitation_by_dingding}) {
            assertEquals(View.GONE, sheet.findViewById(id).getVisibility());
        }
        // Back in guide mode clears the guide flag and starts the main screen.
        screen.onBackPressed();
        assertFalse(new GuidePreferenceHelper(context).isGuideShown());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
