package com.valvirex.android.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of the user's enterprise address book: the enterprise, its departments (first page
 * only), members, how many members there are in all and the user's own department.
 */
public class AllDepartments {

    /** A department of the enterprise. */
    public static class DepartmentsBean implements Serializable {

        private static final long serialVersionUID = 1L;

        private String id;

        private String name;

        private int memberCount;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getMemberCount() {
            return memberCount;
        }
    }

    /** The enterprise: its id and name. */
    public static class CompanyBean {

        private String id;

        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    private CompanyBean company;

    private List<DepartmentsBean> departments;

    private List<DepartmentsMumber> members;

    private int total;

    /** The user's own department; null when he is in none. */
    private DepartmentsBean group;

    public CompanyBean getCompany() {
        return company;
    }

    public List<DepartmentsBean> getDepartments() {
        return departments == null ? new ArrayList<>() : departments;
    }

    public List<DepartmentsMumber> getMembers() {
        return members == null ? new ArrayList<>() : members;
    }

    public int getTotal() {
        return total;
    }

    public DepartmentsBean getGroup() {
        return group;
    }
}
