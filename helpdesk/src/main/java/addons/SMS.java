/*
 * Shows inventory data for one computer, read from a set of database views over the "SMS"
 * connection, in a sortable table with a view selector above it. init either lays out a "noSMS"
 * label at once or starts run on a background thread. run lists the database's views, keeps the
 * known ones that exist, builds the selector row and the table, and restores the last chosen view
 * from a user option. A change of view, of the computer combo box or of the helpdesk record goes
 * through valueChanged to execute, which starts an asynchronous query whose result arrives in
 * loadListDaten and fills the table. The panel works in two modes: with a computer combo box
 * passed in, or standalone, where the computer name comes from the parent dialog and loading waits
 * until the enclosing tab is shown.
 */
package addons;

import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.components.table.MoveControlTableColumnModel;
import com.inet.helpdesk.components.table.TableCopyHandler;
import com.inet.helpdesk.components.table.TableSortModel;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.StatementProvider;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.threadactions.ContinueListFill;
import com.inet.helpdesk.dialogs.orderdata.threadactions.ListDialog;
import com.inet.helpdesk.util.Addon;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.LaF;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableColumnModel;

/**
 * Acts as its own view combo box listener, tab change listener, background task for run, and list
 * callback for the queries execute starts.
 */
public class SMS extends JPanel implements ItemListener, ChangeListener, Addon, Runnable, ListDialog
{
    private static final long    serialVersionUID             = 1L;
    /**
     * Fixed initial width for the columns isUnimportant names; setTableColumns also leaves those
     * columns out when it shares spare width.
     */
    private static final int     WIDTH_OF_UNIMPORTANT_COLUMNS = 100;
    /**
     * User option key under which the last chosen view name is stored; loadListDaten also binds
     * this constant as the computer name in the query that only supplies column metadata.
     */
    static final String          SMS_VIEW                     = "SMS_VIEW";
    /**
     * Table types passed to DatabaseMetaData.getTables in run, so that only views are listed.
     */
    static final String[]        A_TYPS                       = { "VIEW" };
    /**
     * Candidate views; run keeps only those the database reports, so the selector may show fewer
     * than these eight.
     */
    private View[]               allViews                     = { new View("vComputer_System"), new View("vDisk"), new View("vLogical_Disk"), new View("vOperating_System"), new View("vPC_Bios"),
            new View("vProcessor"), new View("vServices"), new View("vSoftware") };
    private HelpDeskClient       instance;
    private HelpDeskDialog       parentDialog;
    private JComboBox            viewAuswahl;
    /**
     * Non-null only when the one-argument constructor was used; null selects the standalone mode
     * throughout the class.
     */
    private JComboBox            computers;
    private JLabel               imageLabel;
    /**
     * Shows the computer name in standalone mode, where there is no combo box to show it.
     */
    private JLabel               computernameLabel            = new JLabel();
    private JPanel               northPanel;
    private JTableImplementierung table;
    private TableSortModel       sortModel;
    /**
     * Parent dialog field holding the computer name, looked up once by valueChanged and then
     * reused.
     */
    private DbFieldValues        sourceField;
    /**
     * Replaced in run by the first sorted view or the stored one, and in itemStateChanged on each
     * new selection.
     */
    private View                 currentView                  = allViews[0];
    /**
     * Computer name of the latest request; loadListDaten reads it, so execute sets it before the
     * query starts.
     */
    private String               keyValue;
    /**
     * Name of the view whose columns the table currently has; when currentView differs,
     * loadListDaten rebuilds the columns.
     */
    private String               displayedView;
    /**
     * Set when valueChanged skipped loading because the standalone panel was hidden; stateChanged
     * loads only while it is true.
     */
    private boolean              newValueAvailable            = true;
    /**
     * Read from the instance property in init; when false, execute returns without querying.
     */
    private boolean              smsAvailable                 = true;

    /**
     * Constructor
     */
    public SMS()
    {
        // Standalone mode: computers stays null, so the computer name is later taken from the
        // parent dialog.
        setLayout( new BorderLayout() );
        setBorder( UtilFunctions.DIALOG_CENTER_BORDER );
    }

    /**
     * Mode with a computer combo box; unlike the other constructor it sets no border.
     */
    public SMS( JComboBox compis )
    {
        setLayout( new BorderLayout() );
        this.computers = compis;
    }

