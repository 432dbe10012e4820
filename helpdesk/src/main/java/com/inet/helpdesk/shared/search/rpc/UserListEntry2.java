package com.inet.helpdesk.shared.search.rpc;

import com.inet.annotations.JsonData;

/**
 * An entry of the result list of a user search, as the server sends it to the clients.
 */
@JsonData
public class UserListEntry2 extends UserListEntry {

    private static final long serialVersionUID = 1L;

    /**
     * @param idName the id of the user, or the tag, or null
     * @param userDisplayText the text that a field shows when the entry is chosen
     * @param firstLine the text of the first line of the list, may hold HTML
     * @param secondLine the text of the second line of the list, may hold HTML
     * @param entryType the kind of the entry
     */
    public UserListEntry2( String idName, String userDisplayText, String firstLine, String secondLine, UserListEntryType entryType ) {
        super( idName, userDisplayText, firstLine, secondLine, entryType );
    }

    /**
     * Only for deserialization.
     */
    protected UserListEntry2() {
    }
}
