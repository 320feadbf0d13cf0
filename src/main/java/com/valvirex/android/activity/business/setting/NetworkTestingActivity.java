/*
 * Hosts NetworkTestingFragment and owns one retry menu item whose visibility follows the
 * retryShown flag. The public showRetryMenu and hideRetryMenu set that flag and rebuild the menu.
 * Choosing retry clears the intent's extras, pops the back stack entry named "network_testing" and
 * puts a new fragment in the container.
 */
package com.valvirex.android.activity.business.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.fragment.NetworkTestingFragment;

/**
 * The network test: runs the diagnosis in its fragment, then shows the result; the retry menu
 * item, shown with the result, runs a new test.
 */
public class NetworkTestingActivity extends BaseMobileActivity {

    private static final int MENU_RETRY = Menu.FIRST;

    private boolean retryShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_testing);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        enableHomeButton(true);
        // Only on a first start; after recreation the fragment manager restores the existing
        // fragment, and adding another would put two in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new NetworkTestingFragment()).commit();
        }
    }

    public void showRetryMenu() {
        retryShown = true;
        // Makes the menu be prepared again, where onPrepareOptionsMenu applies the new flag.
        invalidateOptionsMenu();
    }

    public void hideRetryMenu() {
        retryShown = false;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Added on every menu creation and afterwards only shown or hidden, so findItem in
        // onPrepareOptionsMenu finds it.
        menu.add(Menu.NONE, MENU_RETRY, Menu.NONE, R.string.network_testing_retry)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(MENU_RETRY).setVisible(retryShown);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != MENU_RETRY) {
            return super.onOptionsItemSelected(item);
        }
        // A new test in place of the result (and its detail); the old figures go with it.
        getIntent().replaceExtras((Bundle) null);
        // With POP_BACK_STACK_INCLUSIVE the entry named "network_testing" is removed too, not only
        // the entries above it; if there is no such entry, nothing is popped.
        getSupportFragmentManager().popBackStack("network_testing", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new NetworkTestingFragment()).commit();
        return true;
    }
}
