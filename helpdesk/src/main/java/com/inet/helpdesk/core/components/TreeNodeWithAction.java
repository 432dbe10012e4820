package com.inet.helpdesk.core.components;

import java.util.List;

import javax.swing.Action;

/**
 * Interface to define that this node has an action for activation and actions inside the popup menu
 */
public interface TreeNodeWithAction {

    /**
     * The return action replaces the default action
     */
    public Action getActivatedAction();

    /**
     * Return a list of action to add at the tree popup when this node is selected
     * @return a list of actions
     */
    public List<Action> getPopupActions();
    
}
