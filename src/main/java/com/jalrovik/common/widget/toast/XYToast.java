/*
 * Shows centered toasts with custom layouts. Each static show or showIcon call creates a new
 * instance, whose constructor makes a centered Toast. It then replaces the toast's view with an
 * inflated text layout or icon-and-text layout, sets the duration and shows it. An instance can
 * also be kept to call show, cancel, setText and setDuration on its one Toast.
 */
package com.jalrovik.common.widget.toast;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrovik.common.R;
import com.jalrovik.common.util.DimenUtil;

public class XYToast {

    /**
     * Created in the constructor with empty text, LENGTH_SHORT and CENTER gravity with no offset.
     */
    private Toast toast;
    private Context mContext;

    public XYToast(Context context) {
        this.mContext = context;
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
    }

    public void show() {
        toast.show();
    }

    public void cancel() {
        toast.cancel();
    }

    public void setText(String text) {
        toast.setText(text);
    }

    public void setText(@StringRes int text) {
        toast.setText(text);
    }

    public void setDuration(int duration) {
        toast.setDuration(duration);
    }

    /**
     * The resource overloads resolve the string and delegate, ending in show(Context, String,
     * int).
     */
    public static void show(Context context, @StringRes int resId, int duration) {
        show(context, context.getString(resId), duration);
    }

    public static void show(Context context, @StringRes int resId) {
        show(context, resId, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    /**
     * Styles the text in code: white, 14sp, a minimum width from dp2px(context, 144) (6 × 24), and
     * padding from dp2px(context, 20) on all four sides. Each call makes its own Toast, so an
     * earlier toast is not cancelled.
     */
    public static void show(Context context, String text, int duration) {
        XYToast xyToast = new XYToast(context);

        Toast toast = xyToast.toast;

        View textToastView = View.inflate(context, R.layout.layout_text_toast, null);
        textToastView.setBackgroundResource(R.drawable.bg_toast_view);
        TextView titleTv = (TextView) textToastView.findViewById(R.id.toast_tv);
        titleTv.setTextColor(Color.WHITE);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleTv.setText(text);
        titleTv.setMinWidth(DimenUtil.dp2px(context, 6 * 24f));
        int padding = DimenUtil.dp2px(context, 20f);
        titleTv.setPadding(padding, padding, padding, padding);
        toast.setView(textToastView);
        toast.setDuration(duration);
        xyToast.show();
    }

    public static void showIcon(Context context, @DrawableRes int iconResId, @StringRes int textResId, int duration) {
        showIcon(context, iconResId, context.getString(textResId), duration);
    }


    /**
     * Unlike show, no text styling is set in code, so the layout's own styles apply. The icon and
     * text are set before the view is attached and shown.
     */
    public static void showIcon(Context context, @DrawableRes int iconResId, String text, int duration) {
        XYToast xyToast = new XYToast(context);
        Toast toast = xyToast.toast;
        View view = View.inflate(context, R.layout.layout_icon_ext_toast, null);
        TextView titleTv = (TextView) view.findViewById(R.id.toast_message_tv);
        ImageView imageView = (ImageView) view.findViewById(R.id.toast_icon_iv);
        imageView.setImageResource(iconResId);
        titleTv.setText(text);
        toast.setDuration(duration);
        toast.setView(view);
        toast.show();
    }
}
