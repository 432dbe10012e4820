package com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.dialogs.orderdata.model.CustomerModel;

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

    /**
     * The tree by customer, with a request without customer (its key is ""): the customers are sorted by name all
     * the same, and the node without customer comes after them.
     */
    @Test
    public void sortsTheCustomersBesideTheNodeWithoutCustomer() {
        OrderTreeNode level = new OrderTreeNode();
        for( String name : new String[] { "Beta", null, "Alpha" } ) {
            OrderTreeNode node = new OrderTreeNode();
            if( name == null ) {
                node.setKeyValue( "" );
            } else {
                CustomerModel customer = new CustomerModel( name.length() );
                customer.setName( name );
                node.setKeyValue( customer );
            }
            level.addChild( node );
        }
        level.doSorting();
        List<String> names = new ArrayList<>();
        for( int i = 0; i < level.getChildCount(); i++ ) {
            Object key = level.getChildAt( i ).getKeyValue();
            names.add( key instanceof CustomerModel ? ((CustomerModel)key).getName() : key.toString() );
        }
        assertEquals( List.of( "Alpha", "Beta", "" ), names );
    }
}
