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
 * Diese Klasse koordiniert die Interaktion zwischen den Tickets und den einzelnen Tickets.
 * Sozusagen die Zentrale.
 */
public class OrderOverviewDialogCoordinator implements TicketController {
    /**
     * Baumstruktur "Offene Tickets"
     */
    public static final int OPEN_ORDERS_STRUCTURE = 0;

    /**
     * Baumstruktur "Geschlossene Tickets"
     */
    public static final int CLOSED_ORDERS_STRUCTURE = 1;

    /**
     * Baumstruktur "Suchresultat"
     */
    public static final int SEARCHRESULT_ORDER_STRUCTURE = 2;

    /**
     * Kennzahl für abgebrochene Suche
     */
    public static final int OPERATION_CANCELED = 3;

    /**
     * Kennzahl für Fehler
     */
    public static final int ERROR = 4;

    /**
     * Auftragsanzahl wird ermittelt, Baumknoten erstellt usw.
     */
    public static final int EXECUTION_TYPE_NEW_TREESTRUTURE = 0;

    /**
     * Baumknoten erneuern
     */
    public static final int EXECUTION_TYPE_UPDATE_TREESTRUTURE = 1;

    /**
     * Verschiedene Knotentypen
     */
    public static final int RESOURCE_LEVEL_TYPE = 1;

    /**
     * Verschiedene Knotentypen
     */
    public static final int PRIORITY_LEVEL_TYPE = 2;

    /**
     * Verschiedene Knotentypen
     */
    public static final int CLASSIFICATION_LEVEL_TYPE = 3;

    /**
     * Verschiedene Knotentypen
     */
    public static final int CATEGORY_LEVEL_TYPE = 4;

    /**
     * Verschiedene Knotentypen
     */
    public static final int CUSTOMER_LEVEL_TYPE = 5;

    /**
     * Verschiedene Knotentypen
     */
    public static final int USERGROUP_LEVEL_TYPE = 6;

    /**
     * Verschiedene Knotentypen
     */
    public static final int ITIL_LEVEL_TYPE = 7;

    /**
     * Verschiedene Knotentypen
     */
    public static final int FREE_LEVEL_TYPE = 8;

    /**
     * The current DB instance the OI client is currently connected to.
     */
    private HelpDeskClient instance;

    /**
     * Der allgemeine Dialog.
     */
    private AuftragsListe list;

    /**
     * Die ausgewählte Baumstrucktur. Standardmäßig die Tickets der offenen Baumstruktur:
     * <code>OPEN_ORDERS_STRUCTURE</code>.
     * <br>
     * Muss belegt werden mit einer der Konstanten, die in dieser Klasse definiert werden.
     */
    private int treeStructure = OrderOverviewDialogCoordinator.OPEN_ORDERS_STRUCTURE;

    /**
     * Ausführungsvariante: Auftragsanzahl wird ermittelt, Baumknoten erstellt usw. = 0, 
     * Baumknoten erneuern = 1
     */
    private int executionType = EXECUTION_TYPE_NEW_TREESTRUTURE;

    /**
     * Anzeigeoption (Priorität, Ressource, Stati, Kategorie, Nutzeranzeige, Nutzergruppe).
     */
    private int displayType;

    /**
     * Versionsnummer der Tabellendatenänderung.
     */
    private int changeIndex;

    /**
     * Selektionsnummer für besten Knoten.
     */
    private int selectionVersion;

    /**
     * Vergleichswert der Anzahl für eigenes Ticket und geähnelten Knoten.
     */
    private int valueCount;

    /**
     * Name, nach dem gruppiert werden soll
     **/
    private String configurableFieldName;

    /**
     * Nur wenn die Baumknoten wegen einer Suche neu erzeugt werden, wird die Suchbedingung hier zwischengespeichert.
     */
    private String searchWhereCondition;

    /**
     * Nur wenn die Baumknoten wegen einer Textsuche neu erzeugt werden, wird die Suchbedingung hier zwischengespeichert.
     */
    private String textSearchParameter;

    /**
     * Das Sql der aktuellen Selektion.
     */
    private QueryParameter[] tableSql = null;

