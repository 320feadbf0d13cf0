package com.valvirex.android.thirdparty;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.widget.Toast;

import com.jalrovik.common.widget.toast.XYToast;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.wework.api.WWAPIFactory;
import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.valvirex.android.R;
import com.valvirex.android.activity.MainActivity;
import com.valvirex.android.activity.MobileApplication;

import java.io.ByteArrayOutputStream;

/**
 * Sharing an invitation: WeChat mini-program cards through the WeChat SDK, WeCom and DingTalk by
 * handing the text to their apps, SMS and e-mail through the system's intents.
 */
public final class ShareHelper {

    /** The mini program that opens meeting and enterprise invitations: a placeholder until registered. */
    public static final String MINI_PROGRAM_ID = "MINI_PROGRAM_ID_PLACEHOLDER";

    private ShareHelper() {
    }

    /** The share code of a meeting room's share URL: its last path segment. */
    public static String getShareCode(String shareUrl) {
        if (shareUrl == null) {
            return "";
        }
        String path = Uri.parse(shareUrl).getLastPathSegment();
        return path == null ? "" : path;
    }

    /** A meeting invitation as a WeChat mini-program card. */
    public static void shareToWeChat(Context context, String title, String description, int thumbRes, String theme,
                                     String time, String cmrNumber, String shareCode) {
        String path = "pages/meeting/join?code=" + Uri.encode(shareCode) + "&number=" + Uri.encode(cmrNumber)
                + "&topic=" + Uri.encode(theme) + "&time=" + Uri.encode(time);
        sendMiniProgram(context, title, description, thumbRes, path);
    }

    /** An invitation to join an enterprise as a WeChat mini-program card; refer code = the enterprise id. */
    public static void shareMiniApp(Context context, String title, String description, int thumbRes, String referCode,
                                    String enterpriseName, String adminName, long shareTime) {
        String path = "pages/enterprise/join?referCode=" + Uri.encode(referCode) + "&name="
                + Uri.encode(enterpriseName) + "&admin=" + Uri.encode(adminName) + "&time=" + shareTime;
        sendMiniProgram(context, title, description, thumbRes, path);
    }

    /** The text and link handed to WeCom. */
    public static void shareToQyWeChat(Context context, String text, String url) {
        context.startActivity(sendText(WWAPIFactory.WEWORK_PACKAGE, text + "\n" + url));
    }

    /** The title, text and link handed to DingTalk. */
    public static void shareToDingTalk(String url, String title, String content, Object thumb) {
        Intent intent = sendText(DDShareApiFactory.DINGTALK_PACKAGE, title + "\n" + content + "\n" + url);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MobileApplication.getContext().startActivity(intent);
    }

    /** The messaging app with the text, to the number given (none when empty). */
    public static void shareBySms(Context context, String number, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (number == null ? "" : number)));
        intent.putExtra("sms_body", text);
        context.startActivity(intent);
    }

    /** An e-mail app with the subject and the HTML body, to the address given (none when empty). */
    public static void shareByEmail(Context context, String to, String subject, String html) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to == null ? "" : to)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        context.startActivity(Intent.createChooser(intent, subject));
    }

    private static Intent sendText(String packageName, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(packageName);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    private static void sendMiniProgram(Context context, String title, String description, int thumbRes,
                                        String path) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, MainActivity.WECHAT_APP_ID);
        if (!api.isWXAppInstalled()) {
            XYToast.show(context, context.getString(R.string.vod_share_no_weixin), Toast.LENGTH_SHORT);
            return;
        }
        WXMiniProgramObject program = new WXMiniProgramObject();
        program.webpageUrl = "https://www.example.com/";
        program.userName = MINI_PROGRAM_ID;
        program.path = path;
        WXMediaMessage message = new WXMediaMessage(program);
        message.title = title;
        message.description = description;
        message.thumbData = thumb(context, thumbRes);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "miniProgram" + System.currentTimeMillis();
        req.message = message;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    private static byte[] thumb(Context context, int res) {
        Drawable drawable = ContextCompat.getDrawable(context, res);
        Bitmap bitmap = Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888);
        if (drawable != null) {
            drawable.setBounds(0, 0, 500, 400);
            drawable.draw(new Canvas(bitmap));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
