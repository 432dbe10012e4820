package com.inet.helpdesk.shared.search.rpc;

import java.io.Serializable;

import com.inet.annotations.JsonData;

/**
 * An entry of the result list of a user search: a user, a suggested search tag, or a line that tells the state of
 * the search.
 */
@JsonData
public class UserListEntry implements Serializable {

    /**
     * The kinds of entries of the result list.
     */
    public enum UserListEntryType {
        /** a user */
        User,
        /** a suggested search tag */
        Tag,
        /** the line to create a new user */
        AddNew,
        /** the line to use the entered text as it is */
        CustomEntry,
        /** the line that tells that nothing was found */
        NoResults,
        /** a line of information, e.g. that the search runs */
        Information
    }

    private static final long serialVersionUID = 1L;

    private String            idName;

    private String            name;

    private String            displayText;

    private String            detailDisplayText;

    private UserListEntryType entryType;

    /**
     * @param idName the id of the user, or the tag, or null
     * @param name the name of the user
     * @param displayText the text of the first line, may hold HTML
     * @param detailDisplayText the text of the second line, may hold HTML
     * @param entryType the kind of the entry
     */
    public UserListEntry( String idName, String name, String displayText, String detailDisplayText, UserListEntryType entryType ) {
        this.idName = idName;
        this.name = name;
        this.displayText = displayText;
        this.detailDisplayText = detailDisplayText;
        this.entryType = entryType;
    }

    /**
     * Only for deserialization.
     */
    protected UserListEntry() {
    }

    /** @return the id of the user, or the tag, or null */
    public String getIdName() {
        return idName;
    }

    /** @return the name of the user */
    public String getName() {
        return name;
    }

    /** @return the text of the first line */
    public String getDisplayText() {
        return displayText;
    }

    /** @param displayText the text of the first line */
    public void setDisplayText( String displayText ) {
        this.displayText = displayText;
    }

    /** @return the text of the second line */
    public String getDetailDisplayText() {
        return detailDisplayText;
    }

    /** @return the kind of the entry */
    public UserListEntryType getEntryType() {
        return entryType;
    }

    @Override
    public String toString() {
        return displayText;
    }
}
