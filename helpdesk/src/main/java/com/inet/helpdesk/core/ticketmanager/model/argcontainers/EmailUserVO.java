package com.inet.helpdesk.core.ticketmanager.model.argcontainers;

import javax.annotation.Nullable;

import com.inet.id.GUID;

/**
 * A sender or receiver of the email of a step: its user account, if one matches, its display name and its
 * email address.
 */
public class EmailUserVO
{
    private final GUID   accountID;

    private final String displayName;

    private final String emailAddress;

    /**
     * @param accountID the ID of the user account, null if no account matches
     * @param displayName the display name, can be null
     * @param emailAddress the email address
     */
    public EmailUserVO( @Nullable GUID accountID, @Nullable String displayName, String emailAddress )
    {
        this.accountID = accountID;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
    }

    /** @return the ID of the user account, null if no account matches */
    public @Nullable GUID getAccountID()
    {
        return accountID;
    }

    /** @return the display name, can be null */
    public @Nullable String getDisplayName()
    {
        return displayName;
    }

    /** @return the email address */
    public String getEmailAddress()
    {
        return emailAddress;
    }

    @Override
    public String toString()
    {
        return displayName == null ? emailAddress : displayName + " <" + emailAddress + ">";
    }
}
