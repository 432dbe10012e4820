package com.inet.helpdesk.shared.model.user;

/**
 * A user of the help desk as a value of a ticket, e.g. its owner.
 */
public interface HelpDeskUser {

    /**
     * @return the login name of the user
     */
    String getUsername();

    /**
     * @return the name that is shown for the user
     */
    String getDisplayName();
}
