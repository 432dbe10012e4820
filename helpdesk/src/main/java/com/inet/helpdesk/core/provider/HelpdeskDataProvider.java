package com.inet.helpdesk.core.provider;

import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.User;

import java.util.Comparator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Provides data of the helpdesk.
 * 
 *  
 */
public interface HelpdeskDataProvider {

    /**
     * Returns all actions.
     * @return the actions
     */
    @Deprecated
    List<ActionModel> getAllActions();

    /**
     * Returns the resources as tree nodes.
     * @return the root node of the resources
     */
    @Deprecated
    DefaultMutableTreeNode getResourcesNodes();

    /**
     * A String comparator, which can also consider Umlaute correctly.
     * @return a correct String comparator
     */
    Comparator<String> getStringComparator();

    /**
     * Returns a comparator for action ids.
     * @return a comparator for actions
     */
    @Deprecated
    Comparator<Integer> getActionComparator();

    /**
     * Returns the user with the given id.
     * @param userId the user id
     * @return the user
     */
    User getUser( int userId );
}
