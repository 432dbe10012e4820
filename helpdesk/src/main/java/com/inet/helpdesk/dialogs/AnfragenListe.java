/*
 * Shows the session user's inquiries in a sortable table, with a preview pane for the selected row
 * below it in a vertical split. Rows come from prepared statements fetched through the command
 * handler. Each row's data array carries its Inquiry object in column 0, and valueChanged,
 * getFieldValue, getSelectedOrder and userAction all read it back from there. A selection change
 * drives setState, which recomputes an action bit mask and enables the toolbar buttons or the main
 * tab panel's buttons. preLoadingOperations must run before initDialog, because initDialog uses
 * the factory and preview pane it creates. Search mode, timed version polling and
 * FinishOrders-based status actions all reload or patch the same table model.
 */
package com.inet.helpdesk.dialogs;

import com.inet.editor.HtmlConverter;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.SharedListModel;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.components.table.TableColumnDefinitionData;
import com.inet.helpdesk.components.table.TableCopyHandler;
import com.inet.helpdesk.components.table.TableSortModel;
import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.core.control.AdditionalComponentHandler;
import com.inet.helpdesk.core.control.PluginStepEditing;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.TableColumnValueProvider;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.orderdata.inquiry.Inquiry;
import com.inet.helpdesk.dialogs.orderdata.inquiry.InquiryRenderer;
import com.inet.helpdesk.dialogs.orderdata.inquiry.InquiryTableDefinitions;
import com.inet.helpdesk.dialogs.orderdata.preview.AuftragsPreView;
import com.inet.helpdesk.dialogs.reports.ReportWindow;
import com.inet.helpdesk.dialogs.subdlgs.AnfragenSuchmaske;
import com.inet.helpdesk.dialogs.subdlgs.FinishOrders;
import com.inet.helpdesk.plugin.ClientComponentFactory;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.plugin.extensionpoint.CommentComponentsExtension;
import com.inet.helpdesk.plugin.extensionpoint.InquryListPreviewPanelExtension;
import com.inet.helpdesk.plugin.extensionpoint.TableColumnValueProviderExtension;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.ComponentAdjustment;
import com.inet.helpdesk.util.DefaultAsyncWorker;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;

/**
 * Anzeige von Anfragen. bereitgestellt wird eine Liste von Anfragen und wahlweise eine
 * auswaehlbare Detailansicht oder eine Austragsmaske.
 */
public class AnfragenListe extends HelpDeskDialog implements ListSelectionListener {

    private static final long serialVersionUID = 1L;

    /**
     * Keys for fetchInitialSearchData. Each key is used as an index into both FETCH_QUERIES and
     * FETCH_QUERY_COLUMS, so the seven values 0 to 6 must stay aligned with the order of both
     * arrays.
     */
    public static final int ROW_COUNT = 0;

    public static final int STATUS_VALUES = 1;

    public static final int ITIL_VALUES = 2;

    public static final int PRIO_VALUES = 3;

    public static final int KLASSE_VALUES = 4;

    public static final int RESOURCE_VALUES = 5;

    /**
     * This is the only key whose result is a SorterTreeNode tree, built by getKategorieValues. The
     * other list keys yield a Vector of DataObject from getValues.
     */
    public static final int KATEGORIE_VALUES = 6;

    /**
     * Marker for currentVersion meaning no version has been adopted yet. timeProcessGet reloads
     * only when currentVersion is above this value, so the first polled version is adopted without
     * a query.
     */
    private final static int INITIAL_STATE = -1;

    /**
     * Parameter names set on the UserSearchData statement, one per key constant. Each one receives
     * the inner user and restriction query.
     */
    private final static String[] FETCH_QUERIES =
                    { "FETCHABLE_ORDER_COUNT", "FETCHABLE_STATUS", "FETCHABLE_ITIL", "FETCHABLE_PRIO",
                      "FETCHABLE_KLASSE", "FETCHABLE_RESOURCE", "FETCHABLE_KATEGORIEN" };

    /**
     * Matched against each column definition's DAO value string in orderPopupUsed. The index of
     * the match is passed as the key to fetchInitialSearchData, so the first match in this array
     * decides which list a column receives.
     */
    private final static String[] FETCH_QUERY_COLUMS = { "", "Status", "ItiID", "PriID", "KlaID", "ResID", "Betreff" };

    /**
     * Query name used when the constructor runs the query at once. orderPopupUsed allows username
     * search only when queryName differs from this value.
     */
    final static String USER_QUERY = "UserBuendel";

    /**
     * Action commands routed by actionPerformed. The same strings are passed to the toolbar and
     * menu items created in initDialog.
     */
    final static String ADD_COMMENT_COMMAND = "AnfrageKommentar";

    final static String DELETE_COMMAND = "AnfrageLoeschen";

    final static String PRINT_COMMAND = "Drucken";

    final static String AKTUELLE_COMMAND = "Aktuelle";

    /**
     * TableLayout grid with 10 pixel margins on both sides. Row 0 holds the toolbar, row 2 fills
     * with the split pane, and rows 1 and 3 are 10 pixel gaps.
     */
    final static double[] COLUMNS = { 10, TableLayout.FILL, 10 };

    final static double[] ROWS = { TableLayout.PREFERRED, 10, TableLayout.FILL, 10 };

    final static String ALL_COMMAND = "Alle";

    /**
     * Translation keys for the status group entries that getValues places at the top of the status
     * filter list.
     */
    final static String ANFRAGEN_COMMAND = "unautorisiert";

    final static String OPEN_ORDER_COMMAND = "OffAnfr";

    final static String CLOSED_ORDER_COMMAND = "ErlAnfr";

    protected JTableImplementierung tabelle; // Tabelle fuer die Anzeige der Anfragen

    /**
     * Flag, ob fuer die Datenbankabfrage eine where Klausel uebergeben wird.
     */
    protected boolean isWhereParam = false;

    /**
     * Flag, ob die Benutzerspalte angezeigt werden soll oder ob die Vorlage diese ueberschreibt.
     */
    protected boolean showUserColumn = false;

    /**
     * Base statement name. executeDisplayQuery appends "Search" to it while in search mode.
     */
    private String queryName;

    /**
     * Optional SQL fragment appended to the inner query and to each where parameter. It is null
     * when no restriction applies.
     */
    private String restriktion;

    /**
     * Where clause returned by the search mask. It is kept so that executeSearchAgain can repeat
     * the last search.
     */
    private String searchWhereText;

    /**
     * Full-text term of the last search. It prefills the search mask the next time it is opened.
     */
    private String searchSerchText = null;

    /**
     * Table model whose rows are the data arrays built by Inquiry.getInquiryData. Column 0 holds
     * the Inquiry object itself.
     */
    private TableSortModel data_model;

    private JSplitPane verticalSplit; // zum halbieren des Dialogbereiches

    private AuftragsPreView previewPane; // Panel fuer die Anzeige von Detailinformationen

    /**
     * Decides in initDialog which buttons are built, and in setState whether buttons go to the
     * main tab panel. It has to be set before initDialog runs.
     */
    private boolean isInTab = false; // ist das Panel in einem Tab?

    /**
     * Set by neu and cleared by loadData. dialogActionImpl with type 0 performs the pending
     * reload.
     */
    private boolean reloadNeeded = false;

    /**
     * Set at the start of every executeDisplayQuery call, from whether a search text was given.
     */
    private boolean searchMode = false;

    private JCheckBoxMenuItem aktuelleCheck;

    private JCheckBoxMenuItem suchenCheck;

    private MenuButton auftraegeButton;

    private String requestData;

    /**
     * Last version string received from timed polling, parsed to an int. It is reset to
     * INITIAL_STATE after each query.
     */
    private int currentVersion = INITIAL_STATE;

    /**
     * Flipped on every timeProcessPut call, so a version request is put only on every second call.
     */
    private boolean act = true;

    /**
     * Ensures the filter lists for the search mask are queried from the database only once for
     * each panel.
     */
    private boolean searchDataLoaded = false;

