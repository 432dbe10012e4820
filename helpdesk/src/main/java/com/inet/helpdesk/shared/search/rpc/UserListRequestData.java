package com.inet.helpdesk.shared.search.rpc;

import java.io.Serializable;
import java.util.List;

import com.inet.annotations.JsonData;

/**
 * A user search of the desktop client ("usersearch").
 */
@JsonData
public class UserListRequestData implements Serializable {

    private static final long             serialVersionUID = 1L;

    private String                        request;

    private int                           maxResults;

    private List<UserListFilterCondition> boostingConditions;

    private boolean                       multiSelection;

    /**
     * @param request the words searched for
     * @param maxResults the maximum count of entries
     * @param boostingConditions the conditions that rank users first, or null
     * @param multiSelection whether several users can be chosen, e.g. recipients, which need an e-mail address
     */
    public UserListRequestData( String request, int maxResults, List<UserListFilterCondition> boostingConditions, boolean multiSelection ) {
        this.request = request;
        this.maxResults = maxResults;
        this.boostingConditions = boostingConditions;
        this.multiSelection = multiSelection;
    }

    /**
     * Only for deserialization.
     */
    protected UserListRequestData() {
    }

    /** @return the words searched for */
    public String getRequest() {
        return request;
    }

    /** @return the maximum count of entries */
    public int getMaxResults() {
        return maxResults;
    }

    /** @return the conditions that rank users first, or null */
    public List<UserListFilterCondition> getBoostingConditions() {
        return boostingConditions;
    }

    /** @return whether several users can be chosen */
    public boolean isMultiSelection() {
        return multiSelection;
    }
}