    public void init( HelpDeskClient instanceVar, HelpDeskDialog dlg, String additinalSettings )
    {
        this.instance = instanceVar;
        this.parentDialog = dlg;

        // The property must equal "true" exactly; any other value, including the default "false",
        // turns loading off.
        smsAvailable = "true".equals( instance.getInstanceProperty( "SMS",
                                                                    "false" ) );
        // An empty computer list is handled like disabled SMS: the panel is laid out at once and,
        // because table is still null, shows only the "noSMS" label.
        if( !smsAvailable || ( computers != null && computers.getModel()
                                                             .getSize() == 0 ) )
        {
            // Zusammensetzen des Dialoges, da eh kein SMS-Abruf stattfinden wird
            addComponentsToLayout();
        }
        else
        {
            // Reading the views needs a database round trip, so run does it on a separate thread.
            instance.startThread( this );
        }
    }

    /**
     * Lädt die verfügbaren SMS-Views im eigenen Thread
     */
    public void run()
    {
        Connection con = null;
        ResultSet rs = null;
        try
        {
            // A null connection means the SMS data source cannot be reached; the else branch then
            // shows the "noSMS" label.
            con = instance.getCommandHandler()
                          .getDBConnection( "SMS" );
            if( con != null )
            {
                DatabaseMetaData dbMeta = con.getMetaData();
                rs = dbMeta.getTables( null, null, "%", A_TYPS );
                ArrayList<String> list = new ArrayList<String>();
                while( rs.next() )
                {
                    list.add( rs.getString( "TABLE_NAME" ) );
                }
                // die allViews-Instanzen, die nicht in list vorkommen, werden nicht angezeigt!
                Vector<View> vec = new Vector<View>();
                int index;
                for( int i = 0; i < allViews.length; i++ )
                {
                    // Matching is exact and case-sensitive on the view name.
                    index = list.indexOf( allViews[i].name );
                    if( index > -1 )
                    {
                        allViews[i].displayName = HelpDeskClient.getTranslation( allViews[i].name );
                        vec.addElement( allViews[i] );
                    }
                    if( index > -1 )
                    {
                        list.remove( index );
                    }
                }
                // Auswahl-Combobox erstellen, die für den zu wählenden View
                if( vec.size() > 0 )
                {
                    // Sorting comes before the default is chosen, so the default view is the first
                    // one after sorting.
                    Collections.sort( vec, HelpDeskClient.LEXICAL_COMPARATOR );
                    currentView = vec.elementAt( 0 );

                    GridBagLayout gridBagLayout;
                    // One row of five grid cells, columns 0 to 4: selector label, view combo box,
                    // view icon, "Computername" label, and either the computer combo box or the
                    // name label.
                    northPanel = new JPanel( gridBagLayout = new GridBagLayout() );
                    JLabel lab;
                    gridBagLayout.setConstraints( lab = new JLabel( HelpDeskClient.getTranslation( "Auswahl" ) + ':' ),
                                                  new GridBagConstraints( 0,
                                                                          0,
                                                                          1,
                                                                          1,
                                                                          0,
                                                                          0,
                                                                          GridBagConstraints.WEST,
                                                                          GridBagConstraints.NONE,
                                                                          LaF.getInsets( 1 ),
                                                                          0,
                                                                          0 ) );
                    northPanel.add( lab );
                    viewAuswahl = new JComboBox( vec );
                    gridBagLayout.setConstraints( viewAuswahl,
                                                  new GridBagConstraints( 1,
                                                                          0,
                                                                          1,
                                                                          1,
                                                                          0,
                                                                          0,
                                                                          GridBagConstraints.WEST,
                                                                          GridBagConstraints.NONE,
                                                                          LaF.getInsets( 1 ),
                                                                          0,
                                                                          0 ) );
                    // Without a computer combo box the selector starts disabled; dataChanged
                    // enables it once the helpdesk position is valid.
                    viewAuswahl.setEnabled( computers != null );
                    northPanel.add( viewAuswahl );
                    imageLabel = new JLabel();
                    gridBagLayout.setConstraints( imageLabel,
                                                  new GridBagConstraints( 2,
                                                                          0,
                                                                          1,
                                                                          1,
                                                                          0.5,
                                                                          0,
                                                                          GridBagConstraints.WEST,
                                                                          GridBagConstraints.HORIZONTAL,
                                                                          LaF.getInsets( 1 ),
                                                                          0,
                                                                          0 ) );
                    northPanel.add( imageLabel );

                    gridBagLayout.setConstraints( lab = new JLabel( "Computername" ),
                                                  new GridBagConstraints( 3,
                                                                          0,
                                                                          1,
                                                                          1,
                                                                          0.5,
                                                                          0,
                                                                          GridBagConstraints.EAST,
                                                                          GridBagConstraints.NONE,
                                                                          LaF.getInsets( 1 ),
                                                                          0,
                                                                          0 ) );
                    northPanel.add( lab );
                    JComponent compo;
                    if( computers != null )
                    {
                        compo = computers;
                    }
                    else
                    {
                        compo = computernameLabel;
                    }
                    gridBagLayout.setConstraints( compo,
                                                  new GridBagConstraints( 4,
                                                                          0,
                                                                          1,
                                                                          1,
                                                                          0.5,
                                                                          0,
                                                                          GridBagConstraints.WEST,
                                                                          GridBagConstraints.HORIZONTAL,
                                                                          LaF.getInsets( 3 ),
                                                                          0,
                                                                          0 ) );
                    northPanel.add( compo );

                    sortModel = new TableSortModel();
                    sortModel.setPopupOptions( true, false, null, null );
                    table = new JTableImplementierung( sortModel );
                    // Created with the table and a new popup menu; the instance itself is not
                    // kept.
                    new TableCopyHandler( new JPopupMenu(), table, -1, true );
                    // Column widths come from setTableColumns, so automatic resizing is off and
                    // the scroll pane scrolls horizontally when the columns are wider than the
                    // view.
                    table.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
                    String key = instance.getUserOption( SMS_VIEW );
                    // With no stored option, or one naming the default view, the default is kept
                    // and stored again for the next opening.
                    if( key == null || key.equals( currentView.name ) )
                    {
                        imageLabel.setIcon( instance.getImage( currentView.name + ".gif" ) );
                        // letzte gewählte View abspeichern, wird fürs nächste Mal geladen
                        instance.setUserOption( SMS_VIEW, currentView.name );
                    }
                    else
                    {
                        // Looks the stored view up among the available ones; if it is no longer
                        // available, currentView stays the first sorted view.
                        for( int i = 0; i < vec.size(); i++ )
                        {
                            if( key.equals( vec.elementAt( i ).name ) )
                            {
                                currentView = vec.elementAt( i );
                                // Selecting before the item listener is added below keeps this
                                // setup step from firing itemStateChanged and a query.
                                viewAuswahl.setSelectedIndex( i );
                                break;
                            }
                        }
                        imageLabel.setIcon( instance.getImage( currentView.name + ".gif" ) );
                    }
                    viewAuswahl.addItemListener( this );

                    // Zusammensetzen des Dialoges
                    if( computers == null )
                    {
                        // In standalone mode the components are added later on the event dispatch
                        // thread.
                        SwingUtilities.invokeLater( new Runnable()
                        {
                            public void run()
                            {
                                addComponentsToLayout();
                            }
                        } );
                    }
                    else
                    {
                        // With a computer combo box, the components are added directly from this
                        // background thread.
                        addComponentsToLayout();
                    }
                }
            }
            else
            {
                System.out.println( "No SMS connection available!" );
                SwingUtilities.invokeLater( new Runnable()
                {
                    public void run()
                    {
                        addComponentsToLayout();
                    }
                } );
            }
        }
        catch( Exception ex )
        {
            // Any failure is only reported, and addComponentsToLayout is not reached, so the panel
            // stays empty.
            HelpDeskClient.stacktraceOut( ex, "SMS", instance );
        }
        finally
        {
            try
            {
                // rs is still null when no connection was returned or getTables failed; the
                // exception this raises goes to the empty catch like any other close failure.
                rs.close();
            }
            catch( Throwable t )
            {
            }
        }
    }

