package com.inet.helpdesk.dialogs.userselection;

import com.inet.helpdesk.core.model.ModelObject;

import java.util.Enumeration;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Represents a one of two objects possible as parent in an ordermask.
 */
public class UnitNode implements Unit, Comparable<UnitNode>{

    /**
     * Informs us if we should expand this node when we populate the tree
     * for another time.
     */
    private boolean expandState = false;
    /**
     * This is the parent of this node.
     */
    private MutableTreeNode parent;
    /**
     * This is the actual object this node helps to present in the tree. It can
     * be either a company object or a usergroup object.
     */
    private final ModelObject userObject;
    /**
     * We can be represented by n user children - that is what this structure
     * is used for.
     */
    private UserNode[] children;

    /**
     * Creates a new unit.
     *
     * @param userObject The object this unit is related to. This should be
     * nonnull.
     */
    public UnitNode(ModelObject userObject) {
        this.userObject  = userObject;
    }

    public UserNode[] getChildren() {
        return children;
    }

    public void setChildren(UserNode[] children) {
        this.children = children;
        // Each user is re-parented to this unit so that getParent on a user leads back here. A
        // null array throws at this loop, and the previous children keep their old parent.
        for (UserNode user2 : children) {
            user2.setParent(this);
        }
    }


    /*
     * (non-Javadoc)
     * @see javax.swing.tree.TreeNode#getChildAt(int)
     */
    public UserNode getChildAt(int childIndex) {
        // The only bounds check is the array's own: an index outside 0..length-1 throws
        // ArrayIndexOutOfBoundsException.
        return children[childIndex];
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.tree.TreeNode#getChildCount()
     */
    public int getChildCount() {
        // Until setChildren has been called, children is null, so the tree must not query counts
        // before then.
        return children.length;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.tree.TreeNode#getParent()
     */
    public MutableTreeNode getParent() {
        return parent;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.tree.TreeNode#getAllowsChildren()
     */
    public boolean getAllowsChildren() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.tree.TreeNode#isLeaf()
     */
    public boolean isLeaf() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.tree.TreeNode#children()
     */
    public Enumeration<UserNode> children() {
        // The enumeration reads the children field on every call, so a remove or setChildren
        // during iteration changes what it yields.
        return new Enumeration<UserNode>() {
            private int count=0;
            public boolean hasMoreElements() {
                return count  < children.length;
            }
            public UserNode nextElement() {
                return children[count++];
            }
        };
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.tree.MutableTreeNode#remove(int)
     */
    public void remove(int index) {
        // Out-of-range indexes are ignored silently, including the -1 that getIndex returns for an
        // unknown node. The removed user keeps its parent reference. For example, removing index 1
        // from [a, b, c] copies a, then c, giving [a, c].
        if (index>-1 && index<children.length) {
            UserNode[] newChildren = new UserNode[children.length-1];
            System.arraycopy(children, 0, newChildren, 0, index);
            System.arraycopy(children, index+1, newChildren, index, children.length-index-1);
            children = newChildren;
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.tree.MutableTreeNode#setUserObject(java.lang.Object)
     */
    public void setUserObject(Object object) {
        throw new UnsupportedOperationException("UserObject is final!");
    }

    /**
     * @return the object this unit is related to.
     */
    public ModelObject getUserObject() {
        return userObject;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.tree.MutableTreeNode#removeFromParent()
     */
    public void removeFromParent() {
        // we cannot be removed from parent, another node has control over our existence...
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.tree.MutableTreeNode#setParent(javax.swing.tree.MutableTreeNode)
     */
    public void setParent(MutableTreeNode newParent) {
        parent = newParent;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.tree.MutableTreeNode#insert(javax.swing.tree.MutableTreeNode, int)
     */
    public void insert(MutableTreeNode child, int index) {
        throw new UnsupportedOperationException("User nodes only");
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.tree.MutableTreeNode#remove(javax.swing.tree.MutableTreeNode)
     */
    public void remove(MutableTreeNode node) {
        // Lookup is by identity, so a different instance with the same user is not removed.
        remove(getIndex(node));
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.tree.TreeNode#getIndex(javax.swing.tree.TreeNode)
     * Compares by identity.
     */
    public int getIndex(TreeNode node) {
        for (int i= 0; i < children.length; i++) {
            if (children[i]==node) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return whether this node should be expanded.
     */
    public boolean isExpanded() {
        return expandState;
    }

    /**
     * @param expandState whether this node should be expanded.
     */
    public void setExpanded(boolean expandState) {
        this.expandState  = expandState;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return userObject.getName();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(UnitNode o) {
        String name = toString();
        String otherName = o.toString();

        // A null name on this node sorts before the other, and a null name only on the other sorts
        // after it. Plain String.compareTo orders by char value, not by a collator.
        return (name!=null && otherName!=null) ? name.compareTo(otherName):(name==null ? -1:1);
    }

}