    /**
     * Das ggf. zum Sql der aktuellen Selektion gehörige Fallback-Sql, welches ausgeführt werden soll, wenn keine
     * der selektierten Tickets mehr vorhanden sind.
     */
    private QueryParameter[] fallbackTableSql = null;

    /**
     * Das Memberarray für den angemeldeten Bearbeiter.
     */
    private int[] memberResources;

    /**
     * Ist dieser User in der Lage alle vorhandenen Tickets zu erkennen.
     */
    private boolean dispatcherModeDesired;

    /**
     * Kann der User alle Ticket sehen, jedoch nicht bearbeiten.
     */
    private boolean readAccessForEverything;

    /**
     * Kann der User alle Ticket sehen und bearbeiten.
     */
    private boolean writeAccessForEverything;

    /**
     * Wurde der Dialog intitialisiert?
     */
    private boolean initialised;

    /**
     * Ist die Vorschau sichtbar.
     */
    private boolean previewVisiblity = true;

    /**
     * Soll die aktuelle Vorschau in eine andere umgeschaltet werden ohne dabei die Popup-Option zu nutzen?
     */
    private boolean silentTicketReplace;

    /**
     * Soll der nächste Aufruf von setChangeIndex() den Index auf jeden Fall setzten? Diese Variable wird ansonsten
     * zurückgesetzt.
     */
    private boolean resetChangeIndex;

    /**
     * Der angemeldete User.
     */
    private UserModelWithPermission executingUser;

    /**
     * Die aktuelle Hauptsortierspalte der Tabelle.
     */
    private int primaryTableSortColumn = -1;

    /**
     * Aktuelle Hauptsortierrichtung der Tabelle.
     */
    private int primaryTableSortDirection;

    /**
     * Die aktuelle Nebensortierspalte der Tabelle.
     */
    private int secondaryTableSortColumn = -1;

    /**
     * Aktuelle Nebensortierrichtung der Tabelle
     * ( -1 = absteigend, 0 = keine, 1 = aufsteigend)
     */
    private int secondaryTableSortDirection;

    /**
     * Ist die Tabelle sichtbar, oder ist genau ein Ticket ausgewählt?
     */
    private boolean tableShowing = true;

    /**
     * Überträgt allgemeine Formatierungsinformationen von den Ticket-View-Instanzen in eine
     * Sammel-Instanz. 
     */
    private GeneralFormattingInformation tableFormattingInfos = new GeneralFormattingInformation();

    /**
     * Hält die Statuswechsel-Aktionen für alle Tickets und Dialoge.
     */
    private final OrderProcessingOptions stateController;

    /**
     * Hält die aktuell sichtbaren  Tickets.
     */
    private TicketViewModel[] tickets;

    /**
     * Hält the current select-table operation.
     */
    private StatementProvider currentFillOperation;

    /**
     * Creates a new coordinator on top of the given top-level GUI component and its associated
     * server instance.
     * 
     * @param instance the database instance this auftragsListe operates on.
     * @param list     the root GUI component for this Coordinator.
     */
    public OrderOverviewDialogCoordinator(HelpDeskClient instance, AuftragsListe list) {
        this.instance = instance;
        this.list = list;
        // The executing user must be read before the processing rules and the resource membership
        // lookup, because both use it.
        executingUser = instance.getSessionOwner();
        stateController = new OrderProcessingOptions(instance, this, new OrderOverviewProcessingRules(executingUser),
                list);
        stateController.addSelectionChangeListeners(TicketOverviewPresenterExtension.class);
        stateController.addVetoableChangeListenes(TicketOverviewVetoableChangeListenerExtension.class);
        stateController.addVetoableActionListeners(TicketOverviewVetoableActionListenerExtension.class);
        // The memberships are read once, at construction. Later changes are not reflected in
        // getMemberResources or getResourceMemberString.
        memberResources = this.getDataCache().getResourceMemberships().getResourceIdsForUser(executingUser.getUsrId());
    }

