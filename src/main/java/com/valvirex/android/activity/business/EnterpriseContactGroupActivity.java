package com.valvirex.android.activity.business;

/**
 * The members of the user's own department.
 */
public class EnterpriseContactGroupActivity extends ContactListActivity {

    @Override
    protected String departmentId() {
        return "mine";
    }
}
