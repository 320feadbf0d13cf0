package com.valvirex.android.business.contact;

import com.valvirex.android.data.DepartmentsMumber;

import java.util.List;

/**
 * The contacts tab as its presenter drives it.
 */
public interface ContactInterface {

    /** The enterprise's name is known. */
    void showEntName(String entName);

    /** The address book (or the lack of one) is loaded: redraw all of it. */
    void refreshListView();

    /** More members, or their online state, are known: the members now, departments unchanged. */
    void updateListData(List<DepartmentsMumber> departmentsMumberList);

    /** The address book is loaded and kept. */
    void instertcontactDataToDb();

    /** The address book could not be loaded. */
    void instertContactDataTodbFailed();

    /** The server says the user joined an enterprise. */
    void addEnterprise();

    /** The server says the user left his enterprise. */
    void deleteEnterpris();
}
