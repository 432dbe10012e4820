package com.inet.helpdesk.dialogs.userselection;

import java.util.Collections;
import java.util.Enumeration;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.subdlgs.UserSelection;

/**
 * A leaf of the user selection trees: one user below a unit (customer or user group) or below the root.
 */
public class UserNode implements MutableTreeNode {

    private final UserModel user;
    private MutableTreeNode parent;
    private String displayText;

    /**
     * @param user the user this node shows
     */
    public UserNode( UserModel user ) {
        this.user = user;
    }

    /**
     * @return the user this node shows
     */
    public UserModel getUserObject() {
        return user;
    }

    /**
     * Sets the text that the tree shows for this node.
     * @param displayText the text, null for the user's name
     */
    public void setDisplayText( String displayText ) {
        this.displayText = displayText;
    }

    @Override
    public MutableTreeNode getParent() {
        return parent;
    }

    @Override
    public void setParent( MutableTreeNode newParent ) {
        parent = newParent;
    }

    @Override
    public TreeNode getChildAt( int childIndex ) {
        throw new ArrayIndexOutOfBoundsException( childIndex );
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public int getIndex( TreeNode node ) {
        return -1;
    }

    @Override
    public boolean getAllowsChildren() {
        return false;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public Enumeration<? extends TreeNode> children() {
        return Collections.emptyEnumeration();
    }

    @Override
    public void insert( MutableTreeNode child, int index ) {
        throw new UnsupportedOperationException( "A user has no children" );
    }

    @Override
    public void remove( int index ) {
        // a leaf: nothing to remove
    }

    @Override
    public void remove( MutableTreeNode node ) {
        // a leaf: nothing to remove
    }

    @Override
    public void setUserObject( Object object ) {
        throw new UnsupportedOperationException( "UserObject is final!" );
    }

    @Override
    public void removeFromParent() {
        if( parent != null ) {
            parent.remove( this );
        }
    }

    /**
     * @return the display text if one was set, else the user's name
     */
    @Override
    public String toString() {
        return displayText != null ? displayText : UserSelection.getDisplayText( user, UserSelection.DISPLAY_TYPE_USERNAME );
    }
}
