package com.valvirex.android.rest.model.contact;

/**
 * The server's error body for an enterprise request; for 1009 (the name is taken) errorMsg holds
 * the existing enterprise's name.
 */
public class EnterpriseError {

    private int errorCode;

    private String errorMsg;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
