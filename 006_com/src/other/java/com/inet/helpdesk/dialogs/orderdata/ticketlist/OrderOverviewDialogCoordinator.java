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
 * The Implementation of the {@link TicketController} for the Order Overview Dialog
 */
@SuppressWarnings("deprecation")
public class OrderOverviewDialogCoordinator implements TicketController
{
    /** Der Baum ist Offene Aufträge */
    public static final int OPEN_ORDERS_STRUCTURE = 0;
    /** Der Baum ist Abgeschlossene Aufträge */
    public static final int CLOSED_ORDERS_STRUCTURE = 1;
    /**
     * The tree shows search results.
     */
    public static final int SEARCHRESULT_ORDER_STRUCTURE = 2;

    /** Die OperationCancelException wurde geworfen */
    public static final int OPERATION_CANCELED = 3;
    /** Die Exception wurde ohne Debug Dialog ausgegeben */
    public static final int ERROR = 4;
    /** Ein neuer Baum wird erzeugt */
    public static final int EXECUTION_TYPE_NEW_TREESTRUTURE = 0;
    /** Ein bestehender Baum wird upgedated */
    public static final int EXECUTION_TYPE_UPDATE_TREESTRUTURE = 1;
    /** Nach Resourcen gruppierter Baum */
    public static final int RESOURCE_LEVEL_TYPE = 1;
    /** Nach Prioritäten gruppierter Baum */
    public static final int PRIORITY_LEVEL_TYPE = 2;
    /** Nach Klassifizierungen gruppierter Baum */
    public static final int CLASSIFICATION_LEVEL_TYPE = 3;
    /** Nach Kategorien gruppierter Baum */
    public static final int CATEGORY_LEVEL_TYPE = 4;
    /** Nach Auftraggebern gruppierter Baum */
    public static final int CUSTOMER_LEVEL_TYPE = 5;
    /** Nach Usergruppen gruppierter Baum */
    public static final int USERGROUP_LEVEL_TYPE = 6;
    /** Nach ITIL Typen gruppierter Baum */
    public static final int ITIL_LEVEL_TYPE = 7;
    /** Frei Konfigurierbar gruppierter Baum */
    public static final int FREE_LEVEL_TYPE = 8;

    private HelpDeskClient instance;
    private AuftragsListe list;

    /**
     * This is one of the *_STRUCTURE constants. Only OPEN_ORDERS_STRUCTURE keeps
     * silentTicketReplace alive.
     */
    private int treeStructure = OPEN_ORDERS_STRUCTURE;

    private int executionType = EXECUTION_TYPE_NEW_TREESTRUTURE;
   
    /**
     * It encodes two level types as tens and units. See setDisplayType(int, int).
     */
    private int displayType;
    /** Zeigt den Änderungsindex der Datenbank an */
    private int changeIndex;

    /** The Version of the Tree Node-SelectionValue for the latest TreeNode 
     * @see OrderTreeNode#getVersion() */
    private int selectionVersion;
    /** Anzahl der Aufträge der TreeNode
     * @see OrderTreeNode#getOrderCount() */
    private int valueCount;
    /** Bei benutzerdefinierten Sichten ist dies der Name des Feldes, welches in der Datenbankabfrage zu Rate gezogen wird */
    private String configurableFieldName;
    /** Die Suchbedingung, mit der die Auftragstabelle eingeschränkt wird. */
    private String searchWhereCondition;
    /** Gibt den Suchbegriff der angezeigten Ergebnisse wieder.
     * Kann ein beliebiger Suchstring oder eine ganze Zahl (TicketNr) sein. */
    private String textSearchParameter;
    
    /**
     * This is the query of the selected tree node, compared in equalData to skip reloading the
     * same node.
     */
    private QueryParameter[] tableSql = null;

    private QueryParameter[] fallbackTableSql = null;
 
    /**
     * These are loaded once in the constructor, so later membership changes are not reflected.
     */
    private int[] memberResources;
    /** Gibt an ob der Nutzer im Dispatchermodus ist und daher alle Tickets angezeigt werden */
    private boolean dispatcherModeDesired;
    /** Der User hat für alle Kunden Leserechte */
    private  boolean readAccessForEverything;
    /** Der User hat für alle Kunden Schreibrechte */
    private  boolean writeAccessForEverything;

    private boolean initialised;

    private boolean previewVisiblity = true;
    /** Die Ersetzung wird nicht signalisiert. */
    private boolean silentTicketReplace;
    /**
     * Erlaubt beim nächsten Setzen des Änderungsindex auch einen kleineren Wert.
     */
    private boolean resetChangeIndex;
    private UserModelWithPermission executingUser;

