package com.inet.helpdesk.dialogs.userselection;

import java.util.Enumeration;

import javax.swing.tree.MutableTreeNode;

/**
 * A new name for an tree element in (really) ugly code.
 */
public interface Unit extends MutableTreeNode{

    /**
     * @return an enumeration of all users.
     */
    public Enumeration<UserNode> children();
    /**
     * @param childIndex
     * @return the child at position childIndex.
     */
    UserNode getChildAt(int childIndex);

}