    /**
     * table is null when run did not build it (SMS off, empty computer list, no connection); that
     * case shows a translated "noSMS" label instead of the selector row and the table.
     */
    private void addComponentsToLayout()
    {
        if( table == null )
        {
            add( BorderLayout.NORTH,
                 new JLabel( HelpDeskClient.getTranslation( "noSMS" ) ) );
        }
        else
        {
            add( BorderLayout.NORTH, northPanel );
            add( BorderLayout.CENTER, new JScrollPane( table ) );
        }
    }

    public void checkConfiguration( HelpDeskDialog parent ) throws IllegalArgumentException
    {
        // alles ok!
    }

    public void itemStateChanged( ItemEvent evt )
    {
        // Combo boxes fire DESELECTED for the old item and SELECTED for the new one; reacting only
        // to SELECTED loads once per change.
        if( evt.getStateChange() == ItemEvent.SELECTED )
        {
            currentView = (View)evt.getItem();
            imageLabel.setIcon( instance.getImage( currentView.name + ".gif" ) );
            // letzte gewählte View abspeichern, wird fürs nächste Mal geladen
            instance.setUserOption( SMS_VIEW, currentView.name );
            valueChanged();
        }
    }

    /**
     *  Wird aufgerufen, wenn sich die Daten oder die Position im Helpdesk geändert haben.
     *
     *  @param  how     Art der Änderung
     */
    public void dataChanged( int how )
    {
        boolean validPosition = false;
        // Kind 2 marks a valid position and falls through into kind 3 with validPosition true,
        // enabling the selector; kind 3 alone disables it. Both kinds reload, and other kinds do
        // nothing.
        switch( how )
        {
            case 2:
                validPosition = true;
            case 3:
                // table and viewAuswahl are created together in run, so this check also guards the
                // viewAuswahl call.
                if( table != null )
                {
                    viewAuswahl.setEnabled( validPosition );
                    valueChanged();
                }
        }
    }

