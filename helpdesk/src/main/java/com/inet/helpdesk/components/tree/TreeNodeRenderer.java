package com.inet.helpdesk.components.tree;

import com.inet.helpdesk.core.components.IconSupport;
import com.inet.helpdesk.plugin.LazyIcon;
import com.inet.looks.common.PlasticTreeCellRenderer;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This TreeNodeRenderer shows the icons provided by the user objects of the nodes
 */
public class TreeNodeRenderer extends PlasticTreeCellRenderer {

    /** prevents Warning */
    private static final long serialVersionUID = 1L;

    /** label used to measure the preferred width of a node */
    private JLabel lengthChecker = new JLabel();

    /**
     * Constructor
     */
    public TreeNodeRenderer() {
    }

    /**
     * returns a cell renderer component
     */
    public Component getTreeCellRendererComponent(
        JTree tree,
        Object value,
        boolean isSelected,
        boolean isExpanded,
        boolean isLeaf,
        int row,
        boolean hasFocus) {
            JLabel lab;
            // One renderer label is returned for every cell. The lock keeps its configuration and
            // the icon override together.
            synchronized (this) {
                lab       = (JLabel) super.getTreeCellRendererComponent(tree, value,
                        isSelected, isExpanded, isLeaf, row, hasFocus);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Object dao = node.getUserObject();
                if ( dao instanceof IconSupport ) {
                    final IconSupport tis = (IconSupport) dao;
                    // Expanded nodes use the expanded icon. A null icon keeps whatever the
                    // superclass set.
                    final Icon icon = isExpanded ? tis.getExpandedIcon() : tis.getIcon();
                    if ( icon != null ) {
                        lab.setIcon( icon );
                    }
                }
            }
        return lab;
    }

    /**
     * Gets the leaf icon
     * @return null
     */
    public Icon getLeafIcon() {
        return null;
    }

    /**
     * Gets the open icon
     * @return null
     */
    public Icon getOpenIcon() {
        return null;
    }

    /**
     * Gets the close icon
     * @return null
     */
    public Icon getClosedIcon() {
        return null;
    }

    /**
     * Widens the given bounds if the text of the node together with its lazy icon
     * needs more room than the bounds provide
     * @param bounds the bounds of the node, adjusted in place
     * @param nodeObject the tree node
     */
    public void checkBounds(Rectangle bounds, Object nodeObject) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodeObject;
        Object value = node.getUserObject();
        if (value instanceof IconSupport) {
            Icon imageIcon = ((IconSupport) value).getIcon();
            // Only lazy icons cause widening.
            if (imageIcon != null && imageIcon instanceof LazyIcon) {
                lengthChecker.setText(value.toString());
                lengthChecker.setIcon(imageIcon);
                // Bounds are only widened, never narrowed. Width 80 with a preferred width of 120
                // becomes 120.
                if (bounds.getWidth() < lengthChecker.getPreferredSize().width) {
                    bounds.width = lengthChecker.getPreferredSize().width;
                }
            }
        }
    }
}
