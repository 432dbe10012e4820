package com.inet.helpdesk.dialogs.orderdata.ticketlist;

import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.ResourceMembershipHandler;
import com.inet.helpdesk.db.StatementProvider;
import com.inet.helpdesk.dialogs.AuftragsListe;
import com.inet.helpdesk.dialogs.orderdata.OrderProcessingOptions;
import com.inet.helpdesk.dialogs.orderdata.TicketController;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.GeneralFormattingInformation;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration.OrderTreeNode;
import com.inet.helpdesk.plugin.extensionpoint.TicketOverviewPresenterExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketOverviewVetoableActionListenerExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketOverviewVetoableChangeListenerExtension;
import com.inet.helpdesk.shared.rpc.QueryParameter;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.lib.json.Json;

import inet.HelpDeskClient;

import java.beans.PropertyVetoException;
import java.util.Arrays;

import javax.swing.JComponent;

/**
 * This class coordinates information access from the order overview dialog and it's inner components.
 */
public class OrderOverviewDialogCoordinator implements TicketController
{

    /**
     * Constant to request the default order tree
     */
    public static final int OPEN_ORDERS_STRUCTURE = 0;

    /**
     * Constant to request the closed order tree
     */
    public static final int CLOSED_ORDERS_STRUCTURE = 1;

    /**
     * Constant for search result order trees
     */
    public static final int SEARCHRESULT_ORDER_STRUCTURE = 2;

    /**
     * Id for the state that the user canceled the operation
     */
    public static final int OPERATION_CANCELED = 3;

    /**
     * Id for the state that something went wrong
     */
    public static final int ERROR = 4;

    /**
     * Id for "from scratch"
     */
    public static final int EXECUTION_TYPE_NEW_TREESTRUTURE = 0;

    /**
     * Id for "reusing nodes"
     */
    public static final int EXECUTION_TYPE_UPDATE_TREESTRUTURE = 1;

    /**
     * Constant to mark a resource level at a tree structure
     */
    public static final int RESOURCE_LEVEL_TYPE = 1;

    /**
     * Constant to mark a priority level at a tree structure
     */
    public static final int PRIORITY_LEVEL_TYPE = 2;

    /**
     * Constant to mark a classification at a tree structure
     */
    public static final int CLASSIFICATION_LEVEL_TYPE = 3;

    /**
     * Constant to mark a category at a tree structure
     */
    public static final int CATEGORY_LEVEL_TYPE = 4;

    /**
     * Constant to mark a customer at a tree structure
     */
    public static final int CUSTOMER_LEVEL_TYPE = 5;

    /**
     * Constant to mark a usergroup at a tree structure
     */
    public static final int USERGROUP_LEVEL_TYPE = 6;

    /**
     * Constant to mark a itil-type at a tree structure
     */
    public static final int ITIL_LEVEL_TYPE = 7;

    /**
     * Constant to mark a free field at a tree structure
     */
    public static final int FREE_LEVEL_TYPE = 8;

    // client instance object for accessing client backend functions
    private HelpDeskClient instance;

    // the table dialog itself
    private AuftragsListe list;

    // structure info fields
    private int treeStructure = OrderOverviewDialogCoordinator.OPEN_ORDERS_STRUCTURE;

    private int executionType = OrderOverviewDialogCoordinator.EXECUTION_TYPE_NEW_TREESTRUTURE;

    private int displayType;

    private int changeIndex;

    private int selectionVersion;

    private int valueCount;

    private String configurableFieldName;

    private String searchWhereCondition;

    private String textSearchParameter;

    // sql-field
    private QueryParameter[] tableSql = null;

    private QueryParameter[] fallbackTableSql = null;

    private int[] memberResources;

    private boolean dispatcherModeDesired;

    private boolean readAccessForEverything;

    private boolean writeAccessForEverything;

    private boolean initialised;

    private boolean previewVisiblity = true;

    private boolean silentTicketReplace;

    private boolean resetChangeIndex;

    private UserModelWithPermission executingUser;

    private int primaryTableSortColumn = -1;

    private int primaryTableSortDirection;

    private int secondaryTableSortColumn = -1;

    private int secondaryTableSortDirection;

    private boolean tableShowing = true;

    private GeneralFormattingInformation tableFormattingInfos = new GeneralFormattingInformation();

    private final OrderProcessingOptions stateController;

    private TicketViewModel[] tickets;

    private StatementProvider currentFillOperation;

