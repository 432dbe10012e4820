package com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration;

import com.inet.helpdesk.core.model.ImageDisplayables;
import com.inet.helpdesk.core.model.ModelObject;
import com.inet.helpdesk.dialogs.orderdata.model.ClassificationModel;
import com.inet.helpdesk.dialogs.orderdata.model.CustomerModel;
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.dialogs.orderdata.model.PriorityModel;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.model.UsergroupModel;
import com.inet.helpdesk.shared.rpc.QueryParameter;

import inet.HelpDeskClient;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * A CellNode of the OrderTree.
 */
public class OrderTreeNode implements Comparable<OrderTreeNode>
{

    /**
     * The node is not not changed.
     */
    public static final int UNCHANGED = 0;

    /**
     * The versions of the node was changed.
     */
    public static final int VERSION_CHANGED = 1;

    /**
     * The caption of the node or the orderCount of the node changed
     */
    public static final int VALUE_CHANGED = 2;

    /**
     * The structure changed, the childs are invalid.
     */
    public static final int STRUCTURE_CHANGED = 3;

    /**
     * The Collator of the actual locale.
     */
    private static Collator textCollator = HelpDeskClient.getCollator();

    /**
     * The name of an group node.
     */
    private String groupName;

    /**
     * The caption of the node.
     */
    private String nodeCaption;

    /**
     * The name of the image the caption of the node.
     */
    private String nodeImage;

    /**
     * The sql expression to display the orders contained by this group.
     */
    private QueryParameter[] nodeSql;

    /**
     * The count of orders referenced by the node.
     */
    private int allOrders = 0;

    /**
     * The count of new orders referenced by the node.
     */
    private int newOrders = 0;

    /**
     * The version of the group. First version is 0 and is increased with every changed. (increased with every add or
     * remove an offset). It is used because the offsets increase and decrease with any add and we have to update the
     * tree when a group changed and has a correct offset.
     */
    private int version = -1;

    /**
     * A flag to highlight the group.
     */
    private boolean highLight = false;

    /**
     * A flag to the specific workflow node.
     */
    private boolean workflowNode = false;

    /**
     * The value that is displayed by the group.
     */
    private Object keyValue;

    /**
     * The childs of the group.
     */
    private ArrayList<OrderTreeNode> childs;

    /**
     * The parent of the node.
     */
    private OrderTreeNode parent;

    /**
     * The expanded state of the node.
     */
    private boolean stateExpanded = false;

    /**
     * Is the value changed in the last replicate call.
     */
    private int valueChanged = UNCHANGED;

    /**
     * Default constructor.
     */
    protected OrderTreeNode()
    {

    }

    /**
     * Checks is the object matches the object to compare.
     * 
     * @param toCompare the node to compare.
     * @return <code>true</code>, when the object matches.
     */
    public boolean typeMatches( OrderTreeNode toCompare )
    {
        // Two nodes match when their query parameter arrays are equal element by element. A null
        // array matches only another null array. A null toCompare throws a NullPointerException.
        return this.nodeSql != null ? Arrays.equals( this.nodeSql, toCompare.nodeSql ) : toCompare.nodeSql == null;
    }

    /**
     * replicate the childNodes.
     * 
     * @param newValueDefiniton the other parent node.
     */
    public void replicate( OrderTreeNode newValueDefiniton )
    {
        // The query parameters and caption are always taken over, but they never raise the change
        // flag on their own.
        this.nodeSql = ( newValueDefiniton.nodeSql );
        this.nodeCaption = ( newValueDefiniton.nodeCaption );
        // The flag is reset on every call, so a STRUCTURE_CHANGED set earlier is lost unless
        // noticeStructureChanged is called again after replicating.
        this.valueChanged = UNCHANGED;
        // Null and empty group names count as equal, so a change from null to "" alone does not
        // mark the node as changed.
        String groupNameString = this.groupName == null ? "" : this.groupName;
        String newValueGroupNameString = newValueDefiniton.groupName == null ? "" : newValueDefiniton.groupName;
        if( this.allOrders != newValueDefiniton.allOrders || this.newOrders != newValueDefiniton.newOrders
            || !groupNameString.equals( newValueGroupNameString )// may be compare the text instead the
                                                                 // object.
            || this.highLight != newValueDefiniton.highLight )
        {
            this.valueChanged = VALUE_CHANGED;
            this.allOrders = newValueDefiniton.allOrders;
            this.newOrders = newValueDefiniton.newOrders;
            this.groupName = newValueDefiniton.groupName;
            this.highLight = newValueDefiniton.highLight;
        }
        if( this.version != newValueDefiniton.version )
        {
            // A value change wins over a version change. The version is still copied, but the flag
            // becomes VERSION_CHANGED only when nothing else differed.
            if( this.valueChanged == UNCHANGED )
            {
                this.valueChanged = VERSION_CHANGED;
            }
            this.version = newValueDefiniton.version;
        }
    }

