/*
 * Activity shown as a title-less dialog layout with a single confirm button, whose listener calls
 * dismissDialog to finish the activity.
 */
package com.valvirex.android.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;

import com.valvirex.android.R;

public class UpdateBrandGuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.update_brand_dialog);
        findViewById(R.id.update_brand_confirm).setOnClickListener(new UpdateBrandConfirmClickListener(this));
    }

    final void dismissDialog(View view) {
        finish();
    }

}
