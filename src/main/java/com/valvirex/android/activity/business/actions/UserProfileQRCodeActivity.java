/*
 * Shows the user's display name and a QR code of the user's card page. Once the remote service is
 * ready, the profile is fetched from it, the card URL is built from the profile id, and qrCode
 * turns that URL into a bitmap. If the profile can't be fetched, the screen stays empty; an
 * encoding failure leaves the name shown without the image.
 */
package com.valvirex.android.activity.business.actions;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.log.L;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import aidl.RemoteService;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalrovik.net.manager.UrlHelper;
import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.rest.model.UserProfile;

/**
 * The user's card: name and a QR code of the link to the user's page, for others to scan.
 */
public class UserProfileQRCodeActivity extends BaseMobileActivity {

    /**
     * Side in pixels of both the requested matrix and the bitmap; the loops in qrCode index the
     * matrix with the same bound.
     */
    private static final int QR_SIZE = 480;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_qrcode);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        enableHomeButton(true);
    }

    @Override
    protected void onViewAndServiceReady(RemoteService service) {
        UserProfile profile = null;
        try {
            profile = service.getUserProfile();
        } catch (RemoteException e) {
            L.e("UserProfileQRCode", e);
        }
        if (profile == null) {
            return;
        }
        ((TextView) findViewById(R.id.qrcode_name)).setText(profile.getDisplayName());
        try {
            ((ImageView) findViewById(R.id.qrcode_image)).setImageBitmap(
                    qrCode(UrlHelper.buildPageUrl("page/user-card?id=" + profile.getId())));
        } catch (WriterException e) {
            L.e("UserProfileQRCode", e);
        }
    }

    static Bitmap qrCode(String text) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
        int[] pixels = new int[QR_SIZE * QR_SIZE];
        for (int y = 0; y < QR_SIZE; y++) {
            for (int x = 0; x < QR_SIZE; x++) {
                // Row-major order: the pixel at x=3, y=2 goes to index 2 * 480 + 3 = 963.
                pixels[y * QR_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // A 480 by 480 ARGB_8888 bitmap of 230,400 pixels, in pure black and white.
        return Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
    }
}
