/*
 * Shows an enterprise address book in one list: every department row comes first, then every
 * member row, both drawn with the platform's two-line item layout. A position below the department
 * count is a department; any other position p is member p minus that count, the rule that
 * getItemViewType, getItem and getView all share. setData replaces the rows and redraws the list.
 */
package com.valvirex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvirex.android.R;
import com.valvirex.android.data.AllDepartments;
import com.valvirex.android.data.DepartmentsMumber;

import java.util.ArrayList;
import java.util.List;

/**
 * The address book: departments (view type 0) then members (view type 1) with their online state.
 */
public class ContactAdapter extends BaseAdapter {

    private final Context context;

    private final List<AllDepartments.DepartmentsBean> departments = new ArrayList<>();

    private final List<DepartmentsMumber> members = new ArrayList<>();

    public ContactAdapter(Context context) {
        this.context = context;
    }

    /** New rows; null departments keep the ones shown. */
    public void setData(List<AllDepartments.DepartmentsBean> departmentList, List<DepartmentsMumber> memberList) {
        // A null department list leaves the shown departments in place, but a null member list
        // empties the members, so members can be replaced alone.
        if (departmentList != null) {
            // The rows are copied, so later changes to the caller's lists do not reach the adapter
            // until setData is called again.
            List<AllDepartments.DepartmentsBean> copy = new ArrayList<>(departmentList);
            departments.clear();
            departments.addAll(copy);
        }
        List<DepartmentsMumber> copy = memberList == null ? new ArrayList<>() : new ArrayList<>(memberList);
        members.clear();
        members.addAll(copy);
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 departments and 5 members, positions 0 to 2 are type 0 and positions 3 to 7 are
        // type 1.
        return position < departments.size() ? 0 : 1;
    }

    @Override
    public int getCount() {
        return departments.size() + members.size();
    }

    @Override
    public Object getItem(int position) {
        return position < departments.size() ? departments.get(position) : members.get(position - departments.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused for either type, since both types use the same layout and every
        // bind sets both texts.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        TextView title = (TextView) row.findViewById(android.R.id.text1);
        TextView detail = (TextView) row.findViewById(android.R.id.text2);
        if (getItemViewType(position) == 0) {
            AllDepartments.DepartmentsBean department = departments.get(position);
            title.setText(department.getName());
            detail.setText(context.getString(R.string.contact_department_members, department.getMemberCount()));
        } else {
            DepartmentsMumber member = members.get(position - departments.size());
            title.setText(member.getName());
            // The member's phone number is formatted into the online or the offline string.
            detail.setText(context.getString(member.isOnline() ? R.string.contact_member_online : R.string.contact_member_offline,
                    member.getCellPhone()));
        }
        return row;
    }
}