    public OrderOverviewDialogCoordinator( HelpDeskClient instance, AuftragsListe list )
    {
        this.instance = instance;
        this.list = list;
        // The session owner is read once. The membership list below is also fetched only here, so
        // later membership changes are not reflected in memberResources.
        executingUser = instance.getSessionOwner();

        // The rules object and the extension listeners are attached before any selection can reach
        // stateController.
        stateController = new OrderProcessingOptions( instance, this, new OrderOverviewProcessingRules( executingUser ), list );
        stateController.addSelectionChangeListeners( TicketOverviewPresenterExtension.class );
        stateController.addVetoableChangeListenes( TicketOverviewVetoableChangeListenerExtension.class );
        stateController.addVetoableActionListeners( TicketOverviewVetoableActionListenerExtension.class );

        memberResources = getDataCache().getResourceMemberships().getResourceIdsForUser( executingUser.getUsrId() );
    }

    public boolean testFirstCall()
    {
        // True only on the very first call; every later call returns false.
        boolean result = initialised;
        if( !initialised )
        {
            initialised = true;
        }

        return !result;
    }

    public boolean isDispatcherMode()
    {
        return dispatcherModeDesired;
    }

    public void setDispatcherMode( boolean dispatcherMode )
    {
        dispatcherModeDesired = dispatcherMode;
    }

    public boolean readAccessForEverything()
    {
        return readAccessForEverything;
    }

    public void setReadAccessForEverything( boolean readAccess )
    {
        readAccessForEverything = readAccess;
    }

    public boolean writeAccessForEverything()
    {
        return writeAccessForEverything;
    }

    public void setWriteAccessForEverything( boolean writeAccess )
    {
        writeAccessForEverything = writeAccess;
    }

    public boolean isPreviewVisible()
    {
        return previewVisiblity;
    }

    public void setPreviewVisiblity( boolean previewVisiblity )
    {
        this.previewVisiblity = previewVisiblity;
    }

    /**
     * Sets the requested structure.
     *
     * @param treeStructure
     */
    public void setTreeStructure( int treeStructure )
    {
        this.treeStructure = treeStructure;
    }

    /**
     * @return the current order tree structure
     */
    public int getTreeStructure()
    {
        return treeStructure;
    }

    public int getExecutionType()
    {
        return executionType;
    }

    public void setExecutionType( int executionType )
    {
        this.executionType = executionType;
    }

    public int getDisplayType()
    {
        return displayType;
    }

    public void setDisplayType( int displayType )
    {
        this.displayType = displayType;
    }

    public void setDisplayType( int primaryLevel, int secondaryLevel )
    {
        // Packs two level types into one int; for example, primary 5 and secondary 3 give 53. This
        // decodes back only while secondaryLevel is 0 to 9; a value of 10 or more would spill into
        // the primary level.
        displayType = ( primaryLevel * 10 ) + secondaryLevel;
    }

    public int getPrimaryLevelTyp()
    {
        // Integer division recovers the primary level: 53 / 10 = 5.
        return ( displayType ) / 10;
    }

    public int getSecondaryLevelTyp()
    {
        return displayType % 10;
    }

    public void setConfigurableFieldName( String configurableFieldName )
    {
        this.configurableFieldName = configurableFieldName;
    }

    public String getConfigurableFieldName()
    {
        return configurableFieldName;
    }

    public String getSearchWhereCondition()
    {
        return searchWhereCondition;
    }

    public void setSearchWhereCondition( String searchWhereCondition )
    {
        this.searchWhereCondition = searchWhereCondition;
    }

    public String getTextSearchParameter()
    {
        return textSearchParameter;
    }

    public void setTextSearchParameter( String textSearchParameter )
    {
        this.textSearchParameter = textSearchParameter;
    }

    public boolean hasAccessForResource( ResourceModel resource )
    {
        ResourceMembershipHandler accessHandler = getDataCache().getResourceMemberships();
        int accessType = accessHandler.getAccessTypeForMembership( resource.getResourceId(), executingUser.getUsrId() );
        // Any access type other than 0 counts, whether it allows writing or not.
        return accessType != 0;
    }

    public UtilFunctions getDatabaseSpecificSqlProvider()
    {
        return instance.getUtilInstance();
    }

    public CachedDataDisposer getDataCache()
    {
        return instance.getDataCache();
    }

    public int[] getMemberResources()
    {
        return memberResources;
    }