    /**
     * TestFirstCall liefert true, wenn dies der erste Testaufruf von TestFirstCall() ist.
     * Bei allen folgenden Aufrufen wird false geliefert. 
     * 
     * @return Erster Aufruf? */
    public boolean testFirstCall() {
        // Returns true exactly once per instance and false on every later call.
        boolean result = (initialised);
        if (!initialised) {
            initialised = true;
        }
        return !result;
    }

    /**
     * Ist der Dispatcher-Modus ausgewählt? Das bedeutet, ob der Anwender das Recht hat
     * alle Vorgänge zu sehen, die im System vorhanden sind. 
     */
    public boolean isDispatcherMode() {
        return this.dispatcherModeDesired;
    }

    /**
     * Wird der Dispatcher-Modus verwendet?
     * @param dispatcherMode Wird der Modus verwendet?.
     */
    public void setDispatcherMode(boolean dispatcherMode) {
        this.dispatcherModeDesired = dispatcherMode;
    }

    /**
     * Hat der User lesenden Zugriff für alle Vorgänge? 
     * Das bedeutet, darf er alle Vorgänge des Systems sehen und anzeigen, aber nicht bearbeiten.
     */
    public boolean readAccessForEverything() {
        return readAccessForEverything;
    }

    /**
     * Hat der Bearbeiter lesenden Zugriff für alles ?
     * @param readAccess lesender Zugriff?
     */
    public void setReadAccessForEverything(boolean readAccess) {
        readAccessForEverything = readAccess;
    }

    /**
     * Hat der User schreibenden Zugriff für alle Vorgänge? 
     * Das bedeutet, darf er alle Vorgänge des Systems sehen und bearbeiten.
     */
    public boolean writeAccessForEverything() {
        return writeAccessForEverything;
    }

    /**
     * Hat der Bearbeiter schreibenden für alle?
     * @param writeAccess schreibender Zugriff?
     */
    public void setWriteAccessForEverything(boolean writeAccess) {
        writeAccessForEverything = writeAccess;
    }

    /**
     * Ist die Vorschau sichtbar.
     * @return <code>true</code> wenn die Vorschau sichtbar ist.
     */
    public boolean isPreviewVisible() {
        return previewVisiblity;
    }

    /**
     * Setzt die Sichtbarkeit der Vorschau.
     * @param previewVisiblity {@code true} wenn die Vorschau sichtbar sein soll.
     */
    public void setPreviewVisiblity(boolean previewVisiblity) {
        this.previewVisiblity = previewVisiblity;
    }

    /**
     * Setzt die Baumstruktur, z.B. für offene Tickets, geschlossene Tickets, Suchergebnis, etc.
     * <br>
     * Es sollte eine der definierten Konstanten in dieser Klasse als Parameter übergeben werden.
     * @param treeStructure Kenzahl der Baumstrucktur, die anzuzeigen ist.
     */
    public void setTreeStructure(int treeStructure) {
        this.treeStructure = treeStructure;
    }

    /**
     * Gibt den Wert der ausgewählten Baumstruktur zurück.
     * @return treeStrucktur einer der Konstanten in dieser Klasse.
     */
    public int getTreeStructure() {
        return this.treeStructure;
    }

    /** Liefert Ausführungsvariante (Auftragsanzahl wird ermittelt, 
    * Baumknoten erstellt usw. = 0, Baumknoten erneuern = 1). */
    public int getExecutionType() {
        return executionType;
    }

    /**
     * Setzt Ausführungsvariante (Auftragsanzahl wird ermittelt, 
     * Baumknoten erstellt usw. = 0, Baumknoten erneuern = 1).
     * 
     * @param executionType Typ der Ausführung für Knoten, zB. ob sie neu gezeichnet werden bzw. deren Zählungen.
     */
    public void setExecutionType(int executionType) {
        this.executionType = executionType;
    }

    /**
     * Liefert Anzeigeoption (Priorität, Ressource, Stati, Kategorie, Nutzeranzeige, Nutzergruppe).
     * @return Kennzahl des Anzeigetypen (Priorität, Ressource, ITIL, Category etc.)
     */
    public int getDisplayType() {
        return displayType;
    }

