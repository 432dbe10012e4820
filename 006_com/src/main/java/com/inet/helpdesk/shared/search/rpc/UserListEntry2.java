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
     * @param name the name of the user
     * @param displayText the text of the first line, may hold HTML
     * @param detailDisplayText the text of the second line, may hold HTML
     * @param entryType the kind of the entry
     */
    public UserListEntry2( String idName, String name, String displayText, String detailDisplayText, UserListEntryType entryType ) {
        super( idName, name, displayText, detailDisplayText, entryType );
    }

    /**
     * Only for deserialization.
     */
    protected UserListEntry2() {
    }
}