    /**
     * Marks the structure of the node as changed.
     */
    public void noticeStructureChanged()
    {
        this.valueChanged = STRUCTURE_CHANGED;
    }

    /**
     * Get the changed flag.
     * 
     * @return the changed flag.
     * @see #UNCHANGED
     * @see #VALUE_CHANGED
     * @see #VERSION_CHANGED
     * @see #STRUCTURE_CHANGED
     */
    public int getChanged()
    {
        return this.valueChanged;
    }

    /**
     * Returns true if node expanded.
     * 
     * @return true if expanded.
     */
    public boolean isStateExpanded()
    {
        return stateExpanded;
    }

    /**
     * Expand or collapse the node.
     * 
     * @param stateExpanded the expanded state.
     */
    public void setStateExpanded( boolean stateExpanded )
    {
        this.stateExpanded = stateExpanded;
    }

    /**
     * Set the name of the caption of a groupNode.
     * 
     * @param groupName name of the group.
     */
    public void setGroupName( String groupName )
    {
        if( groupName == null )
        {
            this.groupName = "";
        }
        else
        {
            this.groupName = groupName;
        }
    }

    /**
     * Returns the name of the group which this is group representing.
     * 
     * @return the group name.
     */
    public String getGroupName()
    {
        // A ModelObject key overrides any name set through setGroupName. The field is overwritten,
        // so later replicate comparisons see the model name.
        if( keyValue instanceof ModelObject )
        {
            groupName = ( (ModelObject)keyValue ).getName();
        }
        return groupName;
    }

    /**
     * Return the sql to get all order from this or childnodes.
     * 
     * @return the sql, the filter
     */
    public QueryParameter[] getNodeSql()
    {
        return nodeSql;
    }

    /**
     * Set the sql of the node.
     * 
     * @param nodeSql the sql of the node.
     */
    public void setNodeSql( QueryParameter[] nodeSql )
    {
        this.nodeSql = nodeSql;
    }

    /**
     * Set the cpationn of the node.
     * 
     * @param nodeCaption the caption of the node to set.
     */
    public void setNodeCaption( String nodeCaption )
    {
        if( nodeCaption == null )
        {
            this.nodeCaption = "";
        }
        else
        {
            this.nodeCaption = nodeCaption;
        }
    }

    /**
     * get the caption of the node.
     * 
     * @return the caption of the node
     */
    public String getNodeCaption()
    {
        return nodeCaption;
    }

    /**
     * Gets the name of the image. This information is encoded into the key value for some nodes.
     * 
     * @return the name of the image.
     */
    protected String getNodeImage()
    {
        // An ImageDisplayables key takes precedence over any image set through setNodeImage.
        if( keyValue != null && keyValue instanceof ImageDisplayables )
        {
            return ( (ImageDisplayables)keyValue ).getImageName();
        }
        return nodeImage;
    }

    /**
     * Set the name of the image of the node.
     * 
     * @param nodeImage the name of the image to set.
     */
    protected void setNodeImage( String nodeImage )
    {
        this.nodeImage = nodeImage;
    }

    /**
     * Get the count of orders referenced by the node.
     * 
     * @return the count of orders.
     */
    public int getOrderCount()
    {
        return allOrders;
    }

    /**
     * Set the count of orders referenced by the node.
     * 
     * @param allOrders the count of orders to set.
     */
    protected void setOrderCount( int allOrders )
    {
        this.allOrders = allOrders;
    }

    /**
     * Get the count of new orders referenced by the node.
     * 
     * @return the count of new orders.
     */
    protected int getNewOrderCount()
    {
        return newOrders;
    }

    /**
     * Set the count of new orders referenced by the node.
     * 
     * @param newOrders the count of new orders to set.
     */
    protected void setNewOrderCount( int newOrders )
    {
        this.newOrders = newOrders;
    }

    /**
     * Get the version of the node. First version is 0 and is increased with every changed. (increased with every add or
     * remove an offset). It is used because the offsets increase and decrease with any add and we have to update the
     * tree when a group changed and has a correct offset.
     * 
     * @return the version
     */
    public int getVersion()
    {
        return version;
    }