    protected void valueChanged()
    {

        // Standalone mode: the computer name is the value of the parent dialog's computer field,
        // also shown in the name label.
        if( computers == null )
        {
            if( sourceField == null )
            {
                sourceField = parentDialog.getField( HelpDeskDialog.TBLUSER_COMPI );
            }
            keyValue = sourceField.getStringValue();
            computernameLabel.setText( keyValue );
        }
        else
        {
            keyValue = computers.getSelectedItem()
                                .toString();
        }
        // A hidden standalone panel only records that new data is waiting; stateChanged loads it
        // when its tab is shown.
        if( computers == null && !isShowing() )
        {
            newValueAvailable = true;
        }
        else
        {
            execute( keyValue );
        }
    }

    protected void execute( String keyValue )
    {
        if( !smsAvailable || currentView == null )
        {
            // no execution after a lost or not established sms connection
            return;
        }
        this.keyValue = keyValue;
        // This panel is passed as the ListDialog, so the query result arrives in loadListDaten
        // rather than here.
        ContinueListFill filler = new ContinueListFill( this, this );
        filler.setConnectionName( "SMS" );
        // The view's statement takes the computer name as the named parameter "Computername".
        filler.setPreparedStatementParameters( new String[] { "Computername" },
                                               new String[] { keyValue } );
        // The command name is the view name, for example "vDisk" for the disk view.
        StatementProvider fillerThread = filler.setCommandName( instance,
                                                               currentView.name );
        fillerThread.initExecution();

    }

    /**
     *  Hier wird die Tabelle komplett geladen
     *
     *  @param  pst     Das für den Abruf verwendete PreparedStatement
     *  @param  rs      Das Ergebnis in DataForm
     */
    public void loadListDaten( CommandHandler.PreparedStatementWrapper pst, JJResultSet rs, Throwable err )
    {
        try
        {
            // Rethrowing sends a query error to the common catch block, which reports it; the
            // finally block still closes the result and statement.
            if( err != null )
            {
                throw err;
            }
            // A blank computer name skips filling; keyValue must not be null here.
            if( keyValue.trim()
                        .length() > 0 )
            {
                // Aktuelle Tabelle löschen
                if( sortModel.getRowCount() > 0 )
                {
                    sortModel.clear();
                }

                // create table columns on demand!
                if( !currentView.name.equals( displayedView ) )
                {
                    setTableColumns( rs, currentView );
                }

                // Inhalt der Tabelle neu aufbauen
                while( rs.next() )
                {
                    // One value per kept column, read from the result by the column's menu label,
                    // so rows follow the order of view.cols.
                    Object[] data = new Object[currentView.cols.length];
                    for( int i = 0; i < currentView.cols.length; i++ )
                    {
                        data[i] = rs.getObject( currentView.cols[i].getMenuLabel() );
                    }
                    sortModel.addRow( data );
                }
            }
            else
            {
                // With a blank computer name and no columns yet, a second query supplies result
                // metadata so the table at least shows the view's column headers.
                if( table.getColumnCount() == 0 )
                {
                    // solange kein gültiger Eintrag vorhanden ist, muss ein Standard-Resultset abgefragt werden
                    closeQuietly( rs, pst );
                    pst = instance.getCommandHandler()
                                  .getPreparedStatement( "SMS",
                                                         currentView.name,
                                                         1,
                                                         false );
                    pst.setObject( "Computername", SMS_VIEW );
                    rs = pst.executeQuery();
                    // create table columns
                    setTableColumns( rs, currentView );
                }
                // Rows from an earlier computer are removed, so a blank name shows an empty table.
                if( sortModel.getRowCount() > 0 )
                {
                    sortModel.clear();
                }
            }
        }
        catch( Throwable ex )
        {
            HelpDeskClient.stacktraceOut( ex, "SMS-Daten laden", instance );
        }
        finally
        {
            closeQuietly( rs, pst );
        }
    }