    private boolean showMemo = false; // ist Memofeld 5 verfuegbar?

    /**
     * Lets the divider and auto-resize adjustment in loadListData happen only after the first
     * load.
     */
    private boolean dividerset = false;

    /**
     * Whether the search menu is built. It is set together with queryName.
     */
    private boolean searchable;

    /**
     * The toolbar buttons stay null when initDialog does not create them, so setState checks each
     * one before use.
     */
    private AbstractButton addKomentarBtn;

    private AbstractButton deleteBtn;

    private AbstractButton finishBtn;

    private AbstractButton printBtn;

    // letzte Auswahl von Auftraegen, um nach dem Ladevorgang die Zeile wieder auszuwaehlen
    private int lastOrderID = -1;

    /**
     * Row count read by the ROW_COUNT query. It stays -1 until that query succeeds.
     */
    private int maxRows = -1;

    /**
     * Column definitions from InquiryTableDefinitions. Each Inquiry reads its data in this order,
     * so an index found by findColumn addresses the same column in getDataForColumn and
     * setDataForColumn.
     */
    private TableColumnDefinitionData[] allColumns;

    /**
     * Set only by getKategorieValues. It stays null until category values have been loaded with at
     * least two rows.
     */
    private DataObject daoNoFilter;

    /**
     * Search terms extracted by executeDisplayQuery, or null outside a full-text search.
     */
    private String[] highlightList;

    private InquiryTableDefinitions itd;

    private ContextToolbarPanel toolPanel;

    /**
     * Plugin handlers created in preLoadingOperations. userAction passes them to FinishOrders and
     * calls the step hooks on those that implement PluginStepEditing.
     */
    private List<AdditionalComponentHandler> additionalPluginComponents;

    /**
     * Lazy factory with this panel injected. initDialog later uses it to create the custom column
     * value providers.
     */
    private ClientComponentFactory factory;

