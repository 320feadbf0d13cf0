package com.valvirex.android.data;

/**
 * How many enterprise-name searches the service has sent since the search limit was last lifted.
 * Beyond SEARCH_LIMIT the service stops searching and marks the user limited; the create screen
 * lifts the limit 12 hours after the search window began.
 */
public final class EnterpriseSearchState {

    public static final int SEARCH_LIMIT = 10;

    private static final EnterpriseSearchState INSTANCE = new EnterpriseSearchState();

    public int searchCount;

    private EnterpriseSearchState() {
    }

    public static EnterpriseSearchState getInstance() {
        return INSTANCE;
    }
}
