/*
 * Robolectric tests of the shared widgets as a screen uses them: the loading overlay, the
 * two-button and input dialogs, dialogs across recreation, analytics events and custom toasts.
 * Each test gets a fresh resumed AppCompatActivity from setUp. Dialogs shown through the fragment
 * manager are committed only when the main looper is idled, so each test idles it before looking a
 * dialog up by its tag, and again after a click that dismisses one.
 */
package com.jalrovik.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrovik.analytics.Analytics;
import com.jalrovik.common.R;
import com.jalrovik.common.widget.dialog.DoubleButtonDialog;
import com.jalrovik.common.widget.dialog.InputDialog;
import com.jalrovik.common.widget.toast.XYToast;
import com.umeng.analytics.MobclickAgent;
import com.valvirex.android.activity.LoadingHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The common widgets shown in a plain host activity, as the screens use them.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonWidgetsTest {

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so fragment transactions
        // can commit.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Idles the main looper so the pending show transaction commits, then checks that the very
     * instance was added under the tag before returning its view.
     */
    private View show(Fragment dialog, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertSame(dialog, shown);
        return shown.getView();
    }

    @Test
    public void loadingOverlayCoversTheViewSwallowsTapsAndGoes() {
        FrameLayout content = new FrameLayout(activity);
        View target = new View(activity);
        content.addView(target);
        activity.setContentView(content);
        // Counting children first keeps the assertions independent of how many views the content
        // already has.
        int before = content.getChildCount();

        // The overlay is added as the last child, so it is drawn above the target.
        LoadingHelper.showLoading(content, com.valvirex.android.R.layout.loading_login);
        assertEquals(before + 1, content.getChildCount());
        View overlay = content.getChildAt(content.getChildCount() - 1);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().width);
        // A click listener on a full-width overlay consumes taps that would otherwise reach the
        // view beneath.
        assertTrue(overlay.hasOnClickListeners());

        LoadingHelper.hideLoading(content);
        // Hiding removes exactly the one child it added.
        assertEquals(before, content.getChildCount());
    }

    @Test
    public void twoButtonDialogShowsItsTextsAndTheTappedButtonClosesItAndCallsTheListener() {
        AtomicReference<String> clicked = new AtomicReference<>();
        DoubleButtonDialog.showDialog(activity.getSupportFragmentManager(), "Title", "Content", "Yes", "No",
            new DoubleButtonDialog.OnDialogButtonClickListener() {
                @Override
                public void onPrimaryButtonClicked(Button view) {
                    clicked.set("primary");
                }

                @Override
                public void onSecondButtonClicked(Button view) {
                    clicked.set("second");
                }
            }, "double");
        // Commits the show transaction so findFragmentByTag can see the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DoubleButtonDialog dialog = (DoubleButtonDialog) activity.getSupportFragmentManager().findFragmentByTag("double");
        View view = dialog.getView();
        assertEquals("Title", ((TextView) view.findViewById(R.id.dialog_title_tv)).getText().toString());
        assertEquals("Content", ((TextView) view.findViewById(R.id.dialog_content_tv)).getText().toString());
        assertEquals("Yes", ((Button) view.findViewById(R.id.dialog_primary_button)).getText().toString());
        assertEquals("No", ((Button) view.findViewById(R.id.dialog_second_button)).getText().toString());
        // Not cancelable, so back or outside taps cannot close it; only its buttons do.
        assertFalse(dialog.isCancelable());

        view.findViewById(R.id.dialog_second_button).performClick();
        // Idled so that the dismissal commits before the tag lookup asserts the dialog is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("second", clicked.get());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("double"));
    }

    @Test
    public void inputDialogEnablesItsPrimaryButtonForTextAndHandsItBack() {
        AtomicReference<String> entered = new AtomicReference<>();
        InputDialog dialog = new InputDialog.InputDialogBuilder().setTitle("Name").build();
        dialog.setListener(new InputDialog.OnInputDialogButtonClickListener() {
            @Override
            public void onPrimaryButtonClicked(Button button, String textContext) {
                entered.set(textContext);
            }

            @Override
            public void onSecondButtonClicked(Button button) {
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "input");
        View view = show(dialog, "input");
        InputView input = (InputView) view.findViewById(R.id.dialog_input_iv);
        Button primary = (Button) view.findViewById(R.id.dialog_primary_button);
        // With an empty field the primary button starts disabled.
        assertFalse(primary.isEnabled());
        assertEquals(InputType.TYPE_CLASS_TEXT, input.getInputType());

        // Text made only of spaces must not enable it.
        input.setText("   ");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(primary.isEnabled());

        input.setText("Alice");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(primary.isEnabled());
        // The listener runs synchronously on click, so no idle is needed before the assertion.
        primary.performClick();
        assertEquals("Alice", entered.get());
    }

    @Test
    public void inputDialogRefusesAnEmojiWithItsToast() {
        // Emoji filtering on, with a maximum length of 20.
        InputDialog dialog = new InputDialog.InputDialogBuilder().setEmojiFilterEnabled(true).setMaxLength(20).build();
        dialog.show(activity.getSupportFragmentManager(), "emoji");
        View view = show(dialog, "emoji");
        InputView input = (InputView) view.findViewById(R.id.dialog_input_iv);

        // The filter rejects the whole insertion, so the field stays empty and a toast explains
        // why.
        input.setText("hi \uD83D\uDE00");
        assertEquals("", input.getText().toString());
        // The toast uses a custom view, so its text is read from R.id.toast_tv rather than from
        // the toast itself.
        TextView toastText = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_tv);
        assertEquals(activity.getString(R.string.no_support_emotion), toastText.getText().toString());
    }

    @Test
    public void dialogsShownWhenTheScreenIsRecreatedClose() {
        // A controller of its own is kept so the activity can be recreated.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        new InputDialog.InputDialogBuilder().build().show(controller.get().getSupportFragmentManager(), "input");
        // A null listener is accepted.
        DoubleButtonDialog.showDialog(controller.get().getSupportFragmentManager(), "Title", "Content", "Yes", "No", null, "double");
        shadowOf(Looper.getMainLooper()).idle();

        // recreate destroys the activity and builds a new one from saved state; the assertions
        // show that neither dialog is restored.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("input"));
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("double"));
    }

    @Test
    public void analyticsEventsReachUmengWithTheirParameters() {
        Analytics.onEvent(activity, "login_page_login");
        Analytics.onEvent(activity, "user_profile_logout", "from", "profile");
        // The last two recent events are the ones sent above, in call order.
        List<MobclickAgent.Event> events = MobclickAgent.getRecentEvents();
        MobclickAgent.Event plain = events.get(events.size() - 2);
        MobclickAgent.Event withParam = events.get(events.size() - 1);
        assertEquals("login_page_login", plain.id);
        // An event sent without parameters carries an empty map rather than a null one.
        assertTrue(plain.params.isEmpty());
        assertEquals("user_profile_logout", withParam.id);
        assertEquals("profile", withParam.params.get("from"));
    }

    @Test
    public void centredToastsShowTheGivenText() {
        XYToast.show(activity, "Saved");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Saved", ((TextView) toast.getView().findViewById(R.id.toast_tv)).getText().toString());

        // showIcon uses a separate layout, whose ids are toast_message_tv and toast_icon_iv, with
        // the drawable loaded from the resource id.
        XYToast.showIcon(activity, R.drawable.bg_dialog, "Done", Toast.LENGTH_LONG);
        toast = ShadowToast.getLatestToast();
        assertEquals("Done", ((TextView) toast.getView().findViewById(R.id.toast_message_tv)).getText().toString());
        assertNotNull(((android.widget.ImageView) toast.getView().findViewById(R.id.toast_icon_iv)).getDrawable());
    }
}