    public String getResourceMemberString( boolean sqlStyle )
    {
        // Dispatcher mode adds no resource restriction at all.
        if( isDispatcherMode() )
        {
            return "";
        }
        // The SQL form is prefixed with "AND tblAuftraege.ResID " so it can be appended to a where
        // clause.
        String result = sqlStyle ? "AND tblAuftraege.ResID " : "";
        result += UtilFunctions.getKommaSeperatedSQLString( memberResources, sqlStyle );
        return result;
    }

    public boolean isInitialised()
    {
        // Independent of the initialised flag used by testFirstCall; this only checks that the
        // data cache and the user exist.
        return instance.getDataCache() != null && executingUser != null;
    }

    public QueryParameter[] getTableSqlFallback()
    {
        return fallbackTableSql;
    }

    /**
     * Returns the changeindex of the newest consumed element.
     *
     * @return the newest change Index
     */
    public int getChangeIndex()
    {
        return changeIndex;
    }

    public void setChangeIndex( int changeIndex )
    {
        // The index only moves forward. After resetChangeIndex, the next call is accepted even if
        // it is lower, and that call clears the reset flag.
        if( changeIndex > this.changeIndex || resetChangeIndex )
        {
            resetChangeIndex = false;
            this.changeIndex = changeIndex;
        }
    }

    /**
     * Reset functions. The next setChangeIndex will be set hard.
     */
    public void resetChangeIndex()
    {
        resetChangeIndex = true;
    }

    public AuftragsListe getListDialog()
    {
        return list;
    }

    public void setTableSql( QueryParameter[] tableSql )
    {
        this.tableSql = tableSql;
    }

    public QueryParameter[] getTableSql()
    {
        return tableSql;
    }

    /**
     * Consumes a selection event and stores the selected sql statement.
     *
     * @param selectedNode
     *            the tree node that was selected
     * @return true if the selected node was not changed by this event
     */
    public boolean consumeEvent( OrderTreeNode selectedNode )
    {
        // An unchanged selection returns early and leaves the stored sql, version and fallback
        // untouched.
        if( equalData( selectedNode ) )
        {
            return true;
        }

        valueCount = selectedNode.getOrderCount();
        QueryParameter[] newSql = selectedNode.getNodeSql();

        // The table sql is replaced even for an empty node. The version, the stored "ENode" user
        // option and the fallback change only when the node holds orders, so an empty node keeps
        // the previous ones.
        setTableSql( newSql );

        if( valueCount > 0 )
        {
            selectionVersion = selectedNode.getVersion();
            instance.setUserOption( "ENode", new Json().toJson( newSql ) );

            if( selectedNode.getParent() != null
                && selectedNode.getParent().getNodeSql() != null )
            {
                // The fallback is the parent's sql. It is null at the root or when the parent has
                // none.
                fallbackTableSql = selectedNode.getParent().getNodeSql();
            }
            else
            {
                fallbackTableSql = null;
            }
        }

        return false;
    }

    /**
     * Checks if a new selected node has the same orders. Can be used to disable order count changed check.
     *
     * @param compareNode
     *            the node to compare with the store data
     * @return true if the same orders are displayed
     */
    public boolean equalData( OrderTreeNode compareNode )
    {
        int nodeVersion = compareNode.getVersion();
        // Negative versions never match, so such nodes are always treated as changed.
        // Arrays.equals compares the sql arrays element by element, and two null arrays are equal.
        if( nodeVersion > -1
            && nodeVersion == selectionVersion
            && Arrays.equals( tableSql, compareNode.getNodeSql() )
            && valueCount == compareNode.getOrderCount() )
        {
            return true;
        }

        return false;
    }

    public GeneralFormattingInformation getTableFormattingInfos()
    {
        return tableFormattingInfos;
    }

    public void removeFromFormatingInfos( TicketProcessingModelImpl ticket )
    {
        tableFormattingInfos.removeEscalationDisplay( ticket );
        tableFormattingInfos.removeDeadlineDisplay( ticket );
    }

    public int getPrimaryTableSortColumn()
    {
        return primaryTableSortColumn;
    }

    public int getPrimaryTableSortDirection()
    {
        return primaryTableSortDirection;
    }

    public int getSecondaryTableSortColumn()
    {
        return secondaryTableSortColumn;
    }

    public int getSecondaryTableSortDirection()
    {
        return secondaryTableSortDirection;
    }

    public void setPrimaryTableSortDirective( int primaryTableSortColumn, int primaryTableSortDirection )
    {
        this.primaryTableSortColumn = primaryTableSortColumn;
        // Without a primary column there is no direction. Direction 0 also clears the secondary
        // sort, so a secondary sort never exists without a primary one.
        this.primaryTableSortDirection = ( primaryTableSortColumn == -1 ) ? 0 : primaryTableSortDirection;
        if( this.primaryTableSortDirection == 0 )
        {
            setSecondaryTableSortDirective( -1, 0 );
        }
    }

