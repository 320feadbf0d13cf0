/*
 * Lists the members of one department, fetched page by page through the AIDL service. Loading
 * starts at page 0 once the service is ready. Each successful reply for this department appends
 * its members, refreshes the adapter and asks for the following page while more remain.
 * departmentId() decides which department is asked for and matched. It reads the departmentsBean
 * extra here, and it is protected so a subclass can return another id.
 */
package com.valvirex.android.activity.business;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.adapter.ContactAdapter;
import com.valvirex.android.data.AllDepartments;
import com.valvirex.android.data.DepartmentsMumber;
import com.valvirex.android.service.ContactsBackend;

import aidl.RemoteService;

import java.util.ArrayList;
import java.util.List;

/**
 * The members of one department of the user's enterprise ("departmentsBean"), every page of them;
 * a tap opens the member.
 */
public class ContactListActivity extends BaseMobileActivity {

    /**
     * Holds every page received so far, in arrival order. List positions index into it, so a tap
     * opens members.get(position).
     */
    private final List<DepartmentsMumber> members = new ArrayList<>();

    private ContactAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_member);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.select_done).setVisibility(android.view.View.GONE);
        ListView list = (ListView) findViewById(R.id.select_list);
        adapter = new ContactAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(
                new Intent(this, EnterpriseContactDetailActivity.class)
                        .putExtra("m_enterprise_contact", members.get(position))));
        // The extra's name sets the title when the extra is present; otherwise onMessage may set
        // the title from the reply's group.
        AllDepartments.DepartmentsBean department = (AllDepartments.DepartmentsBean) getIntent().getSerializableExtra("departmentsBean");
        if (department != null) {
            setTitle(department.getName());
        }
    }

    /** The department asked for: its id, or "mine" for the user's own. */
    protected String departmentId() {
        // This is read again from the intent on each call. onMessage uses it to drop replies meant
        // for another department.
        return ((AllDepartments.DepartmentsBean) getIntent().getSerializableExtra("departmentsBean")).getId();
    }

    @Override
    protected void onViewAndServiceReady(RemoteService service) {
        load(service, 0);
    }

    private void load(RemoteService service, int page) {
        try {
            service.queryEnterpriseContacts(departmentId(), page);
        } catch (RemoteException ignored) {
        }
    }

    @Override
    protected void onMessage(Message msg) {
        // Only contact replies with code 200 whose "departmentId" bundle entry equals this
        // screen's department get past this check.
        if (msg.what != ContactsBackend.MSG_CONTACTS || msg.arg1 != 200
                || !departmentId().equals(msg.getData().getString("departmentId"))) {
            return;
        }
        AllDepartments page = (AllDepartments) msg.obj;
        if (page.getGroup() != null && getIntent().getSerializableExtra("departmentsBean") == null) {
            setTitle(page.getGroup().getName());
        }
        members.addAll(page.getMembers());
        adapter.setData(null, members);
        // Paging stops once the held count reaches the total or a page comes back empty; the empty
        // check ends paging even if the total is never reached. Example: total 45 and pages of 20
        // — after pages 0 and 1, 40 are held, so page 2 is asked; after it, 45 are held and paging
        // stops.
        if (members.size() < page.getTotal() && !page.getMembers().isEmpty()) {
            // The next page number comes from the reply's arg2, so each reply must carry the page
            // it answers.
            load(getAIDLService(), msg.arg2 + 1);
        }
    }
}