    private int primaryTableSortColumn = -1;
    private int primaryTableSortDirection;

    private int secondaryTableSortColumn = -1;
    private int secondaryTableSortDirection;
    /** Gibt an, ob die Tabelle aktuell dargestellt wird. */
    private boolean tableShowing = true;

    private GeneralFormattingInformation tableFormattingInfos = new GeneralFormattingInformation();
   
    /** Behandelt die Buttonverwaltung */
    private final OrderProcessingOptions stateController;
    
    private TicketProcessingModelImpl [] tickets;
     
    private StatementProvider currentFillOperation;
    
    public OrderOverviewDialogCoordinator( HelpDeskClient instance, AuftragsListe list )
    {
        this.instance = instance;
        this.list = list;
        this.executingUser = instance.getSessionOwner() ;
        // The listeners come from the extension point classes passed in. They are registered once,
        // when the coordinator is built.
        stateController = new OrderProcessingOptions( instance, this, new OrderOverviewProcessingRules(executingUser ),list );
        stateController.addSelectionChangeListeners( TicketOverviewPresenterExtension.class );
        stateController.addVetoableChangeListenes( TicketOverviewVetoableChangeListenerExtension.class );
        stateController.addVetoableActionListeners( TicketOverviewVetoableActionListenerExtension.class );
        memberResources  = getDataCache().getResourceMemberships().getResourceIdsForUser( executingUser.getUsrId() );
    }
  
    /**
     * Liefert beim ersten Aufruf true und markiert das Fenster als initialisiert;
     * alle Folgeaufrufe liefern false.
     */
    public boolean testFirstCall()
    {
        // The flag is set on the first call, so only that call returns true.
        boolean result = initialised;
        if ( !initialised )
        {
            initialised = true;
        }
        return !result;
    }
    
    /**
     * Informiert über den Dispatchermodus.
     */
    public boolean isDispatcherMode()
    {
        return dispatcherModeDesired;
    }
 
    public void setDispatcherMode( boolean dispatcherMode)
    {
        this.dispatcherModeDesired = dispatcherMode;
    }
     
    public boolean readAccessForEverything( )
    {
        return readAccessForEverything;
    }
       
    public void setReadAccessForEverything( boolean canRead )
    {
        this.readAccessForEverything = canRead;
    }
    
    public boolean writeAccessForEverything( )
    {
        return writeAccessForEverything;
    }
       
    public void setWriteAccessForEverything( boolean canWrite )
    {
        this.writeAccessForEverything = canWrite;
    }
    
    /**
     * Liefert true, wenn die Ticket preview angezeigt werden darf
     */
    public boolean isPreviewVisible()
    {
        return previewVisiblity;
    }
    
    public void setPreviewVisiblity( boolean state)
    {
        this.previewVisiblity = state;
    }
    
    public void setTreeStructure( int treeStructureType)
    {
        this.treeStructure = treeStructureType;
    }
    
    /**
     * Gibt die aktuelle Baumstruktur zurück.
     * @see #OPEN_ORDERS_STRUCTURE
     * @see #CLOSED_ORDERS_STRUCTURE
     * @see #SEARCHRESULT_ORDER_STRUCTURE
     */
    public int getTreeStructure()
    {
        return  treeStructure;
    }
    
    /** 
     * Gibt den Ausführungstyp zurück.
     * @see #EXECUTION_TYPE_NEW_TREESTRUTURE
     * @see #EXECUTION_TYPE_UPDATE_TREESTRUTURE
     */
    public int getExecutionType()
    {
        return executionType;
    }
    /** 
     * Setzt den Ausführungstyp.
     * @param executionType
     * @see #EXECUTION_TYPE_NEW_TREESTRUTURE
     * @see #EXECUTION_TYPE_UPDATE_TREESTRUTURE
     */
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
    
    /**
     * Setzt den DisplayType aus primärem und sekundärem Level Typ.
     * @param primaryLevel Level Typ der ersten Ebene (Zehnerstelle)
     * @param secondaryLevel Level Typ der zweiten Ebene (Einerstelle)
     */
    public void setDisplayType( int primaryLevel, int secondaryLevel )
    {
        // Level types must be 0 to 9 to keep the digits apart. For example, primary 3 and
        // secondary 5 give 35, which decodes as 35 / 10 = 3 and 35 % 10 = 5.
        displayType = primaryLevel * 10 + secondaryLevel;
    }
    
    public int getPrimaryLevelTyp( )
    {
        return displayType / 10;
    }
    
    public int getSecondaryLevelTyp( )
    {
        return displayType % 10;
    }

