package com.inet.helpdesk.db;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Calculator to determine the amount of rows which should be visible based on
 * the model.
 *
 */
public class RowDisplayCalculator
{

    private static final int MIN_ROW_COUNT = 2;

    private int rowCount = MIN_ROW_COUNT;

    /**
     * Create the instance
     *
     * @param fvp the provider to calculate the rows
     */
    protected RowDisplayCalculator(FieldValueProvider fvp)
    {
        // Without a tree, the valid item count is used even when it is below MIN_ROW_COUNT. With a
        // tree, child i needs its child count plus i rows. Example: children with 0, 4 and 1
        // sub-nodes give max(2, 0, 5, 3) = 5. An empty root keeps 2.
        DefaultMutableTreeNode rootNode = fvp.getTreeRoot();
        if (rootNode == null)
        {
            rowCount = fvp.getCountOfValidItems();
        }
        else if (rootNode.getChildCount() > 0)
        {
            for (int i = 0; i < rootNode.getChildCount(); i++)
            {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode)rootNode.getChildAt(i);
                rowCount = Math.max(child.getChildCount() + i, rowCount);
            }

            if (rowCount < rootNode.getChildCount())
            {
                rowCount = rootNode.getChildCount();
            }
        }

    }

    /**
     * get the row count
     *
     * @return the row count
     */
    protected int getRowDisplayCount()
    {
        return rowCount;
    }

}
