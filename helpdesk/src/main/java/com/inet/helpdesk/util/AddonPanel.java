/*
 * Shows the rows of a configured SQL query, either in a sortable table or as a column of labelled
 * text fields, optionally beside a list or tree whose selection supplies the query parameter. init
 * builds the layout from the bit flags of the display type. Loading waits until the panel is
 * showing in its tabbed pane: addNotify, registerShowListener, stateChanged, then
 * initTreeStructure, which fills the list or tree or runs the query directly. Selection events and
 * dataChanged lead to executeTable or executeFields, which pass the SQL text as parameter 1 of the
 * command handler's "MetaSelectCommand" statement. For updateable configurations executeFields
 * keeps its result set open so saveData can write back, and removeNotify closes it.
 */
package com.inet.helpdesk.util;

import com.inet.helpdesk.components.RealtimeValidationPopup;
import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.components.table.MoveControlTableColumnModel;
import com.inet.helpdesk.components.table.TableSortModel;
import com.inet.helpdesk.components.tree.TreeNodeRenderer;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.FormatInputVerifier;
import com.inet.helpdesk.dialogs.HelpDeskDialog;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
  * Panel für ein Addon, das die Ergebnisse einer konfigurierten SQL-Abfrage als Tabelle oder
  * als Feldliste anzeigt, optional mit einer Auswahlliste oder einem Baum zur Einschränkung.
  *
  */
public class AddonPanel extends JPanel implements ChangeListener, ListSelectionListener, TreeSelectionListener, Addon {

    private static final long serialVersionUID = 1L;
    /**
     * Source of the SQL text, column definitions, display type flags and selection constraints;
     * every query and layout decision reads it.
     */
    private ConfigurationDefinition config;

    /**
     * Set in init; supplies the command handler, the stored user options and error output, so init
     * must run before any query.
     */
    private HelpDeskClient instance;
    private HelpDeskDialog parentDialog;
    /**
     * Created only when the display type is neither exactly 1 nor exactly 2; configFieldPanel
     * checks it for null to decide where the field panel goes.
     */
    private JSplitPane horizontalSplit;

    private JList list;

    private JTree tree;
    /**
     * Hidden root of the tree; the fill methods hang group nodes below it and leaf nodes below
     * those.
     */
    private DefaultMutableTreeNode wurzel;

    private JTableImplementierung table;
    private TableSortModel sortModel;
    /**
     * Built on the first table query; once set, a query without parameters is not repeated and
     * saveColumnConfiguration has a layout to store.
     */
    private ExtendedTableColumn[] tblCols;

    private JPanel fieldPanel;
    /**
     * One entry per displayed field, in configured column order or result column order; created
     * together with fieldPanel.
     */
    private ValueComponent[] valueComponents;

    /**
     * True when the configured SQL takes a reference parameter that is bound as the second
     * statement parameter.
     */
    private boolean usesParams;
    /**
     * Only when bit 4 of the display type is clear, meaning no list or tree supplies the
     * parameter, and a dialog field is referenced instead.
     */
    private boolean hdFieldReference;
    /**
     * Dialog field looked up lazily on the first refresh and reused afterwards.
     */
    private DbFieldValues sourceField;

    /**
     * True while a refresh is pending because a change arrived while the panel was hidden; each
     * query clears it, and initTreeStructure replays valueChanged only while it is set.
     */
    private boolean newValueAvailable = true;

    /**
     * Held open between executeFields and saveData for updateable configurations, positioned on
     * the shown row; null otherwise.
     */
    private ResultSet rs = null;
    private CommandHandler.PreparedStatementWrapper pst = null;

    /**
     * Konstruktor bzw. Einrichtung des Dialogs.
     * @param data ConfigurationDatenspeicher der Addon.
     */
    public AddonPanel( ConfigurationDefinition data ){
        // Only stores the configuration; components are built later in init, which the host must
        // call before the panel is displayed.
        config = data;
        setLayout( new BorderLayout() );
        setBorder( UtilFunctions.DIALOG_CENTER_BORDER );
    }

    public boolean isUdateable(){
        return config.isUpdateable();
    }

