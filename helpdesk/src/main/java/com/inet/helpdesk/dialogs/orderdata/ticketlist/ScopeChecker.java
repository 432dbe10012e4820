package com.inet.helpdesk.dialogs.orderdata.ticketlist;

import com.inet.helpdesk.core.model.Classification;
import com.inet.helpdesk.core.model.Customer;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.dialogs.orderdata.model.PriorityModel;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.model.UsergroupModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration.OrderTreeNode;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Helper class to check ticket values against current tree configuration
 *
 */
public class ScopeChecker
{
    /**
     * Checks if the given ticket values are with the scope of the current tree configuration
     * 
     * @param ticketValues the ticket values
     * @param settings the settings
     * @return true if ticket fits to configuration
     */
    public static boolean isInListScope( TicketValues ticketValues, OrderOverviewDialogCoordinator settings )
    {
        // While the table is not showing, every ticket counts as in scope.
        if( settings.isTableShowing() )
        {
            // Tree structure 0 admits only statuses below 300, and 1 only 300 and above. Other
            // values do not filter by status.
            if( settings.getTreeStructure()==0 && ticketValues.getCurrentStatus()>=300 )
            {
                return false;
            }
            
            if( settings.getTreeStructure()==1 && ticketValues.getCurrentStatus()<300 )
            {
                return false;
            }
            
            // Each criterion below applies only when the selected path contains a node of that
            // kind. A result of -1 means there is no such node and no restriction.
            JTree tree = settings.getListDialog().getTree();
            if( !fitsToCurrentResource(tree, ticketValues.getCurrentResourceId()))
            {
                return false;
            }
            
            int priorityId = getCurrentPriority( tree );
            if( priorityId != -1 && priorityId != ticketValues.getCurrentPriority() )
            {
                return false;
            }
            
            int customerId = getCurrentCustomer( tree );
            if( customerId != -1 && customerId != ticketValues.getOwnerCustomerId() )
            {
                return false;
            }
            
            int classificationId = getCurrentClassification( tree );
            if( classificationId != -1 && classificationId != ticketValues.getCurrentClassification() )
            {
                return false;
            }
            
            int usergroupId = getCurrentUsergroup( tree );
            UserModel ticketOwner = ticketValues.getTicketOwner();
            // A ticket without an owner, or whose owner has no usergroup, passes the usergroup
            // filter.
            if( usergroupId != -1 && ticketOwner!=null && ticketOwner.getUsergroup()!=null && 
            		ticketOwner.getUsergroup().getGroupId()!= usergroupId )
            {
                return false;
            }
            
            int itilId = getCurrentItilType( tree );
            // A ticket without an ITIL type passes the ITIL filter.
            if( itilId != -1 && ticketValues.getItilType()!=null && itilId != ticketValues.getItilType().getItilId() )
            {
                return false;
            }
            
            String category = getCategory( tree, settings.getPrimaryLevelTyp(), settings.getSecondaryLevelTyp() );
            // The comparison ignores case. A ticket whose category is null fails whenever a
            // category node is selected.
            if( category != null && !category.equalsIgnoreCase( ticketValues.getTicketSpecificData().getCategory() ) )
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Get current selected resourceId
     *
     * @param tree the tree
     * @return the selected resource id, -1 if nothing is selected
     */
    public static int getCurrentResource( JTree tree )
    {
        TreePath tp = tree.getSelectionModel().getSelectionPath();

        if( tp != null )
        {
            Object[] nodes = tp.getPath();
            // The loop walks from the selected node up to index 1, so the root is never inspected
            // and the deepest match wins. For example, on the path root → A → B with both
            // resources, it returns B.
            for( int i = nodes.length - 1; i > 0; i-- )
            {
                // Every non-root node on the path must be a DefaultMutableTreeNode holding an
                // OrderTreeNode; otherwise the casts throw a ClassCastException.
                OrderTreeNode obj = (OrderTreeNode) ((DefaultMutableTreeNode) nodes[i]).getUserObject();
                if( obj.getKeyValue() instanceof ResourceModel )
                {
                    return ((ResourceModel) obj.getKeyValue()).getResourceId();
                }
            }
        }
        return -1;
    }

    /**
     * Return if the current selected tree node fits to the resourceId.
     * If a resource is selected, it or one of its child resources must match the searchedId.
     * Otherwise the parent of the selected node must not be a different resource. <br>
     * If nothing of the above it fits anyway
     *
     * @param tree the tree
     * @param searchedId
     *            the resource id
     * @return true if the resource fits to the selection
     */
    private static boolean fitsToCurrentResource( JTree tree, int searchedId )
    {
        TreePath tp = tree.getSelectionModel().getSelectionPath();

        if( tp != null )
        {
            Object[] nodes = tp.getPath();
            // No selection, or a path holding only the root, imposes no resource restriction.
            if( nodes.length > 1 )
            {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes[nodes.length - 1];
                OrderTreeNode obj = (OrderTreeNode) node.getUserObject();
                if( obj.getKeyValue() instanceof ResourceModel )
                {
                    if( ((ResourceModel) obj.getKeyValue()).getResourceId() == searchedId )
                    {
                        return true;
                    }
                    // now check if there is a child resource with the searched id
                    for( int i = 0; i < node.getChildCount(); i++ )
                    {
                        // Only direct children are checked; a matching grandchild resource does
                        // not count.
                        DefaultMutableTreeNode subNode = (DefaultMutableTreeNode) node.getChildAt( i );
                        OrderTreeNode subObj = (OrderTreeNode) subNode.getUserObject();
                        if( subObj.getKeyValue() instanceof ResourceModel )
                        {
                            if( ((ResourceModel) subObj.getKeyValue()).getResourceId() == searchedId )
                            {
                                return true;
                            }
                        }
                    }

                    // The selected resource and none of its direct children match, so the ticket
                    // is out of scope.
                    return false;
                }
                else
                {
                    // check if parent is resourceentry
                    node = (DefaultMutableTreeNode) node.getParent();
                    if( node == null )
                    {
                        return false;
                    }
                    obj = (OrderTreeNode) node.getUserObject();
                    // Only the immediate parent is inspected. A parent that is not a resource, or
                    // a matching one, lets the ticket through.
                    if( obj.getKeyValue() instanceof ResourceModel )
                    {
                        if( ((ResourceModel) obj.getKeyValue()).getResourceId() != searchedId )
                        {
                            return false;
                        }
                    }

                }
            }
        }
        // so return true if nothing restricts the resource
        return true;
    }

    /**
     * Get current classification of a tree
     *
     * @param tree the tree
     * @return classification id, -1 if nothing is selected
     */
    public static int getCurrentClassification( JTree tree )
    {
        TreePath tp = tree.getSelectionModel().getSelectionPath();

        if( tp != null )
        {
            Object[] nodes = tp.getPath();
            for( int i = nodes.length - 1; i > 0; i-- )
            {
                OrderTreeNode obj = (OrderTreeNode) ((DefaultMutableTreeNode) nodes[i]).getUserObject();
                if( obj.getKeyValue() instanceof Classification )
                {
                    return ((Classification) obj.getKeyValue()).getClassificationId();
                }
            }
        }
        return -1;
    }

    /**
     * Get current usergroup id
     *
     * @param tree the tree
     * @return the usergroup id if found, -1 if nothing is selected
     */
    public static int getCurrentUsergroup( JTree tree )
    {
        TreePath tp = tree.getSelectionModel().getSelectionPath();

        if( tp != null )
        {
            Object[] nodes = tp.getPath();
            for( int i = nodes.length - 1; i > 0; i-- )
            {
                OrderTreeNode obj = (OrderTreeNode) ((DefaultMutableTreeNode) nodes[i]).getUserObject();
                if( obj.getKeyValue() instanceof UsergroupModel )
                {
                    return ((UsergroupModel) obj.getKeyValue()).getGroupId();
                }
            }
        }
        return -1;
    }

    /**
     * Get current customer id from current selection of the tree;
     *
     * @param tree the tree
     * @return customer id, -1 if nothing is selected
     */
    public static int getCurrentCustomer( JTree tree )
    {
        TreePath tp = tree.getSelectionModel().getSelectionPath();

        if( tp != null )
        {
            Object[] nodes = tp.getPath();
            for( int i = nodes.length - 1; i > 0; i-- )
            {
                OrderTreeNode obj = (OrderTreeNode) ((DefaultMutableTreeNode) nodes[i]).getUserObject();
                if( obj.getKeyValue() instanceof Customer )
                {
                    return ((Customer) obj.getKeyValue()).getCustomerId();
                }
            }
        }
        return -1;
    }

    /**
     * Get current priority id from the current seleciton of the tree
     *
     * @param tree the tree
     * @return priority id, -1 if nothing is selected
     */
    public static int getCurrentPriority( JTree tree )
    {
        TreePath tp = tree.getSelectionModel().getSelectionPath();

        if( tp != null )
        {
            Object[] nodes = tp.getPath();
            for( int i = nodes.length - 1; i > 0; i-- )
            {
                OrderTreeNode obj = (OrderTreeNode) ((DefaultMutableTreeNode) nodes[i]).getUserObject();
                if( obj.getKeyValue() instanceof PriorityModel )
                {
                    return ((PriorityModel) obj.getKeyValue()).getPriorityId();
                }
            }
        }
        return -1;
    }

    /**
     * Get current itiltype from the tree
     *
     * @param tree the tree
     * @return itil id, -1 if nothing is selected
     */
    public static int getCurrentItilType( JTree tree )
    {
        TreePath tp = tree.getSelectionModel().getSelectionPath();

        if( tp != null )
        {
            Object[] nodes = tp.getPath();
            for( int i = nodes.length - 1; i > 0; i-- )
            {
                // The same upward walk as the other getters is used; the deepest ITIL node on the
                // path decides.
                OrderTreeNode obj = (OrderTreeNode) ((DefaultMutableTreeNode) nodes[i]).getUserObject();
                if( obj.getKeyValue() instanceof ItilModel )
                {
                    return ((ItilModel) obj.getKeyValue()).getItilId();
                }
            }
        }
        return -1;
    }

    /**
     * get the corresponding category from the current tree
     * @param tree the resource tree 
     * @param primaryType type of the first tree level, 4 for category
     * @param secundaryType type of the second tree level, 4 for category
     * @return the category, null if not found  
     */
    public static String getCategory( JTree tree, int primaryType, int secundaryType )
    {
        TreePath tp = tree.getSelectionModel().getSelectionPath();

        if( tp != null )
        {
            Object[] nodes = tp.getPath();
            // When primaryType is 4 and the path goes below the root, the secondary level is never
            // examined. For example, with types 4 and 4, only the depth-1 node is used.
            if( primaryType == 4 && nodes.length > 1 )
            {
                OrderTreeNode obj = (OrderTreeNode) ((DefaultMutableTreeNode) nodes[1]).getUserObject();
                // The depth-1 key value is converted with toString without a type check, unlike
                // the secondary level, which accepts only String key values.
                return obj.getKeyValue().toString();
            }
            else if( secundaryType == 4 && nodes.length > 2 )
            {
                OrderTreeNode obj = (OrderTreeNode) ((DefaultMutableTreeNode) nodes[2]).getUserObject();
                if( obj.getKeyValue() instanceof String )
                {
                    return obj.getKeyValue().toString();
                }
            }
        }
        return null;
    }
}
