package com.inet.helpdesk.dialogs.inventory;

import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.Geraetebestand;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.subdlgs.UserSearchSelectionDialog;
import com.inet.helpdesk.shared.util.TypespecificIntMap;

import inet.HelpDeskClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

/**
 * Abstract definition of a tree data structur
 */
public abstract class ViewStructure implements ITreeStructure
{

    /**
     * One comparator instance is shared by all structures and keeps the children of the root
     * sorted.
     */
    protected static InventoryTreeNodeComparator USER_COMPARATOR = new InventoryTreeNodeComparator();

    private SorterTreeNode root;

    private DefaultTreeModel model;

    private DataHandler gerData;

    private HelpDeskClient startClass;

    private Vector<Integer> filterIds;

    private Set<Integer> validUserIds;

    private TypespecificIntMap<SorterTreeNode> changedIDs = new TypespecificIntMap<SorterTreeNode>();

    public ViewStructure()
    {
        // The root carries a DataObject with id -1 and the "GerBen" translation as its label.
        // setUp later replaces this object on the same node.
        this.root = new SorterTreeNode( new DataObject( -1,
                                                        HelpDeskClient.getTranslation( "GerBen" ),
                                                        0,
                                                        ResourceCache.getResourceImage( "geraete_16.gif" ) ) );
        root.setInternalComparator( ViewStructure.USER_COMPARATOR );
        // The model wraps the root. cleanUp detaches the root from the model again.
        this.model = new DefaultTreeModel( root );
    }

    /**
     * @return the root
     */
    protected SorterTreeNode getRoot()
    {
        return root;
    }

    /**
     * @return the model
     */
    protected DefaultTreeModel getModel()
    {
        return model;
    }

    /**
     * @return the gerData
     */
    protected DataHandler getGerData()
    {
        return gerData;
    }

    /**
     * @return the startClass
     */
    protected HelpDeskClient getStartClass()
    {
        return startClass;
    }

    /**
     * @return the filterIds
     */
    protected Vector<Integer> getFilterIds()
    {
        return filterIds;
    }

    @Override
    public void cleanUp()
    {
        // This drops every reference, so afterwards setUp, getTreeModel and removeNode fail on the
        // null root or model. Call it only when the structure is discarded.
        this.gerData = null;
        if ( this.model != null )
        {
            this.model.setRoot( null );
        }
        this.model = null;
        this.root = null;
        this.startClass = null;
    }

    @Override
    public void setUp( TypespecificIntMap<SorterTreeNode> lokaldevicemap)
    {
        // The node is kept and only its user object is renewed, so the model still points at the
        // same root. Pending change ids are discarded.
        this.root.setUserObject( new DataObject( -1,
                                                HelpDeskClient.getTranslation( "GerBen" ),
                                                0,
                                                ResourceCache.getResourceImage( "geraete_16.gif" ) ) );
        changedIDs.clear();
    }

    @Override
    public void setFilterVector( Vector<Integer> filterIds )
    {
        this.filterIds = filterIds;
    }

    @Override
    public String getNodeSQL( SorterTreeNode selectedNode )
    {
        Object userObject = selectedNode.getUserObject();
        // Only OrgObject nodes produce SQL. Device nodes and the root return null.
        if ( userObject instanceof OrgObject )
        {
            return ( (OrgObject)userObject ).getNodeSQL( startClass );
        }
        return null;
    }

    @Override
    public int getGeraeteID( SorterTreeNode selectedNode )
    {
        // The result is -1 when the node carries no device, either directly or through an
        // OrgObject.
        DeviceObject devObj = getDeviceObject( selectedNode );
        if ( devObj != null )
        {
            return devObj.getGerID();
        }
        return -1;
    }

    @Override
    public DefaultTreeModel getTreeModel()
    {
        // just in case we sort the whole tree
        root.sortChildren( true );
        return model;
    }

    @Override
    public void setUserID( SorterTreeNode selectedNode, int userID, boolean deleted )
    {
        if ( selectedNode == null )
        {
            return;
        }
        // The deleted flag is stored only on a device object. A node without one silently ignores
        // the whole call.
        DeviceObject devObj = getDeviceObject( selectedNode );
        if ( devObj != null )
        {
            devObj.setUserID( userID );
            devObj.setDeviceOfDeletedUser( deleted );
        }
        if ( selectedNode != null )
        {
            Object userObject = selectedNode.getUserObject();
            if ( userObject != null && userObject instanceof OrgObject )
            {
                OrgObject orgObject = (OrgObject)userObject;
                if ( orgObject.getType() == 0 && orgObject.getValue() instanceof DeviceObject )
                {
                    ( (DeviceObject)orgObject.getValue() ).setUserID( userID );
                }
            }
        }
    }