    /**
     *  Closes the result set and the statement when they exist; close failures are ignored.
     */
    private static void closeQuietly( JJResultSet rs, CommandHandler.PreparedStatementWrapper pst )
    {
        if( rs != null )
        {
            try
            {
                rs.close();
            }
            catch( Throwable t )
            {
            }
        }
        if( pst != null )
        {
            try
            {
                pst.close();
            }
            catch( Throwable t )
            {
            }
        }
    }

    /**
     *  Prüft, ob für diesen Dialog eine Onlinehilfe existiert und
     *  gibt ggf. den Namen der Hilfedatei, die im Projekt-Ordner stehen
     *  muss, weiter.
     *
     *  @return Bei Erfolg muss der Dateiname zurückgeliefert werden, ohne Endung!</BR>
     *          Falls keine Dateiname zur Verfügung steht, null zurückliefern.
     */
    public String getHelpFile()
    {
        return "microsoftsms";
    }

    /**
     *  Liefert den Namen der Komponente um diese auswählen zu können
     *  <B>Achtung:</B> wird nur bei Registerkarten verwendet!
     *
     *  @return Der Name der Komponente
     */
    public String getTitle()
    {
        return null;
    }

    /**
     *  Liefert die im Typ gewünschte Komponente
     *
     *  @param typ  Die Implementierungsart
     *          <UL>
     *              <LI>4: Das Addon ist eine fertige JComponent und wird entsprechend im Array an der Registerkarte platziert
     *          </UL>
     *  @param  icon    Icon (muss nicht verwendet werden)
     *  @param  text    Der Text zu dem Icon
     *
     *  @return Die entsprechende Komponente
     */
    public JComponent getComponent( int typ, ImageIcon icon, String text ) throws Exception
    {
        // Only type 4, a ready component, is supported; the panel returns itself, and any other
        // type raises an exception.
        Object object = this;
        switch( typ )
        {
            case 4:
                break;
            default:
                throw new Exception( "Unsupported configuration typ" );
        }
        return (JComponent)object;
    }

    public Object getFieldValue( String[] identifier )
    {
        return null;
    }

    public void addNotify()
    {
        super.addNotify();
        // Only the standalone panel needs to know when its tab is shown.
        if( computers == null )
        {
            registerShowListener();
        }
    }

    /**
     * Walks up the parents to the nearest JTabbedPane, in which the panel must sit. Removing the
     * listener before adding it keeps a single registration when addNotify runs again.
     */
    private void registerShowListener()
    {
        Container conni = getParent();
        while( conni != null )
        {
            if( conni instanceof JTabbedPane )
                break;
            conni = conni.getParent();
        }
        ( (JTabbedPane)conni ).removeChangeListener( this );
        ( (JTabbedPane)conni ).addChangeListener( this );
    }

    public void stateChanged( ChangeEvent e )
    {
        JTabbedPane tab = (JTabbedPane)e.getSource();
        Component componente = tab.getSelectedComponent();
        // Reloads when the selected tab is this panel or contains it, and only while a load is
        // still waiting.
        if( ( componente == this || ( (Container)componente ).isAncestorOf( this ) ) && newValueAvailable )
        {
            valueChanged();
        }
    }

