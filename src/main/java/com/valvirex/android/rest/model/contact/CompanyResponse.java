package com.valvirex.android.rest.model.contact;

/**
 * One enterprise found by a name search.
 */
public class CompanyResponse {

    private String id;

    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
