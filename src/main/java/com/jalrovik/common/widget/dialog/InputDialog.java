/*
 * A dialog fragment with a title, one text input and two buttons, which returns the entered text.
 * InputDialogBuilder collects the options, and build() passes itself to a new fragment.
 * onViewCreated applies the filters, hint, input type, initial text, labels and line count, and
 * wires the buttons. onActivityCreated asks for the soft keyboard, onStart sizes the window and
 * onResume selects the text. The primary button dismisses the dialog and then reports the current
 * text to OnInputDialogButtonClickListener; with autoEnable it is enabled only while the trimmed
 * input is not empty.
 */
package com.jalrovik.common.widget.dialog;

import android.app.Dialog;
import android.log.L;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.jalrovik.common.R;
import com.jalrovik.common.util.DimenUtil;
import com.jalrovik.common.widget.InputView;
import com.jalrovik.common.widget.ViewClickListener;
import com.jalrovik.common.widget.toast.XYToast;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 输入弹窗
 */
public class InputDialog extends DialogFragment {

    /**
     * Log tag used in onActivityCreated.
     */
    private static final String TAG = "InputDialog";

    private Button primaryButton;
    private Button secondButton;
    private InputView inputView;
    private TextView titleView;

    /**
     * May stay null; the buttons then only close the dialog.
     */
    private OnInputDialogButtonClickListener listener;

    /**
     * Kept only in this field; create the dialog through build(). A copy the system restores has
     * none and closes.
     */
    private InputDialogBuilder builder;

    public void setBuilder(InputDialogBuilder builder) {
        this.builder = builder;
    }

    public void setListener(OnInputDialogButtonClickListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View view = getLayoutInflater().inflate(R.layout.fragment_input_dialog, container);
        return view;
    }

