package com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.junit.jupiter.api.Test;

/**
 * The desktop client's ticket tree: a node shows the caption that the tree builder gives it, with its count once.
 */
public class OrderTreeNodeRendererTest {

    @Test
    public void showsTheCountOnce() {
        OrderTreeNode open = new OrderTreeNode();
        open.setGroupName( "Open Requests" );
        open.setOrderCount( 5 );
        open.setNewOrderCount( 2 );
        DefaultMutableTreeNode root = new DefaultMutableTreeNode( open );
        DefaultTreeModel model = new DefaultTreeModel( root );
        OrderTreeBuilder.renameNodes( model, root );
        JLabel label = (JLabel)new OrderTreeNodeRenderer().getTreeCellRendererComponent( new JTree( model ), root, false, false, true, 0, false );
        assertEquals( "<html><body>Open Requests (5) <b>2</b></body></html>", label.getText() );
    }
}