    /**
     * Builds the table's column model for a view. On the view's first display the columns come
     * from the result metadata and are cached in the view; the model is then rebuilt from that
     * cache, and a sort comparator is set for each column.
     */
    private void setTableColumns( ResultSet rs, View view ) throws SQLException
    {
        // Recorded first so that loadListDaten skips the rebuild for this view until another view
        // is shown.
        displayedView = view.name;
        // ist dies das erste Mal beim Anzeigen der View?
        if( view.cols == null )
        {
            // Ja!
            ResultSetMetaData rsMeta = rs.getMetaData();
            int position = 0;
            ArrayList<ExtendedTableColumn> colList = new ArrayList<ExtendedTableColumn>();
            // JDBC column numbers start at 1, hence i + 1; position counts only kept columns, so
            // indexes stay contiguous after DWMACHINEID is dropped.
            for( int i = 0; i < rsMeta.getColumnCount(); i++ )
            {
                String colName = rsMeta.getColumnName( i + 1 );
                // die Spalte DWMACHINEID darf nicht angezeigt werden!
                if( !"DWMACHINEID".equalsIgnoreCase( colName ) )
                {
                    ExtendedTableColumn col = new ExtendedTableColumn( position++ );
                    col.setLabels( getDisplayName( colName ), colName );
                    ExtendedTableColumn.setColSpecificValues( rsMeta.getColumnType( i + 1 ), col );
                    if( isUnimportant( colName ) )
                    {
                        col.setInitialWidth( WIDTH_OF_UNIMPORTANT_COLUMNS );
                    }
                    colList.add( col );
                }
            }
            view.cols = new ExtendedTableColumn[colList.size()];
            int colsWidth = 0;
            int unlimitedColumns = 0;
            for( int i = 0; i < view.cols.length; i++ )
            {
                view.cols[i] = colList.get( i );
                colsWidth += view.cols[i].getWidth();
                // Growable columns are those with no maximum width that are not on the unimportant
                // list.
                if( view.cols[i].getMaxWidth() == Integer.MAX_VALUE && !isUnimportant( view.cols[i].getMenuLabel() ) )
                {
                    unlimitedColumns++;
                }
            }
            // next the remaining part of the table  is shared with all columns which can grow
            int width = getWidth() - 20;
            // Spare width (panel width minus 20) is shared evenly among growable columns; for
            // example, an 820 wide panel gives 800, and with 500 already used and 3 growable
            // columns each gets (800 - 500) / 3 = 100 more. Integer division drops the remainder,
            // and a panel narrower than the columns leaves all widths as they are.
            if( colsWidth < width && unlimitedColumns > 0 )
            {
                int add = ( width - colsWidth ) / unlimitedColumns;
                for( int i = 0; i < view.cols.length; i++ )
                {
                    if( view.cols[i].getMaxWidth() == Integer.MAX_VALUE && !isUnimportant( view.cols[i].getMenuLabel() ) )
                    {
                        view.cols[i].setInitialWidth( view.cols[i].getPreferredWidth() + add );
                    }
                }
            }
        }
        // For each index 0 to n-1, the inner search adds the column whose getColumnIndex equals
        // it, so the table orders columns by that index rather than by array position.
        DefaultTableColumnModel dtcm = new MoveControlTableColumnModel();
        for( int i = 0; i < view.cols.length; i++ )
        {
            for( int n = 0; n < view.cols.length; n++ )
            {
                if( view.cols[n].getColumnIndex() == i )
                {
                    view.cols[n].restSize();
                    dtcm.addColumn( view.cols[n] );
                    break;
                }
            }
        }
        table.setColumnModel( dtcm );
        for( int i = 0; i < view.cols.length; i++ )
        {
            // Each model column gets the comparator of its own column for sorting.
            sortModel.setClassComparator( view.cols[i].getModelIndex(),
                                          view.cols[i].getComparator() );
        }
    }

    /**
     * Returns true if the column is unimportant. 
     * Means, getting a specific size for table presentation.
     * 
     * @param colName the column name
     * @return true for column which is regarded as unimportant
     */
    private boolean isUnimportant( String colName )
    {
        // Five fixed column names count as unimportant; the comparison is exact and
        // case-sensitive.
        if( "Status0".equals( colName ) || "CountryCode0".equals( colName ) || "Language_ID0".equals( colName )
            || "Bios_Version".equals( colName ) || "TotalVirtualMemorySize0".equals( colName ) )
        {
            return true;
        }
        return false;
    }

    private String getDisplayName( String str )
    {
        // Translation keys are the upper-case column names; without a translation the raw column
        // name is shown.
        String dname = HelpDeskClient.getTranslation( str.toUpperCase() );
        return dname != null ? dname : str;
    }

    /**
     * Container for SMS views
     */
    class View
    {
        /**
         * Database view name, used as the query command name, as the icon file name with ".gif"
         * appended, and as the stored user option.
         */
        private String               name;
        /**
         * Translated name set in run; toString returns it, so it is the text the selector shows,
         * and it stays null for views the database did not report.
         */
        private String               displayName;
        /**
         * Built on the view's first display by setTableColumns and reused afterwards for that
         * view.
         */
        private ExtendedTableColumn[] cols;

        private View( String name )
        {
            this.name = name;
            this.cols = null;
        }

        public String toString()
        {
            return displayName;
        }
    }
}