    /**
     * Sets the window background and width on every start, using the value DimenUtil.dp2px returns
     * for 288, as DoubleButtonDialog does.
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

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.dialog_title_tv);
        inputView = (InputView) view.findViewById(R.id.dialog_input_iv);
        primaryButton = (Button) view.findViewById(R.id.dialog_primary_button);
        secondButton = (Button) view.findViewById(R.id.dialog_second_button);
        // Without a builder there are no options to apply, so the fragment closes immediately.
        if (builder == null) {
            dismissAllowingStateLoss();
            return;
        }
        // The emoji filter is installed alone here; the max-length step below replaces this array
        // when a limit is set.
        if (builder.isEmojiFilterEnabled()) {
            inputView.setFilters(new InputFilter[] { emojiFilter });
        }
        if (builder.getTitle() != null) {
            titleView.setText(builder.getTitle());
        }
        if (builder.getHint() != null) {
            inputView.setHint(builder.getHint());
        }
        // Plain text when the builder never sets an input type.
        inputView.setInputType(builder.inputType);
        // The initial enabled state depends only on whether default text was given. The autoEnable
        // subscription below may recompute it.
        if (builder.getText() != null) {
            inputView.setText(builder.getText());
            // 如果设置了默认文字 则主键可用
            primaryButton.setEnabled(true);
        } else {
            // 刚创建 默认不可使用
            primaryButton.setEnabled(false);
        }

        if (builder.getPrimaryText() != null) {
            primaryButton.setText(builder.getPrimaryText());
        }

        if (builder.getSecondText() != null) {
            secondButton.setText(builder.getSecondText());
        }

        // A single line is forced only when singleLine is true; otherwise the layout's setting
        // stays.
        if (builder.singleLine) {
            inputView.setLines(1);
        }

        // A maxLength of zero or less means no limit. setFilters replaces the whole array, so the
        // emoji filter has to be included again. For example, with the emoji filter on and
        // maxLength 20 the array becomes {emojiFilter, LengthFilter(20)}.
        if (builder.getMaxLength() > 0) {
            InputFilter.LengthFilter filter = new InputFilter.LengthFilter(builder.maxLength);
            inputView.setFilters(builder.isEmojiFilterEnabled() ? new InputFilter[] { emojiFilter, filter } : new InputFilter[] { filter });
        }

        // The text is read when the button is clicked and is passed without trimming.
        primaryButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onPrimaryButtonClicked(primaryButton, inputView.getText().toString());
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
        // textChanges emits the current text when subscribed, so the initial state is recomputed
        // at once. For example, setText("  ") enables the button at first, then this disables it
        // because the trimmed length is 0. With autoEnable false, the state set above stays fixed,
        // so without default text the primary button is never enabled.
        if (builder.autoEnable) {
            RxTextView.textChanges(inputView).observeOn(AndroidSchedulers.mainThread()).subscribe((CharSequence charSequence) -> {
                primaryButton.setEnabled(charSequence.toString().trim().length() > 0);
            });
        }
    }

    /**
     * SOFT_INPUT_STATE_VISIBLE makes the keyboard open together with the dialog.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        L.i(TAG, "onActivityCreated");
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * The text is selected on each resume, so typing replaces any prefilled text. inputView was
     * set in onViewCreated.
     */
    @Override
    public void onResume() {
        super.onResume();
        inputView.selectAll();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Defaults: autoEnable true, inputType TYPE_CLASS_TEXT, maxLength 0 (no limit), emoji filter
     * off, single line off. Null texts keep the layout's defaults.
     */
    public static class InputDialogBuilder {
        private String title;
        private String primaryText;
        private String secondText;
        private String hint;
        private String text;
        private boolean singleLine;
        private int maxLength;
        private boolean autoEnable = true;
        private int inputType = InputType.TYPE_CLASS_TEXT;
        private String tag;
        private boolean emojiFilterEnabled;

        public String getTitle() {
            return title;
        }

        public InputDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public String getPrimaryText() {
            return primaryText;
        }

        public InputDialogBuilder setPrimaryText(String primaryText) {
            this.primaryText = primaryText;
            return this;
        }

        public String getSecondText() {
            return secondText;
        }

        public InputDialogBuilder setSecondText(String secondText) {
            this.secondText = secondText;
            return this;
        }

        public String getHint() {
            return hint;
        }

        public InputDialogBuilder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        public String getText() {
            return text;
        }

        public InputDialogBuilder setText(String text) {
            this.text = text;
            return this;
        }

        public int getInputType() {
            return inputType;
        }

        public InputDialogBuilder setInputType(int inputType) {
            this.inputType = inputType;
            return this;
        }

        public String getTag() {
            return tag;
        }

        public InputDialogBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public InputDialogBuilder setSingleLine(boolean singleLine) {
            this.singleLine = singleLine;
            return this;
        }

        public boolean isSingleLine() {
            return singleLine;
        }

        public InputDialogBuilder setMaxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public InputDialogBuilder setAutoEnable(boolean autoEnable) {
            this.autoEnable = autoEnable;
            return this;
        }

        public InputDialogBuilder setEmojiFilterEnabled(boolean enabled) {
            this.emojiFilterEnabled = enabled;
            return this;
        }

        public boolean isEmojiFilterEnabled() {
            return emojiFilterEnabled;
        }

        public boolean isAutoEnable() {
            return autoEnable;
        }

        public int getMaxLength() {
            return maxLength;
        }

        /**
         * Hands this same builder object to the dialog, so later setter calls before the view is
         * created still apply.
         */
        public InputDialog build() {
            InputDialog dialog = new InputDialog();
            dialog.setBuilder(this);
            return dialog;
        }
    }

    /**
     * The primary callback receives the untrimmed input text; the second receives only the button.
     */
    public interface OnInputDialogButtonClickListener {
        void onPrimaryButtonClicked(Button button, String textContext);

        void onSecondButtonClicked(Button button);
    }

    /**
     * Checks each inserted chunk against the pattern, which also contains a literal '@'. On any
     * match it shows a toast and returns "", which drops the whole insertion, so a pasted text
     * with one matching character is rejected entirely. Returning null keeps the input unchanged.
     * getContext() is read when filtering happens, while the fragment is attached.
     */
    private final InputFilter emojiFilter = new InputFilter() {
        Pattern pattern = Pattern.compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27FF]|[@]",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Matcher matcher = pattern.matcher(source);
            if (matcher.find()) {
                XYToast.show(getContext(), R.string.no_support_emotion);
                return "";
            }
            return null;
        }
    };

}