    /**
     * Konstruktor der Anfragenliste
     * 
     * @param parent
     *            Parentobjekt
     * @param dlgName
     *            Dialogname fuer Spracheinstellungen
     * @param execution
     *            Flag, falls true wird die Abfrage direkt ausgefuehrt.
     */
    public AnfragenListe( HelpDeskClient parent, String dlgName, boolean execution ) {
        // Starting button mask 72 has neither bit 4 nor bit 512 set, so the additions below can
        // use plus instead of OR without carrying into other bits.
        setDefaultButtons( 72 );
        setPossibleActions( getDefaultButtons() );
        init( parent, dlgName, false );

        // Bit 4 makes initDialog create the delete button. It is added only while start option 8
        // is not set.
        if( !getStartClass().isOptionSet( 8 ) ) {
            setDefaultButtons( getDefaultButtons() + 4 );
        }

        // Bit 512 (0x200) makes initDialog create the finish button.
        if( getStartClass().isOptionSet( 512 ) ) {
            setDefaultButtons( getDefaultButtons() + 512 );
        }

        // Dialog wird gleich ausgefuehrt
        if( execution ) {
            // setQueryName with searchable true fetches the row count at once, so this depends on
            // init having set up the start class.
            setQueryName( USER_QUERY, true, null );
        }

        // The toolbar panel exists from construction on, so getToolPanel never returns null.
        // initDialog fills it later.
        JToolBar toolbar = new JToolBar( "AnfragenlisteToolBar" );
        toolPanel = new ContextToolbarPanel( toolbar );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void preLoadingOperations() {
        // The panel is injected under the DialogBase name, so plugin components created by this
        // factory can reach it.
        factory =
                  getStartClass().createLazyComponentFactory(
                                                              new InjectableInstance[] { new InjectableInstance(
                                                                                      "com.inet.helpdesk.core.components.DialogBase",
                                                                                      this ) } );
        additionalPluginComponents =
                                   factory.createInstances( CommentComponentsExtension.class,
                                                            AdditionalComponentHandler.class );
        // The preview pane uses the key "UPView", the same key initDialog reads as a user option
        // for the pane's initial setting.
        previewPane = new AuftragsPreView( getStartClass(), this, InquryListPreviewPanelExtension.class, "UPView" );
    }

    /**
     * get current toolPanel
     * 
     * @return the toolPanel
     */
    public ContextToolbarPanel getToolPanel() {
        return toolPanel;
    }

    /**
     * Eine bestimmte Zeile, deren Anfrage hier ID uebergeben wird auswaehlen lassen.
     * 
     * @param anId
     *            ID der Anfrage
     */
    public void setToSelect( int anId ) {
        // The stored ID is only used on the next load: loadListData selects the row whose inquiry
        // ID matches it. valueChanged overwrites it on every selection.
        lastOrderID = anId;
    }

    /**
     * Queryname der Vorlage setzen
     * 
     * @param query
     *            Name der Vorlage fuer die Auftragsselektion
     * @param searchable
     *            kann nach Inhalt gesucht werden?
     */
    protected void setQueryName( String query, boolean searchable, String rest ) {
        // The restriction is stored before the fetch below, because fetchInitialSearchData builds
        // its parameter through getInnerQueryString.
        queryName = query;
        restriktion = rest;
        this.searchable = searchable;
        if( searchable ) {
            // Only the row count is fetched here, into maxRows. The filter lists for the search
            // mask are fetched lazily in orderPopupUsed.
            fetchInitialSearchData( ROW_COUNT );
        }
    }

    /**
     * Methode wird aufgerufen, wenn die Selection der Liste dier Inhalte der Anzeige automarisch
     * angepasst werden sollen - dadurch ist diese Schnittstelle herausgehoben.
     */
    public void valueChanged( ListSelectionEvent e ) {
        // Events fired while the user is still dragging the selection are ignored, so state and
        // preview update once for each final selection.
        if( !e.getValueIsAdjusting() ) {
            // The cast assumes the table's selection model is a DefaultListSelectionModel, as the
            // JTableImplementierung created in initDialog provides.
            DefaultListSelectionModel selmod = (DefaultListSelectionModel) e.getSource();
            if( selmod.isSelectionEmpty() ) {
                previewPane.setRequest( null );
                setState( null );
            } else {
                // Selection is single, so the minimum index is the selected row. Column 0 of the
                // model holds the Inquiry object.
                Inquiry anf = (Inquiry) tabelle.getModel().getValueAt( selmod.getMinSelectionIndex(), 0 );
                // The ID is remembered so that a later reload reselects the same inquiry even if
                // its row position changes.
                lastOrderID = anf.getInquiryID();
                setState( anf );

                previewPane.setRequest( anf );
            }
        }
    }

    /**
     * Methode um die noetige Variable fuer das Enabling der Button in der Toolbox errechnen zu
     * koennen.
     * 
     * @param anfrage
     *            Anfrage auf die sich alles zu erstrecken hat
     */
    public void setState( Inquiry anfrage ) {
        // The mask restarts from 64 on every call, so bits added for an earlier selection cannot
        // accumulate. With no inquiry it stays 64.
        setPossibleActions( 64 );
        int status = 0;
        boolean bearbeitbar = false;
        if( anfrage != null ) {
            // Bit 8 marks that a row is selected. Outside a tab it enables the print button.
            setPossibleActions( getPossibleActions() + 8 );

            status = anfrage.getStatus();

            // Editable means status at least 100 and not 400. For example, 50 gives false, 250
            // gives true and 400 gives false.
            bearbeitbar = (status != 400) && (status >= 100);
            if( anfrage.isMaster() && bearbeitbar && status >= 300 ) {
                // For master inquiries at 300 or above, statuses 360 to 369 and an expired
                // reactivation window also block editing. With the default of 14 days the limit is
                // lastChanged plus 14 × 86,400,000 ms, so an inquiry changed 15 days ago is no
                // longer editable.
                long maxDaysAfterFinished = getStartClass().getSystemPropertyInt( "opt_reaktZeit", 14 );
                long maxReactivationTime = anfrage.getLastChanged().getTime() + (maxDaysAfterFinished * 86400000);

                bearbeitbar &= (status < 360) || (status > 369);
                bearbeitbar &= System.currentTimeMillis() < maxReactivationTime;
            }

            // wenn status ueber 300 ist dann gibt es schon beendete buendel
            if( status < 300 && status > -1 ) {
                // Bit 4 is granted only to master inquiries whose status lies from 0 to 299,
                // meaning the bundle is not yet finished.
                if( anfrage.isMaster() ) {
                    setPossibleActions( getPossibleActions() + 4 );
                }
            }
            if( (status < 300) && bearbeitbar ) {
                // Bit 512 also requires that the inquiry is editable, so a status below 100 never
                // gets it.
                if( anfrage.isMaster() ) {
                    setPossibleActions( getPossibleActions() + 512 );
                }
            }
        }

        // Both of these buttons are updated even while the panel is hidden, before the isShowing
        // check returns.
        if( finishBtn != null ) {
            finishBtn.setEnabled( bearbeitbar && (status < 300) );
        }
        if( addKomentarBtn != null ) {
            addKomentarBtn.setEnabled( bearbeitbar );
        }

        // Nothing below runs while the panel is not on screen. This covers the tab button state
        // and the delete and print buttons.
        if( !isShowing() ) {
            return;
        }

        // In a tab the main tab panel owns the buttons. Bit 4 is cleared if start option 8 is set
        // or the inquiry belongs to a bundle. For example, 76 (64 + 8 + 4) with a bundle part
        // becomes 72.
        if( isInTab ) {
            int state = getPossibleActions();

            // einschraenken der Buttons
            if( (getStartClass().isOptionSet( 8 ) || ((anfrage != null) && (anfrage.getPartOfBundle() != 0)))
                && ((state & 4) != 0) ) {
                state -= 4;
            }
            getStartClass().getMainTabPanel().setButtonState( state );
        } else {
            // Outside a tab, delete needs bit 4 and an inquiry that is not part of a bundle. That
            // mirrors the bit 4 removal applied in the tab branch.
            if( deleteBtn != null ) {
                deleteBtn.setEnabled( ((getPossibleActions() & 4) != 0)
                                      && (anfrage != null) && (anfrage.getPartOfBundle() == 0) );
            }
            if( printBtn != null ) {
                printBtn.setEnabled( (getPossibleActions() & 8) != 0 );
            }
        }
    }

    @Override
    public Icon getIcon() {
        return ResourceCache.getResourceImage( "ticket_list_32.gif" );
    }

    /**
     * Builds a category tree from the Betreff column, splitting each value at backslashes. For
     * example, "Hardware\Printer" and "Hardware\Monitor" give one Hardware node with the two
     * children Printer and Monitor.
     */
    private Object getKategorieValues( ResultSet rs ) throws SQLException {
        // feste Mappingelemente hinzufuegen
        DataObject dao = new DataObject( "", "" );
        // The root carries an empty filter string. Only nodes created below it carry SQL
        // conditions.
        dao.setObjects( new Object[] { "" } );
        SorterTreeNode rootNode = new SorterTreeNode( dao, true );
        String kategorie;
        SorterTreeNode parentNode, katNode;
        int i;
        int counter = 0;
        boolean nothing = false;

        while( rs.next() ) {

            // Rows with an empty or null category count toward the row total as well, and they set
            // the flag for the separate no-category entry.
            counter++;
            kategorie = rs.getString( "Betreff" );
            if( kategorie == null || kategorie.length() == 0 ) {
                nothing = true;
                continue;
            }

            // The Java literal "\\\\" is the regex for one literal backslash, so each segment
            // becomes one tree level.
            String[] teile = kategorie.split( "\\\\" );

            parentNode = rootNode;
            for( i = 0; i < teile.length; i++ ) {
                boolean found = false;
                // Reuses an existing child with the same display text, so repeated path prefixes
                // share nodes instead of creating duplicates.
                for( int n = 0; n < parentNode.getChildCount(); n++ ) {
                    katNode = (SorterTreeNode) parentNode.getChildAt( n );
                    if( teile[i].equals( katNode.getDataObject().getDisplayString() ) ) {
                        found = true;
                        parentNode = katNode;
                        break;
                    }
                }
                if( !found ) {
                    // Rebuilds the full path up to level i. For i = 1 with the segments Hardware
                    // and Printer, value becomes "Hardware\Printer".
                    String value = teile[0];
                    for( int n = 1; n <= i; n++ ) {
                        value += '\\' + teile[n];
                    }
                    dao = new DataObject( value, teile[i] );
                    // The node's filter matches rows whose category equals the path or starts with
                    // the path plus a backslash, so selecting a parent also covers all its
                    // subcategories.
                    dao.setObjects( new Object[] {
                                                  "AND (tblAuftraege.Betreff LIKE '"
                                                                  + getStartClass().getUtilInstance().getSqlString(
                                                                                                                    value,
                                                                                                                    false )
                                                                  + "' OR tblAuftraege.Betreff LIKE '"
                                                                  + getStartClass().getUtilInstance().getSqlString(
                                                                                                                    value
                                                                                                                                    + '\\',
                                                                                                                    false )
                                                                  + "%')" } );
                    SorterTreeNode newChild = new SorterTreeNode( dao, true );
                    parentNode.add( newChild );
                    // Descending into the new child lets the next segment be attached below it.
                    parentNode = newChild;
                }
            }
        }

        // With fewer than two rows there is nothing to choose between, so null is returned and no
        // category filter is offered.
        if( counter < 2 ) {
            HelpDeskClient.debugOut( this, "Kategorie keine Werte", true );
            rootNode = null;
        } else {
            // Sorting happens before the fixed entries are inserted at index 0. The final order is
            // therefore "Alle", then the no-category entry if present, then the sorted categories.
            rootNode.sortChildren( true );

            if( nothing ) { // bekommt immer als erstes nach "Alle" kommen
                // wenn die Kategorie nicht gesetzt ist, also null oder ""
                String display = HelpDeskClient.getCombinedTranslation( "KeineKategorie",
                                                                        getStartClass().getDisplayNameForColumn(
                                                                                                                 "xSetx15" ) );
                dao = new DataObject( display, display );
                dao.setObjects( new Object[] { "AND (tblAuftraege.Betreff IS NULL OR tblAuftraege.Betreff LIKE '')" } );
                rootNode.insert( new SorterTreeNode( dao, false ), 0 );
            }

            // Wert fuer Alle setzten
            daoNoFilter = new DataObject( HelpDeskClient.getTranslation( "AlleS" ), HelpDeskClient.getTranslation( "AlleS" ) );
            // The "Alle" entry's empty filter adds no condition. The same object is exposed
            // through getDaoNoFilter.
            daoNoFilter.setObjects( new Object[] { "" } );
            rootNode.insert( new SorterTreeNode( daoNoFilter, false ), 0 );
        }

        return rootNode;
    }

    /**
     * Turns the result rows into DataObjects, keyed by keyColumn and showing displayColumn. Each
     * value string is "AND " plus the table column plus the key, for example "AND
     * tblAuftraege.PriID = 3".
     */
    private Object getValues( ResultSet rs, String keyColumn, String displayColumn, String tableColuumn,
                              boolean sorting ) throws SQLException {
        DataObject dao;
        Vector<DataObject> data = new Vector<DataObject>();
        String disp;

        // die Daten Holen
        while( rs.next() ) {
            // erzeugen des dataObjects
            disp = rs.getString( displayColumn );
            // A blank display name becomes a single space, so the entry still has visible height
            // in a list.
            if( disp == null || disp.length() == 0 ) {
                disp = " ";
            }
            dao = new DataObject( rs.getInt( keyColumn ), disp, 0, null );

            dao.setValueString( "AND " + tableColuumn + dao.key );

            data.add( dao );
        }

        // Fewer than two values give null, so the column receives no selectable filter.
        if( data.size() < 2 ) {
            HelpDeskClient.debugOut( this, displayColumn + " keine Werte", true );
            data = null;
        } else {
            // uebrige Sortierung, falls notwendig
            if( sorting ) {
                // Sorting is optional because status and priority lists keep the order in which
                // the query returned them.
                Collections.sort( data, SharedListModel.DISPLAY_NAME_COMPARATOR );
            }

            // Status keys are grouped: below 100 counts as unauthorized, 100 to 299 as in
            // progress, and 300 and above as finished. Each flag is 0 or 1, so their sum counts
            // the groups present.
            if( "Status".equals( keyColumn ) ) {
                int nichtAutorisiert = 0;
                int inArbeit = 0;
                int beEndet = 0;

                for( int i = 0; i < data.size(); i++ ) {
                    DataObject status = data.get( i );
                    if( status.key < 100 ) {
                        nichtAutorisiert = 1;
                    } else if( status.key < 300 ) {
                        inArbeit = 1;
                    } else {
                        beEndet = 1;
                    }
                }
                // Entries are inserted at index 0, which reverses them. The result is "Alle",
                // separator, unauthorized, open, closed, separator, then the single statuses. For
                // example, statuses 50 and 200 give both the unauthorized and the open entries but
                // no closed entry.
                DataObject trenner = new DataObject( "", "-----" );
                data.insertElementAt( trenner, 0 );
                // Open and closed group entries appear only when at least two groups exist. The
                // unauthorized entry appears whenever any key is below 100.
                if( (nichtAutorisiert + inArbeit + beEndet) > 1 ) {
                    if( beEndet > 0 ) {
                        DataObject filter = new DataObject( -1, HelpDeskClient.getTranslation( CLOSED_ORDER_COMMAND ),
                                                            0, null );
                        filter.setValueString( "AND tblBuendel.Status > 299" );
                        data.insertElementAt( filter, 0 );
                    }
                    if( inArbeit > 0 ) {
                        DataObject filter = new DataObject( -1, HelpDeskClient.getTranslation( OPEN_ORDER_COMMAND ), 0,
                                                            null );
                        filter.setValueString( "AND (tblBuendel.Status BETWEEN 100 AND 299)" );
                        data.insertElementAt( filter, 0 );
                    }
                }
                if( nichtAutorisiert > 0 ) {
                    DataObject filter = new DataObject( -1, HelpDeskClient.getTranslation( ANFRAGEN_COMMAND ), 0, null );
                    filter.setValueString( "AND tblBuendel.Status < 100 AND  tblBuendel.Status > -1" );
                    data.insertElementAt( filter, 0 );

                }
                trenner = new DataObject( "", "-----" );
                data.insertElementAt( trenner, 0 );

                DataObject daoNoFilter = new DataObject( -1, HelpDeskClient.getTranslation( "AlleS" ), 0, null );
                // For status, "Alle" still filters out negative status values instead of adding no
                // condition.
                daoNoFilter.setValueString( "AND tblBuendel.Status > -1" );
                data.insertElementAt( daoNoFilter, 0 );
            } else {
                DataObject daoNoFilter = new DataObject( -1, HelpDeskClient.getTranslation( "AlleS" ), 0, null );
                // For other columns, "Alle" carries an empty value string and adds no condition.
                daoNoFilter.setValueString( "" );
                data.insertElementAt( daoNoFilter, 0 );
            }
        }
        return data;
    }

    /**
     * Hollt die Daten, die fuer das initiale Befuellen des Suchformulars benoetigt werden.
     */
    private Object fetchInitialSearchData( int key ) {
        // Returns the list or tree for the given key, or null for ROW_COUNT, for too few values,
        // or on any exception. ROW_COUNT instead stores its result in maxRows.
        Object result = null;
        CommandHandler.PreparedStatementWrapper pst = null;
        ResultSet rs = null;

        try {
            // hole etwas daten aus der Datenbank
            pst =
                  getStartClass().getCommandHandler().getPreparedStatement( "HDS",
                                                                            "UserSearchData", 1, false );
            // One statement serves all keys. Only the named parameter for the chosen key receives
            // the inner user and restriction query.
            pst.setObject( FETCH_QUERIES[key], getInnerQueryString() );

            rs = pst.executeQuery();

            switch( key ) {
            case ROW_COUNT:
                // The count query is expected to return one row, with the number in its first
                // column.
                rs.next();
                maxRows = rs.getInt( 1 );

                break;
            case STATUS_VALUES:
                result = getValues( rs, "Status", "StatusBezeichnung", "tblBuendel.Status = ", false );
                break;
            case ITIL_VALUES:
                result = getValues( rs, "ItiID", "ItilBezeichnung", "tblAuftraege.ItiID = ", true );
                break;
            case PRIO_VALUES:
                result = getValues( rs, "PriID", "PriBezeichnung", "tblAuftraege.PriID = ", false );
                break;
            case KLASSE_VALUES:
                result = getValues( rs, "KlaID", "KlassenName", "tblAuftraege.KlaID = ", true );
                break;
            case RESOURCE_VALUES:
                result = getValues( rs, "ResID", "ResBezeichnung", "tblAuftraege.ResID = ", true );
                break;
            case KATEGORIE_VALUES:
                result = getKategorieValues( rs );
                break;
            }
        } catch( Exception er ) {
            // Exceptions are logged rather than rethrown, so callers receive null and simply get
            // no filter list.
            HelpDeskClient.stacktraceOut( er, "AnfragenListe", getStartClass() );
        } finally {
            // Closing errors are swallowed so that the method still returns its result.
            try {
                rs.close();
            } catch( Throwable e1 ) {
            }
            try {
                pst.close();
            } catch( Throwable e1 ) {
            }
        }
        return result;
    }

    /**
     * initialisiert den Dialog - soll ein spaeteres loslegen der Befuellung erlauben
     */
    @Override
    public void initDialog() {
        // Builds the toolbar, table and preview pane. It relies on factory and previewPane from
        // preLoadingOperations and on isInTab, searchable and showUserColumn being set beforehand.
        setLayout( new TableLayout( COLUMNS, ROWS ) );

        // wenn es sich ueberhaupt um einen normalen auftrag handelt
        // erstellen der benoetigten Buttons und beifuege des selbigen in die Buttonleiste
        if( !getName().startsWith( "666" ) ) {
            // The comment button is always created for other names. setState switches it on only
            // for editable inquiries.
            toolPanel.addComponent( addKomentarBtn =
                                                   HelpDeskClient.getToolBarImageButton( "add_comment_24.gif",
                                                                                         ADD_COMMENT_COMMAND, 10, this ) );
            // In a tab, delete and finish are left to the main tab panel's buttons, which setState
            // drives through setButtonState.
            if( !isInTab ) {
                if( (getDefaultButtons() & 4) > 0 ) {
                    toolPanel.addComponent( deleteBtn =
                                                      HelpDeskClient.getToolBarImageButton( "delete_24.gif",
                                                                                            DELETE_COMMAND,
                                                                                            2,
                                                                                            this ) );
                }
                // Bit 0x200 (512) is set by the constructor when start option 512 is present.
                if( (getDefaultButtons() & 0x200) > 0 ) {
                    toolPanel.addComponent( finishBtn =
                                                      HelpDeskClient.getToolBarImageButton( "ticket_finished_24.gif",
                                                                                            "AuftragEnde",
                                                                                            2,
                                                                                            this ) );
                }
            }
        }

        if( !isInTab ) {
            toolPanel.addComponent( printBtn =
                                             HelpDeskClient.getToolBarImageButton( "print_preview_24.gif", PRINT_COMMAND,
                                                                                   2, this ) );
        }

        // The search menu's two check items act as a radio pair. Both are handled by
        // orderPopupUsed, and "current" starts selected.
        if( searchable ) {
            auftraegeButton =
                              HelpDeskClient.getRollOverMenuButton( "search_24.gif", "Auftraege",
                                                                    2 );

            toolPanel.addComponent( auftraegeButton );

            // und ein popup menue dazu
            auftraegeButton.getPopup().add(
                                            aktuelleCheck =
                                                            ComponentAdjustment.getMenuItem( AKTUELLE_COMMAND, true,
                                                                                             this ) );
            auftraegeButton.getPopup().add(
                                            suchenCheck = ComponentAdjustment.getMenuItem( "Suchen", false, this ) );
        }
        if( !isInTab ) {
            toolPanel.addComponent( HelpDeskClient.getToolBarImageButton( "help_24.gif", "Hilfe",
                                                                          2, this ) );
        }
        // "0,0,2,0" spans the toolbar across all three layout columns of row 0.
        add( toolPanel, "0,0,2,0" );
        // vorbereiten des SplitPanes
        verticalSplit = new JSplitPane( JSplitPane.VERTICAL_SPLIT );

        // tabellenmodel erzeugen
        showMemo = Anfrage.isAvailable( getStartClass(), "tblBuendel.BunFeld5" );

        // ermittle die Tabellenkonfiguration, spartere anpassung fuer unsere Query

        itd = new InquiryTableDefinitions( getStartClass(), getName() );
        // The user flag and the memo flag shape the column model. allColumns provides the
        // definitions that Inquiry and findColumn index into.
        DefaultTableColumnModel dtcm = itd.getTableColumnModel( showUserColumn, showMemo );
        allColumns = itd.getColumnDefinitions();

        // The model starts with zero rows and as many columns as the column model. Rows are only
        // added in loadListData.
        data_model = new TableSortModel( 0, dtcm.getColumnCount() );
        // Plugin value providers can supply cell values for columns. This needs the factory from
        // preLoadingOperations.
        List<TableColumnValueProvider> customValueProviders =
                                                            factory.createInstances( TableColumnValueProviderExtension.class,
                                                                                     TableColumnValueProvider.class );
        data_model.setCustomValueProviders( customValueProviders );

        data_model.setPopupOptions( true, false, null, null );

        // und tabelle einsetzen
        for( int i = 0; i < dtcm.getColumnCount(); i++ ) {
            // Only the column bound to model index 0, which holds the Inquiry object, gets the
            // InquiryRenderer. Every column registers its comparator for sorting.
            ExtendedTableColumn etc = (ExtendedTableColumn) dtcm.getColumn( i );
            if( etc.getModelIndex() == 0 ) {
                etc.setCellRenderer( new InquiryRenderer() );
            }
            data_model.setClassComparator( etc.getModelIndex(), etc.getComparator() );
        }

        // Option 1 tells the table implementation that the memo field is available.
        int options = 0;
        if( showMemo ) {
            options = 1;
        }

        tabelle = new JTableImplementierung( data_model, dtcm, options );

        new TableCopyHandler( new JPopupMenu(), tabelle, 0, true ); // kopierfahigkeit einsetzen

        // einzelauswahl
        tabelle.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // The table goes into the top half of the split and the preview pane into the bottom half.
        verticalSplit.add( new JScrollPane( tabelle, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED ), JSplitPane.TOP );

        setDefaultFocusableComponent( tabelle );

        String previewConfig = getStartClass().getUserOption( "UPView" ); // ist die vorschau gecached?

        // A missing user option, such as on first use, defaults to "t", so the preview starts
        // switched on.
        if( previewConfig == null ) {
            previewConfig = "t"; // bei erstem Aufruf ist die Vorschau angeschaltet
        }

        verticalSplit.add( previewPane, JSplitPane.BOTTOM );
        // The processor is shown in the preview only when the addon property "ShowBearb" is
        // exactly "true".
        previewPane.setShowProcessor( "true".equals( getStartClass().getAddonConfig().getProperty( "ShowBearb" ) ) );
        previewPane.setPreViewOption( previewConfig, true );
        verticalSplit.add( previewPane, JSplitPane.BOTTOM );

        add( verticalSplit, "1,2" );

        // Addons are configured and loaded after the layout is complete. The panel is then
        // registered for the timed version polling that timeProcessPut and timeProcessGet serve.
        configAddonsForDialog( null, toolPanel, null );

        addonLoad( true );
        getStartClass().getMainTabPanel().addToTimeProcess( this );
    }

    /**
     * determine by value property
     * 
     * @param request
     *            value property of the column
     * @return index of the column or -1
     */
    private int findColumn( String request ) {
        // Compares case-insensitively against each column DAO's value string and returns the first
        // match. The index is valid for Inquiry column data because both follow the order of
        // allColumns.
        for( int i = 0; i < allColumns.length; i++ ) {
            if( request.equalsIgnoreCase( allColumns[i].getDao().getValueString() ) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Holt die Daten fuer ein bestimmtes Feld.
     */
    @Override
    public Object getFieldValue( String[] name ) {
        // Field lookups use the selected row's inquiry first. Without a selection only the general
        // user properties below apply.
        DefaultListSelectionModel selmod = (DefaultListSelectionModel) tabelle.getSelectionModel();
        int currentIndex = selmod.getMinSelectionIndex();
        int index;

        if( currentIndex > -1 ) {
            // Auftragspezifische Sachen
            Inquiry anfrage = (Inquiry) tabelle.getModel().getValueAt( currentIndex, 0 );

            // The user name and inquiry number are answered directly. Any other field is looked up
            // as a table column by its name in name[1].
            if( "tblUser".equals( name[0] ) && TBLUSER_NAME[1].equals( name[1] ) ) {
                return anfrage.getUsername();
            } else if( "tblAuftraege".equals( name[0] ) && TBLAUF_AUFNR[1].equals( name[1] ) ) {
                return String.valueOf( anfrage.getInquiryID() );
            } else {
                index = findColumn( name[1] );
                if( index > -1 ) {
                    return anfrage.getDataForColumn( index ).toString();
                }
            }
        }

        // allgemeine Sachen
        if( "tblUser".equals( name[0] ) ) {
            // Reached when nothing is selected or no matching column was found. Only "tblUser"
            // fields fall back to instance properties, with "" as the default.
            return getStartClass().getInstanceProperty( name[1], "" );
        }

        return null;
    }

    /**
     * Basissuchabfrage aufbauen
     * 
     * @return Abfrage
     */
    protected String getBaseSearchQuery() {
        // Limits queries to the session owner, whose ID is returned by getKey. Subclasses can
        // override this method to widen or change the base condition.
        return "AND tblAuftraege.UsrID = " + getKey();
    }

    /**
     * Innere Abfrage aufbauen
     * 
     * @return Abfrage
     */
    private String getInnerQueryString() {
        // Base condition plus the optional restriction. It is used by the filter fetches and
        // appended to search parameters.
        String queryString = getBaseSearchQuery();
        if( restriktion != null ) {
            queryString += restriktion;
        }
        return queryString;
    }

    /**
     * Fuehrt die eigentliche Abfrage aus.
     * 
     * @param param
     *            ein Objekt mit dem where Parameter wie der User und ggf. eine Queryvorlage, oder
     *            ein komplettes where fuer die Abfrage
     * @param textForSearch
     *            Suchtext für Volltextsuche oder null
     */
    protected void executeDisplayQuery( Object param, String textForSearch ) {
        // The mode is set before anything else, so isSearchMode already reflects this call when
        // the statement name and parameter count are chosen.
        searchMode = textForSearch != null;
        CommandHandler.PreparedStatementWrapper pst = null;
        ResultSet rs = null;

        try {
            // The search statement takes 5 parameters and the plain one takes 1. queryName must
            // name existing statements both with and without the "Search" suffix.
            pst =
                  getStartClass().getCommandHandler().getPreparedStatement(
                                                                           "HDS",
                                                                           isSearchMode()
                                                                                           ? queryName + "Search"
                                                                                           : queryName,
                                                                           searchMode ? 5 : 1, false );

            // Extrahieren der Worte
            if( isSearchMode() && textForSearch.length() > 0 ) {
                // The first alternative matches text after an opening quote up to the next quote,
                // and the second matches bare tokens. For printer "paper jam" AND toner this
                // yields printer, paper jam and toner, because AND and OR are dropped.
                Pattern pattern = Pattern.compile( "\\w(?<=\"\\w)[^\"]+|[^\\s\"]+" );
                Matcher matcher = pattern.matcher( textForSearch );
                ArrayList<String> list = new ArrayList<String>();

                while( matcher.find() ) {
                    String match = textForSearch.substring( matcher.start(), matcher.end() );
                    if( !"AND".equals( match ) && !"OR".equals( match ) ) {
                        list.add( match );
                    }
                }

                // The extracted terms are used to highlight matches in the result. An empty search
                // text yields null.
                highlightList = list.toArray( new String[list.size()] );
            } else {
                highlightList = null;
            }

            // Each execution returns at most 1000 rows. The model is cleared once before the loop,
            // so several requests append their rows to one list.
            pst.setMaxRows( 1000 );
            data_model.clear();

            Object[] requests;

            // An array parameter runs the same statement once per element and collects all their
            // rows.
            if( param instanceof Object[] ) {
                requests = (Object[]) param;
            } else {
                requests = new Object[] { param };
            }

            for( Object request : requests ) {

                param = request;

                // In where mode the restriction is appended to every request before it is bound as
                // the named "where" parameter.
                if( isWhereParam ) {
                    // Falls Parameter/wherebedingung muss diese hinzugefuegt werden, sonst koennte
                    // was daneben liegen
                    if( restriktion != null ) {
                        param = param + restriktion;
                    }

                    pst.setObject( "where", param );
                } else if( isSearchMode() ) {
                    // Starts from 3 (1 | 1 << 1) and adds each column's search index key. For
                    // example, keys 4 and 8 give 15. An empty search text sends 0.
                    int searchWhereBits;
                    if( textForSearch.length() > 0 ) {
                        searchWhereBits = 1 | 1 << 1;
                        for( TableColumnDefinitionData allColumn : allColumns ) {
                            searchWhereBits += allColumn.getSearchIndexKey();
                        }
                    } else {
                        searchWhereBits = 0;
                    }
                    // The session ID plus 2 is passed as the first search parameter, followed by
                    // text, where clause, inner query and bits.
                    int search = getStartClass().getSessionID() + 2;
                    pst.setString( 1, String.valueOf( search ) );
                    pst.setString( 2, textForSearch );
                    pst.setString( 3, param.toString() );
                    pst.setString( 4, getInnerQueryString() );
                    pst.setString( 5, String.valueOf( searchWhereBits ) );
                } else {
                    pst.setObject( 1, param );
                }

                // The previous request's result set is closed before the statement runs again.
                if( rs != null ) {
                    try {
                        rs.close();
                    } catch( Throwable e1 ) {
                    }
                }

                rs = pst.executeQuery();
                // loadListData appends rows and reselects the remembered inquiry after each single
                // execution.
                loadListData( rs );
            }

            // Resetting the version makes the next polling answer be adopted without an extra
            // reload.
            currentVersion = INITIAL_STATE;
            // Highlighting is switched on in the preview only when search terms exist.
            previewPane.setOrderSelection( highlightList != null );
        } catch( Exception er ) {
            HelpDeskClient.stacktraceOut( er, "AnfragenListe", getStartClass() );
        } finally {
            try {
                rs.close();
            } catch( Throwable e1 ) {
            }
            try {
                pst.close();
            } catch( Throwable e1 ) {
            }
        }
    }

    /**
     * @return a String[] with the searches Search terms for the higlighting of the result.
     */
    @Override
    public String[] getHighlightList() {
        return highlightList;
    }

    private void loadListData( ResultSet rs ) throws Exception {
        // The listener is detached while rows are added, so selection changes during loading do
        // not trigger setState or the preview. It is attached again only when rows were loaded.
        tabelle.getSelectionModel().removeListSelectionListener(
                                                                 this ); // listener fuer die Anfrageanzeige

        // erstelle die Anfragen
        int indexToSelect = 0;
        int counter = 0;

        while( rs.next() ) {
            // The result set must provide the AufID and BunID columns. The remaining data is read
            // according to allColumns.
            Inquiry anfrage = new Inquiry( rs.getInt( "AufID" ), rs.getInt( "BunID" ), allColumns );

            anfrage.readDataFromResultSet( rs );

            // The row of the remembered inquiry becomes the selection target, with row 0 as the
            // default. For example, if ID 17 is the third row, index 2 is selected.
            if( anfrage.getInquiryID() == lastOrderID ) {
                indexToSelect = counter;
            }

            // Anfrage in die Tabelle packen
            data_model.addRow( anfrage.getInquiryData() );
            counter++;
        }

        int rows = data_model.getRowCount();

        // listener wieder einsetzen
        if( rows > 0 ) {
            // Reattaching before selecting makes this selection fire valueChanged, which updates
            // state, preview and lastOrderID.
            tabelle.getSelectionModel().addListSelectionListener( this );
            tabelle.getSelectionModel().setSelectionInterval( indexToSelect, indexToSelect );
        } else {
            // An empty result clears the buttons and the preview directly, since no selection
            // event follows.
            setState( null );
            previewPane.setRequest( null );
        }

        // Splitter anpassung
        if( !dividerset ) {
            // Happens once per panel. The divider is placed at half height after the current event
            // queue has run, and table auto-resize is then switched off.
            dividerset = true;
            SwingUtilities.invokeLater( new Runnable() {

                public void run() {
                    verticalSplit.setDividerLocation( 0.5 );
                    // Haken wieder rausnehmen, damit das Tabellenverhalten wieder normal ist
                    tabelle.setAutoResizeMode( JTableImplementierung.AUTO_RESIZE_OFF );
                }
            } );
        }
    }

    /**
     * Setzt, ob dieses Panel in einem Tab platziert ist
     * 
     * @param inTab
     *            ist dieses panel im tab platziert
     */
    public void setInTab( boolean inTab ) {
        // Must be called before initDialog, because initDialog decides from this flag which
        // toolbar buttons to create.
        isInTab = inTab;
    }

    /**
     * Die Abfrage erst ausfuehren, wenn das Panel das erste mal angezeigt wird.
     */
    @Override
    public void firstVisibleCall() {
        // The first query runs only once the panel becomes visible, not at construction.
        loadData();
    }

    /**
     * Aktualisierung der Daten
     */
    protected void loadData() {
        // Clearing the flag first means a reload requested during the query is not lost. The query
        // is the plain per-user one with no search text.
        reloadNeeded = false;
        executeDisplayQuery( getKey(), null );
    }

    /**
     * Handelt die Buttons
     */
    @Override
    public void actionPerformed( ActionEvent evt ) {
        // Maps toolbar and menu commands to actions. The comment command runs userAction with
        // action ID -12.
        String actcom = evt.getActionCommand();

        if( DELETE_COMMAND.equals( actcom ) ) { // button entfernen anfrage ...
            delete();
        } else if( "AuftragEnde".equals( actcom ) ) {
            finish( false );
        } else if( PRINT_COMMAND.equals( actcom ) ) {
            print();
        } else if( "Hilfe".equals( actcom ) ) {
            help();
        } else if( ADD_COMMENT_COMMAND.equals( actcom ) ) {
            userAction( -12, ADD_COMMENT_COMMAND );
        } else if( AKTUELLE_COMMAND.equals( actcom ) ) {
            orderPopupUsed( true );
        } else if( "Suchen".equals( actcom ) ) {
            orderPopupUsed( false );
        } else {
            HelpDeskClient.debugOut( this, "unhandled Command: " + actcom, true );
        }
    }

    /**
     * holt den Schluessel
     */
    public Object getKey() {
        // The boxed user ID of the session owner serves as the plain query parameter and appears
        // in the base search condition.
        return new Integer( getStartClass().getSessionOwner().getUsrId() );
    }

    /**
     * Auftretende Fenster fuer das Suchen
     * 
     * @param currentOrders
     *            ist aktuelle Anfragenansicht
     */
    private void orderPopupUsed( boolean currentOrders ) {
        // The two check items are kept mutually exclusive by hand.
        aktuelleCheck.setSelected( currentOrders );
        suchenCheck.setSelected( !currentOrders );

        // Daten laden oder Fenster anzeigen
        if( currentOrders ) {
            // Anzeige zurueckdrehen
            if( isSearchMode() ) {
                // Leaving search reruns the plain query, which has already cleared searchMode
                // itself. Outside search mode nothing is reloaded.
                executeDisplayQuery( getKey(), null );
                searchMode = false;
            }
        } else { // Fenster anzeigen und Eigenschaften bestimmen lassen
            // Username search is offered only for query names other than USER_QUERY.
            boolean usernameSearch = !USER_QUERY.equals( queryName );
            AnfragenSuchmaske anfSuche;

            if( isInTab ) {
                anfSuche = new AnfragenSuchmaske( this, getStartClass() );
            } else {
                anfSuche = new AnfragenSuchmaske( getJDialogReferenz(), this, getStartClass() );
            }

            // daten aus der Datenbank auslesen?
            if( !searchDataLoaded ) {
                // On the first opening, each column whose value string matches an entry in
                // FETCH_QUERY_COLUMS receives its filter list or tree from the database.
                for( TableColumnDefinitionData allColumn : allColumns ) {
                    for( int n = 0; n < FETCH_QUERY_COLUMS.length; n++ ) {
                        if( FETCH_QUERY_COLUMS[n].equals( allColumn.getDao().getValueString() ) ) {
                            allColumn.setData( fetchInitialSearchData( n ), getStartClass() );
                            break;
                        }
                    }
                }
                searchDataLoaded = true;
            }

            // values uebergeben
            for( TableColumnDefinitionData allColumn : allColumns ) {
                // Only columns that have a value component appear as search fields in the mask.
                if( allColumn.getValueComponent() != null ) {
                    anfSuche.addSearchColumn( allColumn );
                }
            }

            // The mask receives the previous full-text term. Its where clause and search text are
            // read back right after this call.
            anfSuche.init( usernameSearch, searchSerchText );

            searchWhereText = anfSuche.getWhere();
            // wenn kein kriterium gesetzt wurde
            if( !isSearchMode() && (searchWhereText.length() < 2) ) {
                // A where clause of fewer than two characters outside search mode means no
                // criterion, so the check items fall back to "current". If already searching, the
                // previous results stay as they are.
                aktuelleCheck.setSelected( true );
                suchenCheck.setSelected( false );
            } else { // sonst dann suchen
                // Wenn das was die Suchmaske uebertragen wurde relevant ist
                if( searchWhereText.length() > 1 ) {
                    // The term is stored for prefilling and for executeSearchAgain. The search
                    // then runs with the where clause plus a space plus the inner query.
                    searchSerchText = anfSuche.getSuchText();
                    executeDisplayQuery( searchWhereText + ' ' + getInnerQueryString(), anfSuche.getSuchText() );
                }
            }
        }
    }

    /**
     * fuehrt die Abfrage der Suchfunktion erneut aus, wenn diese Parameter schon gesetzt wurden.
     */
    protected void executeSearchAgain() {
        // Repeats the last search with its stored where clause and text. Outside search mode it
        // runs the plain per-user query.
        if( isSearchMode() ) {
            // und ausfuehren
            executeDisplayQuery( searchWhereText + ' ' + getInnerQueryString(), searchSerchText );
        } else {
            executeDisplayQuery( getKey(), null );
        }
    }

    /**
     * Allgemeines aktualisieren von Dingen.
     */
    @Override
    public void dialogActionImpl( int typ ) {
        // Type 0 performs a reload requested earlier by neu. In a tab it also refreshes the main
        // tab panel's buttons from the current mask.
        if( typ == 0 && reloadNeeded ) {
            loadData(); // da kann also was gemacht werden
        }

        if( isInTab && typ == 0 ) {
            getStartClass().getMainTabPanel().setButtonState( getPossibleActions() );
        }
    }

    /**
     * fuer die automatische Aktualisierung
     */
    protected String getDisplayedValue() {
        // The value sent as the version request in timeProcessPut. It is empty here, and
        // subclasses can override it.
        return "";
    }

    /**
     * Informiert inwiefern eine SQL Abfrage benutzt wird, die die Dateien sucht.
     * 
     * @return Suchmodus oder nicht?
     */
    protected boolean isSearchMode() {
        return searchMode;
    }

    /**
     * wird zum zeitgesteuerten holen von Daten verwendet
     * 
     * @param list
     *            Properties zum hinterlegen der benoetigten Informationen
     */
    public void timeProcessPut( Properties list ) {
        // The property key "DIALOG" plus the dialog name is built once. timeProcessGet returns
        // early until this has happened.
        if( requestData == null ) {
            requestData = "DIALOG" + getName();
        }

        if( act ) {
            // A request is put only on calls where act is true, and never in search mode. With
            // three calls, the first and third put a request.
            if( !isSearchMode() ) {
                String version = getDisplayedValue();

                list.setProperty( requestData, version );
            }
        }

        act = !act;
    }

    /**
     * Setzten von Daten aus dem Proxy
     * 
     * @param answers
     *            Antwort aus der Zeitgesteuerten Aktualisierung
     */
    public void timeProcessGet( Properties answers ) {
        int vers;

        // Without a request key no answer can belong to this panel.
        if( requestData == null ) {
            return;
        }

        String version = answers.getProperty( requestData );

        if( version != null ) {
            // The answer must be an integer string. A non-numeric value makes parseInt throw.
            vers = Integer.parseInt( version );
            if( currentVersion != vers ) {
                // A changed version reloads the plain list only after a first version was adopted,
                // and never during a search, which keeps search results on screen.
                boolean bUpdate = (currentVersion > INITIAL_STATE) && !isSearchMode();

                if( bUpdate ) {
                    executeDisplayQuery( getKey(), null );
                }
                currentVersion = vers;
            }
        }
    }

    @Override
    public void finish( boolean supressEndBox ) {
        // The flag is not used. The finish always goes through userAction with action ID 2.
        userAction( 2, "AuftragEnde" );
    }

    @Override
    public void neu() {
        // Clears the remembered selection and switches the menu back to current inquiries. The
        // actual reload waits for dialogActionImpl with type 0.
        lastOrderID = -1;
        // Wenn man erstellt dann soll zurueckgewechselt werden
        if( (suchenCheck != null) && suchenCheck.isSelected() ) {
            aktuelleCheck.setSelected( true );
            suchenCheck.setSelected( false );
        }
        reloadNeeded = true;
    }

    @Override
    public void save() {
    }

    @Override
    public void delete() {
        // Deletion is action ID 7, run through the same dialog and asynchronous path as the other
        // actions.
        userAction( 7, DELETE_COMMAND );
    }

    @Override
    public void print() {
        // The report receives the UsrID system property as prompt0. It uses the panel's own dialog
        // as parent if there is one, otherwise the main frame.
        new ReportWindow( getStartClass().getReportPrefix() + "AnfragenListe.rpt&prompt0="
                          + getStartClass().getSystemPropertyInt( "UsrID", -1 ),
                          getJDialogReferenz() != null ? getJDialogReferenz() : getStartClass().getFrame() );
    }

    /**
     * Aufruf der Hilfeseite, dies wird nicht im Tab angezeigt.
     */
    @Override
    public void help() {
        getStartClass().showHelp( "orderlist", this );
    }

    /**
     * get currently selected order, or -1, if nothing selected
     * 
     * @return selected order Id
     */
    protected int getSelectedOrder() {
        // Returns -1 when nothing is selected, otherwise the selected inquiry's ID rather than the
        // row index.
        DefaultListSelectionModel selmod = (DefaultListSelectionModel) tabelle.getSelectionModel();
        int currentIndex = selmod.getMinSelectionIndex();

        if( currentIndex > -1 ) {
            Inquiry anfrage = (Inquiry) tabelle.getModel().getValueAt( currentIndex, 0 );
            currentIndex = anfrage.getInquiryID();
        }
        return currentIndex;
    }

    /**
     * Generalisierte durchfuehrung von Aktionen auf die ausgewaehlte Anfrage
     * 
     * @param aktID
     *            ID der Aktion
     * @param actionName
     *            Activationscommand
     */
    private void userAction( int aktID, final String actionName ) {
        // Applies the given action to the selected inquiry. It reads row 0 style data through the
        // minimum selection index, so a selection must exist when it is called.
        DefaultListSelectionModel selmod = (DefaultListSelectionModel) tabelle.getSelectionModel();
        final int currentIndex = selmod.getMinSelectionIndex();

        // Statusgeschichten setzen und dann verushen
        final CachedDataDisposer cache = getStartClass().getDataCache();
        // The resulting status of the cached action decides both the new bundle status and the
        // mail type.
        final Inquiry anfrage = (Inquiry) tabelle.getModel().getValueAt( currentIndex, 0 );
        final ActionModel aktion = cache.getAction( aktID );
        final Status status = aktion.getResultingStatus();

        // wenn kein text eingetragen wurde einfach nix machen
        // baue aktion erstmal sofort ein hier wird dann die funktion mit dem editorfenster
        // eingeschoben
        Vector<ActionModel> actions = new Vector<ActionModel>();
        // FinishOrders receives only this single action, together with the plugin handlers and the
        // inquiry ID as text.
        actions.add( aktion );

        FinishOrders fo =
                        new FinishOrders( getStartClass(), this, false, String.valueOf( anfrage.getInquiryID() ),
                                          actions, additionalPluginComponents, "1", actionName );
        fo.setVisible( true );
        // Nothing happens unless the dialog was confirmed with OK.
        if( fo.okOption() ) {
            final SimpleEditor edi = fo.getEditor();
            final String text = edi.getText();
            final boolean html = edi.isHtml();

            // HTML text is converted to plain text only for the emptiness test, so markup without
            // content, such as an empty paragraph, counts as empty. The stored step keeps the
            // original text.
            String test = html ? HtmlConverter.html2text( text ).trim() : text.trim();
            if( test.length() > 0 ) {
                // The database work runs in call() under a LockPane. onSuccess then patches the
                // local row instead of reloading the whole list.
                LockPane.callInPool( this, new DefaultAsyncWorker<Void, Void>( aktion.getName() + " ...", false, this ) {

                    @Override
                    public Void call() throws Exception {
                        // Plugins see the editor before the step is created and receive the step's
                        // ID once it has been added.
                        for( AdditionalComponentHandler handler : additionalPluginComponents ) {
                            if( handler instanceof PluginStepEditing ) {
                                ( (PluginStepEditing) handler ).stepCreation( edi, false );
                            }
                        }
                        ReaStep step =
                                        new ReaStep( getStartClass(), null, -1, null, text, html, false, false,
                                                     aktion, null, null, null, null, null, null, null, null, 0 );
                        getStartClass().getMainTabPanel().addRealisierung( anfrage.getInquiryBundleID(),
                                                                           anfrage.getInquiryID(), false, false,
                                                                           null, step );
                        for( AdditionalComponentHandler handler : additionalPluginComponents ) {
                            if( handler instanceof PluginStepEditing ) {
                                ( (PluginStepEditing) handler ).stepFinished( anfrage.getInquiryID(), step
                                                                                                                     .getReaId(),
                                                                              this );
                            }
                        }

                        // neue setzen
                        int mailTyp = 0;
                        // Mail type 10 for a resulting status from 100 to 299, 4 for 300 and above
                        // except 400, otherwise 0. For example, status 350 gives 4.
                        if( (status.getStatusId() >= 100) && (status.getStatusId() < 300) ) {
                            mailTyp = 10;
                        } else if( (status.getStatusId() >= 300) && (status.getStatusId() != 400) ) {
                            mailTyp = 4;
                        }
                        getStartClass().setBuendelStatus( anfrage.getInquiryBundleID(), status.getStatusId(), 0,
                                                          mailTyp ); // bearbeiter = 0 setzten

                        return null;
                    }

                    @Override
                    public void onSuccess( Void step ) {
                        // The old status is captured before it is overwritten, because the reopen
                        // and open-change checks below compare against it.
                        int oldStatus = anfrage.getStatus();

                        anfrage.setStatus( status.getStatusId() );
                        anfrage.setLastChanged( new Timestamp( System.currentTimeMillis() ) );

                        // Status and processing date cells are updated only when those columns are
                        // present in allColumns.
                        int colIndex = findColumn( TBLBUN_STATUS[1] );
                        if( colIndex > -1 ) {
                            anfrage.setDataForColumn( colIndex,
                                                      cache.getData( CachedDataDisposer.STATUS, false ).getDao( status
                                                                                                                                    .getStatusId() ) );
                        }

                        colIndex = findColumn( "BearbeitungsDatum" );
                        if( colIndex > -1 ) {
                            anfrage.setDataForColumn( colIndex, anfrage.getLastChanged() );
                        }

                        // erneut oeffnen
                        if( (oldStatus >= 300)
                            && (status.getStatusId() < 300)
                            && (-12 == aktID)
                            && getStartClass().isOptionSet( 128 ) ) {
                            // Neuberechnen des Deadlinestatus
                            getStartClass().resetDeadline( anfrage.getInquiryID() );
                        } else if( oldStatus < 100 ) {
                            // A status change from below 100 is reported with the new status. This
                            // branch is not taken when the reopen case above applies.
                            getStartClass().meldeChangeInOffenen( anfrage.getInquiryID(), status.getStatusId(), 0 );
                        }

                        // Recomputes the buttons for the new status, for example disabling finish
                        // once the status reaches 300.
                        setState( anfrage );

                        if( !isInTab ) {
                            // Outside a tab the local version is bumped and the main tab panel is
                            // told the inquiry ID, new status and 0. A later polling answer that
                            // differs from the bumped value triggers a reload unless in search
                            // mode.
                            currentVersion++;
                            getStartClass().getMainTabPanel().realiseOrderChange(
                                                                                  new int[] { anfrage.getInquiryID(),
                                                                                              status.getStatusId(), 0 } );
                        }
                        // Repainting shows the patched cells, since the model rows were changed in
                        // place.
                        tabelle.repaint(); // anzeige updaten
                    }
                } );

            } else {
                JOptionPane.showMessageDialog( this, HelpDeskClient.getTranslation( "msgLeerenBearb" ),
                                               HelpDeskClient.getTranslation( "msgLeereAnfSendenTit" ),
                                               JOptionPane.ERROR_MESSAGE );
            }
        }
    }

    @Override
    public void handleReConnect() {
    }

    /**
     * speichert die aktuelle Tabellenkonfiguration
     */
    @Override
    public boolean handleDialogChange( boolean closeAction ) {
        // Saves the current column layout whenever the dialog changes. It always allows the
        // change.
        if( (tabelle != null) && (itd != null) ) {
            itd.saveCurrentTableConfig( tabelle.getColumnModel() );
        }
        return true;
    }

    /**
     * entfernt den Dialog aus der zeitgesteuerten Aktualisierung und speichert die
     * Tabellenkonfiguration
     */
    @Override
    public boolean handleDialogClose( boolean cancel, boolean internAction ) {
        // Undoes the time process registration made in initDialog before saving the column layout.
        // It always allows closing.
        getStartClass().getMainTabPanel().removeFromTimeProcess( this );
        if( (tabelle != null) && (itd != null) ) {
            itd.saveCurrentTableConfig( tabelle.getColumnModel() );
        }
        return true;
    }

    /**
     * @return the daoNoFilter
     */
    public DataObject getDaoNoFilter() {
        // Null until getKategorieValues has built a category tree from at least two rows.
        return daoNoFilter;
    }
}