    public void setConfigurableFieldName( String fieldName )
    {
        this.configurableFieldName = fieldName;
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
    
    /**
     * Prüft, ob der ausführende Nutzer Zugriff auf die gegebene Resource hat.
     * @param resource
     * @return true, wenn ein Zugriffstyp ungleich 0 vorliegt
     */
    public boolean hasAccessForResource( ResourceModel resource )
    {
        ResourceMembershipHandler accessHandler = getDataCache().getResourceMemberships();
        int accessType = accessHandler.getAccessTypeForMembership( resource.getResourceId(), executingUser.getUsrId() );
        // An access type of 0 means the user has no membership for the resource.
        return accessType != 0;
    }

    public UtilFunctions getDatabaseSpecificSqlProvider()
    {
       return instance. getUtilInstance();
    }
    
    public CachedDataDisposer getDataCache()
    {
        return instance.getDataCache();    
    }
    
    /**
     * Gibt die Resourcen des Nutzers als Integer-Array zurück.
     */
    public int[] getMemberResources()
    {
        return memberResources;
    }
    
    /**Gibt die Resourcen des Nutzers als kommaseparierten String zurück,
     * im Dispatchermodus einen leeren String.
     * @param sqlStyle Soll der String als SQL-Bedingung ergänzt werden 
     * */
    public String getResourceMemberString( boolean sqlStyle)
    {
        // In dispatcher mode all tickets are shown, so no resource restriction is produced, even
        // in SQL style.
        if( isDispatcherMode() )
        {
            return "";
        }
        // The SQL style prefix turns the list into a condition on tblAuftraege.ResID.
        String result = sqlStyle ? "AND tblAuftraege.ResID " : "";
        result += UtilFunctions.getKommaSeperatedSQLString( memberResources,sqlStyle ) ;
        return result;
    }
    
    /**
     * @return Ist der Datencache gesetzt und eine Benutzerreferenz vorhanden,
     * so ist der Dialog initialisiert. 
     */
    public boolean isInitialised()
    {
        return ( instance.getDataCache() != null && executingUser != null );
    }
    
    
    /**
     * Gibt die Abfrage des Vaterknotens des aktuellen Knotens zurück.
     * @return Null wenn der Vaterknoten keine Abfrage besitzt oder es keinen gibt.
     */
    public QueryParameter[] getTableSqlFallback()
    {
        return fallbackTableSql;
    }
    
    public int getChangeIndex()
    {
        return changeIndex;
    }

    public void setChangeIndex( int index )
    {
        //Unterbindung älterer Änderungsindizes
        if( index > changeIndex || resetChangeIndex )
        {
            resetChangeIndex = false;
            changeIndex = index;
        }
    }

    public void resetChangeIndex( )
    {
        resetChangeIndex = true;
    }
    
    public AuftragsListe getListDialog()
    {
        return list;
    }
    
    /**
     * Setzt den Tabellen SQL-Aufruf.
     * @param sql
     */
    public void setTableSql( QueryParameter[] sql )
    {
        tableSql = sql;
    }
    
    /**
     * Gibt den aktuellen Tabellen-SQL-Aufruf zurück. Dieser wird in {@link #setTableSql(QueryParameter[])} gesetzt.
     */
    public QueryParameter[] getTableSql()
    {
        return tableSql;
    }
 
    /**
     * Übernimmt die Abfrage des ausgewählten Knotens für die Tabelle.
     *  
     * @param selectedNode Der ausgewählte Knoten
     * @return true, wenn der Knoten den bereits gesetzten Daten entspricht
     * @see OrderOverviewDialogCoordinator#setTableSql(QueryParameter[])
     */
    public boolean consumeEvent( OrderTreeNode selectedNode )
    {
        // Returning true tells the caller the node is already shown and nothing needs reloading.
        if( equalData( selectedNode ) )
        {
            return true;
        }
        
        valueCount = selectedNode.getOrderCount();
        
        QueryParameter[] newSql = selectedNode.getNodeSql();
        // The query is taken even for empty nodes. Version, stored option and fallback only change
        // when the node has tickets, so an empty node keeps the previous fallback.
        setTableSql( newSql );
        if ( valueCount > 0 )
        {
            selectionVersion = selectedNode.getVersion();
            
            // The node query is saved as JSON under the user option "ENode".
            instance.setUserOption ("ENode", new Json().toJson( newSql ) );
            
            if ( selectedNode.getParent() != null && selectedNode.getParent().getNodeSql() != null )
            {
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
     * Ein einfacher Vergleich mit den zuletzt gesetzten Node Parametern.
     * (Version, Abfrage und Ticketanzahl)
     */
    public boolean equalData( OrderTreeNode compareNode )
    {
        int nodeVersion = compareNode.getVersion();
        // Nodes with a negative version never count as equal, so selecting them always reloads.
        // The queries are compared element by element.
        if( nodeVersion > -1  && nodeVersion == selectionVersion &&
            Arrays.equals( tableSql, compareNode.getNodeSql() ) &&
            valueCount == compareNode.getOrderCount() )
        {
            return true;
        }
        return false;
    }
    
    public GeneralFormattingInformation getTableFormattingInfos( )
    {
       return tableFormattingInfos;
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
    
    public void setPrimaryTableSortDirective( int column, int direction )
    {
        primaryTableSortColumn = column;
        // Without a column the direction is forced to 0. An unsorted primary also clears the
        // secondary sort, since there is nothing for it to break ties on.
        primaryTableSortDirection = primaryTableSortColumn != -1 ? direction : 0;
        if ( primaryTableSortDirection == 0 )
        {
            setSecondaryTableSortDirective( -1, 0 );
        }
    }
    
    public void setSecondaryTableSortDirective( int column, int direction )
    {
        secondaryTableSortColumn = column;
        // only 1 and -1 are valid directions, everything else means unsorted
        if ( secondaryTableSortColumn == -1 || (
            direction != 1 && direction != -1 ) )
        {
            direction = 0;
        }
        secondaryTableSortDirection = direction;
    }
    
    public boolean isTableShowing()
    {
        return tableShowing;
    }
    
    public void setTableShowing( boolean tableShowing )
    {
        this.tableShowing = tableShowing;
    }
    
    /**
     * Setzt die aktuell selektierten Tickets und gibt sie an den StateController weiter.
     * @param tickets die selektierten Tickets
     */
    public void setCurrentTicket( TicketProcessingModelImpl[] tickets )
    {
        this.tickets = tickets;
        stateController.setCurrentTicket( tickets);
    }
    
    /**
     * @return The count of the currently selected tickets in the main table.
     * @see #setCurrentTicket(TicketProcessingModelImpl[])
     */
    public int getSelectedOrderCount()
    {
        // This assumes setCurrentTicket was called before; the field is null until then.
        return tickets.length;
    }
    
    /**
     * Liefert den StateController
     */
    public OrderProcessingOptions getStateController()
    {
        return stateController;
    }
    /**
     * Fragt, ob die Ersetzung der ausgewählten Aufträge nicht signalisiert werden soll.
     * Außerhalb der Ansicht der offenen Aufträge wird das Flag zurückgesetzt.
     */
    public boolean isSilentTicketReplace()
    {
        // Reading the flag outside the open orders view clears it, so it does not come back after
        // switching to that view again.
        if (treeStructure != OPEN_ORDERS_STRUCTURE && silentTicketReplace )
        {
            silentTicketReplace = false;
        }
        return silentTicketReplace;
    }
    
    public void setSilentTicketReplace( boolean silentTicketReplace)
    {
        this.silentTicketReplace = silentTicketReplace;            
    }

    /**
     * No ticket events are fired from this controller.
     */
    @Override
    public void fireTicketActionEvent( Object source, TicketValues currentTicket, VetoableTicketActionEvent.ActionType actionType ) throws TicketVetoException
    {
    }

    @Override
    public void fireTicketSelectionChangedEvent( TicketValues currentTicket )
    {
    }

    @Override
    public void fireTicketValueChangedEvent( TicketValues currentTicket, DbFieldValues theChange ) throws PropertyVetoException, TicketVetoException
    {
    }

    @Override
    public JComponent getDisplayComponent()
    {
        return getListDialog();
    }

    @Override
    public void finishreactivation( TicketProcessingModelImpl[] tickets )
    {
        list.finishreactivation( tickets );
    }
   
    @Override
    public void resetDialog( TicketViewModel[] newTickets )
    {
        list.resetDialog( newTickets );
    }

    @Override
    public void finalDialogUpdate( TicketViewModel[] newTickets )
    {
        list.finalDialogUpdate( newTickets );
    }
    
    /**
     * The previous fill operation is cancelled before it is replaced, so only the latest one keeps
     * running. Passing null just cancels the current one. This is synchronized so two concurrent
     * calls cannot both skip cancelling the same operation.
     */
    public synchronized void setCurrentFillOperation( StatementProvider fillOperation )
    {
        if( currentFillOperation != null )
        {
            currentFillOperation.getExecuteAction().setCanceled();
        }
        this.currentFillOperation = fillOperation;
    }
    
    public StatementProvider getCurrentFillOperation()
    {
        return currentFillOperation;
    }
}
