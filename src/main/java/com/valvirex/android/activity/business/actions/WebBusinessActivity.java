package com.valvirex.android.activity.business.actions;

import com.valvirex.android.activity.business.WebPageActivity;

/**
 * A web page of the business pages: extras "web_business_url" and "web_business_title".
 */
public class WebBusinessActivity extends WebPageActivity {

    @Override
    protected String urlKey() {
        return "web_business_url";
    }

    @Override
    protected String titleKey() {
        return "web_business_title";
    }
}
