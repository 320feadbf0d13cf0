/*
 * Loads the URL from the intent into a WebView with JavaScript enabled and sets the title when one
 * is given. urlKey() and titleKey() choose which extras are read, so a subclass can use other
 * keys.
 */
package com.valvirex.android.activity.business;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;

/**
 * Shows a web page: extras "webpageactivity.key.url" and, optionally, "webpageactivity.key.title".
 */
public class WebPageActivity extends BaseMobileActivity {

    public static final String KEY_URL = "webpageactivity.key.url";
    public static final String KEY_TITLE = "webpageactivity.key.title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        enableHomeButton(true);
        String title = getIntent().getStringExtra(titleKey());
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps loaded links inside this WebView instead of passing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra(urlKey());
        // Without a URL the WebView stays blank; a given title still applies.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    protected String urlKey() {
        return KEY_URL;
    }

    protected String titleKey() {
        return KEY_TITLE;
    }
}
