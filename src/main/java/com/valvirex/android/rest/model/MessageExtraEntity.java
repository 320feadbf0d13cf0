package com.valvirex.android.rest.model;

/**
 * The extra of a join-request news item: the enterprise, the applicant's phone and the request's
 * status (0 pending, 1 passed, 2 rejected, 3 no longer valid).
 */
public class MessageExtraEntity {

    private String enterpriseId;

    private String userPhone;

    private int status;

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