    /**
     * Setzt Anzeigeoption (Priorität, Ressource, Stati, Kategorie, Nutzeranzeige, Nutzergruppe).
     * Wird verwendet, wenn nur eine Ebene angezeigt werden soll.
     * 
     * @param displayType der Typ, welches nun angezeigt wird. 
     */
    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    /**
     * Sets the combined display type from the given primary and secondary level types.
     * 
     * @param primaryLevel the type for the primary level.
     * @param secondaryLevel the type for the secondary level.
     */
    public void setDisplayType(int primaryLevel, int secondaryLevel) {
        // The two level types are packed as decimal digits. Example: primary 2 and secondary 4
        // give 24, which getPrimaryLevelTyp and getSecondaryLevelTyp split back into 2 and 4. This
        // only works for a secondary level from 0 to 9.
        this.displayType = primaryLevel * 10 + secondaryLevel;
    }

    /**
     * Gibt den Wert des primären Anzeigetyps zurück.
     * @return Kennzahl des primären Anzeigetypen.
     */
    public int getPrimaryLevelTyp() {
        // A value set through the single-argument setter that is below 10 yields primary level 0.
        return displayType / 10;
    }

    /**
     * Gibt den Wert des sekundären Anzeigetyps zurück.
     * @return Kennzahl des sekundären Anzeigetypen.
     */
    public int getSecondaryLevelTyp() {
        return displayType % 10;
    }

    /** Setzt Name, nach dem gruppiert werden soll (Ressource, Priorität, Klassifizierung etc.) */
    public void setConfigurableFieldName(String configurableStructureName) {
        this.configurableFieldName = configurableStructureName;
    }

    /** Liefert Name, nach dem gruppiert werden soll (Ressource, Priorität, Klassifizierung etc.) */
    public String getConfigurableFieldName() {
        return this.configurableFieldName;
    }

    /**
     * Nur wenn die Baumknoten wegen einer Suche neu erzeugt werden, wird die Suchbedingung hier zwischengespeichert.
     * @return Bedingung für Suche. 
     */
    public String getSearchWhereCondition() {
        return searchWhereCondition;
    }

    /**
     * Nur wenn die Baumknoten wegen einer Suche neu erzeugt werden, wird die Suchbedingung hier zwischengespeichert.
     * @param searchWhereCondition Der SQL-String für eine mögliche Suche.
     */
    public void setSearchWhereCondition(String searchWhereCondition) {
        this.searchWhereCondition = searchWhereCondition;
    }

    /**
     * Nur wenn die Baumknoten wegen einer Textsuche neu erzeugt werden, wird die Suchbedingung hier zwischengespeichert.
     * @return Bedingung für die Textsuche. 
     */
    public String getTextSearchParameter() {
        return textSearchParameter;
    }

    /**
     * Nur wenn die Baumknoten wegen einer Textsuche neu erzeugt werden, wird die Suchbedingung hier zwischengespeichert.
     * @param textSearchParameter Nach diesem Text wird gesucht.
     */
    public void setTextSearchParameter(String textSearchParameter) {
        this.textSearchParameter = textSearchParameter;
    }

    /**
     * Besteht für die gegebene <code>Resource</code> rechttechnisch eine Offenlegungsbeziehung?
     * @param res Ressource, für die gesucht wird.
     * @return Gibt es eine Beziehung?
     */
    public boolean hasAccessForResource(ResourceModel res) {
        ResourceMembershipHandler resZugriffe = getDataCache().getResourceMemberships();
        // An access type of 0 means the user has no membership in the resource. Any other value
        // counts as access.
        int zugriffsart = resZugriffe.getAccessTypeForMembership(res.getResourceId(), executingUser.getUsrId());
        return zugriffsart != 0;
    }

    /**
     * Returns the current instance for datbase specific sql operations
     * @return the current instance for database specific sql operations.  
     */
    public UtilFunctions getDatabaseSpecificSqlProvider() {
        return this.instance.getUtilInstance();
    }

    /** Liefert den geladenen Datencache. */
    public CachedDataDisposer getDataCache() {
        return instance.getDataCache();
    }

    /** Liefert Ressourcenmemberarray für angemeldeten Nutzer. */
    public int[] getMemberResources() {
        return memberResources;
    }

