package com.valvirex.android.rest.model;

/**
 * Binds an e-mail address to the account of the given cell phone.
 */
public class BindEmailParam {

    private final String cellPhone;

    private final String email;

    public BindEmailParam(String cellPhone, String email) {
        this.cellPhone = cellPhone;
        this.email = email;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public String getEmail() {
        return email;
    }
}
