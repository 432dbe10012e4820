package com.inet.helpdesk.dialogs.userselection;

import com.inet.helpdesk.core.model.Customer;

import java.util.Enumeration;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * This should not be done - we need a root node in order to set up the unit/node structure in the first place.
 * This root node can contain either n nodes which represent one unit, or n users which are not grouped on any level. This
 * is a complete design bug in my opinion.
 */
public class UserSelectionRootNode implements MutableTreeNode {

    private UserNode[] allUsers;
    private UnitNode[] units;
    private UserNodeComparator comparator;
    private boolean emailAddressSelectin = false;


    /**
     * The structure type given at creation.
     */
    private int strukturTyp;



    /**
     *
     * @param allUsers
     * @param units
     * @param typ this is an integer representing the structure type
     */
    public UserSelectionRootNode(UserNode[] allUsers, UnitNode[] units, int typ) {
        // Exactly one of allUsers and units must be non-null, otherwise this throws. That choice
        // fixes, for the node's whole life, which array backs the child methods.
        if ((allUsers==null && units ==null) || (allUsers!=null && units !=null)) {
            throw new UnsupportedOperationException("Undefined Condition!");
        } else {
            strukturTyp  = typ;
            this.allUsers  = allUsers;
            this.units  = units;
            if (allUsers!=null) {
                for (int i= 0; i < allUsers.length; i++) {
                    // Children are parented to this root so that walking up from a user or unit
                    // ends here.
                    allUsers[i].setParent(this);
                }
            } else {
                for (int i= 0; i < units.length; i++) {
                    units[i].setParent(this);
                }
            }
        }
    }

    /**
     * This returns the type given at construction, the same value as getStrukturType. It is not
     * derived from the units, unlike getTreeStructureType.
     */
    public int getStructureType() {
        return strukturTyp;
    }

    /**
     * @return 4 for customer units, 8 for other units, 0 if there are no units.
     */
    public int getTreeStructureType() {
        // units[0] is read only when units is non-empty; empty units give 8.
        return  (units!=null && units.length>0 && units[0] instanceof Customer) ? 4:(units !=null ? 8:0);
    }


    /*
     * (non-Javadoc)
     * @see javax.swing.tree.MutableTreeNode#insert(javax.swing.tree.MutableTreeNode, int)
     */
    public void insert(MutableTreeNode child, int index) {
        // dont manipulate this structure
    }


    /*
     * (non-Javadoc)
     * @see javax.swing.tree.MutableTreeNode#remove(int)
     */
    public void remove(int index) {
        // Only negative indexes, such as -1 from getIndex, are ignored. An index at or past the
        // end makes arraycopy throw.
        if (index>-1) {
            if (allUsers != null) {
                UserNode[] newChildren = new UserNode[ allUsers.length - 1 ];
                System.arraycopy( allUsers, 0, newChildren, 0, index );
                System.arraycopy( allUsers, index + 1, newChildren, index, allUsers.length - index - 1 );
                allUsers  = newChildren;
            } else {
                UnitNode[] newUnits = new UnitNode[ units.length - 1];
                System.arraycopy( units, 0, newUnits, 0, index );
                System.arraycopy( units, index + 1, newUnits, index, units.length - index - 1 );
                units  = newUnits;
            }
        }
    }


    /*
     * (non-Javadoc)
     * @see javax.swing.tree.MutableTreeNode#remove(javax.swing.tree.MutableTreeNode)
     */
    public void remove(MutableTreeNode node) {
        remove(getIndex(node));
    }


    /*
     * (non-Javadoc)
     * @see javax.swing.tree.MutableTreeNode#setUserObject(java.lang.Object)
     */
    public void setUserObject(Object object) {
        // no
    }


    /*
     * (non-Javadoc)
     * @see javax.swing.tree.MutableTreeNode#removeFromParent()
     */
    public void removeFromParent() {
        // no
    }


    /*
     * (non-Javadoc)
     * @see javax.swing.tree.MutableTreeNode#setParent(javax.swing.tree.MutableTreeNode)
     */
    public void setParent(MutableTreeNode newParent) {
        // no
    }


    /*
     * (non-Javadoc)
     * @see javax.swing.tree.TreeNode#getChildAt(int)
     */
    public TreeNode getChildAt(int childIndex) {
        // The backing array is whichever one was non-null at construction, and remove never swaps
        // it.
        return (allUsers != null) ? allUsers[childIndex]:units[childIndex];
    }


    /*
     * (non-Javadoc)
     * @see javax.swing.tree.TreeNode#getChildCount()
     */
    public int getChildCount() {
        return (allUsers != null) ? allUsers.length:units.length;
    }


    /*
     * (non-Javadoc)
     * @see javax.swing.tree.TreeNode#getParent()
     */
    public TreeNode getParent() {
        // The root never has a parent; setParent ignores its argument, so this stays null.
        return null;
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
     * @see javax.swing.tree.TreeNode#getIndex(javax.swing.tree.TreeNode)
     */
    public int getIndex(TreeNode node) {
        // Lookup is by identity, like UnitNode.getIndex.
        MutableTreeNode[] target = (allUsers != null) ? allUsers:units;
        for (int i= 0; i < target.length; i++) {
            if (target[i]==node) {
                return i;
            }
        }
        return -1;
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
     * @see javax.swing.tree.TreeNode#children()
     */
    public Enumeration<MutableTreeNode> children() {
        return null;
    }


    public UserNode[] getUsers() {
        return allUsers;
    }

    public UnitNode[] getUnits() {
        return units;
    }


    public int getStrukturType() {
        return strukturTyp;
    }


    public boolean isEmailAddressSelectin() {
        return emailAddressSelectin;
    }

    public void setEmailAddressSelectin(boolean emailAddressSelectin) {
        this.emailAddressSelectin  = emailAddressSelectin;
    }

    public UserNodeComparator getComparator() {
        return comparator;
    }

    public void setComparator(UserNodeComparator comparator) {
        this.comparator = comparator;
    }

}