    public void setSecondaryTableSortDirective( int secondaryTableSortColumn, int secondaryTableSortDirection )
    {
        this.secondaryTableSortColumn = secondaryTableSortColumn;
        // Only 1 and -1 are kept as directions. Any other value, or column -1, stores 0.
        if( this.secondaryTableSortColumn != -1
            && ( secondaryTableSortDirection == 1
            || secondaryTableSortDirection == -1 ) )
        {
            this.secondaryTableSortDirection = secondaryTableSortDirection;
        }
        else
        {
            this.secondaryTableSortDirection = 0;
        }
    }

    public boolean isTableShowing()
    {
        return tableShowing;
    }

    public void setTableShowing( boolean tableShowing )
    {
        this.tableShowing = tableShowing;
    }

    public void setCurrentTicket( TicketViewModel[] tickets )
    {
        this.tickets = tickets;
        stateController.setCurrentTicket( tickets );
    }

    public int getSelectedOrderCount()
    {
        // tickets is null until setCurrentTicket has been called.
        return tickets.length;
    }

    public OrderProcessingOptions getStateController()
    {
        return stateController;
    }

    /**
     * Returns the intern flag from the tree view.
     * The tree view is only used for selecting tickets.
     *
     * @return true if the selection is intern and no tree selection was found
     */
    public boolean isSilentTicketReplace()
    {
        // if tree view is enabled, then disable the silent selection
        if( treeStructure != OrderOverviewDialogCoordinator.OPEN_ORDERS_STRUCTURE )
        {
            // Outside the open-orders structure, reading the flag clears it, so it stays false
            // until setSilentTicketReplace sets it again.
            if( silentTicketReplace )
            {
                //set the flag cleared to avoid many access check in non silent selection mode
                silentTicketReplace = false;
            }
        }
        return silentTicketReplace;
    }

    public void setSilentTicketReplace( boolean silentTicketReplace )
    {
        this.silentTicketReplace = silentTicketReplace;
    }

    /**
     * No-op: no extension is notified and nothing is vetoed from here.
     */
    @Override
    public void fireTicketActionEvent( Object source, TicketValues currentTicket, VetoableTicketActionEvent.ActionType actionType )
        throws TicketVetoException
    {
    }

    @Override
    public int fireTicketActionEvent( Object source, TicketValues currentTicket, VetoableTicketActionEvent.ActionType actionType, String text )
        throws TicketVetoException
    {
        // Returns -1 without notifying any listener.
        return -1;
    }

    @Override
    public void fireTicketSelectionChangedEvent( TicketValues currentTicket )
    {
    }

    @Override
    public void fireTicketValueChangedEvent( TicketValues currentTicket, DbFieldValues theChange )
        throws PropertyVetoException,
        TicketVetoException
    {
    }

    @Override
    public JComponent getDisplayComponent()
    {
        return getListDialog();
    }

    /**
     * Calls the method for reload the tree.
     *
     * @param ticketsToReactivate
     *            the ticket objects with updated data
     */
    @Override
    public void finishreactivation( TicketProcessingModelImpl[] ticketsToReactivate )
    {
        list.finishreactivation( ticketsToReactivate );
    }

    /**
     * Calls the method for reload the table (only in case that the table currently handles tickets that are reloaded).
     *
     * @param tickets
     *            all tickets that were reloaded
     */
    @Override
    public void resetDialog( TicketViewModel[] tickets )
    {
        list.resetDialog( tickets );
    }

    /**
     * Method called after the last ticket had been reloaded.
     *
     * @param tickets
     *            all tickets that were reloaded
     */
    @Override
    public void finalDialogUpdate( TicketViewModel[] tickets )
    {
        list.finalDialogUpdate( tickets );
    }

    public synchronized void setCurrentFillOperation( StatementProvider fillOperation )
    {
        // The running fill is marked canceled before it is replaced, so only the newest fill is
        // left uncanceled. Synchronized so that two callers cannot both skip canceling the same
        // previous operation.
        if( currentFillOperation != null )
        {
            currentFillOperation.getExecuteAction().setCanceled();
        }
        currentFillOperation = fillOperation;
    }

    public StatementProvider getCurrentFillOperation()
    {
        return currentFillOperation;
    }

}