    /**
     * set the version of the group.
     * 
     * @param version the version of the node.
     * @see #getVersion()
     */
    protected void setVersion( int version )
    {
        this.version = version;
    }

    /**
     * Should the node highlighted?
     * 
     * @return should the node be highlighted?
     */
    protected boolean isToHighLight()
    {
        return highLight;
    }

    /**
     * Set the flag to highlight the node.
     * 
     * @param highLight if the node shod be highlighted.
     */
    protected void setHighLight( boolean highLight )
    {
        this.highLight = highLight;
    }

    /**
     * Returns true when the node represents a workflow node.
     * 
     * @return <code>true</code> when the node is a workflow node.
     */
    public boolean isWorkflowNode()
    {
        return workflowNode;
    }

    /**
     * Sets the flag to workflow node.
     * 
     * @param workflowNode <code>true</code> when is a workflow node, <code>false</code> else.
     */
    protected void setWorkflowNode( boolean workflowNode )
    {
        this.workflowNode = workflowNode;
    }

    /**
     * Get the value that is displayed by the group.
     * 
     * @return the keyValue
     */
    public Object getKeyValue()
    {
        return keyValue;
    }

    /**
     * Sets the value that is displayed by the group.
     * 
     * @param keyValue the keyValue to set
     */
    public void setKeyValue( Object keyValue )
    {
        this.keyValue = keyValue;
    }

    /**
     * Gets the parent of the node. Only <code>null</code>, when there are no parent for the node.
     * 
     * @return the parent or <code>null</code>.
     */
    public OrderTreeNode getParent()
    {
        return parent;
    }

    /**
     * Returns the childNode at the index. <code>null</code> when the index is out of the bounds.
     * 
     * @param index the index of the child.
     * @return the child at the index, <code>null</code> when index is out of bounds.
     */
    public OrderTreeNode getChildAt( int index )
    {
        // An out-of-range index yields null instead of throwing. Because of this, removeChildAt
        // with a bad index removes nothing.
        if( childs == null || index < 0 || index >= childs.size() )
        {
            return null;
        }
        return childs.get( index );
    }

    /**
     * Returns the child count of this node.
     * 
     * @return the count of childs.
     */
    public int getChildCount()
    {
        return childs == null ? 0 : childs.size();
    }

    /**
     * Adds a child to the node.
     * 
     * @param child the child to add
     */
    public void addChild( OrderTreeNode child )
    {
        if( child == null )
        {
            return;
        }
        if( childs == null )
        {
            childs = new ArrayList<OrderTreeNode>();
        }
        // A node has at most one parent. If the child already belongs to this node, it is removed
        // and appended, so it moves to the last position.
        if( child.parent != null )
        {
            child.parent.removeChild( child );
        }
        child.parent = this;
        childs.add( child );
    }

    /**
     * Remove the child at index.
     * 
     * @param index the index of the child.
     */
    public void removeChildAt( int index )
    {
        removeChild( getChildAt( index ) );
    }

    /**
     * Insert the Child at the index.
     * 
     * @param newChild The new child Node.
     * @param index The index to insert the childNode.
     */
    public void insertChildAt( OrderTreeNode newChild, int index )
    {
        // This detaches newChild the same way addChild does. If newChild was already a child of
        // this node at a lower position, the index refers to the list after its removal. Unlike
        // addChild, a null child throws, and an index beyond the size throws
        // IndexOutOfBoundsException.
        if( newChild.parent != null )
        {
            newChild.parent.removeChild( newChild );
        }
        if( childs == null )
        {
            childs = new ArrayList<OrderTreeNode>();
        }
        newChild.parent = this;
        childs.add( index, newChild );
    }

    /**
     * Remove the child.
     * 
     * @param child the child.
     */
    protected void removeChild( OrderTreeNode child )
    {
        // The child is removed only when this node is its recorded parent. A child whose parent
        // reference was cleared stays in this list.
        if( childs == null || child == null || child.parent != this )
        {
            return;
        }
        childs.remove( child );
        child.parent = null;
    }

    /**
     * Removes the parent referenz of the node. This is needed to hold the view when we add a new groupNde later.
     * 
     */
    public void removeParentReferenz()
    {
        // This clears only the child's side of the link, and the former parent still lists this
        // node. A later addChild elsewhere therefore will not remove it from the former parent.
        this.parent = null;
    }