    @Override
    public int getUserID( SorterTreeNode selectedNode )
    {
        if ( selectedNode == null )
        {
            return -1;
        }
        // The device object takes precedence. Otherwise an OrgObject of type 0 holding a
        // non-device value is read as the user id itself, and that value must then be a Number.
        DeviceObject devObj = getDeviceObject( selectedNode );
        if ( devObj != null )
        {
            return devObj.getUserID();
        }
        Object userObject = selectedNode.getUserObject();
        if ( userObject != null && userObject instanceof OrgObject )
        {
            OrgObject orgObject = (OrgObject)userObject;
            if ( orgObject.getType() == 0 )
            {
                if ( orgObject.getValue() instanceof DeviceObject )
                {
                    return ( (DeviceObject)orgObject.getValue() ).getUserID();
                }
                else
                {
                    if ( orgObject.getValue() != null )
                    {
                        return ( (Number)orgObject.getValue() ).intValue();
                    }
                }
            }
        }
        return -1;
    }
    @Override
    public abstract SorterTreeNode insertNode(SorterTreeNode node,
            TypespecificIntMap<SorterTreeNode> lokaldevicemap, boolean fireChange,
            boolean recursiv)
    ;

    /**
     * This returns the ids of all removed devices. A null node gives an empty list. A node without
     * a parent is not detached and its id is not reported.
     */
    @Override
    public ArrayList<Integer> removeNode( SorterTreeNode deviceobjnode, TypespecificIntMap<SorterTreeNode> lokaldevicemap, boolean fireChange,
                                          boolean recursiv )
    {
        if ( deviceobjnode == null )
        {
            return new ArrayList<Integer>();
        }
        ArrayList<Integer> delIDs = new ArrayList<Integer>();
        int nodeindex, childCount;
        SorterTreeNode currentparent;

        DeviceObject devObj = getDeviceObject( deviceobjnode );
        if ( devObj != null )
        {
            // could be, that this is not the node that must be deleted! so do
            // nothing in that case!!
            if ( lokaldevicemap.get( devObj.getGerID() ) == null )
                return delIDs;

            // Without recursiv the entry stays in lokaldevicemap and the children stay in the
            // tree. With it, descendants are removed depth-first before this node's entry leaves
            // the map.
            if ( recursiv )
            {
                // get just a list because we have to use a foreach loop
                // which cannot handle a changing set of items
                for ( SorterTreeNode child : getDeviceChildren( devObj.getGerID(), this, lokaldevicemap ) )
                {
                    delIDs.addAll( removeNode( child, lokaldevicemap, fireChange,
                            recursiv ) );
                }
                // now remove this entry from the local map.
                lokaldevicemap.remove( devObj.getGerID() );
            }

            currentparent = (SorterTreeNode)deviceobjnode.getParent();
            if ( currentparent != null )
            {
                // The index must be read before remove, because nodesWereRemoved needs the
                // position the node had.
                nodeindex = currentparent.getIndex( deviceobjnode );
                childCount = currentparent.getChildCount();
                currentparent.remove( deviceobjnode );
                if ( fireChange && childCount > 0 )
                {
                    model.nodesWereRemoved( currentparent,
                                            new int[] { nodeindex },
                                            new Object[] { deviceobjnode } );
                }

                delIDs.add( new Integer( devObj.getGerID() ) );

                // check if eventually empty OrgNodes must be removed
                if ( !( currentparent.getUserObject() instanceof DeviceObject ) && currentparent.getChildCount() == 0 )
                {
                    // no children -> remove it
                    SorterTreeNode parentsparent = (SorterTreeNode)currentparent.getParent();
                    if ( parentsparent != null )
                    {
                        nodeindex = parentsparent.getIndex( currentparent );
                        childCount = parentsparent.getChildCount();
                        parentsparent.remove( currentparent );
                        if ( fireChange && childCount > 0 )
                        {
                            model.nodesWereRemoved( parentsparent,
                                                    new int[] { nodeindex },
                                                    new Object[] { currentparent } );
                        }
                    }
                }
            }
        }
        return delIDs;
    }

    /**
     * Return a list of children, based on a device id from the local device map.
     * Should be used for deletion of nodes.
     * 
     * @param parentkey
     *            of the filtered children.
     * @param treeStructur
     *            the structure used to get the device objects of the nodes
     * @param lokaldevicemap
     *            the local device map
     * @return List of children (nodes)
     */
    public static ArrayList<SorterTreeNode> getDeviceChildren( int parentkey, ITreeStructure treeStructur, TypespecificIntMap<SorterTreeNode> lokaldevicemap)
    {
        // The whole map is scanned for each call, so a recursive removal costs one full scan per
        // removed device. Every node in the map must yield a DeviceObject, or the parentID access
        // fails.
        ArrayList<SorterTreeNode> nodes = new ArrayList<SorterTreeNode>();
        for ( int key : lokaldevicemap.getAllKeys() )
        {
            SorterTreeNode node = lokaldevicemap.get( key );
            DeviceObject deviceObject = treeStructur.getDeviceObject( node );
            if ( deviceObject.getParentID() == parentkey )
            {
                nodes.add( node );
            }
        }
        return nodes;
    }

