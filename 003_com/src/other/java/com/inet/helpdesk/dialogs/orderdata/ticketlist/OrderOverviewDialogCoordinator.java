/*
 * Acts as the TicketController for the ticket overview list and holds the state that list needs
 * between queries. This state covers the tree layout and level types, the SQL parameters of the
 * selected tree node plus a fallback taken from its parent, sort directives, access and mode
 * flags, and the selected tickets. The constructor builds an OrderProcessingOptions coordinator
 * with overview rules and plugin listeners. It also reads the session owner's resource memberships
 * once. Dialog callbacks are forwarded to the AuftragsListe, while the four fireTicket methods are
 * empty. Tree selections pass through consumeEvent, which compares version, SQL and count to
 * recognise a node whose data is already shown.
 */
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
 * The instance of this class takes the responsibility of the TicketController part on OrderOverview Dialog (AuftragsListe)
 */
public class OrderOverviewDialogCoordinator implements TicketController {

    /**
     * Tree-structure codes stored by setTreeStructure; OPERATION_CANCELED and ERROR share the same
     * int range.
     */
    public static final int OPEN_ORDERS_STRUCTURE               = 0;
    public static final int CLOSED_ORDERS_STRUCTURE             = 1;
    public static final int SEARCHRESULT_ORDER_STRUCTURE        = 2;
    public static final int OPERATION_CANCELED                  = 3;
    public static final int ERROR                               = 4;

    /**
     * Tells the fetch whether to build a new tree or update the existing one.
     */
    public static final int EXECUTION_TYPE_NEW_TREESTRUTURE     = 0;
    public static final int EXECUTION_TYPE_UPDATE_TREESTRUTURE  = 1;

    /**
     * Level types 1 to 8 each fit in one decimal digit, which the two-digit encoding in
     * setDisplayType(int, int) relies on.
     */
    public static final int RESOURCE_LEVEL_TYPE        	        = 1;
    public static final int PRIORITY_LEVEL_TYPE                 = 2;
    public static final int CLASSIFICATION_LEVEL_TYPE           = 3;
    public static final int CATEGORY_LEVEL_TYPE                 = 4;
    public static final int CUSTOMER_LEVEL_TYPE                 = 5;
    public static final int USERGROUP_LEVEL_TYPE                = 6;
    public static final int ITIL_LEVEL_TYPE                     = 7;
    public static final int FREE_LEVEL_TYPE                     = 8;



    private HelpDeskClient instance;
    private AuftragsListe list;

    private int treeStructure       = OPEN_ORDERS_STRUCTURE;
    private int executionType       = EXECUTION_TYPE_NEW_TREESTRUTURE;
    private int displayType;
    /**
     * Only grows through setChangeIndex, unless resetChangeIndex has armed a one-time overwrite.
     */
    private int changeIndex;
    /**
     * Together with valueCount and tableSql, records the last tree node that consumeEvent
     * accepted, for comparison in equalData.
     */
    private int selectionVersion;
    private int valueCount;
    private String configurableFieldName;
    private String searchWhereCondition;
    private String textSearchParameter;
    private QueryParameter[] tableSql               = null;
    private QueryParameter[] fallbackTableSql       = null;
    /**
     * Filled once in the constructor and not refreshed afterwards.
     */
    private int[] memberResources;

    private boolean dispatcherModeDesired;
    private boolean readAccessForEverything;
    private boolean writeAccessForEverything;
    private boolean initialised;
    private boolean previewVisiblity = true;
    private boolean silentTicketReplace;

    private boolean resetChangeIndex;


    private UserModelWithPermission executingUser;
    /**
     * A column of -1 means no sort; the setters below keep the direction at 0 in that case.
     */
    private int primaryTableSortColumn              = -1;
    private int primaryTableSortDirection;
    private int secondaryTableSortColumn            = -1;
    private int secondaryTableSortDirection;
    private boolean tableShowing = true;
    private GeneralFormattingInformation tableFormattingInfos = new GeneralFormattingInformation();
    private final OrderProcessingOptions stateController;
    private TicketViewModel[] tickets;
    private StatementProvider currentFillOperation;