    /**
     * Return the resource where string (memberResource).
     * @param fullSql <code>true</code> = with the prefix "AND tblAuftraege.ResID", <code>false</code> = without prefix
     * @return the resource where string (memberResource), empty in dispatcher mode.
     */
    public String getResourceMemberString(boolean fullSql) {
        // In dispatcher mode no resource restriction is returned, so callers must not rely on a
        // non-empty condition.
        if (isDispatcherMode()) {
            return "";
        }
        // The prefix is only added for a full SQL fragment. Otherwise callers get the bare list
        // produced by the helper.
        String back = fullSql ? "AND tblAuftraege.ResID " : "";
        back += UtilFunctions.getKommaSeperatedSQLString(memberResources, fullSql);
        return back;
    }

    /**
     * Tests if a data cache is available and there is a logged in user.
     * @return <code>true</code> if a data cache and a logged in user are available.
     */
    public boolean isInitialised() {
        // Both the data cache and the logged-in user must be present; either one missing means not
        // initialised.
        return this.instance.getDataCache() != null && executingUser != null;
    }

    /**
     * Liefert die Ausgangsselektion für die Tabelle.
     * @return Die Ausgangsselektion für die Tabelle. 
     */
    public QueryParameter[] getTableSqlFallback() {
        return this.fallbackTableSql;
    }

    /**
     * Liefert den aktuellen Änderungsindex der Tabelle. 
     * @return Den aktuellen Änderungsindex der Tabelle.
     */
    public int getChangeIndex() {
        return changeIndex;
    }

    /**
     * Setzt den aktuellen Aktualisierungsindex für die Aktualisierung des Baums. 
     * @param changeIndex Der neue Index
     */
    public void setChangeIndex(int changeIndex) {
        // The index only moves forward unless a reset was requested. Example: at 5, setting 3 is
        // ignored. After resetChangeIndex, setting 3 is accepted and the flag is cleared.
        if ((changeIndex > this.changeIndex || resetChangeIndex)) {
            resetChangeIndex = false;
            this.changeIndex = changeIndex;
        }
    }

    /**
     * Setzt einen Flag, damit der nächste Aufruf von setChangeIndex() den Index auf jeden Fall setzt.
     */
    public void resetChangeIndex() {
        resetChangeIndex = true;
    }

    /**
     * Liefert den Dialog. 
     * @return Den Dialog.
     */
    public AuftragsListe getListDialog() {
        return list;
    }

    /**
     * Setzt das Sql der Tabelle.
     * @param tableSql Sql der Tabelle.
     */
    public void setTableSql(QueryParameter[] tableSql) {
        this.tableSql = tableSql;
    }

    /**
     * Liefert das Sql der Tabelle. 
     * @return Die akutelle SQL-Abfrage für die Tabelle. 
     * Bei Bedarf Vorsicht beim Einsatz für Statements.
     */
    public QueryParameter[] getTableSql() {
        return tableSql;
    }

    /**
     * Fügt die neue Selektion ein. Bei Bedarf wird vorher geprüft, ob die nächste Selektion
     * die gleiche Größe hat. - Vergleichswerte zur Bestimmung des eigenen Ticket und geähnelten Knoten.
     * @param selectedNode der selektierte Knoten.
     * @return Die Werte sind durchgängig gleich
     */
    public boolean consumeEvent(OrderTreeNode selectedNode) {
        // An unchanged node is reported as consumed, and none of the stored state is touched.
        if (equalData(selectedNode)) {
            return true;
        } else {
            valueCount = selectedNode.getOrderCount();
            QueryParameter[] newSql = selectedNode.getNodeSql();
            // The table query always follows the selected node, even when the node holds no
            // tickets.
            setTableSql(newSql);
            // Version, the stored user option and the fallback are only updated for non-empty
            // nodes. An empty node keeps the previous selection version and fallback in place.
            if (valueCount > 0) {
                selectionVersion = selectedNode.getVersion();
                this.instance.setUserOption("ENode", new Json().toJson(newSql));
                // The fallback is the parent node's query. A root node, or a parent without a
                // query, clears the fallback.
                if (selectedNode.getParent() != null && selectedNode.getParent().getNodeSql() != null) {
                    fallbackTableSql = selectedNode.getParent().getNodeSql();
                } else {
                    fallbackTableSql = null;
                }
            }
        }
        return false;
    }

