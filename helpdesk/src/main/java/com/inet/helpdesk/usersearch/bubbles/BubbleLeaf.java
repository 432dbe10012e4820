package com.inet.helpdesk.usersearch.bubbles;

/**
 * A bubble class that is placed inside the {@link UserSearchComponent}. It represents a single user.
 */
@SuppressWarnings("serial")
public class BubbleLeaf extends Bubble {

    private static final long serialVersionUID = 2427762102469213288L;

    private UserIdent user;

    /**
     * Initiates a user bubble with the display text and tool tip of a specific {@link UserIdent}
     *
     * @param user a user initiated via UserSearch
     */
    public BubbleLeaf(UserIdent user) {
        // The display text is read before the field is assigned; the tooltip is fixed at
        // construction.
        super(user.getDisplayText());
        this.user = user;
        setToolTipText(user.getToolTipText());
    }

    /**
     * 
     * @return a UserIdent object
     */
    public UserIdent getUser() {
        return user;
    }
}