    public OrderOverviewDialogCoordinator(HelpDeskClient instance, AuftragsListe list) {
        this.instance = instance;
        this.list = list;
        executingUser = instance.getSessionOwner();
        stateController = new OrderProcessingOptions(instance, this, new OrderOverviewProcessingRules(executingUser), list);
        stateController.addSelectionChangeListeners(TicketOverviewPresenterExtension.class);
        stateController.addVetoableChangeListenes(TicketOverviewVetoableChangeListenerExtension.class);
        stateController.addVetoableActionListeners(TicketOverviewVetoableActionListenerExtension.class);
        // Needs instance to be assigned already, since getDataCache reads it.
        memberResources = getDataCache().getResourceMemberships().getResourceIdsForUser(executingUser.getUsrId());
    }



    /**
     * retrieve true on initial call, and every further call results false
     * @return if first call
     */
    public boolean testFirstCall() {
        // The first call finds initialised false, sets it and returns true. Every later call
        // returns false.
        boolean result = initialised;
        if(!initialised) {
            initialised = true;
        }
        return !result;
    }



    public boolean isDispatcherMode() {
        return dispatcherModeDesired;
    }

    /**
     * Sets whether the user wishes to work in dispatcher mode
     * @param dispatcherMode wished dispatcher state
     *
     */
    public void setDispatcherMode(boolean dispatcherMode) {
        dispatcherModeDesired = dispatcherMode;

    }

    public boolean readAccessForEverything() {
        return readAccessForEverything;
    }


    public void setReadAccessForEverything(boolean readAccess) {
        readAccessForEverything = readAccess;
    }

    public boolean writeAccessForEverything() {
        return writeAccessForEverything;
    }


    public void setWriteAccessForEverything(boolean writeAccess) {
        writeAccessForEverything = writeAccess;
    }

    public boolean isPreviewVisible() {
        return previewVisiblity;
    }

    public void setPreviewVisiblity(boolean previewVisiblity) {
        this.previewVisiblity = previewVisiblity;
    }



    /**
     * set desired table type
     * @param treeStructure type of current TreeTable
     */
    public void setTreeStructure(int treeStructure) {
        this.treeStructure = treeStructure;
    }

    public int getTreeStructure() {
        return treeStructure;
    }


    public int getExecutionType() {
        return executionType;
    }

    /**
     * set the desired way of executing the DB fetch
     *
     * @param executionType (with or without tree reset)
     */
    public void setExecutionType(int executionType) {
        this.executionType = executionType;
    }

