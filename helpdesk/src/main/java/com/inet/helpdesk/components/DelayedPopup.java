package com.inet.helpdesk.components;

import com.inet.helpdesk.core.components.CompleteAction;

/**
 * A popup whose menu is shown delayed
 */
public interface DelayedPopup
{
    /**
     * Sets the action that is executed before the menu is shown.
     * @param action CompleteAction
     */
    void setBeforeShowMenuAction(CompleteAction action);
    
    /**
     * Executes the operations for showing the DelayedPopupMenu (or change the content on it)
     */
    void executeShowMenu();
}