    @Override
    public void init( HelpDeskClient instanceVar, HelpDeskDialog parentDlg, String additinalSettings ) {
        instance = instanceVar;
        parentDialog = parentDlg;
        try {
            config.setConfigFileName( instanceVar, additinalSettings );
            usesParams = config.usesReferences();
            // Bit 4 means the parameter comes from a selection list or tree, so a referenced
            // dialog field is then ignored.
            hdFieldReference = (config.getDisplayComponentTyp()&4) == 0
                               && config.hasHelpDeskReferenzField();
            int addonTyp = config.getDisplayComponentTyp();
            // Bit 1 selects table mode; without it the values are shown as fields, whose panel
            // configFieldPanel builds from the first result.
            if( (addonTyp&1) != 0 ){
                sortModel = new TableSortModel();
                sortModel.setPopupOptions( true, false, null, null );
                table = new JTableImplementierung( sortModel );
            }
            // Exactly 1 gives a table filling the panel. Exactly 2 adds nothing here, and
            // configFieldPanel later puts the fields in the centre. Any other value builds a split
            // pane with the selection on the left and the table or fields on the right; for
            // example 13 (1, 4 and 8) gives a tree beside a table.
            if( addonTyp == 1 ){
                add( BorderLayout.CENTER, new JScrollPane( table ) );
            } else if( addonTyp != 2 ){
                horizontalSplit = new JSplitPane();
                horizontalSplit.setResizeWeight( 0.25 );
                if( (addonTyp&1) != 0 ){
                    horizontalSplit.add( new JScrollPane( table ), JSplitPane.RIGHT );
                }
                // Bit 8 takes precedence, so with both 8 and 4 set a tree is built and no list.
                if( (addonTyp&8) != 0 ){
                    // The root is hidden and handles are shown so that the group nodes appear as
                    // top-level entries.
                    tree = new JTree( wurzel = new DefaultMutableTreeNode( "ROOT" ) );
                    tree.setName( "addonPanelTree" );
                    tree.setBorder( UtilFunctions.EMPTY_TREE_BORDER );
                    tree.setCellRenderer( new TreeNodeRenderer() );
                    tree.setRootVisible( false );
                    tree.setShowsRootHandles( true );
                    tree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
                    horizontalSplit.add( new JScrollPane( tree ), JSplitPane.LEFT );
                } else if( (addonTyp&4) != 0 ){
                    list = new JList();
                    list.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
                    horizontalSplit.add( new JScrollPane( list ), JSplitPane.LEFT );
                }
                add( BorderLayout.CENTER, horizontalSplit );
            }
        } catch( Exception ex ){
            // The error is shown with the configuration class and settings and then logged; the
            // panel keeps whatever components were built before the failure.
            JOptionPane.showMessageDialog( this,
                                           "Class: " + config.getClass().getName() + "\n" +
                                           "Configuration: " + additinalSettings + "\n" + UtilFunctions.getMessageFromError( ex ),
                                           HelpDeskClient.getTranslation( "Fehler" ),
                                           JOptionPane.ERROR_MESSAGE );
            HelpDeskClient.stacktraceOut( ex, "Addons ", instanceVar );
        }
    }

    @Override
    public void checkConfiguration( HelpDeskDialog parentDialog ) throws IllegalArgumentException {
        // nothing to do
    }

    public void setParentDlg( HelpDeskDialog parentDlg ){
        parentDialog = parentDlg;
    }

