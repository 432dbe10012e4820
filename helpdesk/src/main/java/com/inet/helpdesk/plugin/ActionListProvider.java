package com.inet.helpdesk.plugin;

import java.util.List;

import javax.swing.Action;

/**
 * Provider for actions.
 */
public interface ActionListProvider {

    /**
     * Return a list of actions. Do not return null! The list is added as menu items implementation.
     * 
     * @return the list of actions
     */
    public List<Action> getActions();
}
