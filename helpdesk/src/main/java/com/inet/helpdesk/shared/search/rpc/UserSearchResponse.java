package com.inet.helpdesk.shared.search.rpc;

import java.io.Serializable;
import java.util.ArrayList;

import com.inet.annotations.JsonData;

/**
 * The result of a user search.
 */
@JsonData
public class UserSearchResponse implements Serializable {

    private static final long         serialVersionUID = 1L;

    private ArrayList<UserListEntry2> result;

    private boolean                   partialResult;

    /**
     * @param result the entries found
     * @param partialResult whether more entries were found than the result holds
     */
    public UserSearchResponse( ArrayList<UserListEntry2> result, boolean partialResult ) {
        this.result = result;
        this.partialResult = partialResult;
    }

    /**
     * Only for deserialization.
     */
    protected UserSearchResponse() {
    }

    /** @return the entries found */
    public ArrayList<UserListEntry2> getResult() {
        return result;
    }

    /**
     * @return the count of the entries that are users
     */
    public int calcNumberOfUserEntries() {
        int count = 0;
        if( result != null ) {
            for( UserListEntry2 entry : result ) {
                if( entry.getEntryType() == UserListEntry.UserListEntryType.User ) {
                    count++;
                }
            }
        }
        return count;
    }

    /** @return whether more entries were found than the result holds */
    public boolean isPartialResult() {
        return partialResult;
    }
}
