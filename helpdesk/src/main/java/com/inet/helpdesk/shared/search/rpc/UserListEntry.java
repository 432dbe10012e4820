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
        User( 0 ),
        /** a suggested search tag */
        Tag( -1 ),
        /** the line to create a new user */
        AddNew( -2 ),
        /** the line to use the entered text as it is */
        CustomEntry( -3 ),
        /** the line that tells that nothing was found */
        NoResults( -4 ),
        /** a line of information, e.g. that the search runs */
        Information( -5 );

        private final int typeId;

        UserListEntryType( int typeId ) {
            this.typeId = typeId;
        }

        /**
         * @return the id of the kind; an entry that is no user carries it as its id
         */
        public int getTypeId() {
            return typeId;
        }
    }

    private static final long serialVersionUID = 1L;

    private String            idName;

    private String            userDisplayText;

    private String            firstLine;

    private String            secondLine;

    private UserListEntryType entryType;

    private String            toolTipText;

    /**
     * @param idName the id of the user or the tag; null gives an entry that is no user the id of its kind
     * @param userDisplayText the text that a field shows when the entry is chosen, e.g. the name of the user
     * @param firstLine the text of the first line of the list, may hold HTML
     * @param secondLine the text of the second line of the list, may hold HTML
     * @param entryType the kind of the entry
     */
    public UserListEntry( String idName, String userDisplayText, String firstLine, String secondLine, UserListEntryType entryType ) {
        this.idName = idName == null && entryType != null && entryType != UserListEntryType.User ? String.valueOf( entryType.getTypeId() ) : idName;
        this.userDisplayText = userDisplayText;
        this.firstLine = firstLine;
        this.secondLine = secondLine;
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

    /** @return the text that a field shows when the entry is chosen */
    public String getUserDisplayText() {
        return userDisplayText;
    }

    /** @return the text of the first line of the list */
    public String getFirstLine() {
        return firstLine;
    }

    /** @return the text of the second line of the list */
    public String getSecondLine() {
        return secondLine;
    }

    /** @return the kind of the entry */
    public UserListEntryType getEntryType() {
        return entryType;
    }

    /** @return the tooltip of the entry, or null */
    public String getToolTipText() {
        return toolTipText;
    }

    /** @param toolTipText the tooltip of the entry */
    public void setToolTipText( String toolTipText ) {
        this.toolTipText = toolTipText;
    }

    @Override
    public String toString() {
        return userDisplayText;
    }
}
