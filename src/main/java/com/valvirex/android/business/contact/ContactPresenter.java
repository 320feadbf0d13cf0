/*
 * Drives the contacts tab: it asks the remote service for pages of the whole enterprise's address
 * book and for members' online state, and takes the answers as messages through MyselfHandler on
 * the main thread. Page 0 replaces enterprise, departments and members and records the enterprise
 * for the user; later pages only append members while fewer than the first page's total are
 * loaded. A 404 answer means no enterprise and clears everything. Messages are dropped while not
 * attached.
 */
package com.valvirex.android.business.contact;

import android.log.L;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import aidl.RemoteService;

import com.jalrovik.net.manager.UserSession;
import com.valvirex.android.data.AllDepartments;
import com.valvirex.android.data.DepartmentsMumber;
import com.valvirex.android.preferences.EnterprisePreferences;
import com.valvirex.android.rest.model.UserDevice;
import com.valvirex.android.service.ContactsBackend;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the user's enterprise address book through the service, page by page with the members'
 * online state, keeps the enterprise's id and name for the user and tells the contacts tab.
 */
public class ContactPresenter {

    private static final String TAG = "ContactPresenter";

    private final ContactInterface view;
    /**
     * Must be set through setService before queryContactData, which calls it directly.
     */
    private RemoteService service;
    private boolean attached;
    private AllDepartments.CompanyBean companyBean;
    private List<AllDepartments.DepartmentsBean> contacts = new ArrayList<>();
    private final List<DepartmentsMumber> members = new ArrayList<>();
    private List<UserDevice> wrappedDevices = new ArrayList<>();
    private boolean hasGroup;
    private int total;
    /**
     * True from a page request until its answer arrives, so only one page is asked at a time.
     */
    private boolean loading;

    public ContactPresenter(ContactInterface view) {
        this.view = view;
    }

    public void setService(RemoteService service) {
        this.service = service;
    }

    public void setOnAttached(boolean attached) {
        this.attached = attached;
    }

    /** The devices the user sees, then the first page of the address book. */
    public void queryContactData() {
        try {
            // If the devices cannot be read, the earlier list is kept and the address book is
            // still loaded.
            wrappedDevices = service.getCircleDevices();
        } catch (RemoteException e) {
            L.e(TAG, "devices not read", e);
        }
        load(0);
    }

    /** The first page again; nothing before the service is there. */
    public void reloadData() {
        if (service != null) {
            load(0);
        }
    }

    /** The next page of members, when there is one and none is loading. */
    public void AddDepartmentsMumberList() {
        if (service != null && companyBean != null && !loading && members.size() < total) {
            // The next page index is the number of members loaded divided by the page size: with
            // 40 members and a page size of 20, page 2 is asked.
            load(members.size() / ContactsBackend.CONTACTS_PAGE_SIZE);
        }
    }

    /** Asks the online state of the members in these list positions (position 0 is the header). */
    public void queryContactOnline(int first, int last) {
        List<Long> ids = new ArrayList<>();
        for (int position = first; position < last; position++) {
            // List positions hold the header, then the departments, then the members: with 3
            // departments, position 4 is member 0. Positions on the header or a department are
            // skipped, and last is exclusive.
            int index = position - 1 - contacts.size();
            if (index >= 0 && index < members.size()) {
                ids.add(members.get(index).getId());
            }
        }
        if (service == null || ids.isEmpty()) {
            return;
        }
        long[] asked = new long[ids.size()];
        for (int i = 0; i < asked.length; i++) {
            asked[i] = ids.get(i);
        }
        try {
            service.queryContactOnline(asked);
        } catch (RemoteException e) {
            L.e(TAG, "online state not asked", e);
        }
    }

    public AllDepartments.CompanyBean getCompanyBean() {
        return companyBean;
    }

    public List<AllDepartments.DepartmentsBean> getContacts() {
        return contacts;
    }

    public List<DepartmentsMumber> getDepartmentsMumberList() {
        return members;
    }

    public List<UserDevice> getWrappedDevices() {
        return wrappedDevices;
    }

    /** Whether the enterprise has any department or member to show. */
    public boolean isHasEnterprise() {
        return !contacts.isEmpty() || !members.isEmpty();
    }

    /** Whether the user is in a department of his own. */
    public boolean isHasGroup() {
        return hasGroup;
    }

    private void load(int page) {
        loading = true;
        try {
            service.queryEnterpriseContacts(null, page);
        } catch (RemoteException e) {
            // When the call throws, the flag is cleared so a later page request is not blocked.
            loading = false;
        }
    }

    private void onMessage(Message msg) {
        if (!attached) {
            return;
        }
        // obj holds the ids found online and the data bundle the ids that were asked; each asked
        // member is set online exactly when its id is in the first list, and members not asked
        // keep their state.
        if (msg.what == ContactsBackend.MSG_ONLINE && msg.obj instanceof long[]) {
            List<Long> online = new ArrayList<>();
            for (long id : (long[]) msg.obj) {
                online.add(id);
            }
            long[] asked = msg.getData().getLongArray("ids");
            for (DepartmentsMumber member : members) {
                for (long id : asked == null ? new long[0] : asked) {
                    if (member.getId() == id) {
                        member.setOnline(online.contains(id));
                    }
                }
            }
            view.updateListData(members);
        } else if (msg.what == ContactsBackend.MSG_CONTACTS && msg.getData().getString("departmentId") == null) {
            loading = false;
            onPage(msg.arg1, msg.arg2, msg.obj);
        }
    }

    private void onPage(int status, int page, Object answer) {
        long userId = UserSession.getUserId();
        EnterprisePreferences preferences = EnterprisePreferences.getInstance();
        // A later page only appends members; departments, enterprise and total stay as page 0 set
        // them.
        if (status == 200 && page > 0) {
            members.addAll(((AllDepartments) answer).getMembers());
            view.updateListData(members);
        } else if (status == 200) {
            AllDepartments book = (AllDepartments) answer;
            companyBean = book.getCompany();
            contacts = book.getDepartments();
            members.clear();
            members.addAll(book.getMembers());
            total = book.getTotal();
            hasGroup = book.getGroup() != null;
            preferences.setEnterpriseId(userId, companyBean.getId());
            preferences.saveEnterpriseName(userId, companyBean.getName());
            view.showEntName(companyBean.getName());
            view.refreshListView();
            // addEnterprise is called only when the stored preferences do not already count the
            // user as in an enterprise, and deleteEnterpris below only when they do.
            if (!preferences.isUserEnterprise(userId)) {
                view.addEnterprise();
            }
            view.instertcontactDataToDb();
        } else if (status == 404) {
            companyBean = null;
            contacts = new ArrayList<>();
            members.clear();
            hasGroup = false;
            view.refreshListView();
            if (preferences.isUserEnterprise(userId)) {
                view.deleteEnterpris();
            }
        } else {
            // Any other status leaves the loaded data as it was and only reports the failure.
            view.instertContactDataTodbFailed();
        }
    }

    /** Hands the service's replies to the presenter on the main thread. */
    public static class MyselfHandler extends Handler {

        private final ContactPresenter presenter;

        public MyselfHandler(ContactPresenter presenter) {
            // Bound to the main looper, so every reply and every change it makes to the
            // presenter's state runs on the main thread.
            super(Looper.getMainLooper());
            this.presenter = presenter;
        }

        @Override
        public void handleMessage(Message msg) {
            presenter.onMessage(msg);
        }
    }
}