    public int getDisplayType() {
        return displayType;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    /**
     * Packs both levels into two decimal digits: primary 2 and secondary 5 give 25, and the
     * getters recover 25 / 10 = 2 and 25 % 10 = 5. Both levels must stay within 0 to 9 to
     * round-trip.
     */
    public void setDisplayType(int primaryLevel, int secondaryLevel) {
        this.displayType = primaryLevel * 10 + secondaryLevel;
    }

    public int getPrimaryLevelTyp() {
        return displayType / 10;
    }

    public int getSecondaryLevelTyp() {
        return displayType % 10;
    }


    public void setConfigurableFieldName(String configurableFieldName) {
        this.configurableFieldName = configurableFieldName;
    }

    public String getConfigurableFieldName() {
        return configurableFieldName;
    }

    public String getSearchWhereCondition() {
        return searchWhereCondition;
    }

    public void setSearchWhereCondition(String searchWhereCondition) {
        this.searchWhereCondition = searchWhereCondition;
    }

    public String getTextSearchParameter() {
        return textSearchParameter;
    }

    public void setTextSearchParameter(String textSearchParameter) {
        this.textSearchParameter = textSearchParameter;
    }


    public boolean hasAccessForResource(ResourceModel resource) {
        ResourceMembershipHandler accessHandler = getDataCache().getResourceMemberships();
        // An access type of 0 means no access; any other value counts as access.
        int accessType = accessHandler.getAccessTypeForMembership(resource.getResourceId(), executingUser.getUsrId());

        return accessType != 0;
    }


    public UtilFunctions getDatabaseSpecificSqlProvider() {
        return instance.getUtilInstance();
    }


    public CachedDataDisposer getDataCache() {
        return instance.getDataCache();
    }


    public int[] getMemberResources() {
        return memberResources;
    }


    public String getResourceMemberString(boolean sqlStyle) {
        // In dispatcher mode, an empty string is returned so that no resource filter is applied.
        if(isDispatcherMode()) {
            return "";
        }

        // In SQL style, the member list is prefixed with an AND clause on tblAuftraege.ResID;
        // otherwise only the list itself is returned.
        String result= sqlStyle ? "AND tblAuftraege.ResID " : "";
        result += UtilFunctions.getKommaSeperatedSQLString(memberResources, sqlStyle);

        return result;
    }



    /**
     * Unrelated to the initialised flag that testFirstCall uses; this checks only that the data
     * cache and the user exist.
     */
    public boolean isInitialised() {
        return instance.getDataCache() != null && executingUser != null;
    }


    public QueryParameter[] getTableSqlFallback() {
        return fallbackTableSql;
    }


    public int getChangeIndex() {
        return changeIndex;
    }


    public void setChangeIndex(int changeIndex) {
        // Lower or equal values are ignored. With the index at 7, setting 5 does nothing, but
        // after resetChangeIndex, setting 5 is accepted and the reset flag is cleared.
        if(changeIndex > this.changeIndex || resetChangeIndex) {
            resetChangeIndex = false;
            this.changeIndex = changeIndex;
        }
    }


    public void resetChangeIndex() {
        resetChangeIndex = true;
    }

    public AuftragsListe getListDialog() {
        return list;
    }

    public void setTableSql(QueryParameter[] tableSql) {
        this.tableSql = tableSql;
    }

    public QueryParameter[] getTableSql() {
        return tableSql;
    }


    /**
     * Returns true when the node matches the data already shown, so nothing changes; otherwise it
     * returns false.
     */
    public boolean consumeEvent(OrderTreeNode selectedNode) {
        if(equalData(selectedNode)) {
            return true;
        }

        valueCount = selectedNode.getOrderCount();
        QueryParameter[] newSql = selectedNode.getNodeSql();

        // The node's SQL is adopted even when the node holds no tickets.
        setTableSql(newSql);

        // Only a non-empty node updates the selection version, the stored "ENode" user option and
        // the fallback SQL.
        if(valueCount > 0) {
            selectionVersion = selectedNode.getVersion();

            instance.setUserOption("ENode", new Json().toJson(newSql));

            if(selectedNode.getParent() != null && selectedNode.getParent().getNodeSql() != null) {
                // The fallback is the parent's SQL when the parent exists and has SQL; otherwise
                // it is null.
                fallbackTableSql = selectedNode.getParent().getNodeSql();
            } else
                fallbackTableSql = null;

        }
        return false;
    }

    public boolean equalData(OrderTreeNode compareNode) {
        int nodeVersion = compareNode.getVersion();

        // A node version below 0 never matches, so such nodes are always treated as new data.
        if(nodeVersion > -1 && nodeVersion == selectionVersion &&
                Arrays.equals(tableSql, compareNode.getNodeSql()) &&
                valueCount == compareNode.getOrderCount()) {
            return true;
        }

        return false;
    }


    public GeneralFormattingInformation getTableFormattingInfos() {
        return tableFormattingInfos;
    }


    public void removeFromFormatingInfos(TicketProcessingModelImpl ticket) {
        tableFormattingInfos.removeEscalationDisplay(ticket);
        tableFormattingInfos.removeDeadlineDisplay(ticket);
    }

    public int getPrimaryTableSortColumn() {
        return primaryTableSortColumn;
    }

    public int getPrimaryTableSortDirection() {
        return primaryTableSortDirection;
    }

    public int getSecondaryTableSortColumn() {
        return secondaryTableSortColumn;
    }

    public int getSecondaryTableSortDirection() {
        return secondaryTableSortDirection;
    }

    public void setPrimaryTableSortDirective(int primaryTableSortColumn, int primaryTableSortDirection) {
        this.primaryTableSortColumn = primaryTableSortColumn;
        // Column -1 forces direction 0. A direction of 0, for whatever reason, also clears the
        // secondary sort, so (3, 0) leaves no secondary order.
        this.primaryTableSortDirection = primaryTableSortColumn != -1 ? primaryTableSortDirection : 0;

        if(this.primaryTableSortDirection == 0) { // secondary user order have only sense with primary order considered
            setSecondaryTableSortDirective(-1, 0);
        }
    }

    public void setSecondaryTableSortDirective(int secondaryTableSortColumn, int secondaryTableSortDirection) {
        this.secondaryTableSortColumn = secondaryTableSortColumn;

        // Only 1 or -1 survive as a direction. For example, (4, 2) stores column 4 with direction
        // 0.
        if(secondaryTableSortColumn == -1 || (secondaryTableSortDirection != 1 && secondaryTableSortDirection != -1))
            secondaryTableSortDirection = 0;

        this.secondaryTableSortDirection = secondaryTableSortDirection;
    }


    public boolean isTableShowing() {
        return tableShowing;
    }


    public void setTableShowing(boolean tableShowing) {
        this.tableShowing = tableShowing;
    }


    public void setCurrentTicket(TicketViewModel[] tickets) {
        this.tickets = tickets;
        // The same array is handed to the coordinator so that its action options follow the
        // selection.
        stateController.setCurrentTicket(tickets);
    }

    public int getSelectedOrderCount() {
        // Requires setCurrentTicket to have been called with a non-null array, because tickets
        // starts out null.
        return tickets.length;
    }

    public OrderProcessingOptions getStateController() {
        return stateController;
    }


    public boolean isSilentTicketReplace() {
        // Outside the open-tickets structure, a set flag is cleared on read and false is returned.
        // In the open structure, the stored value is returned unchanged.
        if(treeStructure != OPEN_ORDERS_STRUCTURE) { // only available in this case
            if(silentTicketReplace) {
                silentTicketReplace = false;
            }
        }

        return silentTicketReplace;
    }

    public void setSilentTicketReplace(boolean silentTicketReplace) {
        this.silentTicketReplace = silentTicketReplace;
    }



    /**
     * The fireTicket methods do nothing in this controller.
     */
    @Override
    public void fireTicketActionEvent(Object source, TicketValues currentTicket, VetoableTicketActionEvent.ActionType actionType) throws TicketVetoException {
    }


    @Override
    public void fireTicketActionEvent(Object source, TicketValues currentTicket, VetoableTicketActionEvent.ActionType actionType, String text) throws TicketVetoException {
    }


    @Override
    public void fireTicketSelectionChangedEvent(TicketValues currentTicket) {

    }

    @Override
    public void fireTicketValueChangedEvent(TicketValues currentTicket, DbFieldValues theChange) throws PropertyVetoException, TicketVetoException {
    }

    @Override
    public JComponent getDisplayComponent() {
        return getListDialog();
    }

    @Override
    public void finishreactivation(TicketProcessingModelImpl[] ticketsToReactivate) {
        list.finishreactivation(ticketsToReactivate);
    }

    @Override
    public void resetDialog(TicketViewModel[] tickets) {
        list.resetDialog(tickets);
    }

    @Override
    public void finalDialogUpdate(TicketViewModel[] tickets) {
        list.finalDialogUpdate(tickets);
    }

    public synchronized void setCurrentFillOperation(StatementProvider fillOperation) {
        // Any running fill operation is cancelled through its execute action before it is
        // replaced. Passing null cancels the current one and clears it.
        if(currentFillOperation != null) {
            currentFillOperation.getExecuteAction().setCanceled();
        }

        currentFillOperation = fillOperation;
    }


    public StatementProvider getCurrentFillOperation() {
        return currentFillOperation;
    }

}