    @Override
    public void dataChanged( int how ) {
        // 1 writes the fields back, but only for updateable configurations; a non-updateable 1
        // falls through to a refresh. 4 stores the column layout, and every other value refreshes
        // from the referenced field.
        if( how == 1 && config.isUpdateable() ){
            saveData();
        } else if( how == 4 ){
            saveColumnConfiguration();
        } else {
            valueChanged();
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public JComponent getComponent( int requestedTyp, ImageIcon icon, String tooltip ) {
        // The requested type, icon and tooltip are ignored; the panel itself is the component.
        return this;
    }

    @Override
    public Object getFieldValue( String[] fieldName ) {
        return null;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The parent chain only exists after super.addNotify, so the tabbed pane search must
        // follow it.
        registerShowListener();
    }

    @Override
    public void removeNotify() {
        // Column widths and order are stored before the panel leaves the hierarchy, the held
        // statement is closed, and a pending refresh is flagged for the next time it is shown.
        saveColumnConfiguration();
        // Catching Throwable also covers the null fields left when nothing was held open.
        try{ this.rs.close(); }catch( Throwable th ) { /* ignore */ }
        this.rs = null;
        try{ this.pst.close(); }catch( Throwable th ) { /* ignore */ }
        this.pst = null;
        newValueAvailable = true;

        super.removeNotify();
    }


    public void saveColumnConfiguration(){
        if( tblCols != null ){
            // Stored under the configuration file name, the same key configTable reads back.
            String value = ExtendedTableColumn.saveUserTableDefinition(table.getColumnModel());
            instance.setUserOption(config.getConfigurationFilename(), value);
        }
    }

    private void registerShowListener() {
        // Walks up to the nearest JTabbedPane ancestor; outside any tabbed pane nothing is loaded
        // from here.
        Container conti = getParent();
        while( conti != null && !(conti instanceof JTabbedPane) ){
            conti = conti.getParent();
        }

        if( conti instanceof JTabbedPane ){
            // An already visible panel loads at once; otherwise stateChanged loads it when its tab
            // is first selected.
            if( isShowing() ){
                initTreeStructure();
            } else {
                ((JTabbedPane)conti).addChangeListener( this );
            }
        }
    }

    private void valueChanged() {
        // A hidden panel only records the change, so no query runs for a tab nobody sees.
        if( !isShowing() ){
            newValueAvailable = true;
            return;
        }
        // The parameter is the referenced dialog field's text, with null turned into "".
        // executeTable then clears the table without a query once its columns exist, while
        // executeFields still queries with "".
        if( usesParams && hdFieldReference ){
            System.out.println( config.getHelpDeskReferenzField() );
            if( sourceField == null ){
                sourceField = parentDialog.getField( config.getHelpDeskReferenzField() );
            }
            String param = sourceField.getStringValue();
            if( param == null ){
                param = "";
            }
            if( table != null ){
                executeTable( param, false );
            } else {
                executeFields( param );
            }
        } else if( !usesParams && table != null ){
            executeTable( null, false );
        }
    }

    @Override
    public void valueChanged( ListSelectionEvent e ) {
        // Adjusting events are ignored, and a cleared selection gives null and leaves the current
        // data in place.
        if( !e.getValueIsAdjusting() ){
            SelectionValue selVal = (SelectionValue)list.getSelectedValue();
            if( selVal == null ){
                return;
            }
            if( table != null ){
                executeTable( selVal.key, false );
            } else {
                executeFields( selVal.key );
            }
        }
    }

    @Override
    public void valueChanged( TreeSelectionEvent evt ){
        // Group nodes carry an "IN (SELECT ...)" fragment with singleValue false, which
        // executeTable splices into the SQL. Leaf keys are bound as a parameter. In field mode a
        // group passes null, which clears the fields.
        DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode)evt.getPath().getLastPathComponent();
        SelectionValue selVal = (SelectionValue)currentNode.getUserObject();
        if( table != null ){
            executeTable( selVal.key, !selVal.singleValue );
        } else {
            executeFields( selVal.singleValue ? selVal.key : null );
        }
    }

    @Override
    public void stateChanged( ChangeEvent e ) {

        new Throwable( "#################### " + e ).printStackTrace();
        // This listener is only ever registered on a JTabbedPane, so the cast holds. It removes
        // itself once this panel's tab is selected, so loading happens once.
        JTabbedPane tab = (JTabbedPane)e.getSource();
        Component componente = tab.getSelectedComponent();
        if( componente == this || ((Container)componente).isAncestorOf( this ) ){
            tab.removeChangeListener( this );
            initTreeStructure();
        }
    }

    private void initTreeStructure() {
        // Runs only while the panel is showing, so the proportional divider location can take
        // effect. Filling the list or tree selects its first entry, and that selection event
        // triggers the first query. Without bit 4 the query runs directly, and only if a change is
        // pending.
        if( (config.getDisplayComponentTyp()&4) != 0 ){
            horizontalSplit.setDividerLocation( 0.25 );
            if( (config.getDisplayComponentTyp()&8) != 0 ){
                if( (config.getDisplayComponentTyp()&0x10) != 0 ){
                    fillComplexTree();
                } else {
                    fillSimpleTree();
                }
            } else {
                fillList();
            }
        } else if( newValueAvailable ){
            valueChanged();
        }
    }

    private void fillComplexTree() {
    	ResultSet rs = null;
    	CommandHandler.PreparedStatementWrapper pst = null;
        // Indices used: 0 and 3 are the group and item tables, 1 and 2 the group display and key
        // columns, 4 and 5 the item display and key columns, 6 the item column matching the group
        // key, and 7 and 8 extra conditions. For example {G,NAME,ID,I,TITLE,IID,GID,"",""} gives
        // "G.NAME, I.TITLE, G.ID, I.IID FROM G, I WHERE G.ID = I.GID ORDER BY G.NAME, I.TITLE".
        String[] vals = config.getSelectionConstraints();
        StringBuffer buf = new StringBuffer( vals[0] ).append( '.' ).append( vals[1] )
            .append( ", " ).append( vals[3] ).append( '.' ).append( vals[4] );
        try{
            boolean firstKeyColumn = false;
            boolean secondKeyColumn = false;

            // A key column is only added when it differs from the display column. The flags then
            // say whether groups and items are keyed by that column or by their display text.
            if( !vals[1].equalsIgnoreCase( vals[2] ) ){
                buf.append( ", " ).append( vals[0] ).append( '.' ).append( vals[2] );
                firstKeyColumn = true;
            }
            if( !vals[4].equalsIgnoreCase( vals[5] ) ){
                buf.append( ", " ).append( vals[3] ).append( '.' ).append( vals[5] );
                secondKeyColumn = true;
            }

            buf.append( " FROM " ).append( vals[0] ).append( ", " ).append( vals[3] );

            buf.append( " WHERE " ).append( vals[0] ).append( '.' ).append( vals[2] ).append( " = " )
                .append( vals[3] ).append( '.' ).append( vals[6] );

            if( vals[7] != null && vals[7].length() > 0 ){
                buf.append( " AND " ).append( vals[7] );
            }
            if( vals[8] != null && vals[8].length() > 0 ){
                buf.append( " AND " ).append( vals[8] );
            }
            buf.append( " ORDER BY " ).append( vals[0] ).append( '.' ).append( vals[1] ).append( ", " )
                .append( vals[3] ).append( '.' ).append( vals[4] );
            // The assembled text goes to "MetaSelectCommand" as its single parameter, on the
            // configured datasource.
            pst = instance.getCommandHandler().getPreparedStatement(config.getDatasourceName(), "MetaSelectCommand", 1, false);
            pst.setObject( 1, buf.toString() );
            rs = pst.executeQuery();
            String primKey;
            String groupText;
            String display;
            Object key;
            SelectionValue groupVal;
            HashMap<String, DefaultMutableTreeNode> groupNodes = new HashMap<String, DefaultMutableTreeNode>();
            DefaultMutableTreeNode groupNode;

            while( rs.next() ){
                // Groups are collected in a map keyed by the group key, so every row with the same
                // key lands in one node. Null and empty keys share the " " bucket.
                primKey = rs.getString( vals[2] );
                if( primKey == null || primKey.length() == 0 ){
                    primKey = " ";
                }
                groupNode = groupNodes.get( primKey );
                if( groupNode == null ){
                    String groupSQL;
                    // The blank bucket matches an empty or null reference column. With a separate
                    // key column, numeric keys are compared unquoted and text keys quoted with
                    // doubled apostrophes (O'Neil becomes 'O''Neil'). Otherwise the display text
                    // is compared with LIKE.
                    if( " ".equals( primKey ) ){
                        groupSQL = " LIKE '' OR " + vals[6] + " is null";
                    } else if( firstKeyColumn ){
                        if( rs.getObject( vals[2] ) instanceof Number ){
                            groupSQL = " = " + primKey;
                        } else {
                            groupSQL = " = '" + primKey.replace( "'", "''" ) + '\'';
                        }
                    } else {
                        groupSQL = " LIKE '" + primKey.replace( "'", "''" ) + '\'';
                    }
                    // The label is the group display column when a separate key exists, else the
                    // key text itself.
                    groupText = firstKeyColumn ? rs.getString( vals[1] ) : primKey;
                    groupSQL = "(" + vals[6] + groupSQL + ")";
                    if( vals[8] != null && vals[8].length() > 0 ){
                        groupSQL += " AND " + vals[8];
                    }
                    // With the example constraints and key 7 the node key is "IN (SELECT IID FROM
                    // I WHERE (GID = 7))", marked as not a single value.
                    String sql = "IN (SELECT " + vals[5] + " FROM " + vals[3] + " WHERE " + groupSQL + ")";
                    groupVal = new SelectionValue( sql, groupText );
                    groupVal.singleValue = false;
                    groupNodes.put( primKey, groupNode = new DefaultMutableTreeNode( groupVal ) );
                    wurzel.add( groupNode );
                }
                display = rs.getString( vals[4] );
                // A leaf's key is its item key column value, or its display text when there is no
                // separate key.
                key = secondKeyColumn ? rs.getObject( vals[5] ) : display;

                groupNode.add( new DefaultMutableTreeNode( new SelectionValue( key, display ) ) );
            }
        } catch( Exception e ){

            // The built SQL text is logged with the error.
            HelpDeskClient.debugOut( this, buf.toString(), true );
            HelpDeskClient.stacktraceOut( e, "Daten laden", instance );
        } finally {
        	// Catching Throwable also covers a null result set or statement when the failure came
        	// before they were assigned.
        	try{ rs.close(); }catch( Throwable th ) { /* ignore */ }
        	try{ pst.close(); }catch( Throwable th ) { /* ignore */ }
        }
        ((DefaultTreeModel)tree.getModel()).reload( wurzel );
        // The listener is attached only after the nodes are loaded; selecting the first group then
        // fires the initial load.
        tree.addTreeSelectionListener( this );
        if( wurzel.getChildCount() > 0 ){
            tree.getSelectionModel().setSelectionPath( new TreePath( ((DefaultMutableTreeNode)wurzel.getChildAt( 0 )).getPath() ) );
        }
    }

    private void fillSimpleTree() {
    	ResultSet rs = null;
    	CommandHandler.PreparedStatementWrapper pst = null;
    	try{
	        boolean keyColumn = false;
	        // Indices used: 0 table, 1 display column, 2 optional key column, 3 optional
	        // condition, 4 group column. {T,NAME,ID,"active=1",CAT} gives "CAT, NAME, ID FROM T
	        // WHERE active=1 ORDER BY CAT, NAME".
	        String[] vals = config.getSelectionConstraints();
	        StringBuilder buf = new StringBuilder( vals[4] );
	        if( !vals[4].equalsIgnoreCase( vals[1] ) ){
	            buf.append( ", " ).append( vals[1] );
	        }
	        if( vals[2] != null && !vals[1].equalsIgnoreCase( vals[2] ) ){
	            buf.append( ", " ).append( vals[2] );
	            keyColumn = true;
	        }
	        buf.append( " FROM " ).append( vals[0] );
	        if( vals[3] != null && vals[3].length() > 0 ){
	            // The condition is accepted with or without a leading WHERE, in any letter case.
	            vals[3] = vals[3].trim();
	            if( vals[3].toUpperCase().startsWith( "WHERE " ) ){
	                buf.append( ' ' ).append( vals[3] );
	            } else {
	                buf.append( " WHERE " ).append( vals[3] );
	            }
	        }
	        buf.append( " ORDER BY " ).append( vals[4] );
	        if( !vals[4].equals( vals[1] ) ){
	            buf.append( ", " ).append( vals[1] );
	        }

	        pst = instance.getCommandHandler().getPreparedStatement(config.getDatasourceName(), "MetaSelectCommand", 1, false);
	        pst.setObject( 1, buf.toString() );
	        rs = pst.executeQuery();
	        String group;
	        String display;
	        Object key;
	        SelectionValue groupVal;
	        HashMap<String, DefaultMutableTreeNode> groupNodes = new HashMap<String, DefaultMutableTreeNode>();
	        DefaultMutableTreeNode groupNode;

	        while( rs.next() ){
	            // Each distinct value of the group column becomes one node, with null or empty
	            // values collected under " ".
	            group = rs.getString( vals[4] );
	            if( group == null || group.length() == 0 ){
	                group = " ";
	            }
	            groupNode = groupNodes.get( group );
	            if( groupNode == null ){
	                String groupSQL = group;
	                if( " ".equals( group ) ){
	                    groupSQL = " LIKE '' OR " + vals[4] + " is null";
	                } else {
	                    groupSQL = " LIKE '" + group.replace( "'", "''" ) + '\'';
	                }

	                // For group Books this gives "IN (SELECT ID FROM T WHERE CAT LIKE 'Books')".
	                // For the blank group it gives "... WHERE CAT LIKE '' OR CAT is null".
	                String key2 = "IN (SELECT " + (keyColumn ? vals[2] : vals[1]) + " FROM " + vals[0] + " WHERE " + vals[4] + groupSQL + ")";

	                groupVal = new SelectionValue( key2, group );
	                groupVal.singleValue = false;
	                groupNodes.put( group, groupNode = new DefaultMutableTreeNode( groupVal ) );
	                wurzel.add( groupNode );
	            }
	            display = rs.getString( vals[1] );
	            // A leaf's key is the key column value, or its display text when there is no
	            // separate key column.
	            key = keyColumn ? rs.getObject( vals[2] ) : display;

	            groupNode.add( new DefaultMutableTreeNode( new SelectionValue( key, display ) ) );
	        }
	    } catch( Exception e ){
	        HelpDeskClient.stacktraceOut( e, "Daten laden", instance );
	    } finally {
	    	try{ rs.close(); }catch( Throwable th ) { /* ignore */ }
	    	try{ pst.close(); }catch( Throwable th ) { /* ignore */ }
	    }
        ((DefaultTreeModel)tree.getModel()).reload( wurzel );
        tree.addTreeSelectionListener( this );
        if( wurzel.getChildCount() > 0 ){
            tree.getSelectionModel().setSelectionPath( new TreePath( ((DefaultMutableTreeNode)wurzel.getChildAt( 0 )).getPath() ) );
        }
    }

    private void fillList() {
    	ResultSet rs = null;
    	CommandHandler.PreparedStatementWrapper pst = null;
        Vector<SelectionValue> listData = new Vector<SelectionValue>();
        boolean twoColumns = false;
        try{
            // Indices used: 0 table, 1 display and ordering column, 2 optional key column, 3
            // optional condition with or without WHERE.
            String[] vals = config.getSelectionConstraints();
            StringBuffer buf = new StringBuffer( vals[1] );
            if( vals[2] != null && !vals[1].equalsIgnoreCase( vals[2] ) ){
                buf.append( ", " ).append( vals[2] );
                twoColumns = true;
            }
            buf.append( " FROM " ).append( vals[0] );
            if( vals[3] != null && vals[3].length() > 0 ){
                vals[3] = vals[3].trim();
                if( vals[3].toUpperCase().startsWith( "WHERE " ) ){
                    buf.append( ' ' ).append( vals[3] );
                } else {
                    buf.append( " WHERE " ).append( vals[3] );
                }
            }
            buf.append( " ORDER BY " ).append( vals[1] );

            pst = instance.getCommandHandler().getPreparedStatement(config.getDatasourceName(), "MetaSelectCommand", 1, false);
            pst.setObject( 1, buf.toString() );
            rs = pst.executeQuery();
            String display;
            Object key;
            while( rs.next() ){
                display = rs.getString( vals[1] );
                // With a single column the display text is also the key bound to the query.
                key = twoColumns ? rs.getObject( vals[2] ) : display;
                listData.addElement( new SelectionValue( key, display ) );
            }
        } catch( Exception e ){
            HelpDeskClient.stacktraceOut( e, "Daten laden", instance );
        } finally {
        	try{ rs.close(); }catch( Throwable th ) { /* ignore */ }
        	try{ pst.close(); }catch( Throwable th ) { /* ignore */ }
        }
        // The listener is attached after the data is set; selecting index 0 then fires the first
        // load.
        list.setListData( listData );
        list.addListSelectionListener( this );
        if( listData.size() > 0 ){
            list.setSelectedIndex( 0 );
        }
    }

    /**
     * Model indices equal positions in tblCols, which are also the positions in the row arrays
     * executeTable builds.
     */
    private void configTable(ResultSetMetaData rsMeta) throws SQLException {
        // create complete column list
        if( config.getColumnCount() > 0 ){
            tblCols = new ExtendedTableColumn[config.getColumnCount()];
            for( int i = 0; i < config.getColumnCount(); i++ ){
                tblCols[i] = new ExtendedTableColumn( i );
                ConfigurationDefinition.Column col = config.getColumn( i );
                tblCols[i].setLabels( col.getDisplayName(), col.getColumn() );
                for( int n = 1; n <= rsMeta.getColumnCount(); n++ ){
                    if( col.getColumn().equalsIgnoreCase( rsMeta.getColumnName( n ) ) ){
                        ExtendedTableColumn.setColSpecificValues( rsMeta.getColumnType( n ), tblCols[i] );
                        break;
                    }
                }
            }
        } else {
            // Without configured columns, every result column is shown under its own name.
            tblCols = new ExtendedTableColumn[rsMeta.getColumnCount()];
            for( int i = 1; i <= rsMeta.getColumnCount(); i++ ){
                tblCols[i - 1] = new ExtendedTableColumn( i - 1 );
                tblCols[i - 1].setLabels( rsMeta.getColumnName( i ), rsMeta.getColumnName( i ) );
                ExtendedTableColumn.setColSpecificValues( rsMeta.getColumnType( i ), tblCols[i - 1] );
            }
        }
        // adopt user table configuration if available
        boolean[] notUsed = new boolean[tblCols.length];
        for( int i = 0; i < tblCols.length; i++ ){
            notUsed[i] = true;
        }
        DefaultTableColumnModel dtcm = new MoveControlTableColumnModel();
        // The stored layout is "index;width;" pairs; "2;120;0;80" with three columns puts column 2
        // at width 120, then column 0 at 80, then the unlisted column 1.
        String value = instance.getUserOption(config.getConfigurationFilename());
        if( value != null ){
            // Automatic resizing is turned off so the stored widths stay as they are.
            table.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
            StringTokenizer st = new StringTokenizer( value, ";" );
            while( st.hasMoreTokens() ){
                int index = Integer.parseInt( st.nextToken() );
                int width = Integer.parseInt( st.nextToken() );
                // Indices beyond the current column count are skipped, so a layout stored for more
                // columns than now exist still loads.
                if( index < tblCols.length ){
                    ExtendedTableColumn col = tblCols[index];
                    col.setInitialWidth( width );
                    dtcm.addColumn( col );
                    notUsed[index] = false;
                }
            }
        }
        // add all columns that have notUsed as true
        for( int i = 0; i < tblCols.length; i++ ){
            if( notUsed[i] ){
                dtcm.addColumn( tblCols[i] );
            }
        }
        table.setColumnModel( dtcm );
        for (int i = 0; i < tblCols.length; i++) {
            // Each column's comparator is registered under its model index so sorting compares by
            // column type.
            sortModel.setClassComparator(tblCols[i].getModelIndex(), tblCols[i].getComparator());
        }
    }

    private void executeTable( Object param, boolean sqlValue ) {
        newValueAvailable = false;
        // A query without parameters runs only until the columns exist; after that this method
        // does nothing for such tables.
        if( tblCols == null || usesParams ){
        	ResultSet rs = null;
        	CommandHandler.PreparedStatementWrapper pst = null;
            try{
                // Cleared before querying, so old rows disappear even when the query is skipped or
                // fails.
                sortModel.clear();
                // With !usesParams true, a null param is never dereferenced. An empty parameter
                // with existing columns skips the query; without columns the query still runs, but
                // only to build them.
                if( !usesParams || param.toString().length() > 0 || tblCols == null ){
                    String sql = config.getInternSQL();
                    // Two parameters (SQL text and value) for a bound parameter; one when there is
                    // no parameter or the value is spliced in as SQL.
                    pst = instance.getCommandHandler().getPreparedStatement(config.getDatasourceName(), "MetaSelectCommand", usesParams && !sqlValue ? 2 : 1, false);

                    if( sqlValue ){
                        // The first "= ?" is replaced by the fragment, so "... WHERE GID = ?" with
                        // "IN (SELECT ...)" becomes "... WHERE GID IN (SELECT ...)".
                        int index = sql.indexOf( "= ?" );
                        String newSql = sql.substring( 0, index ) + param.toString() + sql.substring( index + 3 );
                        pst.setObject( 1, newSql );
                    } else {
                        pst.setObject( 1, sql );
                        if( usesParams ){
                            pst.setObject( 2, param );
                        }
                    }
                    pst.setMaxRows( config.getMaxRows() );
                    rs = pst.executeQuery();
                    // make columns
                    if( tblCols == null && (config.getDisplayComponentTyp()&1) != 0  ){
                        configTable(rs.getMetaData());
                    }
                    // fill Table
                    Object[] data;
                    // Rows are read only for a real parameter or none at all, not for an empty
                    // one.
                    if( param == null || param.toString().length() > 0 ){
                        while( rs.next() ){
                            data = new Object[tblCols.length];
                            for( int i = 0; i < tblCols.length; i++ ){
                                // Values are fetched by each column's menu label, so every entry
                                // of tblCols must name a column of the result.
                                data[i] = rs.getObject( tblCols[i].getMenuLabel() );
                            }
                            sortModel.addRow( data );
                        }
                    }
                }
            } catch( Exception e ){
                HelpDeskClient.stacktraceOut( e, "Daten laden", instance );
            } finally {
            	// Only the local result set and statement are closed; table mode keeps nothing
            	// open between calls.
            	if( rs != null ){
            		try{ rs.close(); }catch( Throwable th ) { /* ignore */ }
            	}
            	if( pst != null ){
            		try{ pst.close(); }catch( Throwable th ) { /* ignore */ }
            	}
            }
        }
    }

    private void configFieldPanel(ResultSetMetaData rsMeta) throws SQLException{
        int fieldCount = config.getColumnCount() > 0 ? config.getColumnCount() : rsMeta.getColumnCount();
        // Two rows per field, a preferred-height row and a 10 pixel gap, with the last gap set to
        // FILL so the fields stack at the top. Three fields give {P,10,P,10,P,FILL}.
        double[] da = new double[fieldCount * 2];
        for( int i = 0; i < da.length; i++ ){
            da[i] = i % 2 == 0 ? TableLayout.PREFERRED : 10;
        }
        da[da.length - 1] = TableLayout.FILL;
        valueComponents = new ValueComponent[fieldCount];
        // Columns are label, a 20 pixel gap and a filling value component, addressed as "0,row"
        // and "2,row".
        TableLayout tbll = new TableLayout( new double[] { TableLayout.PREFERRED, 20, TableLayout.FILL }, da );
        fieldPanel = new JPanel( tbll );
        fieldPanel.setBorder( UtilFunctions.DIALOG_SIDE_BORDER );
        if( horizontalSplit != null ){
            horizontalSplit.add( fieldPanel, JSplitPane.RIGHT );
        } else {
            add( BorderLayout.CENTER, fieldPanel );
        }
        JLabel lab;
        JTextComponent compo = null;
        if( config.getColumnCount() > 0 ){
            for( int i = 0; i < config.getColumnCount(); i++ ){
                ConfigurationDefinition.Column col = config.getColumn( i );
                lab = new JLabel( col.getDisplayName() + ':' );
                fieldPanel.add( lab, "0," + (i * 2) );
                for( int n = 1; n <= rsMeta.getColumnCount(); n++ ){
                    // Configured columns are matched by name, case-insensitively; only a matched
                    // column creates a new component.
                    if( col.getColumn().equalsIgnoreCase( rsMeta.getColumnName( n ) ) ){
                        compo = getComponentFor( rsMeta, n );
                        compo.setEditable( false );
                        fieldPanel.add( compo, "2," + (i * 2) );
                        break;
                    }
                }
                valueComponents[i] = new ValueComponent( col.getColumn(), lab, compo );
            }
        } else {
            for( int i = 1; i <= rsMeta.getColumnCount(); i++ ){
                lab = new JLabel( rsMeta.getColumnName( i ) + ':' );
                fieldPanel.add( lab, "0," + ((i - 1) * 2) );
                compo = getComponentFor( rsMeta, i );
                compo.setEditable( false );
                fieldPanel.add( compo, "2," + ((i - 1) * 2) );
                valueComponents[i - 1] = new ValueComponent( rsMeta.getColumnName( i ), lab, compo );
            }
        }
    }

    private JTextComponent getComponentFor( ResultSetMetaData rsMeta, int col ) throws SQLException {
        JTextComponent compo = null;
        // Timestamp, numeric and integer columns get formatted fields with a validation popup and
        // an input verifier. Character columns wider than 255 get a text area, so VARCHAR(500)
        // gives a JTextArea and VARCHAR(50) a JTextField.
        int sqlTyp = rsMeta.getColumnType( col );
        if( sqlTyp == Types.TIMESTAMP ){
            JFormattedTextField tf = new JFormattedTextField( HelpDeskClient.getFormatInstance( 8 ) );
            new RealtimeValidationPopup(instance, tf, null );
            tf.setInputVerifier( new FormatInputVerifier( instance ));
            compo = tf;
        } else if( sqlTyp == Types.NUMERIC ){
            JFormattedTextField tf = new JFormattedTextField( HelpDeskClient.getFormatInstance( 13 ) );
            new RealtimeValidationPopup(instance, tf, null );
            tf.setInputVerifier( new FormatInputVerifier( instance ));
            compo = tf;
        } else if( sqlTyp == Types.INTEGER ){
            JFormattedTextField tf = new JFormattedTextField( HelpDeskClient.getFormatInstance( 12 ) );
            new RealtimeValidationPopup(instance, tf, null );
            tf.setInputVerifier( new FormatInputVerifier( instance ));
            compo = tf;

        } else if( sqlTyp == -10 ){
            compo = new JTextArea();
        } else if( (sqlTyp == Types.VARCHAR
                 || sqlTyp == Types.LONGVARCHAR
                 || sqlTyp == Types.NVARCHAR)
                 && rsMeta.getColumnDisplaySize( col ) > 255 ){
            compo = new JTextArea();
        } else {
            compo = new JTextField();
        }
        return compo;
    }

    protected void executeFields( Object param ) {
        newValueAvailable = false;
        try{
          // The result set and statement held from the previous updateable load are closed before
          // a new one.
          try{
            this.rs.close();
        } catch (Throwable e) { /* ignore */ }
        this.rs = null;
        try{
          this.pst.close();
        } catch (Throwable e) { /* ignore */ }
        this.pst = null;
        // A null parameter clears an existing field panel without querying. Before the panel
        // exists, the query still runs so its metadata can build the fields.
        if( fieldPanel != null && param == null ){
            for( int i = 0; i < valueComponents.length; i++ ){
                valueComponents[i].setText( "", false, false );
            }
            return;
        }
        // Two parameters, SQL text and value; the updateable flag is passed on for the write-back
        // in saveData.
        this.pst = instance.getCommandHandler().getPreparedStatement(config.getDatasourceName(), "MetaSelectCommand", 2, config.isUpdateable());
        this.pst.setObject( 1, config.getInternSQL() );
        this.pst.setObject( 2, param );
        this.pst.setMaxRows( config.getMaxRows() );
        this.rs = this.pst.executeQuery();
        if( fieldPanel == null ){
            configFieldPanel( this.rs.getMetaData() );
        }
        // Only the first row is shown. Formatted fields get the raw object, other fields its
        // string, and editability follows the updateable flag.
        if( this.rs.next() ){
            for( int i = 0; i < valueComponents.length; i++ ){
                if( valueComponents[i].textComponent instanceof JFormattedTextField ){
                    valueComponents[i].textComponent.setEditable( config.isUpdateable() );
                    ((JFormattedTextField)valueComponents[i].textComponent).setValue(
                                                        this.rs.getObject( valueComponents[i].dbColumnName ) );
                } else {
                    valueComponents[i].setText(
                            this.rs.getString( valueComponents[i].dbColumnName ), config.isUpdateable(), true );
                }
            }
        } else {
            // No matching row empties every field, makes it read-only and disables its label.
            for( int i = 0; i < valueComponents.length; i++ ){
                valueComponents[i].setText( "", false, false );
            }
        }
      } catch( Exception e ){
        HelpDeskClient.stacktraceOut( e, "Daten laden", instance );
      } finally {
        // Non-updateable results are closed now. Updateable ones stay open on the shown row until
        // saveData or the next load.
        if( this.rs != null && !config.isUpdateable() ){
            try{
              this.rs.close();
            } catch (Throwable e) { /* ignore */ }
            this.rs = null;
            try{
              this.pst.close();
            } catch (Throwable e) { /* ignore */ }
            this.pst = null;
        }
      }
    }

    private void saveData() {
        // Does nothing unless executeFields left an updateable result open and the field panel
        // exists.
        if( valueComponents != null && this.rs != null ){
            try{
                for( int i = 0; i < valueComponents.length; i++ ){
                    if( valueComponents[i].textComponent instanceof JFormattedTextField ){
                        // Each field is written to the current row by column name, and updateRow
                        // then commits them together. Formatted fields supply their parsed value,
                        // others their text.
                        this.rs.updateObject( valueComponents[i].dbColumnName,
                                            ((JFormattedTextField)valueComponents[i].textComponent).getValue() );
                    } else {
                        this.rs.updateString( valueComponents[i].dbColumnName, valueComponents[i].textComponent.getText() );
                    }
                }
                this.rs.updateRow();
            } catch( Exception e ){
                HelpDeskClient.stacktraceOut( e, "Daten laden", instance );
            }
        }
    }

    /**
     * Pairs a field's label and text component with the result column it shows, by name.
     */
    protected static class ValueComponent {

        private JLabel lab;
        private JTextComponent textComponent;
        private String dbColumnName;

        private ValueComponent( String dbColumnName, JLabel lab, JTextComponent textComponent ) {
            this.dbColumnName = dbColumnName;
            this.lab = lab;
            this.textComponent = textComponent;
        }

        /**
         * Null becomes "". labelState false greys out the label when no row is shown.
         */
        private void setText( String text, boolean updateable, boolean labelState ) {
            if( text == null ){
                text = "";
            }
            textComponent.setText( text );
            textComponent.setEditable( updateable );
            lab.setEnabled( labelState );
        }
    }

    /**
     * Entry of the selection list or tree. key is bound as a parameter value, or, when singleValue
     * is false, is an SQL fragment for executeTable.
     */
    protected static class SelectionValue {

        private String display;
        private Object key;
        private boolean singleValue = true;

        private SelectionValue( Object key, String display ) {
            this.key = key;
            this.display = display;
        }

        /**
         * JList shows entries through toString, so the display text is what the user sees.
         */
        @Override
        public String toString() {
            return display;
        }
    }

    public String getHelpFile(){
        return config.getHelpFile();
    }
}
