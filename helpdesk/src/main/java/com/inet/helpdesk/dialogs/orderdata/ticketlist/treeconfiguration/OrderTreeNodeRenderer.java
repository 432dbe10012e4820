package com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.looks.common.PlasticTreeCellRenderer;

/**
 * Shows a node of the ticket tree: its caption (which holds the count of its tickets) and its image; a node with new
 * tickets is shown in bold.
 */
public class OrderTreeNodeRenderer extends PlasticTreeCellRenderer {

    private static final long serialVersionUID = 1L;

    private HelpdeskConfigurationProvider imageProvider;

    /**
     * @param imageProvider the source of the nodes' images
     */
    public void setImageProvider( HelpdeskConfigurationProvider imageProvider ) {
        this.imageProvider = imageProvider;
    }

    @Override
    public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
                                                   boolean hasFocus ) {
        Component comp = super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus );
        Object userObject = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode)value).getUserObject() : value;
        if( userObject instanceof OrderTreeNode && comp instanceof JLabel ) {
            OrderTreeNode node = (OrderTreeNode)userObject;
            JLabel label = (JLabel)comp;
            label.setText( node.getNodeCaption() );
            label.setFont( tree.getFont().deriveFont( node.getNewOrderCount() > 0 ? Font.BOLD : Font.PLAIN ) );
            String imageName = node.getNodeImage();
            if( imageProvider != null && imageName != null && imageName.length() > 0 ) {
                label.setIcon( imageProvider.getImage( imageName ) );
            }
        }
        return comp;
    }
}