    /**
     * Sort the child of the node. When more as one child exists the childs are sorted
     */
    protected void doSorting()
    {
        // Sorting is depth-first: every subtree is sorted before the children of this node are
        // ordered.
        if( childs != null && childs.size() > 0 )
        {
            for( int i = 0; i < childs.size(); i++ )
            {
                childs.get( i ).doSorting();
            }
            if( childs.size() > 1 )
            {
                // Collections.sort is stable. Children that compareTo reports as equal, such as
                // two nodes with different model types, keep their insertion order.
                Collections.sort( childs );
            }
        }
    }

    /**
     * A compare method to order the childs. <br>
     * The nodes are ordered
     * <ol>
     * <li>workflow nodes last, among each other by their key value
     * <li>resources after the other non-workflow nodes, alphabetically
     * <li>priorities by descending priority id
     * <li>ITIL values by their own order
     * <li>customers, classifications, usergroups and strings alphabetically
     * </ol>
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo( OrderTreeNode other )
    {
        // Workflow nodes must carry an Integer key value, otherwise this throws a
        // ClassCastException. Workflow nodes sort after all other nodes.
        if( isWorkflowNode() && other.isWorkflowNode() )
        {
            return ( (Integer)this.keyValue ).compareTo( (Integer)other.keyValue );
        }
        else if( this.isWorkflowNode() )
        {
            return 1;
        }
        else if( other.isWorkflowNode() )
        {
            return -1;
        }
        // Resource nodes come after every other non-workflow node.
        if( keyValue instanceof ResourceModel && other.keyValue instanceof ResourceModel )
        {
            return textCollator.compare( ( (ResourceModel)keyValue ).getName(), ( (ResourceModel)other.keyValue ).getName() );
        }
        else if( other.keyValue instanceof ResourceModel )
        {
            return -1;
        }
        else if( keyValue instanceof ResourceModel )
        {
            return 1;
        }
        else if( keyValue instanceof PriorityModel && other.keyValue instanceof PriorityModel )
        {
            // Higher priority ids sort first. For ids 5 and 2 this gives 2 - 5 = -3, so 5 comes
            // first.
            return ( (PriorityModel)other.keyValue ).getPriorityId() - ( (PriorityModel)keyValue ).getPriorityId();
        }
        else if( keyValue instanceof ItilModel && other.keyValue instanceof ItilModel )
        {
            return ( (ItilModel)keyValue ).compareTo( (ItilModel)other.keyValue );
        }
        else if( keyValue instanceof CustomerModel && other.keyValue instanceof CustomerModel )
        {
            return innerStringCompare( ( (CustomerModel)keyValue ).getName(), ( (CustomerModel)other.keyValue ).getName() );
        }
        else if( keyValue instanceof ClassificationModel && other.keyValue instanceof ClassificationModel )
        {
            return innerStringCompare( ( (ClassificationModel)keyValue ).getName(),
                ( (ClassificationModel)other.keyValue ).getName() );
        }
        else if( keyValue instanceof UsergroupModel && other.keyValue instanceof UsergroupModel )
        {
            return innerStringCompare( ( (UsergroupModel)keyValue ).getName(), ( (UsergroupModel)other.keyValue )
                .getName() );
        }
        else if( keyValue instanceof String && other.keyValue instanceof String )
        {
            return innerStringCompare( keyValue.toString(), other.keyValue.toString() );
        }
        // Keys of differing types are ordered by their type. Keys of types not listed above compare
        // as equal. Their order is then left to the stable sort.
        return typeRank( keyValue ) - typeRank( other.keyValue );
    }

    /**
     * Returns the sort rank of the type of the given key, in the order of the checks in compareTo.
     */
    private static int typeRank( Object key )
    {
        if( key instanceof PriorityModel )
        {
            return 0;
        }
        else if( key instanceof ItilModel )
        {
            return 1;
        }
        else if( key instanceof CustomerModel )
        {
            return 2;
        }
        else if( key instanceof ClassificationModel )
        {
            return 3;
        }
        else if( key instanceof UsergroupModel )
        {
            return 4;
        }
        else if( key instanceof String )
        {
            return 5;
        }
        return 6;
    }

    /**
     * An compare for <code>String</code>-objects. Prevent the <code>NullPointerException</code>.
     * 
     * @param value the first string to compare.
     * @param otherValue the second string to compare.
     * @return a int value
     */
    private static int innerStringCompare( String value, String otherValue )
    {
        // A null name is compared as an empty string, so nodes without a name do not throw.
        if( value == null )
        {
            value = ""; // $NON-NLS-$
        }
        if( otherValue == null )
        {
            otherValue = ""; // $NON-NLS-$
        }
        return textCollator.compare( value, otherValue );
    }
}
