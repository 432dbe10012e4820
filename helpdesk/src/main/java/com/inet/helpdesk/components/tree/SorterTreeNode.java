package com.inet.helpdesk.components.tree;

import com.inet.helpdesk.db.DataObject;

import inet.HelpDeskClient;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * An special TreeNode for sorting and parsing objects
 */
public class SorterTreeNode extends DefaultMutableTreeNode {

    /** prevents warning */
    private static final long serialVersionUID = 1L;

    /** sorting identificator ascending */
    private static final int ASC_SORT = 1;

    /** sorting identificator descending */
    private static final int DESC_SORT = 2;

    /** sorting identificator if nodes are not sorted */
    private static final int UNSORTED = 3;

    /** the comparator used to sort the children nodes */
    private Comparator<Object> internalComparator = HelpDeskClient.LEXICAL_COMPARATOR;

    /** the referenced data object */
    private DataObject dao;

    /**
     * Constructor
     * @param userObject
     */
    public SorterTreeNode(Object userObject) {
        super(userObject);
    }

    /**
     * Constructor for a node referencing a data object
     * @param userObject
     * @param defaultSort whether the node allows children
     */
    public SorterTreeNode(DataObject userObject, boolean defaultSort) {
        // The second argument is DefaultMutableTreeNode's allowsChildren.
        super(userObject, defaultSort);
        dao = userObject;
    }

    /**
     * Gets the data object of this node
     * @return - a DataObject of this node
     */
    public DataObject getDataObject() {
        return dao;
    }

    /**
     * Sorts all children of this node recursive
     * @param sortAsc when 'true' this nodes may sortet ascending else it sorted descending
     */
    public void sortChildren(boolean sortAsc) {
        // A node without children may have a null children vector. Returning early keeps the code
        // below from touching it.
        if (getChildCount() == 0) {
            return;
        }
        if (getChildCount() > 1) {
            int check = checkSorting();
            // Children already in the opposite order are reversed without comparisons. A result of
            // 0 (all equal) keeps the order.
            if ((check == ASC_SORT && !sortAsc) || (check == DESC_SORT && sortAsc)) {
                Vector<TreeNode> vec = new Vector<TreeNode>(children.size());
                // The same child nodes go into a new vector, so their parent links stay valid.
                for (int i =  children.size() - 1; i >= 0; i--) {
                    vec.addElement( children.elementAt(i));
                }
                children = vec;
            } else if (check == UNSORTED) {
                TreeNode[] toSort = new TreeNode[children.size()];
                for (int i = 0; i < children.size(); i++) {
                    toSort[i] = children.elementAt(i);
                }
                // Arrays.sort with a comparator is stable, so equal nodes keep their relative
                // order.
                Arrays.sort(toSort, internalComparator);
                for (int i = 0; i < toSort.length; i++) {
                    children.setElementAt(toSort[i], i);
                }
            }
        }
        // Recursion runs whether or not this level was reordered. Children that are not
        // SorterTreeNode, and their subtrees, are skipped.
        for (int i =  0; i < children.size(); i++) {
            Object obj = children.elementAt(i);
            if (obj instanceof SorterTreeNode) {
                ((SorterTreeNode) obj).sortChildren(sortAsc);
            }
        }
    }

    /**
     * Internal method
     * Checks if children are sorted
     * @return a int value than can be:
     * 0 (all equal), ASC_SORT, DESC_SORT, UNSORTED
     */
    private int checkSorting() {
        int compare = 0;
        // The comparator receives the child nodes themselves. Pair results -1, 0, -1 give
        // ASC_SORT; -1, +1 give UNSORTED; all 0 give 0. Leading equal pairs do not fix the
        // direction.
        for (int i = 0; i < children.size() - 1; i++) {
            int result = internalComparator.compare(
                children.elementAt(i),
                children.elementAt(i + 1));
            if (compare == 0) {
                if (result != 0) {
                    compare = (result > 0) ? DESC_SORT : ASC_SORT;
                }
            } else {
                if (result > 0 && compare == ASC_SORT) {
                    return UNSORTED;
                } else if (result < 0 && compare == DESC_SORT) {
                    return UNSORTED;
                }
            }
        }
        return compare;
    }

    /**
     * Sets an internal comparator
     * @param internalComparator
     */
    public void setInternalComparator(Comparator<Object> internalComparator) {
        this.internalComparator = internalComparator;
    }
}
