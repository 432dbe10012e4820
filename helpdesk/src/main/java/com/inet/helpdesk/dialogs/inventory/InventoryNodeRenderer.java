/*
 * Draws inventory tree nodes on top of TreeNodeRenderer, reading state from the Geraetebestand
 * dialog. Nodes that carry users show names without the domain, and nodes at the structure's
 * child-count level get "(n)" appended. The last hovered node gets the hover foreground, and in
 * the user view a cut node and its subtree are drawn faded.
 */
package com.inet.helpdesk.dialogs.inventory;

import com.inet.helpdesk.components.table.UsernameCellRenderer;
import com.inet.helpdesk.components.tree.TreeNodeRenderer;
import com.inet.helpdesk.dialogs.Geraetebestand;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Renderer for the nodes of the inventory tree.
 */
public class InventoryNodeRenderer extends TreeNodeRenderer
{
    private static final long serialVersionUID = 1L;

    private final Geraetebestand gerbestand;

    private static final Color HOVER_COLOR = new Color(255, 0, 255);

    public InventoryNodeRenderer(Geraetebestand gerbestand)
    {
        this.gerbestand = gerbestand;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean isExpanded, boolean isLeaf, int row, boolean hasFocus)
    {
        JLabel lab = (JLabel)super.getTreeCellRendererComponent(tree, value, isSelected, isExpanded, isLeaf, row, hasFocus);
        if (value != null)
        {
            DefaultMutableTreeNode valueNode = (DefaultMutableTreeNode)value;
            Object obj = valueNode.getUserObject();
            // Org objects of type 0 and device objects of type 1 show the user name without its
            // domain.
            if (obj instanceof OrgObject && ((OrgObject)obj).getType() == 0)
            {
                lab.setText(UsernameCellRenderer.getUserNameWithOutDomain(obj));
            }
            else if (obj instanceof DeviceObject && ((DeviceObject)obj).getType() == 1)
            {
                lab.setText(UsernameCellRenderer.getUserNameWithOutDomain(obj));
            }
            // The level comes from the active tree structure, e.g. in the device view a level 2
            // designation "Laser" with three children reads "Laser (3)".
            if (valueNode.getLevel() == gerbestand.getTreeStructur().getLevelForChildCountValue())
            {
                //append the child count
                lab.setText(lab.getText() + " (" + valueNode.getChildCount() + ")");
            }
            if (value.equals(gerbestand.getLastHoveredNode()))
            {
                setForeground(HOVER_COLOR);
            }

            // isNodeAncestor is also true for the cut node itself, so the cut node and every node
            // below it are faded, and only in the user view. The new label copies just the text
            // and icon, so any other settings on the original label do not carry over.
            if (gerbestand.getCuttedNode() != null && valueNode.isNodeAncestor(gerbestand.getCuttedNode()) && gerbestand.getTreeStructur() instanceof UserViewStructure)
            {
                lab = new OpaqueLabel(lab.getText(), lab.getIcon());
            }

        }

        return lab;
    }

    private static class OpaqueLabel extends JLabel
    {
        private static final long serialVersionUID = 1L;

        public OpaqueLabel(String text, Icon icon)
        {
            super(text, icon, SwingConstants.LEFT);
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            // A white fill with alpha 150 painted over the label makes it look faded.
            g.setColor(new Color(255, 255, 255, 150));
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }
}
