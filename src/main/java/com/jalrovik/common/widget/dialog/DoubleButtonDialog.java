/*
 * A modal dialog fragment with a title, a content text and two labelled buttons. Callers fill a
 * DoubleButtonDialogBuilder, whose build() creates the fragment and hands it that builder.
 * onViewCreated copies the builder's texts and content gravity into the inflated views and wires
 * both buttons, and onStart sets the window background and width. A click on either button
 * dismisses the dialog and then reports to OnDialogButtonClickListener. The static showDialog
 * helpers run the whole chain and make the dialog non-cancelable, while showIn adds an already
 * built dialog under the builder's tag.
 */
package com.jalrovik.common.widget.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.jalrovik.common.R;
import com.jalrovik.common.util.DimenUtil;
import com.jalrovik.common.widget.ViewClickListener;

/**
 * 普通双按钮弹窗
 */
public class DoubleButtonDialog extends DialogFragment {

    /**
     * Kept as fields so each click handler can pass the exact button that was pressed to the
     * listener.
     */
    private Button primaryButton;
    private Button secondButton;

    /**
     * May stay null; a click then only closes the dialog.
     */
    private OnDialogButtonClickListener listener;

    /**
     * Holds all texts, gravity and tag, and lives only in this field, not in fragment arguments.
     * It must be set through build() before showIn; a copy the system restores has none and closes.
     */
    private DoubleButtonDialogBuilder builder;

    /**
     * The listener is read when a click happens, not when the view is created, so it can also be
     * set after the dialog is shown.
     */
    public void setListener(OnDialogButtonClickListener listener) {
        this.listener = listener;
    }

    public void setBuilder(DoubleButtonDialogBuilder builder) {
        this.builder = builder;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_double_button_dialog, container, true);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView titleTv = (TextView) view.findViewById(R.id.dialog_title_tv);
        TextView contentTv = (TextView) view.findViewById(R.id.dialog_content_tv);
        primaryButton = (Button) view.findViewById(R.id.dialog_primary_button);
        secondButton = (Button) view.findViewById(R.id.dialog_second_button);
        // The views are looked up first; with no builder there is nothing to fill in, so the
        // fragment closes at once. dismissAllowingStateLoss does not throw if the activity's state
        // is already saved.
        if (builder == null) {
            dismissAllowingStateLoss();
            return;
        }

        // Each text is set only when the builder has one, so a null value keeps the default from
        // the layout.
        if (builder.getPrimaryText() != null) {
            primaryButton.setText(builder.primaryText);
        }

        if (builder.getSecondText() != null) {
            secondButton.setText(builder.secondText);
        }

        if (builder.title != null) {
            titleTv.setText(builder.title);
        }

        if (builder.content != null) {
            contentTv.setText(builder.content);
        }

        // Gravity is applied every time; it is CENTER_HORIZONTAL unless setGravity changed it.
        contentTv.setGravity(builder.gravity);

        // The dialog is dismissed before the listener runs. With no listener, the button only
        // closes the dialog.
        primaryButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onPrimaryButtonClicked(primaryButton);
                }
            }
        });
        secondButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onSecondButtonClicked(secondButton);
                }
            }
        });
    }

    /**
     * The tag goes only to show(), not to the builder, so builder.tag stays null here.
     * setCancelable(false) makes the two buttons the only way to close the dialog; the back key
     * and outside taps do nothing.
     */
    public static void showDialog(FragmentManager fragmentManager, String title, String content, String primaryText,
        String secondText, OnDialogButtonClickListener listener, String tag) {
        DoubleButtonDialog dialog = new DoubleButtonDialogBuilder().setTitle(title)
            .setContent(content)
            .setPrimaryText(primaryText)
            .setSecondText(secondText)
            .build();
        dialog.setListener(listener);
        dialog.setCancelable(false);
        dialog.show(fragmentManager, tag);
    }

    /**
     * Same as showDialog, but also sets the content gravity, for example Gravity.START to
     * left-align long multi-line content.
     */
    public static void showDialogWithGravity(FragmentManager fragmentManager, String title, String content, int gravity,
                                            String primaryText,
                                            String secondText, OnDialogButtonClickListener listener, String tag) {
        DoubleButtonDialog dialog = new DoubleButtonDialogBuilder().setTitle(title)
                .setContent(content)
                .setGravity(gravity)
                .setPrimaryText(primaryText)
                .setSecondText(secondText)
                .build();
        dialog.setListener(listener);
        dialog.setCancelable(false);
        dialog.show(fragmentManager, tag);
    }


    /**
     * Adds the fragment in its own transaction under the builder's tag. commitAllowingStateLoss
     * lets this run even after the activity saved its state. It needs a builder, so the dialog
     * must come from build(). Unlike showDialog, it leaves the dialog cancelable.
     */
    public void showIn(FragmentActivity activity) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(this, builder.tag);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The window exists once the dialog has started, so background and width are applied here, on
     * every start. The width is the value DimenUtil.dp2px returns for 288.
     */
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();

        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.bg_dialog);
            WindowManager.LayoutParams params = window.getAttributes();
            int width = DimenUtil.dp2px(getContext(), 288);
            params.width = width;
            window.setAttributes(params);
        }
    }

    /**
     * Collects the dialog's settings. Text fields default to null, which keeps the layout's
     * defaults, and gravity defaults to CENTER_HORIZONTAL.
     */
    public static class DoubleButtonDialogBuilder {
        private String title;
        private CharSequence content;
        private String primaryText;
        private int gravity = Gravity.CENTER_HORIZONTAL;
        private String secondText;
        private String tag;

        public String getTitle() {
            return title;
        }

        public DoubleButtonDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public CharSequence getContent() {
            return content;
        }

        public DoubleButtonDialogBuilder setContent(CharSequence content) {
            this.content = content;
            return this;
        }


        public String getPrimaryText() {
            return primaryText;
        }

        public DoubleButtonDialogBuilder setPrimaryText(String primaryText) {
            this.primaryText = primaryText;
            return this;
        }

        public DoubleButtonDialogBuilder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public int getGravity() {
            return gravity;
        }

        public String getSecondText() {
            return secondText;
        }

        public DoubleButtonDialogBuilder setSecondText(String secondText) {
            this.secondText = secondText;
            return this;
        }

        public DoubleButtonDialogBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public String getTag() {
            return tag;
        }

        /**
         * The dialog keeps this same builder object, so setter calls made on it before the view is
         * created still take effect.
         */
        public DoubleButtonDialog build() {
            DoubleButtonDialog dialog = new DoubleButtonDialog();
            dialog.setBuilder(this);
            return dialog;
        }
    }

    /**
     * Both callbacks receive the button that was clicked, after the dialog has been dismissed.
     */
    public interface OnDialogButtonClickListener {
        void onPrimaryButtonClicked(Button button);

        void onSecondButtonClicked(Button button);
    }
}