    @Override
    public void setDeviceTypeData( DataHandler gerData )
    {
        this.gerData = gerData;
    }

    @Override
    public DeviceObject getDeviceObject( SorterTreeNode selectedNode )
    {
        if ( selectedNode == null )
        {
            return null;
        }
        // get device information
        Object userObject = selectedNode.getUserObject();
        DeviceObject devObj = null;
        // A node has a device either directly or wrapped in an OrgObject. All other user objects
        // give null.
        if ( userObject instanceof DeviceObject )
        {
            devObj = (DeviceObject)userObject;
        }
        else if ( userObject instanceof OrgObject )
        {
            OrgObject orgobj = (OrgObject)userObject;
            // return null if no device
            if ( orgobj.getValue() instanceof DeviceObject )
            {
                devObj = (DeviceObject)orgobj.getValue();
            }
        }
        return devObj;
    }

    /**
     * Method should be overwritten by structure-specific implementations creating a node.
     * Here only a object of type {@link DeviceObject} is allowed to create a new node, because DeviceObjects are the only one unique objects from the database.
     * A {@link OrgObject} is only a DeviceObject in another view and will be rendered by the {@link ViewRenderer} without any problems
     * 
     */
    @Override
    public abstract SorterTreeNode createNewNode( SorterTreeNode parentNode,
                                                 DataEditHandler editHandler,
                                                 HashMap<Integer, com.inet.helpdesk.dialogs.orderdata.model.UserModel> existingUsers);

    @Override
    public boolean isStructureChange( DataEditHandler[] edithandlers )
    {
        return false;
    }

    @Override
    public boolean isStructureChangeField( String fieldname )
    {
        return false;
    }

    @Override
    public void setStartClass( HelpDeskClient startClass )
    {
        this.startClass = startClass;
    }

    @Override
    public boolean deleteAllowed( SorterTreeNode currentnode )
    {
        if ( currentnode != null && getDeviceObject( currentnode ) != null )
        {
            // only allow the delete, if it could be, to remove the node from the tree structur!
            // so only allow to remove end leafs of the tree!!
            // this is done by checking, if the current node has a DeviceObject as user object
            return true;
        }
        return false;
    }

    @Override
    public boolean dropAllowed( SorterTreeNode source, SorterTreeNode target, int dropAction )
    {
        return false;
    }

    protected UserModel getNewUser( DeviceObject deviceobj, HashMap<Integer, UserModel> existingUsers )
    {
        // If no user is selected, the device and existingUsers stay untouched. A selected user
        // replaces any earlier entry with the same id.
        UserSearchSelectionDialog userauswahl = new UserSearchSelectionDialog( startClass, SwingUtilities.getWindowAncestor( startClass ), startClass.getJsonRpcClient() );
        userauswahl.showUsersDialog( "SearchUser",
                                     "",
                                     startClass.canCreateNewUsers() );
        UserModel newUser = userauswahl.getSelectedUser();
        if ( newUser != null )
        {
            existingUsers.put( newUser.getUsrId(), newUser );
            deviceobj.setUsername( newUser.getUsername() );
            deviceobj.setUserID( newUser.getUsrId() );
        }
        return newUser;
    }

    @Override
    public boolean performDrop( SorterTreeNode source, SorterTreeNode target, Geraetebestand caller )
    {
        // Do nothing because dragging of elements is rendered impossible by the dropAllowed method.
        return false;
    }

    @Override
    public boolean editAllowed( SorterTreeNode source )
    {
        return false;
    }

    @Override
    public String getEditedFieldName( SorterTreeNode source )
    {
        return null;
    }

    @Override
    public ArrayList<SorterTreeNode> getEditedNodes( SorterTreeNode source )
    {
        return null;
    }

    @Override
    public int[] getChangedIDs()
    {
        // Reading also clears the ids, so each id is reported once. A second call returns an empty
        // array until insertChangeId runs again.
        int[] allKeys = changedIDs.getAllKeys();
        changedIDs.clear();
        return allKeys;
    }

    /**
     * Ids are map keys, so repeated inserts of the same id are reported once.
     */
    @Override
    public void insertChangeId( int id )
    {
        // only the ids are of interest - no need for direct access to the node
        changedIDs.put( id, null );
    }

    @Override
    public void setValidUserIds(Set<Integer> userIds) {
        this.validUserIds = userIds;
    }

    protected boolean isUserValid( Integer userId) {
        // setValidUserIds must have been called before, otherwise this throws a
        // NullPointerException.
        return this.validUserIds.contains( userId );
    }

}