    /**
     * Vergleichswerte zur Bestimmung des eigenen Ticket und geähnelten Knoten.
     * @param compareNode Knoten der Vergleichsgrundlage.
     * @return Sind die Werte durchgängig gleich (Je konkreter, desto besser)
     */
    public boolean equalData(OrderTreeNode compareNode) {
        int nodeVersion = compareNode.getVersion();
        // A negative node version never matches, so such nodes always count as changed.
        // Arrays.equals compares element by element, and two null arrays are equal.
        if (nodeVersion > -1 && nodeVersion == selectionVersion && Arrays.equals(tableSql, compareNode.getNodeSql())
                && valueCount == compareNode.getOrderCount()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the shared instance that collects formatting data from all ticket views, not a copy.
     */
    public GeneralFormattingInformation getTableFormattingInfos() {
        return tableFormattingInfos;
    }

    /**
     * Both the escalation display and the deadline display must be dropped, or stale formatting
     * data stays behind for the removed ticket.
     */
    public void removeFromFormatingInfos(TicketProcessingModelImpl ticket) {
        tableFormattingInfos.removeEscalationDisplay(ticket);
        tableFormattingInfos.removeDeadlineDisplay(ticket);
    }

    /**
     * Die aktuelle Sortierspalte der Tabelle. Die Spalte des Ticketobjektes, nach dem
     * die Tabelle aktuell sortiert wird.
     * @return Der Spaltenindex
     */
    public int getPrimaryTableSortColumn() {
        return primaryTableSortColumn;
    }

    /**
     * Aktuelle Sortierrichtung der Tabelle.
     * @return -1 = absteigend, 0 = keine, 1 = aufsteigend
     */
    public int getPrimaryTableSortDirection() {
        return primaryTableSortDirection;
    }

    /**
     * Die aktuelle Sortierspalte der Tabelle. Die Spalte des Ticketobjektes, nach dem
     * die Tabelle aktuell sortiert wird.
     * @return Der Spaltenindex
     */
    public int getSecondaryTableSortColumn() {
        return secondaryTableSortColumn;
    }

    /**
     * Aktuelle Sortierrichtung der Tabelle.
     * @return -1 = absteigend, 0 = keine, 1 = aufsteigend
     */
    public int getSecondaryTableSortDirection() {
        return secondaryTableSortDirection;
    }

    /**
     * Setzt die aktuelle Sortierrichtung der Tabelle.
     *
     * @param columnIndex   Der Spaltenindex.
     * @param sortDirection -1 = absteigend, 0 = keine, 1 = aufsteigend
     */
    public void setPrimaryTableSortDirective(int columnIndex, int sortDirection) {
        primaryTableSortColumn = columnIndex;
        // Column -1 forces direction 0. Direction 0 also clears the secondary sort, because a
        // secondary sort only exists beneath a primary one.
        primaryTableSortDirection = columnIndex != -1 ? sortDirection : 0;
        if (primaryTableSortDirection == 0) {
            // If no primary sort column exists, then reset the secondary sort column.
            setSecondaryTableSortDirective(-1, 0);
        }
    }

    /**
     * Setzt die aktuelle Nebensortierrichtung der Tabelle.
     * Die Nebensortierrichtung greift, wenn in der Tabelle mehrere Einträge den gleichen Wert in der
     * Hauptsortierspalte haben. Innerhalb dieser gleichen Elemente wird nach der Nebensortierspalte
     * noch einmal sortiert.
     *
     * @param columnIndex   Der Spaltenindex.
     * @param sortDirection -1 = absteigend, 0 = keine, 1 = aufsteigend
     */
    public void setSecondaryTableSortDirective(int columnIndex, int sortDirection) {
        secondaryTableSortColumn = columnIndex;
        // Any direction other than 1 or -1 is stored as 0, while the given column index is kept.
        if (columnIndex != -1 && (sortDirection == 1 || sortDirection == -1)) {
            secondaryTableSortDirection = sortDirection;
        } else {
            secondaryTableSortDirection = 0;
        }
    }

    /**
     * Gibt an, ob die Tabelle sichtbar ist.
     * @return Ist die Tabelle sichtbar?
     */
    public boolean isTableShowing() {
        return tableShowing;
    }

    /**
     * Setzt die Sichtbarkeit der Tabelle.
     * @param tableShowing <code>true</code> wenn die Tabelle sichtbar sein soll.
     */
    public void setTableShowing(boolean tableShowing) {
        this.tableShowing = tableShowing;
    }

    /**
     * Sets the currently visible tickets and passes them on to the state controller.
     * @param tickets the currently visible ticket (selected node)
     */
    public void setCurrentTicket(TicketViewModel[] tickets) {
        this.tickets = tickets;
        stateController.setCurrentTicket(tickets);
    }

    /**
     * Returns the count of the currently set tickets.  
     * @return the count of the currently set tickets
     */
    public int getSelectedOrderCount() {
        // setCurrentTicket must have been called first; before that, tickets is null.
        return tickets.length;
    }

    /**
     * Returns the controller holding the state change actions.
     */
    public OrderProcessingOptions getStateController() {
        return stateController;
    }

    /** Soll das nächste Umschalten still erfolgen? Wird außerhalb der Baumstruktur "Offene Tickets" zurückgesetzt. */
    public boolean isSilentTicketReplace() {
        // Reading the flag outside the open-tickets tree clears it. It stays cleared after
        // returning to that tree until it is set again.
        if (treeStructure != OPEN_ORDERS_STRUCTURE && silentTicketReplace) {
            silentTicketReplace = false;
        }
        return silentTicketReplace;
    }

    /**
     * Setzen, ob der nächste Tree-Reset leise vonstatten gehen soll.
     *
     * @param silentTicketReplace Soll beim nächsten Reset nicht ein Popup angezeigt werden, sondern nur der
     *                            selektierte Tree so schnell wie möglich zurückgesetzt werden?
     */
    public void setSilentTicketReplace(boolean silentTicketReplace) {
        this.silentTicketReplace = silentTicketReplace;
    }

    /** {@inheritDoc} */
    @Override
    public void fireTicketActionEvent(Object source, TicketValues pOrder, VetoableTicketActionEvent.ActionType type, String text)
            throws TicketVetoException {
        // not supposed to be called on DialogCoordinator
    }

    /** {@inheritDoc} */
    @Override
    public void fireTicketSelectionChangedEvent(TicketValues pOrder) {
        // not supposed to be called on DialogCoordinator
    }

    /** {@inheritDoc} */
    @Override
    public void fireTicketValueChangedEvent(TicketValues pOrder, DbFieldValues changes)
            throws PropertyVetoException, TicketVetoException {
        // not supposed to be called on DialogCoordinator
    }

    /** {@inheritDoc} */
    @Override
    public JComponent getDisplayComponent() {
        return getListDialog();
    }

    /**
     * {@inheritDoc}
     * @param tickets the tickets
     */
    @Override
    public void finishreactivation(TicketProcessingModelImpl[] tickets) {
        list.finishreactivation(tickets);
    }

    /**
     * Reset-position des Dialogs.
     * @param pOrders Liste der Orders    
     */
    @Override
    public void resetDialog(TicketViewModel[] pOrders) {
        list.resetDialog(pOrders);
    }

    /**
     * Letzte Dialog-Aktualisierung.
     * @param pOrders Liste der Orders
     */
    @Override
    public void finalDialogUpdate(TicketViewModel[] pOrders) {
        list.finalDialogUpdate(pOrders);
    }

    /**
     * Synchronized so that the cancel and the replace happen together. The previous operation is
     * always cancelled before it is replaced, and passing null cancels the running one without
     * starting another.
     */
    public synchronized void setCurrentFillOperation(StatementProvider fillOperation) {
        if (currentFillOperation != null) {
            // The cancel is only a flag on the running action. The old operation is not awaited
            // here.
            currentFillOperation.getExecuteAction().setCanceled();
        }
        this.currentFillOperation = fillOperation;
    }

    public StatementProvider getCurrentFillOperation() {
        return currentFillOperation;
    }

}
