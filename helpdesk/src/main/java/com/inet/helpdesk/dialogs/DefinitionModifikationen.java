/*
 * Provides a settings dialog with a tree of data fields on the left and a card panel on the right.
 * For each field it edits the language labels, the semicolon-separated selection values with the
 * preselected entry, a description field and two mandatory-field checkboxes. Selecting a node runs
 * valueChanged, which either shows the configuration card for node 777 or shows the normal card
 * and calls load. load reads the field row through the internal DataEditHandler and the labels
 * through a prepared statement into valueBuffer. valueBuffer, position and currentDataObject hold
 * the loaded state that changes() compares against and save() writes back, with labels sent to the
 * server asynchronously. initDialog must run before any selection, since it creates the
 * per-language arrays and components the other methods index.
 */
package com.inet.helpdesk.dialogs;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.SharedListModel;
import com.inet.helpdesk.components.tree.BlockableTreeSelectionModel;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.dialogs.subdlgs.AnfragenListeKonfiguration;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.communication.DbWriter;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.CardLayout;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Dialog zur Definition der Sprachlabels, Auswahlwerte und Pflichtfeld-Flags
 * der Datenfelder.
 */
public class DefinitionModifikationen
    extends HelpDeskDialog
    implements TreeSelectionListener, ChangePermission
{

    private static final long serialVersionUID = 1L;

    /**
     * SetIDs for which setIntuitivText shows the AuswahlU hint next to the combo box; getRootNode
     * lists these keys under the user data group.
     */
    private static final int[] USER_DATA_FIELD_SETIDS = { 1, 2, 3, 4, 5, 6, 7 };

    /**
     * SetIDs for which setIntuitivText shows the AuswahlA hint; the lookup uses
     * UtilFunctions.isOnPosition, where any result above -1 counts as found.
     */
    private static final int[] ORDER_DATA_FIELD_SETIDS = { 14, 15, 17, 18, 19, 20 };

    /**
     * Card names of rightPanel: this card holds normalPanel, and CONFIG_ANSICHT holds the scroll
     * pane around konfigurationAnfragen. valueChanged switches cards by these strings, so they
     * must match the names used when the cards are added in initDialog.
     */
    static final String NORMAL_ANSICHT = "NORMAL_ANSICHT";

    static final String CONFIG_ANSICHT = "CONFIG_ANSICHT";

    /**
     * TableLayout columns of normalPanel. Labels go in column 1, inputs span columns 3 to 5, and
     * the hint label intuitiv sits in column 5 beside the combo box. Columns 0, 2 and 4 are
     * 10-pixel gaps, and the two FILL columns share the remaining width.
     */
    static final double[] COLUMNS = { 10, TableLayout.PREFERRED, 10, TableLayout.FILL, 10,
                                      TableLayout.FILL };

    /**
     * Row sizes of normalPanel, built in initDialog. There are two rows per language (a gap and an
     * input) after caption row 0, then nine trailing rows for description, selection and
     * checkboxes. That gives a length of 2 * languages + 10, and the trailing rows are addressed
     * from rows.length.
     */
    private double[] rows;

    /**
     * Das Beschreibungsfeld aus dem MainTabPanel.
     */
    private DbFieldValues beschreibung;

    /**
     * Combo box field whose list holds the selection values of the current field. load refills its
     * SharedListModel, and save stores its selected index as Selektion.
     */
    private DbFieldValues auswahl;

    /**
     * Two checkbox fields bound to the same TBLSETT_MANDATORY column of the internal handler.
     * valueChanged sets them to state 0 or 2 depending on MANDATORY_FIELD_SETID, and
     * disableEverything forces state 2.
     */
    private DbFieldValues dispatcherPflicht, resourcePflicht;

    private JSplitPane horizontalSplit;

    private JPanel rightPanel;

    private JPanel normalPanel;

    /**
     * Editor shown on the CONFIG_ANSICHT card for tree key 777; changes() and save() delegate to
     * it while that node is selected.
     */
    private AnfragenListeKonfiguration konfigurationAnfragen;

    private CardLayout rightPanelCardlayout;

    /**
     * resized lets the first-show setup in dialogActionImpl run once. validPositon records whether
     * the last handled selection was a DataObject node. load and disableEverything read it before
     * valueChanged updates it, so they see the previous selection's state.
     */
    private boolean resized = false, validPositon = false;

    /**
     * Languages from the data cache without the entry whose value string is xx. Index i here
     * matches index i of texte and valueBuffer.
     */
    private DataObject[] sprachen;

    /**
     * One label input per entry of sprachen, in the same order.
     */
    private DbFieldValues[] texte;

    /**
     * Tree entry loaded last. Its key is the SetID used for the handler query, the label lookup
     * and the label writes in save.
     */
    private DataObject currentDataObject;

    /**
     * Label texts as last loaded or saved, one per language. changes() compares the inputs against
     * them, and save() sends only inputs that differ from them.
     */
    private String[] valueBuffer;

    /**
     * Index of the preselected combo entry as read from Selektion, defaulting to 0. changes() and
     * save() compare the current combo index with it, and save replaces it after a write.
     */
    private int position;

    /**
     * Root of the field tree. getRootNode replaces it on each call, and dialogActionImpl reads the
     * first field from it.
     */
    private DefaultMutableTreeNode rootNode;

    /**
     * intuitiv shows the selection hint set by setIntuitivText. caption is the heading above the
     * language inputs and is enabled and disabled together with them.
     */
    private JLabel intuitiv, caption;

    /**
     * Konstruktor.
     * 
     * @param parent
     *          <code>HelpDeskClient</code>
     * @param dlgName
     *          Name des Dialogs
     */
    public DefinitionModifikationen( HelpDeskClient parent, String dlgName )
    {
        // The default buttons are set first because the possible actions are copied from them
        // before init runs; dialogActionImpl later hands those possible actions to the controller.
        setDefaultButtons( 114 );
        setPossibleActions( getDefaultButtons() );
        init( parent, dlgName, true );
    }

    /**
     * implemented from <code>TreeSelectionListener</code>.
     * 
     * @param evt
     */
    @Override
    public void valueChanged( TreeSelectionEvent evt )
    {
        // The last component of the new path is the selected node. Group nodes carry a String user
        // object; field nodes and the ITIL node carry a DataObject whose key is the SetID.
        DefaultMutableTreeNode currentNode = ( DefaultMutableTreeNode )evt.getPath()
                                                                          .getLastPathComponent();
        Object userObj = currentNode.getUserObject();
        if ( userObj instanceof DataObject )
        {
            DataObject dao = ( DataObject )userObj;
            // Node 777 only switches to the configuration card and returns. load is skipped, and
            // validPositon keeps the value it had for the previous selection.
            if ( dao.key == 777 )
            // Konfiguration
            {
                if ( !konfigurationAnfragen.isShowing() )
                {
                    rightPanelCardlayout.show( rightPanel, CONFIG_ANSICHT );
                }
                return;
            }
            // Any other DataObject brings back the normal card before load fills it.
            if ( !normalPanel.isShowing() )
            {
                rightPanelCardlayout.show( rightPanel, NORMAL_ANSICHT );
            }
            // load runs while validPositon still describes the previous selection. Coming from a
            // group node, it therefore re-enables the inputs that disableEverything switched off.
            load( dao );
            setIntuitivText( dao.key );
            // Keys 14 and 29 get the default checkbox texts; every other field gets the normal
            // ones.
            setCheckBoxText( dao.key != 14 && dao.key != 29 );
            // pflichtEditierbar is true when the key appears in the inherited
            // MANDATORY_FIELD_SETID array. The checkboxes then get state 0, otherwise state 2, the
            // same state disableEverything uses.
            boolean pflichtEditierbar = UtilFunctions.isOnPosition( dao.key,
                                                                    MANDATORY_FIELD_SETID ) > -1;
            dispatcherPflicht.setState( pflichtEditierbar ? 0 : 2 );
            resourcePflicht.setState( pflichtEditierbar ? 0 : 2 );
        }
        else
        {
            // A group node has no field. The hint is cleared with key -1, which matches none of
            // the hint lists, and the inputs are then disabled.
            setIntuitivText( -1 );
            setCheckBoxText( true );
            if ( !normalPanel.isShowing() )
            {
                rightPanelCardlayout.show( rightPanel, NORMAL_ANSICHT );
            }
            // disableEverything checks validPositon before it is updated below, so it does its
            // work only when the previous selection was a field.
            disableEverything();
        }
        // Set last, after load or disableEverything has used the previous value.
        validPositon = userObj instanceof DataObject;
    }

    /**
     * Sets the checkbox labels either to the normal text or to the default one.
     * 
     * @param normalText <code>true</code> for the normal text
     */
    private void setCheckBoxText( boolean normalText )
    {
        // The texts come from HelpDeskClient.getTranslation on each call. The casts require the
        // right component of both checkbox fields to be a JCheckBox.
        if ( normalText )
        {
            ( ( JCheckBox )dispatcherPflicht.getRightComponent() ).setText( HelpDeskClient.getTranslation( "PflichtfeldDisp" ) );
            ( ( JCheckBox )resourcePflicht.getRightComponent() ).setText( HelpDeskClient.getTranslation( "PflichtfeldRess" ) );
        }
        else
        {
            ( ( JCheckBox )dispatcherPflicht.getRightComponent() ).setText( HelpDeskClient.getTranslation( "PflichtfeldDefaultDisp" ) );
            ( ( JCheckBox )resourcePflicht.getRightComponent() ).setText( HelpDeskClient.getTranslation( "PflichtfeldDefaultRess" ) );
        }
    }

    /**
     * Lädt die Modifikationswerte und die Sprachlabels für das gewählte
     * Datenfeld.
     * 
     * @param dao
     *          TreeNode für den das Panel angezeigt werden soll
     */
    private void load( DataObject dao )
    {
        // Both stay null if a failure happens before they are assigned. The close calls in finally
        // then throw, and that Throwable is caught there.
        CommandHandler.PreparedStatementWrapper pst = null;
        ResultSet rs = null;
        try
        {
            // Clears the label buffer so languages without a stored row show up as null below. The
            // inputs are re-enabled only when the previous selection was not a field.
            for ( int i = 0; i < valueBuffer.length; i++ )
            {
                if ( !validPositon )
                    texte[i].setEnabled( true );
                valueBuffer[i] = null;
            }
            if ( !validPositon )
            {
                beschreibung.setEnabled( true );
                caption.setEnabled( true );
            }
            currentDataObject = dao;
            // Loads the settings row for this SetID into the internal handler. Selektion and Werte
            // are read from it right after, each with a default for a missing value.
            getInternDataHandler().execute( new Integer( currentDataObject.key ),
                                            false );
            position = getInternDataHandler().getResultSetInt( "Selektion", 0 );
            // Werte holds the selection values separated by semicolons, and its empty default
            // gives an empty list. StringTokenizer skips empty tokens, so A;;B yields just the two
            // entries A and B.
            String str = getInternDataHandler().getResultSetObject( "Werte", "" ).toString();
            com.inet.helpdesk.components.SharedListModel slm = ( com.inet.helpdesk.components.SharedListModel )auswahl.getComboBox()
                                                                                                                     .getModel();
            // The model is cleared first so values of the previous field never remain, including
            // when the new field has none.
            slm.removeAllElements();
            if ( str.length() > 0 )
            {
                StringTokenizer st = new StringTokenizer( str, ";" );
                while ( st.hasMoreTokens() )
                {
                    slm.addElement( st.nextToken() );
                }
            }
            if ( position < slm.getSize() )
            {
                // JComboBox rejects an index at or beyond the list size with
                // IllegalArgumentException. Such a stored position is not applied, so the labels
                // of this field are still loaded.
                auswahl.getComboBox().setSelectedIndex( position );
            }
            // With no selection values the combo box is disabled. changes() and save() then map
            // its index -1 to 0, so a stored position of 0 counts as unchanged.
            auswahl.setEnabled( slm.getSize() > 0 );

            // Sprachabhängigkeit: hole die Labels in allen unterstützten
            // Sprachen ...
            pst = getStartClass().getCommandHandler()
                                 .getPreparedStatement( "HDS", "DialogLabels", 1, true );
            // The label rows are looked up by the translation key derived from the SetID. A user
            // field has none; its labels go by "__" and its SetID, as in SprachLabels.
            String translationKey = HDFieldLocator.getTranslationKeyForSetID( currentDataObject.key );
            pst.setString( 1, translationKey != null ? translationKey : "__" + currentDataObject.key );
            rs = pst.executeQuery();
            // Each row pairs a LanguageID with a Text and is stored at the index of the matching
            // entry in sprachen. Rows for languages not in sprachen, such as xx, are dropped. A
            // later row for the same language overwrites an earlier one.
            while ( rs.next() )
            {
                String language = rs.getString( "LanguageID" );
                String text = rs.getString( "Text" );
                // A null text becomes empty, so that language counts as found and is not replaced
                // by the fallback below.
                if ( text == null )
                    text = "";

                for ( int i = 0; i < sprachen.length; i++ )
                {
                    if ( sprachen[i].getValueString().equals( language ) )
                    {
                        valueBuffer[i] = text;
                        break;
                    }
                }
            }

            // Collects the languages that had no label and received a copied fallback. Each entry
            // is a pair of label and language ID, the form asyncSendToServer reads.
            List<String[]> valueAndLanguageEntries = new ArrayList<String[]>();

            // ... und fülle die Felder.
            for ( int i = 0; i < valueBuffer.length; i++ )
            {
                // Noch keine Übersetzung für eine der Sprachen gefunden?
                if ( valueBuffer[i] == null )
                {
                    // Dann nimm den ersten Eintrag, der in irgendeiner Sprache
                    // gefunden wurde
                    // und überschreibe den kompletten Übersetzungseintrag für
                    // diesen OldSetID.

                    for ( int n = 0; n < valueBuffer.length; n++ )
                    {
                        // Example with sprachen de, en, fr and only an en row reading Room: de
                        // copies Room from index 1, en keeps its own text, and fr copies Room from
                        // index 0. That queues [Room, de] and [Room, fr].
                        if ( valueBuffer[n] != null )
                        {
                            valueBuffer[i] = valueBuffer[n];
                            break;
                        }
                    }

                    valueAndLanguageEntries.add( new String[] { valueBuffer[i], sprachen[i].getValueString() } );
                }
            }

            // The fallback labels are written to the server only when at least one language was
            // filled, so a fully translated field causes no server call.
            if ( !valueAndLanguageEntries.isEmpty() )
                asyncSendToServer( currentDataObject.key,
                                   valueAndLanguageEntries );

            // The inputs receive the buffer values including the fallbacks, so changes() sees no
            // difference right after loading.
            for ( int i = 0; i < valueBuffer.length; i++ )
                texte[i].setValue( valueBuffer[i] );

        }
        catch ( Exception er )
        {
            // Any failure while loading is logged here. Inputs set before the failure keep their
            // new values; the rest keep what they showed before.
            HelpDeskClient.stacktraceOut( er,
                                          "DefinitionModifikationen",
                                          getStartClass() );
        }
        finally
        {
            // Each close is wrapped on its own, so a failure on the result set still lets the
            // statement close.
            try
            {
                rs.close();
            }
            catch ( Throwable e1 )
            {
            }
            try
            {
                pst.close();
            }
            catch ( Throwable e1 )
            {
            }
        }
    }

    /**
     * Leert und deaktiviert alle Felder, wenn kein Datenfeld im Tree
     * ausgewählt ist.
     */
    private void disableEverything()
    {
        // bereits deaktiviert
        if ( !validPositon )
            return;
        ( ( com.inet.helpdesk.components.SharedListModel )auswahl.getComboBox()
                                                                 .getModel() ).removeAllElements();
        // The combo list is emptied before disabling, so no values of the previous field stay
        // visible. The label inputs below keep their text and are only disabled.
        auswahl.setEnabled( false );
        caption.setEnabled( false );
        beschreibung.setEnabled( false );
        for ( DbFieldValues element : texte )
        {
            element.setEnabled( false );
        }
        // State 2 matches the state valueChanged gives fields outside MANDATORY_FIELD_SETID.
        dispatcherPflicht.setState( 2 );
        resourcePflicht.setState( 2 );
    }

    private void resetChanges()
    {
        // Only the handler's pending changes are reset; the label inputs and the combo index are
        // not touched here.
        getInternDataHandler().reset();
    }

    /**
     * Erkennen, ob am ausgewählten Datenfeld etwas geändert wurde.
     * 
     * @return <code>true</code> wenn sich Sprachlabels, Modifikationswerte
     *         oder die Auswahl der Combobox geändert haben, sonst
     *         <code>false</code>
     */
    public boolean changes()
    {
        if ( validPositon )
        {
            // Node 777 leaves validPositon unchanged. This branch is therefore reached for that
            // node only when the selection before it was a field, and the editor then decides on
            // its own changes.
            TreePath tp = getTree().getSelectionModel().getSelectionPath();
            DefaultMutableTreeNode node = ( DefaultMutableTreeNode )tp.getLastPathComponent();
            Object obj = node.getUserObject();
            if ( obj instanceof DataObject
                 && ( ( DataObject )obj ).key == 777 )
            {
                return konfigurationAnfragen.changes();
            }

            // Sprachlabels geändert?
            int i = 0;
            // A single language input that differs from its buffer entry is enough to report a
            // change; the remaining checks are then skipped.
            for ( i = 0; i < valueBuffer.length; i++ )
            {
                if ( !UtilFunctions.objectsEqual( valueBuffer[i],
                                                  texte[i].getStringValue() ) )
                {
                    return true;
                }
            }

            // Modifikationswerte geändert?
            if ( getInternDataHandler().isChanged() )
            {
                return true;
            }

            // Auswahl geändert?
            int currentSelection = auswahl.getComboBox().getSelectedIndex();
            // An empty combo box reports -1, which is mapped to 0 the same way as in save. A field
            // without values and a stored position of 0 therefore shows no change.
            if ( currentSelection == -1 )
                currentSelection = 0;
            return ( currentSelection != position );
        }
        return false;
    }

    /**
     * impl. from <code>HelpDeskDialog</code>. Lädt die Sprachdaten vorab.
     */
    @Override
    public void preLoadingOperations()
    {
        getStartClass().getDataCache().getLanguageData( this );
    }

    /**
     * Builds the dialog: the internal handler, the field tree with its selection model, one label
     * input per language, the normal and configuration cards, and the split pane holding tree and
     * cards. It must run before valueChanged, load, changes or save, which all use the arrays and
     * components created here.
     */
    @Override
    public void initDialog()
    {
        setBorder( UtilFunctions.DIALOG_CENTER_BORDER );
        // The handler is created before the fields below because the description and checkbox
        // fields are bound to it, and load queries through it.
        setInternDataHandler( new DataEditHandler( getStartClass(),
                                                   TBLSETT_MAIN_KEY, this, null ) );
        JScrollPane treePane = initTree( getRootNode(), true );
        // The tree gets a BlockableTreeSelectionModel built with this dialog as its
        // ChangePermission; isAllowed below is the method that can refuse a MOVE.
        getTree().setSelectionModel( new BlockableTreeSelectionModel( this,
                                                                      true ) );
        getTree().addTreeSelectionListener( this );
        // The root node, holding a single space, is hidden, so its children, the groups and node
        // 777, appear at top level with handles.
        getTree().setRootVisible( false );
        getTree().setShowsRootHandles( true );

        Vector<DataObject> languages = getStartClass().getDataCache().getLanguageData( this );
        // Sized one below the language count because the loop below leaves out the entry whose
        // value string is xx. valueBuffer and texte share this length and indexing.
        sprachen = new DataObject[languages.size() - 1];
        valueBuffer = new String[sprachen.length];
        texte = new DbFieldValues[sprachen.length];

        // Example with languages de, en and xx: sprachen gets 2 entries and rows gets 14. Rows 1
        // to 4 go to the languages; row 0 and rows 5 to 13 are set below.
        rows = new double[( ( 2 * sprachen.length ) + 10 )];

        int writePos = 0;
        // Holds the TableLayout constraint strings per language: column 1 of a row for the label,
        // and columns 3 to 5 of the same row for the input. The later loop over texte reads it at
        // the same index.
        String[][] layoutPositions = new String[languages.size()][2];
        for ( int i = 0; i < languages.size(); i++ )
        {
            // die Sprache "xx" wird übersprungen
            if ( !languages.get( i ).getValueString()
                                    .equals( "xx" ) )
            {
                // Sprachlabels den normalen Componenten beifuegen
                int zeile = ( writePos * 2 ) + 2;
                // Language n uses row 2n+2 for its input and row 2n+1 as a 10-pixel gap above it.
                // For writePos 0 this is row 2 with gap row 1; for writePos 1, row 4 with gap row
                // 3.
                rows[zeile] = TableLayout.PREFERRED;
                rows[( zeile - 1 )] = 10;
                sprachen[writePos] = languages.get( i );
                texte[writePos] = DbFieldValuesFactory.createDbFieldValues( sprachen[writePos].toString(),
                                                                            50,
                                                                            1,
                                                                            null,
                                                                            null );
                // Constraint strings in TableLayout form: col,row places a single cell, and
                // col1,row1,col2,row2 spans from the first cell to the second.
                layoutPositions[writePos][0] = "1," + zeile;
                layoutPositions[writePos][1] = "3," + zeile + ",5," + zeile;
                writePos++;
            }
        }

        // The last nine rows are addressed from the end so they follow the language rows for any
        // number of languages. With 14 rows: row 5 is a 20-pixel gap, rows 6 and 7 hold the
        // description, row 9 the selection, and rows 11 and 13 the checkboxes. Rows 8, 10 and 12
        // are 10-pixel gaps.
        rows[( rows.length - 9 )] = 20;
        rows[( rows.length - 7 )] = TableLayout.FILL; // Beschreibung - nimmt
                                                      // den ganzen Platz ein
        rows[( rows.length - 4 )] = rows[( rows.length - 2 )] = rows[( rows.length - 6 )] = 10; // Abstand
        // Row 0 is the caption row above the language inputs; rows.length - 8 is the row of the
        // description label.
        rows[( rows.length - 1 )] = rows[( rows.length - 3 )] = rows[( rows.length - 5 )] = rows[( rows.length - 8 )] = rows[0] = TableLayout.PREFERRED; // Höhe

        // der normale Teil des Panels
        normalPanel = new JPanel( new TableLayout( COLUMNS, rows ) );
        // The caption spans columns 3 to 5 of row 0, so it stands above the inputs rather than
        // above the labels.
        normalPanel.add( caption = new JLabel( HelpDeskClient.getTranslation( "LabelTexte" ) ),
                         "3,0,5,0" );
        for ( int textIndex = 0; textIndex < texte.length; textIndex++ )
        {
            JLabel lab = ( JLabel )texte[textIndex].getLeftComponent();
            normalPanel.add( lab, layoutPositions[textIndex][0] );
            JComponent field = texte[textIndex].getRightComponent();
            // Each input gets a component name made of txt followed by the text of its label.
            field.setName( "txt" + lab.getText() );
            normalPanel.add( field, layoutPositions[textIndex][1] );
        }
        // The description field comes from the main tab panel but is bound to this dialog's
        // internal handler. Its input spans the PREFERRED row and the FILL row below it, so it
        // takes the free height.
        beschreibung = getStartClass().getMainTabPanel().getDataField( TBLSETT_BESCH,
                                                                       2,
                                                                       0,
                                                                       getInternDataHandler() );
        normalPanel.add( beschreibung.getLeftComponent(),
                         "1," + ( rows.length - 8 ) );
        normalPanel.add( beschreibung.getRightComponent(), "3," +
                                                            ( rows.length - 8 ) +
                                                            ",5," +
                                                            ( rows.length - 7 ) );
        // The selection field starts with an empty list. load fills its model directly and casts
        // it to SharedListModel, as does disableEverything.
        auswahl = DbFieldValuesFactory.createDbFieldValues( 0, TBLSETT_SELECT,
                                                            getStartClass(),
                                                            null,
                                                            8,
                                                            null );
        auswahl.setComboBoxData( new Vector<>() );
        normalPanel.add( auswahl.getLeftComponent(), "1,"
                                                        + ( rows.length - 5 ) );
        normalPanel.add( auswahl.getRightComponent(), "3," +
                                                         ( rows.length - 5 ) );
        intuitiv = new JLabel();
        // The hint label sits right of the combo box in column 5 of the same row and is filled by
        // setIntuitivText.
        normalPanel.add( intuitiv, "5," + ( rows.length - 5 ) );
        // Both checkbox fields edit TBLSETT_MANDATORY through the same handler. They differ only
        // in the first value passed to setCheckBoxValues: 1 for the dispatcher box, 2 for the
        // resource box. save reads the resulting column value back after the update.
        dispatcherPflicht = DbFieldValuesFactory.createDbFieldValues( 0,
                                                                      TBLSETT_MANDATORY,
                                                                      getStartClass(),
                                                                      getInternDataHandler(),
                                                                      16,
                                                                      null );
        dispatcherPflicht.setCheckBoxValues( 1,
                                             0,
                                             HelpDeskClient.getTranslation( "PflichtfeldDisp" ) );
        normalPanel.add( dispatcherPflicht.getRightComponent(), "3,"
                                                                + ( rows.length - 3 )
                                                                + ",5,"
                                                                + ( rows.length - 3 ) );
        resourcePflicht = DbFieldValuesFactory.createDbFieldValues( 0,
                                                                    TBLSETT_MANDATORY,
                                                                    getStartClass(),
                                                                    getInternDataHandler(),
                                                                    16,
                                                                    null );
        resourcePflicht.setCheckBoxValues( 2,
                                           0,
                                           HelpDeskClient.getTranslation( "PflichtfeldRess" ) );
        normalPanel.add( resourcePflicht.getRightComponent(), "3,"
                                                              + ( rows.length - 1 )
                                                              + ",5,"
                                                              + ( rows.length - 1 ) );

        // der Konfigurationsteil
        konfigurationAnfragen = new AnfragenListeKonfiguration( getStartClass() );

        // das Panel initialisieren
        rightPanelCardlayout = new CardLayout();
        // Cards are shown by name. NORMAL_ANSICHT is added first, so it is the visible card until
        // valueChanged picks another.
        rightPanel = new JPanel( rightPanelCardlayout );
        rightPanel.add( NORMAL_ANSICHT, normalPanel );
        // The configuration editor is wrapped in a scroll pane. Its isShowing check in
        // valueChanged is true only while the configuration card is visible.
        rightPanel.add( CONFIG_ANSICHT, new JScrollPane( konfigurationAnfragen ) );

        // das SplitPane initialisieren
        horizontalSplit = new JSplitPane();
        // A resize weight of 0.25 gives the tree a quarter of any extra width when the dialog
        // grows. The initial divider position is set later in dialogActionImpl.
        horizontalSplit.setResizeWeight( 0.25 );
        horizontalSplit.add( treePane, JSplitPane.LEFT );
        horizontalSplit.add( rightPanel, JSplitPane.RIGHT );
        add( "Center", horizontalSplit );
        getTree().addMouseListener( getPopupListener() );
    }

    @Override
    public void dialogActionImpl( int typ )
    {
        // Only type 0 is handled. The first time it runs, it positions the divider and selects a
        // field; every time, it passes the possible actions to the controller.
        if ( typ == 0 )
        {
            // nur notwendig, wenn der Dialog erstmalig gezeigt wird
            if ( !resized )
            {
                // JSplitPane computes the pixel position of a proportional location from its
                // current size, which is why this is applied here rather than in initDialog.
                horizontalSplit.setDividerLocation( 0.3 );
                // Selects the first child of the first group, key 1, so valueChanged loads it and
                // the dialog opens with a field shown. This relies on getRootNode having built
                // that group with at least one child.
                TreePath tp = new TreePath( ( ( DefaultMutableTreeNode )rootNode.getChildAt( 0 )
                                                                                .getChildAt( 0 ) ).getPath() );
                getTree().getSelectionModel().setSelectionPath( tp );
                resized = true;
            }
            getController().setButtonState( getPossibleActions() );
        }
    }

    @Override
    public void neu()
    {
    }

    /**
     * Writes the edits of the selected node. For node 777 the configuration editor saves itself.
     * For a field, the handler row is updated with the combo index, the mandatory flag and a
     * system property are refreshed, and changed non-empty labels go to the server. An empty
     * selection or a group node with a String user object returns without writing.
     */
    @Override
    public void save()
    {
        TreePath tp = getTree().getSelectionModel().getSelectionPath();
        if ( tp == null )
            return;
        DefaultMutableTreeNode node = ( DefaultMutableTreeNode )tp.getLastPathComponent();
        Object obj = node.getUserObject();
        if ( obj instanceof String )
        {
            return;
        }
        if ( obj instanceof DataObject
             && ( ( DataObject )obj ).key == 777 )
        {
            konfigurationAnfragen.saveConfiguration();
            return;
        }

        // Modifikationsflags speichern
        int currentSelection = auswahl.getComboBox().getSelectedIndex();
        if ( currentSelection == -1 )
            currentSelection = 0;
        // The row is written when bound fields changed or the combo index differs from position.
        // An empty combo box counts as index 0, so an unchanged field with position 0 writes
        // nothing here.
        if ( getInternDataHandler().isChanged()
             || currentSelection != position )
        {
            try
            {
                // Selektion is set in the handler before updateChanges, so it goes out in the same
                // write as the other edited fields.
                getInternDataHandler().updateObject( "Selektion",
                                                     currentSelection );
                getInternDataHandler().updateChanges();
                // Taken over after the write, so changes() stops reporting the selection from
                // here on.
                position = currentSelection;
                // Reads the mandatory value back from the handler after the update and applies it
                // for this key.
                setMandatoryFieldFlag( currentDataObject.key,
                                       getInternDataHandler().getResultSetInt( TBLSETT_MANDATORY[1],
                                                                               0 ) );
                // The property key is ySety followed by the SetID, for example ySety15 for key 15.
                // The saved index is stored as its text.
                getStartClass().setSystemProperty( "ySety" +
                                                       currentDataObject.key,
                                                   String.valueOf( currentSelection ) );
            }
            catch ( SQLException e )
            {
                HelpDeskClient.stacktraceOut( e,
                                              "DefinitionModifikationen",
                                              getStartClass() );
            }
        }

        // Sprachbezeichnung speichern, sofern geändert und nicht leer

        List<String[]> valueAndLanguageEntries = new ArrayList<String[]>();

        // A label is sent only if it differs from the buffer and is not empty. Clearing an input
        // never removes a label, and because the buffer keeps the old text, changes() keeps
        // reporting that input as changed.
        for ( int i = 0; i < valueBuffer.length; i++ )
        {
            String str = texte[i].getStringValue();
            if ( ( valueBuffer[i] == null || !valueBuffer[i].equals( str ) )
                 && str.length() > 0 )
            {
                // The buffer takes the new text here, before the server write runs, so changes()
                // stops reporting this language at once.
                valueBuffer[i] = str;
                valueAndLanguageEntries.add( new String[] { str,
                                                           sprachen[i].getValueString() } );
            }
        }

        // Called even with an empty list, in which case the worker makes no update call. The key
        // is passed by value, so the write targets this field even if another one is selected
        // meanwhile.
        asyncSendToServer( currentDataObject.key, valueAndLanguageEntries );
    }

    /**
     * Schreibt die Sprachlabels asynchron zum Server.
     * 
     * @param currentDataObjectKey
     *          SetID des Datenfeldes
     * @param valueAndLanguageEntries
     *          Paare aus Label und Sprache
     */
    private void asyncSendToServer( final int currentDataObjectKey,
                                    final List<String[]> valueAndLanguageEntries )
    {
        // The work is submitted through LockPane.callInPool with this dialog as the component.
        // call() performs the server writes, and onFailure or onSuccess runs after it.
        LockPane.callInPool( this, new AsyncWorker<Void, Void>()
        {
            @Override
            public Void call() throws Exception
            {
                JsonRpcClient rpc = getStartClass().getJsonRpcClient();
                // One DbWriter proxy serves all pairs of this call. Each pair becomes one
                // updateLabelSettings call with SetID, label and language ID, in list order. An
                // exception ends the loop, leaves later pairs unsent, and reaches onFailure.
                DbWriter dataWriter = rpc.createRPCProxy( DbWriter.class );

                for ( String[] row : valueAndLanguageEntries )
                {
                    dataWriter.updateLabelSettings( currentDataObjectKey,
                                                    row[0],
                                                    row[1] );
                }
                return null;
            }

            @Override
            public void onFailure( Throwable ex )
            {
                // Failures are only logged; valueBuffer already holds the texts that were being
                // sent.
                HelpDeskClient.stacktraceOut( ex,
                                              "DefinitionModifikationen",
                                              getStartClass() );
            }

            @Override
            public void onSuccess( Void result )
            {
            }
        } );
    }

    @Override
    public void delete()
    {
    }

    @Override
    public void print()
    {
    }

    @Override
    public void help()
    {
        getStartClass().showHelp( "optionsfordialogmodifications", this );
    }

    @Override
    public void handleReConnect()
    {
    }

    /**
     * Bei geänderten Daten werden die Änderungen beim Abbrechen verworfen,
     * sonst gespeichert.
     * 
     * @param cancel
     *          Beim Kommando-Geben wurde <code>Abbrechen</code> gedrückt
     * @return immer <code>true</code>
     */
    @Override
    public boolean handleDialogClose( boolean cancel, boolean internAction )
    {
        // nur wenn Daten vorhanden sind und diese verändert wurden
        if ( ( getInternDataHandler() != null ) && changes() )
        {
            // Reached only with a handler and pending changes. Cancel discards the handler's
            // changes through resetChanges; otherwise save writes them. The close is allowed
            // either way.
            if ( cancel )
            {
                resetChanges();
            }
            else
            {
                save();
            }
        }
        return true;
    }

    /**
     * Only changeTyp MOVE asks the user; every other type is allowed without checking. With unsaved
     * changes, Yes saves and No discards. Closing the question dialog returns false, so the change
     * does not happen.
     */
    public boolean isAllowed( int changeTyp )
    {
        if ( changeTyp == MOVE )
        {
            if ( changes() )
            {
                // Asks with the translated msgSave text and a Yes/No choice. Closing the question
                // yields CLOSED_OPTION, which is neither YES nor NO.
                int opt = JOptionPane.showConfirmDialog( this,
                                                         HelpDeskClient.getTranslation( "msgSave" ),
                                                         HelpDeskClient.getTranslation( "Speichern" ),
                                                         JOptionPane.YES_NO_OPTION );
                if ( opt != JOptionPane.YES_OPTION )
                {
                    if ( opt == JOptionPane.NO_OPTION )
                    {
                        resetChanges();
                    }
                    else
                    // Dialog ohne Auswahl geschlossen
                    {
                        return false;
                    }
                }
                else
                {
                    // Saves the current node before the move, so the selection leaves with its row
                    // written and its label updates queued to the server.
                    save();
                }
            }
        }
        return true;
    }

    public void notice( int changeTyp, Object source )
    {
    }

    @Override
    public void fieldValueChanged( Changeable field )
    {
    }

    /**
     * Picks the hint beside the combo box by SetID: AuswahlU for the user list, AuswahlA for the
     * order list, AuswahlK for key 13 alone, and no text otherwise. Example: key 15 is in
     * ORDER_DATA_FIELD_SETIDS and gets AuswahlA; the -1 passed for a group node gets the empty
     * text.
     */
    private void setIntuitivText( int key )
    {
        if ( UtilFunctions.isOnPosition( key, USER_DATA_FIELD_SETIDS ) > -1 )
        {
            intuitiv.setText( HelpDeskClient.getTranslation( "AuswahlU" ) );
        }
        else if ( UtilFunctions.isOnPosition( key, ORDER_DATA_FIELD_SETIDS ) > -1 )
        {
            intuitiv.setText( HelpDeskClient.getTranslation( "AuswahlA" ) );
        }
        else if ( key == 13 )
        {
            intuitiv.setText( HelpDeskClient.getTranslation( "AuswahlK" ) );
        }
        else
        {
            intuitiv.setText( "" );
        }
    }

    /**
     * Baut den Baum mit den Datenfeldern auf.
     * 
     * @return RootNode zur Anzeige
     */
    public DefaultMutableTreeNode getRootNode()
    {
        // Each call builds a new tree and stores it in rootNode. Group nodes carry translated
        // String labels, which valueChanged treats as no field and save ignores. Field nodes carry
        // a DataObject whose key is the SetID used by load and save. The ITIL node is itself a
        // DataObject with key 29, so it is a selectable field that also has children.
        rootNode = new DefaultMutableTreeNode( " " );
        DefaultMutableTreeNode rootChild;

        // Inhalte des Unterbaumes Benutzer-Daten
        rootNode.add( rootChild = new DefaultMutableTreeNode( HelpDeskClient.getTranslation( "Users" )
                                                              + "-"
                                                              + HelpDeskClient.getTranslation( "Daten" ) ) );
        // First field of the user data group: key 1 is the node dialogActionImpl selects on first
        // show.
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 1,
                                                                   HelpDeskClient.getTranslation( "Gebaeude" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 16,
                                                                   HelpDeskClient.getTranslation( "BenGruppe" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 43,
                                                                   HelpDeskClient.getTranslation( "Zimmer" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 44,
                                                                   HelpDeskClient.getTranslation( "Computername" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 45,
                                                                   HelpDeskClient.getTranslation( "Abteilung" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 46,
                                                                   HelpDeskClient.getTranslation( "Kostenstelle" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 2,
                                                                   HelpDeskClient.getTranslation( "Users" )
                                                                       + " "
                                                                       + HelpDeskClient.getTranslation( "Feld" )
                                                                       + String.valueOf( 1 ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 3,
                                                                   HelpDeskClient.getTranslation( "Users" )
                                                                       + " "
                                                                       + HelpDeskClient.getTranslation( "Feld" )
                                                                       + String.valueOf( 2 ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 4,
                                                                   HelpDeskClient.getTranslation( "Users" )
                                                                       + " "
                                                                       + HelpDeskClient.getTranslation( "Feld" )
                                                                       + String.valueOf( 3 ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 5,
                                                                   HelpDeskClient.getTranslation( "Users" )
                                                                       + " "
                                                                       + HelpDeskClient.getTranslation( "Feld" )
                                                                       + String.valueOf( 4 ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 6,
                                                                   HelpDeskClient.getTranslation( "Users" )
                                                                       + " "
                                                                       + HelpDeskClient.getTranslation( "Feld" )
                                                                       + String.valueOf( 5 ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 7,
                                                                   HelpDeskClient.getTranslation( "Users" )
                                                                       + " "
                                                                       + HelpDeskClient.getTranslation( "Feld" )
                                                                       + String.valueOf( 6 ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 22,
                                                                   HelpDeskClient.getTranslation( "AktPauschale" )
                                                                       + String.valueOf( 1 ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 23,
                                                                   HelpDeskClient.getTranslation( "AktPauschale" )
                                                                       + String.valueOf( 2 ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 24,
                                                                   HelpDeskClient.getTranslation( "AktPauschale" )
                                                                       + String.valueOf( 3 ),
                                                                   0, null ) ) );

        // Inhalte des Unterbaumes Geräte-Daten
        rootNode.add( rootChild = new DefaultMutableTreeNode( HelpDeskClient.getTranslation( "Geraete" )
                                                              + "-"
                                                              + HelpDeskClient.getTranslation( "Daten" ) ) );
        // Device group; keys 8 to 12 and 47 to 50 are the numbered device fields 1 to 9.
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 32,
                                                                   HelpDeskClient.getTranslation( "GerBezeichnung" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 33,
                                                                   HelpDeskClient.getTranslation( "GTyID" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 34,
                                                                   HelpDeskClient.getTranslation( "Anlagennummer" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 36,
                                                                   HelpDeskClient.getTranslation( "Kostenstelle" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 37,
                                                                   HelpDeskClient.getTranslation( "Zimmer" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 38,
                                                                   HelpDeskClient.getTranslation( "Computername" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 39,
                                                                   HelpDeskClient.getTranslation( "SERIAL_NUMBER0" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 40,
                                                                   HelpDeskClient.getTranslation( "Rechnungsnummer" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 41,
                                                                   HelpDeskClient.getTranslation( "KaufDatum" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 42,
                                                                   HelpDeskClient.getTranslation( "Gewaehrleistung" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 52,
                                                                   HelpDeskClient.getTranslation( "Preis" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 8,
                                                                   HelpDeskClient.getTranslation( "Geraet" )
                                                                       + " "
                                                                       + HelpDeskClient.getTranslation( "Feld" )
                                                                       + " "
                                                                       + String.valueOf( 1 ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 9,
                                                                   HelpDeskClient.getTranslation( "Geraet" )
                                                                       + " "
                                                                       + HelpDeskClient.getTranslation( "Feld" )
                                                                       + " "
                                                                       + String.valueOf( 2 ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 10,
                                                                   HelpDeskClient.getTranslation( "Geraet" )
                                                                       + " "
                                                                       + HelpDeskClient.getTranslation( "Feld" )
                                                                       + " "
                                                                       + String.valueOf( 3 ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 11,
                                                                   HelpDeskClient.getTranslation( "Geraet" )
                                                                       + " "
                                                                       + HelpDeskClient.getTranslation( "Feld" )
                                                                       + " "
                                                                       + String.valueOf( 4 ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 12,
                                                                   HelpDeskClient.getTranslation( "Geraet" )
                                                                       + " "
                                                                       + HelpDeskClient.getTranslation( "Feld" )
                                                                       + " "
                                                                       + String.valueOf( 5 ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 47,
                                                                   HelpDeskClient.getTranslation( "Geraet" )
                                                                       + " "
                                                                       + HelpDeskClient.getTranslation( "Feld" )
                                                                       + " "
                                                                       + String.valueOf( 6 ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 48,
                                                                   HelpDeskClient.getTranslation( "Geraet" )
                                                                       + " "
                                                                       + HelpDeskClient.getTranslation( "Feld" )
                                                                       + " "
                                                                       + String.valueOf( 7 ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 49,
                                                                   HelpDeskClient.getTranslation( "Geraet" )
                                                                       + " "
                                                                       + HelpDeskClient.getTranslation( "Feld" )
                                                                       + " "
                                                                       + String.valueOf( 8 ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 50,
                                                                   HelpDeskClient.getTranslation( "Geraet" )
                                                                       + " "
                                                                       + HelpDeskClient.getTranslation( "Feld" )
                                                                       + " "
                                                                       + String.valueOf( 9 ),
                                                                   0, null ) ) );

        // Inhalte des Unterbaumes Auftrags-Daten
        rootNode.add( rootChild = new DefaultMutableTreeNode( HelpDeskClient.getTranslation( "Auftrags" )
                                                              + "-"
                                                              + HelpDeskClient.getTranslation( "Daten" ) ) );
        // Order group. Key 14 comes first here and, like key 29, gets the default checkbox texts
        // in valueChanged.
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 14,
                                                                   HelpDeskClient.getTranslation( "PriID" ), 0,
                                                                   null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 15,
                                                                   HelpDeskClient.getTranslation( "Kategorie" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 13,
                                                                   HelpDeskClient.getTranslation( "Kennung" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 25,
                                                                   HelpDeskClient.getTranslation( "254" ), 0,
                                                                   null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 17,
                                                                   HelpDeskClient.getTranslation( "Auftrag" )
                                                                       + " "
                                                                       + HelpDeskClient.getTranslation( "Feld" )
                                                                       + " "
                                                                       + String.valueOf( 1 ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 18,
                                                                   HelpDeskClient.getTranslation( "Auftrag" )
                                                                       + " "
                                                                       + HelpDeskClient.getTranslation( "Feld" )
                                                                       + " "
                                                                       + String.valueOf( 2 ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 19,
                                                                   HelpDeskClient.getTranslation( "Auftrag" )
                                                                       + " "
                                                                       + HelpDeskClient.getTranslation( "Feld" )
                                                                       + " "
                                                                       + String.valueOf( 3 ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 20,
                                                                   HelpDeskClient.getTranslation( "Auftrag" )
                                                                       + " "
                                                                       + HelpDeskClient.getTranslation( "Feld" )
                                                                       + " "
                                                                       + String.valueOf( 4 ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 51,
                                                                   HelpDeskClient.getTranslation( "Sollzeit" ),
                                                                   0, null ) ) );
        // With the WeitereFelder addon, order fields 5 to 7 (keys 21, 26 and 27) get their own
        // group. Otherwise key 21 alone joins the order group when the BunFeld5 instance property
        // is set. Without either, these keys are not listed.
        if ( getStartClass().isAddonInUse( "addons.WeitereFelder" ) )
        {
            rootNode.add( rootChild = new DefaultMutableTreeNode( "\"WeitereFelder\" Addon" ) );
            rootChild.add( new DefaultMutableTreeNode( new DataObject( 21,
                                                                       HelpDeskClient.getTranslation( "Auftrag" )
                                                                           + " "//$NON-NLS-1$
                                                                           + HelpDeskClient.getTranslation( "Feld" )
                                                                           + " "//$NON-NLS-1$
                                                                           + String.valueOf( 5 ),
                                                                       0, null ) ) );
            rootChild.add( new DefaultMutableTreeNode( new DataObject( 26,
                                                                       HelpDeskClient.getTranslation( "Auftrag" )
                                                                           + " "//$NON-NLS-1$
                                                                           + HelpDeskClient.getTranslation( "Feld" )
                                                                           + " "//$NON-NLS-1$
                                                                           + String.valueOf( 6 ),
                                                                       0, null ) ) );
            rootChild.add( new DefaultMutableTreeNode( new DataObject( 27,
                                                                       HelpDeskClient.getTranslation( "Auftrag" )
                                                                           + " "//$NON-NLS-1$
                                                                           + HelpDeskClient.getTranslation( "Feld" )
                                                                           + " "//$NON-NLS-1$
                                                                           + String.valueOf( 7 ),
                                                                       0, null ) ) );
        }
        else if ( getStartClass().getInstanceProperty( "BunFeld5" ) != null )
        {
            // rootChild still refers to the order group here, so field 5 is listed after the other
            // order fields.
            rootChild.add( new DefaultMutableTreeNode( new DataObject( 21,
                                                                       HelpDeskClient.getTranslation( "Auftrag" )
                                                                           + " "//$NON-NLS-1$
                                                                           + HelpDeskClient.getTranslation( "Feld" )
                                                                           + " "//$NON-NLS-1$
                                                                           + String.valueOf( 5 ),
                                                                       0, null ) ) );
        }

        // Inhalte des Unterbaumes ITIL
        rootNode.add( rootChild = new DefaultMutableTreeNode( new DataObject( 29,
                                                                              "ITIL",
                                                                              0,
                                                                              null ) ) );
        // Master and Slave are fixed texts and are not translated, like the ITIL label.
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 30,
                                                                   "Master",
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 31,
                                                                   "Slave", 0,
                                                                   null ) ) );

        // Inhalte des Unterbaumes Module-Optionen
        // Master
        rootNode.add( rootChild = new DefaultMutableTreeNode( HelpDeskClient.getTranslation( "Modul" ) ) );
        // Module options with keys 100 to 106 and 108; the list order is not the key order.
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 100,
                                                                   HelpDeskClient.getTranslation( "Anfrage" )
                                                                       + " ("
                                                                       + HelpDeskClient.getTranslation( "Users" )
                                                                       + ')',
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 101,
                                                                   HelpDeskClient.getTranslation( "Users" )
                                                                       + " "
                                                                       + HelpDeskClient.getTranslation( "Anfragen" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 108,
                                                                   HelpDeskClient.getTranslation( "Benutzerdaten" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 102,
                                                                   HelpDeskClient.getTranslation( "BenGruppe" )
                                                                       + " "
                                                                       + HelpDeskClient.getTranslation( "Anfragen" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 103,
                                                                   HelpDeskClient.getTranslation( "Anfragen" )
                                                                       + " (Dispatcher)",
                                                                   0, null ) ) );
        // Dispatcher
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 104,
                                                                   HelpDeskClient.getTranslation( "Auftragsliste" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 105,
                                                                   HelpDeskClient.getTranslation( "Berichte" ),
                                                                   0, null ) ) );
        rootChild.add( new DefaultMutableTreeNode( new DataObject( 106,
                                                                   HelpDeskClient.getTranslation( "Geraete" ),
                                                                   0, null ) ) );

        // Konfiguration / Anfragen Liste, anzuzeigende Daten
        rootNode.add( new DefaultMutableTreeNode( new DataObject( 777,
                                                                  HelpDeskClient.getTranslation( "Konfiguration" )
                                                                      + getStartClass().getInstanceProperty( "xSetx101" ),
                                                                  0, null ) ) );
        // The configuration node with key 777 is added directly under the root after all groups,
        // so it is a top-level entry. Its label is the translated Konfiguration text followed by
        // the xSetx101 instance property.
        return rootNode;
    }
}
