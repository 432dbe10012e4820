package com.inet.helpdesk.dialogs;

import com.inet.guilib.AsyncWorker;
import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.core.DataChangeListener;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.inventory.DeviceObject;
import com.inet.helpdesk.dialogs.inventory.ITreeStructure;
import com.inet.helpdesk.dialogs.inventory.ViewStructure;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.subdlgs.UserDataTab;
import com.inet.helpdesk.shared.communication.CopyDeleteDevices;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UserDataChangeListener;
import com.inet.helpdesk.util.UtilFunctions;
import inet.HelpDeskClient;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class Geraetebestand extends HelpDeskDialog implements DataChangeListener, UserDataChangeListener,
                                                              DbFieldValuesUserSearchPanelController.NewUserCreator
{

    /**
     * Tab with the data of the user
     */
    private UserDataTab userTab;

    private DataEditHandler userDataHandler;

    /**
     * Hashtabelle zum speichern der Geraeteobjekt/Node Paare
     */
    private TypespecificIntMap<SorterTreeNode> mapOfDevicesNodes = new TypespecificIntMap<SorterTreeNode>();

    private HashMap<Integer, UserModel> existingUsers = new HashMap<Integer, UserModel>();

    private SorterTreeNode currentNode = null;

    private ITreeStructure treeStructur;

    private String additionalColumn = "";

    private SorterTreeNode copiedNode = null;

    private CachedDataDisposer cache;

    private boolean dataChanged = false;

    private CopyDeleteDevices afterCopyDeleteHandler;

    @Override
    public void neu()
    {
        // Pending edits are resolved first, and a refusal aborts creation.
        if ( !checkForChanges( null ) )
            return;
        // check for too deep levels
        if ( getParentCount( currentNode ) >= 10 )
            return;

        // there is no device type so return
        DataHandler gerData = cache.getData( 9, true );
        // An empty list from the cache aborts creation and opens the inventory options instead.
        if ( gerData.getDataVector().size() == 0 )
        {
            JOptionPane.showMessageDialog( this, HelpDeskClient
                .getTranslation( "GerTypAnlegenFehler" ), "Information", JOptionPane.INFORMATION_MESSAGE );
            getStartClass().showOptionDialogTitle( "OPTIONS_INVENTORY", HelpDeskClient
                .getTranslation( "Einstellungen" )
                + ' ' + HelpDeskClient.getTranslation( "BestMan" ), SizesAndPositionFunctions.getFrame( this ),
                                                   new String[] { "261", "259", "258", "260" }, null );
            return;
        }

        // create new node which is placed under the current one
        SorterTreeNode newTreeNode = treeStructur.createNewNode( currentNode, getInternDataHandler(), existingUsers );
        if ( newTreeNode == null )
            return;

        setWaitCursor();
        // insert node and set selection to new given node
        mapOfDevicesNodes.put( -111, newTreeNode );
        SorterTreeNode insertNode = treeStructur.insertNode( newTreeNode, mapOfDevicesNodes, true, false );
        // If insertion failed or placed the node at the top level, the selection is cleared before
        // the new node is selected.
        if ( insertNode == null || insertNode.getParent() == null )
            setTreeSelection( null );
        else
            updateNodeStructure( (SorterTreeNode)insertNode.getParent() );
        // set new selection
        setTreeSelection( new TreePath( newTreeNode.getPath() ) );
        currentNode = newTreeNode;

        // Daten setzen
        DeviceObject deviceObject = treeStructur.getDeviceObject( newTreeNode );
        try
        {
            // Loads the handler for the temporary key, so the fields below fill a new record.
            getInternDataHandler().execute( new Integer( -111 ), true );
        }
        catch ( SQLException e )
        {
            HelpDeskClient.stacktraceOut( e, "Geraetebestand", getStartClass() );
        }

        // SLA and VerkID start at 0, and purchase date and warranty start at today.
        getInternDataHandler().getField( "SlaID" ).setInternValue( new Integer( 0 ), true );
        getInternDataHandler().getField( "VerkID" ).setInternValue( new Integer( 0 ), true );
        getInternDataHandler().getField( "GTyID" ).setValue( deviceObject.getGerTyp() );
        getInternDataHandler().getField( "GerBezeichnung" ).setValue(
                                                                      deviceObject.getGerBezeichnung() );
        getInternDataHandler().getField( "Anlagennummer" ).setInternValue(
                                                                           deviceObject.getAnlagennummer(),
                                                                           true );
        getInternDataHandler().getField( "GerFeld1" ).setInternValue(
                                                                      deviceObject.getGerFeld1(),
                                                                      true );
        Date today = new Date( System.currentTimeMillis() );
        getInternDataHandler().getField( "KaufDatum" ).setInternValue( today,
                                                                        true );
        //set entry for Warranty
        getInternDataHandler().getField( "Gewaehrleistung" ).setInternValue( today,
                                                                              true );
        // Location fields are pre-filled from the device's user when that user's row can be read.
        Object[] userDefaultValues = getUserDefaultValues( deviceObject.getUserID() );
        if ( userDefaultValues != null )
        {
            getInternDataHandler().getField( "Computername" )
                .setInternValue( userDefaultValues[0], true );
            DbFieldValues gebField = getInternDataHandler().getField( "GebID" );
            gebField.setInternValue( gebField.getDataProvider().getDataObject( ( (Number)userDefaultValues[1] )
                .intValue() ), true );
            getInternDataHandler().getField( "Zimmer" ).setInternValue( userDefaultValues[2], true );
            getInternDataHandler().getField( "Kostenstelle" ).setInternValue( userDefaultValues[3],
                                                                               true );
        }

        // spezialfeld setzen
        if ( deviceObject.getSpecialField() != null && !deviceObject.getSpecialField()[1].equals( "" ) )
        {
            if ( additionalColumn.length() > 0 )
                getInternDataHandler().getField( additionalColumn ).setInternValue( deviceObject.getSpecialField()[0],
                                                                                    true );
        }
        // Saving is deferred until pending Swing events have run, so the new node is already
        // selected when save() runs. The wait cursor set above stays on until this runnable resets
        // it.
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                save();
                DbFieldValues gerBezField = getInternDataHandler().getField( "GerBezeichnung" );
                gerBezField.requestFocus();
                gerBezField.getTextField().selectAll();
                resetWaitCursor();
            }
        } );
    }

    @Override
    public void save()
    {
        // Werte speichern
        internalSave( currentNode );

        addonSave();
    }

    /**
     * Returns false only when a changed device has an empty or blank description. Otherwise it
     * returns true, even when an exception was logged during the save.
     */
    private boolean internalSave( SorterTreeNode selectNode )
    {
        DbFieldValues gerbezfield = getInternDataHandler().getField( TBLGER_BEZE );
        if ( gerbezfield != null )
        {
            Object gerbezvalue = gerbezfield.getValue();
            // A DataObject is reduced to its trimmed display string, so a description of only
            // spaces counts as empty.
            if ( gerbezvalue != null && gerbezvalue instanceof DataObject )
            {
                gerbezvalue = ( (DataObject)gerbezvalue ).getValueString();
                if ( gerbezvalue != null )
                    gerbezvalue = gerbezvalue.toString().trim();
            }
            DeviceObject devObj = treeStructur.getDeviceObject( currentNode );
            if ( devObj != null && getInternDataHandler().isChanged() )
            {
                if ( gerbezvalue == null || gerbezvalue.toString().length() == 0 )
                {
                    JOptionPane.showMessageDialog( this, HelpDeskClient.getCombinedTranslation( "NeuWert",
                                                                                                HelpDeskClient
                                                                                                    .getTranslation( "Geraet" ) ),
                                                   HelpDeskClient.getTranslation( "GerBezeichnung" ),
                                                   JOptionPane.ERROR_MESSAGE );
                    return false;
                }
            }
        }

        setWaitCursor();
        try
        {
            // user speichern
            Object uservalue = userDataHandler.getField( "UsrID" ).getValue();
            // Falls back to the handler's current key when no user is picked. With neither, userID
            // becomes -1.
            if ( uservalue == null )
                uservalue = userDataHandler.getCurrentKey();
            int userID = uservalue != null ? ( (Number)uservalue ).intValue() : -1;
            // A user change is detected by comparing with the user ID the tree has recorded for
            // the node.
            boolean changedUser = treeStructur.getUserID( currentNode ) != userID;
            if ( userDataHandler.isChanged() && uservalue != null && !uservalue.toString().equals( "" ) )
            {
                // The user selection is notified only when the user tab reports changes (flag >
                // 0).
                int changesFlag = userTab.getChanges();
                if ( changesFlag > 0 )
                    getStartClass().getMainTabPanel().getUserSelection().noticeChange( userID, changesFlag, userTab );
            }

            if ( currentNode == null )
            {
                resetWaitCursor();
                return true;
            }
            // check change in device
            DeviceObject devObj = treeStructur.getDeviceObject( currentNode );
            // Nodes without a device object are not written.
            if ( devObj != null
                 && ( getInternDataHandler().isChanged() || userDataHandler.isChanged() || changedUser ) )
            {
                CachedDataDisposer dataCache = getStartClass().getDataCache();
                String username;
                // This reads as (deleted-user device and user unchanged) or no user. In both cases
                // the stored username is kept, because the cache lookup needs a real user ID.
                if ( devObj.isDeviceOfDeletedUser() && !changedUser || userID < 0 )
                    username = devObj.getUsername();
                else
                    username = dataCache.getUser( userID ).getUsername();

                // may a user change which result in a different structure -> then
                // there is a different movment to be done
                boolean structureRebuildNeeded = treeStructur.isStructureChange( new DataEditHandler[] {
                                                                                                        getInternDataHandler(),
                                                                                                        userDataHandler } )
                                                 || changedUser;

                // A device that changes user is detached from its parent device (ParentID 0). Line
                // 260 applies the same rule to the tree object.
                getInternDataHandler().updateObject( "ParentID",
                                                     new Integer( changedUser ? 0 : devObj.getParentID() ) );
                getInternDataHandler().updateObject( "UserID", userID );
                getInternDataHandler().updateChanges();
                dataChanged = true;
                // update changes
                devObj.setAnlagennummer( getInternDataHandler()
                    .getResultSetObject( "Anlagennummer", "" ).toString() );
                devObj.setGerBezeichnung( getInternDataHandler().getResultSetObject( "GerBezeichnung", "" )
                    .toString() );
                devObj.setGerFeld1( getInternDataHandler().getResultSetObject( "GerFeld1", "" )
                    .toString() );
                devObj
                    .setGerTyp( cache.getData( 9, true ).getDao( getInternDataHandler()
                        .getResultSetInt( "GTyID", 0 ) ) );
                int parentID = changedUser ? 0 : getInternDataHandler().getResultSetInt( "ParentID",
                                                                                         0 );
                devObj.setParentID( parentID );
                devObj.setUsername( username );
                devObj.setUserID( userID );

                if ( additionalColumn.length() > 0 )
                {
                    DbFieldValues field = getInternDataHandler().getField( additionalColumn );
                    if ( field != null )
                    {
                        Object fielvalue = field.getValue();
                        if ( fielvalue instanceof DataObject )
                        {
                            // A DataObject is stored by its integer key, paired with the field's
                            // display string.
                            fielvalue = new Integer( ( (DataObject)fielvalue ).key );
                        }
                        devObj.setSpecialField( new Object[] { fielvalue, field.getStringValue() } );
                    }
                }

                // A GerID of -111 means the device has never been stored. The temporary map entry
                // must be removed before the real key is added, or the node would be reachable
                // under both keys.
                if ( devObj.getGerID() == -111 )
                {
                    // the temporary ID is replaced with the GerID
                    mapOfDevicesNodes.remove( -111 );
                    int currentKey = getInternDataHandler().getResultSetInt( "GerID",
                                                                             -111 );
                    getInternDataHandler().execute( new Integer( currentKey ) );
                    devObj.setGerID( currentKey );
                    mapOfDevicesNodes.put( currentKey, currentNode );
                }

                // change in Tree
                treeStructur.insertChangeId( devObj.getGerID() );
                SorterTreeNode highestnewuser = currentNode;
                DefaultTreeModel defaultTreeModel = treeStructur.getTreeModel();
                // Expanded states are captured before the tree is restructured, so they can be
                // restored after the node moves or is re-sorted.
                ArrayList<SorterTreeNode> expandedNodes = saveExpandedStates( (SorterTreeNode)currentNode.getParent() );

                // The handler fields are reset only after their values have been copied into
                // devObj. That copying happens in the block above, so this order must be kept.
                getInternDataHandler().resetFields();
                userDataHandler.resetFields();

                // A structure change moves the node and all its descendants to the new user.
                // Otherwise only the parent's children are re-sorted.
                if ( structureRebuildNeeded )
                {
                    SorterTreeNode nodeToChange = currentNode;
                    changeDeviceUsers( nodeToChange, userID, parentID );
                }

                // no change in structure of tree, so just refresh the node
                else
                {
                    // sort childs in order to sort new user if changed
                    if ( highestnewuser != null && highestnewuser.getParent() != null )
                    {
                        ( (SorterTreeNode)highestnewuser.getParent() ).sortChildren( true );
                        defaultTreeModel.nodeStructureChanged( highestnewuser.getParent() );
                    }
                    else
                    {
                        ( (SorterTreeNode)currentNode.getRoot() ).sortChildren( true );
                        defaultTreeModel.nodeStructureChanged( currentNode.getRoot() );
                    }
                }
                restoreExpandedState( expandedNodes );
                expandedNodes.clear();
                expandedNodes = null;
                // currentNode is cleared before reselecting, so the selection refresh starts from
                // a clean state. save() passes the node that was current, so the same device is
                // selected again.
                currentNode = null;
                if ( selectNode != null )
                {
                    setTreeSelection( new TreePath( selectNode.getPath() ) );
                    refreshAccordingToSelection( new TreePath( selectNode.getPath() ) );
                }
            }
        }
        catch ( Exception e )
        {
            HelpDeskClient.stacktraceOut( e, "Geraetebestand", getStartClass() );
        }
        controllDataSet();
        resetWaitCursor();
        return true;
    }

    /**
     * Post-order walk: descendants come first and the given node comes last. For A -> B -> C the
     * result is [C, B, A]. A null node gives an empty list.
     */
    public static ArrayList<SorterTreeNode> getChildsRecursive( SorterTreeNode parentNode )
    {
        ArrayList<SorterTreeNode> childs = new ArrayList<SorterTreeNode>();
        if ( parentNode != null )
        {
            Enumeration<TreeNode> children = parentNode.children();
            while ( children.hasMoreElements() )
            {
                SorterTreeNode nextElement = (SorterTreeNode)children.nextElement();
                childs.addAll( getChildsRecursive( nextElement ) );
            }
            childs.add( parentNode );
        }
        return childs;
    }

    /**
     * Updates all listed devices with one statement, using a comma-separated GerID list. With
     * inheritValues null, only the user is set (2 parameters). Otherwise the computer name,
     * building, room and cost center are also copied from the user (6 parameters). Errors are
     * logged, and a failing close is ignored.
     */
    private void changeDeviceUsers( ArrayList<SorterTreeNode> childsRecursive, int newUserID, Object[] inheritValues )
    {
        CommandHandler.PreparedStatementWrapper pst = null;
        try
        {
            int[] ids = new int[childsRecursive.size()];
            // Each ID is registered as changed before the update is run.
            for ( int i = 0; i < childsRecursive.size(); i++ )
            {
                int gerID = treeStructur.getDeviceObject( childsRecursive.get( i ) ).getGerID();
                treeStructur.insertChangeId( gerID );
                ids[i] = gerID;
            }

            if ( inheritValues == null )
            {
                pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS",
                                                                                "GeraeteUserChange",
                                                                                2, true );
                pst.setObject( "UserID", Integer.valueOf( newUserID ) );
                pst.setObject( "GerIDs", UtilFunctions.getKommaSeperatedSQLString( ids, false ) );
            }
            else
            {
                pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS",
                                                                                "ChangeUser",
                                                                                6, true );
                pst.setObject( "UserID", Integer.valueOf( newUserID ) );
                pst.setObject( "Computername", inheritValues[0] );
                pst.setObject( "GebID", inheritValues[1] );
                pst.setObject( "Zimmer", inheritValues[2] );
                pst.setObject( "Kostenstelle", inheritValues[3] );
                pst.setObject( "GerIDs", UtilFunctions.getKommaSeperatedSQLString( ids, false ) );
            }

            pst.executeUpdate();
        }
        catch ( Exception er )
        {
            HelpDeskClient.stacktraceOut( er, "Geraetebestand", getStartClass() );
        }
        finally
        {
            try
            {
                pst.close();
            }
            catch ( Throwable e )
            {
            }
        }
    }

    /**
     * Moves a device and its whole subtree to another user. Inherited user defaults are applied
     * only when the instance property "Bestand" is "true", ignoring case. The current device is
     * written through the handler, and every device in the subtree is written with one statement.
     * The node is then re-inserted into the tree at its new place.
     */
    public void changeDeviceUsers( SorterTreeNode current, int newUserID, int newParentID )
    {
        setWaitCursor();
        Object[] inheritValues = null;
        // user information should also be changed if present
        if ( getStartClass().getInstanceProperty( "Bestand" ).equalsIgnoreCase( "true" ) )
        {
            inheritValues = getUserDefaultValues( Integer.valueOf( newUserID ) );
        }
        try
        {
            getInternDataHandler().updateObject( "ParentID", new Integer( newParentID ) );
            if ( inheritValues != null )
            {
                getInternDataHandler().updateObject( "Computername", inheritValues[0] );
                getInternDataHandler().updateObject( "GebID", inheritValues[1] );
                getInternDataHandler().updateObject( "Zimmer", inheritValues[2] );
                getInternDataHandler().updateObject( "Kostenstelle", inheritValues[3] );
            }
            dataChanged = true;
            getInternDataHandler().updateChanges();
        }
        catch ( SQLException e )
        {
            HelpDeskClient.stacktraceOut( e, "Geraetebestand", getStartClass() );
        }

        // The list includes current itself, as its last element.
        ArrayList<SorterTreeNode> childsRecursive = getChildsRecursive( current );
        changeDeviceUsers( childsRecursive, newUserID, inheritValues );

        for ( SorterTreeNode node : childsRecursive )
        {
            DeviceObject deviceObject = treeStructur.getDeviceObject( node );
            deviceObject.setUserID( newUserID );
        }

        DeviceObject devObj = treeStructur.getDeviceObject( current );
        // change in Tree
        treeStructur.insertChangeId( devObj.getGerID() );
        devObj.setParentID( newParentID );
        devObj.setUserID( newUserID );
        SorterTreeNode highestnewuser = current;
        DefaultTreeModel defaultTreeModel = treeStructur.getTreeModel();
        // need to refresh the whole tree the user nodes must be reselected
        ArrayList<SorterTreeNode> expandedNodes = saveExpandedStates( (SorterTreeNode)highestnewuser.getRoot() );
        // Remove and re-insert so the tree structure places the node under its new user.
        treeStructur.removeNode( current, mapOfDevicesNodes, true, false );
        SorterTreeNode insertNode = treeStructur.insertNode( current, mapOfDevicesNodes, true, false );
        if ( insertNode != null )
            highestnewuser = insertNode;
        // correct current node to current insert
        if ( highestnewuser != null && highestnewuser.getParent() != null )
            currentNode = highestnewuser;
        // sort childs in order to sort new users
        if ( highestnewuser != null && highestnewuser.getParent() != null )
        {
            ( (SorterTreeNode)highestnewuser.getParent() ).sortChildren( true );
            defaultTreeModel.nodeStructureChanged( highestnewuser.getParent() );
        }
        else if ( highestnewuser != null )
        {
            highestnewuser.sortChildren( true );
            defaultTreeModel.nodeStructureChanged( highestnewuser );
        }
        else
        {
            ( (SorterTreeNode)current.getParent() ).sortChildren( true );
            defaultTreeModel.nodeStructureChanged( current.getParent() );
        }

        restoreExpandedState( expandedNodes );
        expandedNodes.clear();
        expandedNodes = null;
        setTreeSelection( new TreePath( current.getPath() ) );
        resetWaitCursor();
    }

    /**
     * Returns the default values of a given user for a device: computer name, building, room and cost center.
     * 
     * @param newUserID number
     * @return the computer name, building ID, room and cost center of the user, or null on error
     */
    private Object[] getUserDefaultValues( Integer newUserID )
    {
        CommandHandler.PreparedStatementWrapper pst = null;
        ResultSet rs = null;
        Object[] inheritValues = null;
        try
        {
            pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "User_ID",
                                                                            1, false );
            pst.setInt( 1, newUserID.intValue() );
            rs = pst.executeQuery();
            rs.next();
            // there can only be one result of course since the id is the key
            if ( rs != null )
            {
                inheritValues = new Object[4];
                inheritValues[0] = DeviceObject.getNotNullString( rs, "Computername" );
                inheritValues[1] = rs.getObject( "GebID" );
                inheritValues[2] = DeviceObject.getNotNullString( rs, "Zimmer" );
                inheritValues[3] = DeviceObject.getNotNullString( rs, "Kostenstelle" );
            }
        }
        catch ( Exception er )
        {
            inheritValues = null;
            // unknown; just leave it blank
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch ( Throwable e )
            {
            }
            try
            {
                pst.close();
            }
            catch ( Throwable e )
            {
            }
        }
        return inheritValues;
    }

    @Override
    public void delete()
    {
        // check if there is a current selection
        if ( currentNode == null )
            return;
        // check if it is a device
        DeviceObject deviceObject = treeStructur.getDeviceObject( currentNode );
        if ( deviceObject == null )
            return;
        // ask for changes
        if ( !checkForChanges( null ) )
            return;
        // Whether the device has children selects the singular or the plural confirmation text.
        final boolean hasChildren = ViewStructure.getDeviceChildren( deviceObject.getGerID(), treeStructur,
                                                                     mapOfDevicesNodes ).size() > 0;
        int choice = JOptionPane.showConfirmDialog( this, hasChildren ? HelpDeskClient
            .getTranslation( "msgLoeschGerAlle" ) : HelpDeskClient
            .getCombinedTranslation( "msgLoeschGer", deviceObject.getGerBezeichnung() ), HelpDeskClient
            .getCombinedTranslation( "msgLoeschenTit", HelpDeskClient
                .getTranslation( hasChildren ? "Geraete" : "Geraet" ) ), JOptionPane.YES_NO_OPTION );
        // no then exit directly
        if ( choice != JOptionPane.YES_OPTION )
            return;

        setWaitCursor();

        // The copy source is dropped so that a later paste cannot refer to a removed node.
        if ( currentNode == copiedNode )
            copiedNode = null;
        TreeNode[] oldpath = currentNode.getPath();
        // The removed IDs include descendant devices. The database delete runs only if at least
        // one node was removed.
        ArrayList<Integer> removedNodes = treeStructur.removeNode( currentNode, mapOfDevicesNodes, true, true );
        // select next selectable node
        if ( removedNodes != null && removedNodes.size() > 0 )
        {
            // it is now crucial to delete all the devices outside the
            // tree
            CommandHandler.PreparedStatementWrapper pst = null;
            try
            {
                int[] ids = new int[removedNodes.size()];
                for ( int i = 0; i < removedNodes.size(); i++ )
                {
                    int gerid = removedNodes.get( i ).intValue();
                    treeStructur.insertChangeId( gerid );
                    ids[i] = gerid;
                }

                pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS",
                                                                                "GeraeteDelete",
                                                                                1, true );
                pst.setObject( "GerIDs", UtilFunctions.getKommaSeperatedSQLString( ids, false ) );
                pst.executeUpdate();
                // The callback runs only after the delete statement succeeded. It runs on an
                // AsyncWorker, and its failures are only logged.
                callAfterDeleteCallback( removedNodes );
            }
            catch ( Exception er )
            {
                HelpDeskClient.stacktraceOut( er, "Geraetebestand", getStartClass() );
            }
            finally
            {
                try
                {
                    pst.close();
                }
                catch ( Throwable e )
                {
                }
            }

            currentNode = null;
            // When several nodes went away, the old path is walked from the bottom up to the
            // deepest node that still has a parent. The root is used if none has one, and that
            // node is refreshed and selected. A single removal selects the former parent.
            if ( removedNodes.size() > 1 )
            {
                DefaultTreeModel defaultTreeModel = treeStructur.getTreeModel();
                SorterTreeNode updateableParent = (SorterTreeNode)defaultTreeModel.getRoot();
                for ( int i = oldpath.length - 1; i >= 0; i-- )
                {
                    if ( oldpath[i] != null && oldpath[i].getParent() != null )
                    {
                        updateableParent = (SorterTreeNode)oldpath[i];
                        break;
                    }
                }

                updateNodeStructure( updateableParent );
                setTreeSelection( new TreePath( updateableParent.getPath() ) );
            }
            else if ( oldpath.length >= 2 )
            {
                SorterTreeNode treeNode = (SorterTreeNode)oldpath[oldpath.length - 2];

                setTreeSelection( new TreePath( treeNode.getPath() ) );
            }
            updateMoveButtonState();
            updateActionButtons();
        }
        resetWaitCursor();
        getTree().requestFocus();

    }

    private void callAfterDeleteCallback( final ArrayList<Integer> removedNodes )
    {
        AsyncWorker<Void, Void> worker = new AsyncWorker<Void, Void>()
        {
            @Override
            public Void call() throws Exception
            {
                afterCopyDeleteHandler.afterDeleteDevice( removedNodes );
                return null;
            }

            @Override
            public void onSuccess( Void t )
            {
                // nothing to do here
            }

            @Override
            public void onFailure( Throwable caught )
            {
                HelpDeskClient.stacktraceOut( caught, "Geraetebestand", getStartClass() );
            }
        };
        worker.execute();
    }

}
