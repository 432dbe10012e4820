package com.inet.helpdesk.components;

import com.inet.helpdesk.components.tree.TreeNodeRenderer;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.FieldValueProvider;
import com.inet.helpdesk.util.ComponentAdjustment;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SelectionPanel extends JPanel implements KeyListener, MouseListener, ListSelectionListener, TreeSelectionListener {

    private static final long               serialVersionUID        = 1L;

    /**
     * Column sizes for the two-list form in TableLayout terms: -1 fills the remaining space and -2
     * uses the preferred size, so both lists share the width while the middle column is only as
     * wide as its buttons.
     */
    static final double[]                   COLUMNS                 = { -1.0d, -2.0d, -1.0d };

    /**
     * Rows for the two-list form: both lists span all four rows, and the > and < buttons sit in
     * the two preferred-height middle rows, which the fill rows above and below centre vertically.
     */
    static final double[]                   TWOLISTS_ROWS           = { -1.0d, -2.0d, -2.0d, -1.0d };

    /** maximale Anzahl von Elementen in einer Liste, die auf einmal dargestellt werden sollen */
    static final int                        MAX_VISIBLE_LIST_ITEMS  = 20;

    /**
     * Values for selectionTyp and specialDisplayTyp; the values 1 and 2 also serve as
     * selectionValueTyp, where getTreeSelection reads 1 as returning the DataObject and 2 as
     * returning its value string.
     */
    static final int                        NO_SELECTION            = 0;

    static final int                        TREE_SELECTION          = 1;

    static final int                        LIST_SELECTION          = 2;

    static final int                        DATE_SELECTION          = 3;

    static final int                        LIST_MULTI_SELECTION    = 4;

    /**
     * Single fill column for the comment form built by initEskalation.
     */
    static final double[]                   COLUMN                  = { -1d };

    /**
     * Rows for the comment form: preferred-height tree, 10-pixel gap, label, gap, a fill row for
     * the comment area, gap, checkbox; the components go in rows 0, 2, 4 and 6.
     */
    static final double[]                   ROWS                    = { -2d, 10d, -2d, 10d, -1d, 10d, -2d };

    /**
     * Comment area, created only by initEskalation, so getAdditionalText works only in the comment
     * form.
     */
    private TextAreaImplementierung         ta;

    /**
     * Checkbox created only by initEskalation, so getCheckBoxValue works only in the comment form.
     */
    private JCheckBox                       check;

    /**
     * Button panel given by setButtons; the description form sets its save state and the comment
     * form toggles its button 4, so it must be set before selection events or setSelection reach
     * those paths.
     */
    private ControllerButtonPanel           buttons;

    /**
     * Source of the value type passed to handleTreeSelection and handleListSelection by
     * setSelection.
     */
    private FieldValueProvider              fieldValues;

    /**
     * Receiver of OK and Cancel events; init and initEskalation set it to the FieldValueProvider
     * and setActionListener can replace it; sendEvent needs it to be non-null.
     */
    private ActionListener                  acl;

    /**
     * Date chooser of the date form; its list selection events are passed on straight away as OK.
     */
    private Kalender                        datePanel;

    /**
     * Tree of the tree forms, created by initTree; getTreeSize measures it, so it must exist
     * before a size is computed.
     */
    private JTree                           tree;

    /**
     * The single list, or in the two-list form the list of items still available; handleFocus
     * focuses it.
     */
    private JList                           list;

    /** Liste der ausgewaehlten Elemente bei Mengenauswahl */
    private JList                           selectionList;

    /** Modell aller verfuegbaren Elemente bei Mengenauswahl */
    private SharedListModel                 allModel;

    /**
     * Model of the chosen items in the two-list form, kept in collator order; that order is the
     * order of the string getSelection returns.
     */
    private SharedListModel                 selectionModel;

    /** alle vorhandenen Elemente bei Mengenauswahl */
    private Vector<DataObject>              allData;

    private String                          title                   = "Not defined";

    /**
     * Read-only description pane next to the tree or list in the description form, filled by
     * handleItilObjectSelection.
     */
    private TextAreaImplementierung         beschreibung;

    /**
     * Kind of selection component the panel holds; getSelection, setSelection and handleFocus
     * branch on it.
     */
    private int                             selectionTyp;

    /** Selektionswerttyp: 1: Selection is a DataObject, 2: Selection is String */
    private int                             selectionValueTyp       = 1;

    /**
     * Extra behaviour on selection changes: DATE_SELECTION fills the description pane,
     * LIST_MULTI_SELECTION toggles button 4 in the comment form.
     */
    private int                             specialDisplayTyp       = NO_SELECTION;

    /**
     * Maximum length of the joined selection string in the two-list form; -1 means no limit.
     */
    private int                             maxContentLength        = -1;

    /**
     * Set by the first keyTyped event and never reset; Enter and Escape are acted on only once it
     * is true.
     */
    private boolean                         typed                   = false;

    /**
     * Scroll pane created last; in the two-list form it holds the available-items list, whose
     * height that constructor adjusts.
     */
    private JScrollPane                     sp;

    /**
     * Value last passed to setSelection; tree selections are compared with it by identity to
     * decide whether button 4 is enabled.
     */
    private Object                          initialSelection;

    /**
     * Tree form: with LIST_MULTI_SELECTION the tree is placed above a comment area and checkbox,
     * otherwise it fills the panel. initTree runs before getTreeSize because the preferred size is
     * measured from the tree it creates.
     */
    public SelectionPanel(DefaultMutableTreeNode rootNode, boolean rootVisible,
            FieldValueProvider fieldVals, int displayTyp) {

        JScrollPane treePane = initTree( rootNode, rootVisible );
        treePane.setPreferredSize( getTreeSize() );
        specialDisplayTyp = displayTyp;
        if (specialDisplayTyp == LIST_MULTI_SELECTION)
            initEskalation( fieldVals, treePane, tree );
        else
            init( fieldVals, treePane, tree );

    }

    public SelectionPanel(Kalender datePanel, FieldValueProvider fieldVals) {

        this.datePanel = datePanel;
        // The panel listens to the calendar so that valueChanged can report OK as soon as a date
        // is picked.
        datePanel.addListSelectionListener( this );
        selectionTyp = DATE_SELECTION;
        init( fieldVals, datePanel, null );
        title = HelpDeskClient.getTranslation( "Datum" );

    }

    /**
     * Description form: a single-selection list over a SharedListModel, or otherwise a tree of the
     * given root, placed left of a read-only description pane in a split pane. specialDisplayTyp
     * is set to DATE_SELECTION because that is the value both selection listeners check before
     * filling the description.
     */
    public SelectionPanel(Object valueComponent, FieldValueProvider fieldVals) {

        specialDisplayTyp = DATE_SELECTION;
        JComponent displayCompo = null;
        JComponent listenerCompo = null;
        Dimension dim;
        if (valueComponent instanceof SharedListModel) {
            selectionTyp = LIST_SELECTION;
            list = new JList( (SharedListModel) valueComponent );
            listenerCompo = list;
            displayCompo = new JScrollPane( list );
            list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
            list.addListSelectionListener( this );
            dim = list.getPreferredSize();
            Dimension screen = SizesAndPositionFunctions.getScreenSize();
            // Clamps the list to between a quarter and three quarters of the screen height and 10
            // to 30 percent of its width; e.g. on a 1200x800 screen a 150x40 list becomes 150x200.
            if (dim.height < screen.height / 4)
                dim.height = screen.height / 4;
            else if (dim.height > screen.height * 3 / 4)
                dim.height = screen.height * 3 / 4;
            if (dim.width < screen.width / 10)
                dim.width = screen.width / 10;
            if (dim.width > screen.width * 3 / 10)
                dim.width = screen.width * 3 / 10;
        } else {
            displayCompo = initTree( (DefaultMutableTreeNode) valueComponent, false );
            listenerCompo = tree;
            // Row 1 is expanded before row 0 because expanding row 0 first would insert its
            // children and move the second top-level row down; with the root hidden this opens the
            // first two top-level nodes.
            tree.expandRow( 1 );
            tree.expandRow( 0 );
            dim = getTreeSize();
        }
        displayCompo.setPreferredSize( dim );
        JSplitPane horizontalSplit = new JSplitPane();
        horizontalSplit.add( displayCompo, "left" );
        // The left side takes a quarter of any extra width, and the description pane starts twice
        // as wide as the selection component.
        horizontalSplit.setResizeWeight( 0.25 );
        beschreibung = new TextAreaImplementierung( -1 );
        beschreibung.setEditable( false );
        beschreibung.setPreferredSize( new Dimension( dim.width * 2, dim.height ) );
        horizontalSplit.add( beschreibung, "right" );
        init( fieldVals, horizontalSplit, listenerCompo );

    }

    /**
     * Placeholder form with only a label; NO_SELECTION makes getSelection return null, and no
     * mouse or key listener is attached.
     */
    public SelectionPanel(FieldValueProvider fieldVals) {

        selectionTyp = NO_SELECTION;
        init( fieldVals, new JLabel( "Funktion nicht implementiert!!!!!" ), null );

    }

    public SelectionPanel(SharedListModel listmodel, FieldValueProvider fieldVals) {

        // Visible rows follow the model size but stay between 2 and MAX_VISIBLE_LIST_ITEMS, e.g.
        // 35 entries show 20 rows and 1 entry shows 2.
        int visibleItemCount = listmodel.getSize();
        if (visibleItemCount > MAX_VISIBLE_LIST_ITEMS)
            visibleItemCount = MAX_VISIBLE_LIST_ITEMS;
        selectionTyp = LIST_SELECTION;
        list = new JList( listmodel );
        list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        list.setCellRenderer( new OwnRenderer() );
        if (visibleItemCount < 2)
            visibleItemCount = 2;
        list.setVisibleRowCount( visibleItemCount );
        sp = new JScrollPane( list );
        init( fieldVals, sp, list );

    }

    /**
     * Two-list form: available items on the left, chosen items on the right, with > and < buttons
     * between. Both lists start empty; setSelection fills them from dataVec through
     * configSelection, and maxChars caps the joined selection length, -1 for no cap.
     */
    public SelectionPanel(Vector<DataObject> dataVec, FieldValueProvider fieldVals, int maxChars) {

        selectionTyp = LIST_MULTI_SELECTION;
        allData = dataVec;
        maxContentLength = maxChars;

        // TableLayout fuer zwei Listen mit Schaltflaechen dazwischen
        TableLayout tl = new TableLayout( COLUMNS, TWOLISTS_ROWS );
        tl.setVGap( 15 );
        tl.setHGap( 10 );
        setLayout( tl );
        setOpaque( false );
        ListTransferHandler lth = new ListTransferHandler();
        selectionModel = new SharedListModel( new Vector<DataObject>() );
        // Both lists share one transfer handler so that it can remember which list a drag started
        // from and move entries between them.
        selectionList = configMultiSelectionList( selectionModel, "2,0,2,3", lth );
        selectionList.setName( "SelectedItemList" );
        allModel = new SharedListModel( new Vector<DataObject>() );
        list = configMultiSelectionList( allModel, "0,0,0,3", lth );
        list.setName( "AllItemsList" );
        // Hoehe wird abhaengig von der Anzahl der Listenwerte anzupassen
        int items = allData.size();
        if (items < 2)
            items = 2;
        // Height is the item count, at least 2, times the font's line height plus 4, capped at
        // half the screen height; e.g. 10 items at 16 pixels give 164.
        int prefHeigth = items * list.getFontMetrics( list.getFont() ).getHeight()
                + 4;
        Dimension screen = SizesAndPositionFunctions.getScreenSize();
        if (prefHeigth > screen.height / 2)
            prefHeigth = screen.height / 2;
        // sp now refers to the available list's scroll pane because configMultiSelectionList was
        // called for that list last; only its height is changed.
        Dimension dim = sp.getPreferredSize();
        dim.height = prefHeigth;
        sp.setPreferredSize( dim );
        JButton toRight = new JButton( ">" );
        toRight.setName( ">" );
        toRight.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveSelection( list, selectionList );
            }
        } );
        add( toRight, "1,1" );
        JButton toLeft = new JButton( "<" );
        toLeft.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveSelection( selectionList, list );
            }
        } );
        add( toLeft, "1,2" );

    }

    /**
     * Creates a multi-interval list over the model, enables dragging through the shared handler
     * and adds its scroll pane at the given TableLayout cell range, given as first column, first
     * row, last column, last row.
     */
    private JList configMultiSelectionList(SharedListModel model, String layoutposition,
            ListTransferHandler lth) {

        // Liste mit Drag-and-Drop-Unterstuetzung anlegen
        JList newList = new JList( model );
        model.setList( newList, false );
        newList.setCellRenderer( new OwnRenderer() );
        newList.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        newList.setDragEnabled( true );
        newList.setTransferHandler( lth );
        sp = new JScrollPane( newList );
        add( sp, layoutposition );
        return newList;
    }

    /**
     * Moves each selected entry of fromList into toList at its sorted place and removes it from
     * the source model; used by both buttons and by drops. A moved entry is selected in the target
     * only when exactly one entry is moved.
     */
    private void moveSelection(JList fromList, JList toList) {

        Object[] selectedObjects = fromList.getSelectedValues();
        SharedListModel sourceModel = (SharedListModel) fromList.getModel();
        SharedListModel destinationModel = (SharedListModel) toList.getModel();
        for (int i = 0; i < selectedObjects.length; i++) {
            DataObject dao = (DataObject) selectedObjects[i];
            int size = destinationModel.getSize();
            // An empty target takes the entry at index 0; the length limit is checked only in the
            // other branch, when the target already holds entries.
            if (size == 0)
                insertAtPosition(
                        toList,
                        destinationModel,
                        dao,
                        0,
                        true,
                        selectedObjects.length == 1 );
            else {
                // Computes the length the joined selection string would reach: the new entry, one
                // separator per existing entry and all existing entries; e.g. with ab and cde
                // chosen, adding xy gives 2 + 2 + 5 = 9, the length of ab;cde;xy.
                if (maxContentLength > -1 && destinationModel == selectionModel) {
                    int currentChars = dao.toString().length() + selectionModel.size();
                    int n = 0;
                    while (n < selectionModel.size())
                        currentChars += selectionModel.elementAt( n++ ).toString().length();
                    if (currentChars > maxContentLength) {
                        JOptionPane.showMessageDialog(
                                                       this,
                                                       HelpDeskClient
                                                                      .getCombinedTranslation(
                                                                                               "msgMaxZeichen",
                                                                                               String.valueOf( maxContentLength ) ),
                                                       "Information",
                                                       JOptionPane.INFORMATION_MESSAGE );
                        // Stops at the first entry over the limit; entries moved earlier in this
                        // loop stay moved and the rest stay in the source.
                        return;
                    }
                }
                rekursiveEinSortierung(
                                       dao,
                                       toList,
                                       destinationModel,
                                       0,
                                       size,
                                       selectedObjects.length == 1 );
            }
            // The entry leaves the source only after it has been inserted into the target.
            sourceModel.removeElement( dao );
        }

    }

    /**
     * Binary search for an entry whose text equals text under the collator, within the inclusive
     * range start to end of a model in collator order; returns null if none. Each step checks both
     * ends first, then recurses into a half that keeps the middle index. E.g. for a, b, c, d, e
     * and c: a and e bound c, and the middle c sends the search to 2..4, whose first element
     * matches.
     */
    private DataObject rekursiveSearch(String text, SharedListModel model, int start, int end) {

        DataObject dao;
        int compare;
        // leerer Bereich
        if (end < start)
            return null;
        if (start == end) {
            dao = (DataObject) model.getElementAt( start );
            compare = HelpDeskClient.getCollator().compare( dao.toString(), text );
            return compare == 0 ? dao : null;
        }
        String min = ( (DataObject) model.getElementAt( start ) ).toString();
        String max = ( (DataObject) model.getElementAt( end ) ).toString();
        compare = HelpDeskClient.getCollator().compare( max, text );
        if (compare <= 0)
            return compare == 0 ? (DataObject) model.getElementAt( end ) : null;
        compare = HelpDeskClient.getCollator().compare( min, text );
        if (compare >= 0)
            return compare == 0 ? (DataObject) model.getElementAt( start ) : null;
        // Adjacent ends that both differ from text leave nothing between them, so there is no
        // match.
        if (start + 1 == end)
            return null;
        int mitte = (start + end) / 2;
        String middle = ( (DataObject) model.getElementAt( mitte ) ).toString();
        if (HelpDeskClient.getCollator().compare( middle, text ) <= 0)
            return rekursiveSearch( text, model, mitte, end );
        else
            return rekursiveSearch( text, model, start, mitte );

    }

    /** Selektiert den String in der allListe und fuegt ihn der SelectList hinzu */
    private void configSelection(String selectionText) {

        // Loads every available item into the left model, then moves those named in selectionText
        // to the right. It appends to allModel without clearing it, and the binary search relies
        // on allData already being in collator order. A name not found among the items becomes a
        // new DataObject built from the name, so stored values outside the list still appear as
        // chosen.
        int i = 0;
        // Liste erstmal fuellen
        while (i < allData.size()) {
            allModel.addElement( allData.elementAt( i++ ) );
        }
        // sind Elemente zu selektieren
        if (selectionText != null && selectionText.trim().length() > 0) {
            // sind es mehrere
            if (selectionText.indexOf( ';' ) > -1) {
                // Semicolons separate entries, matching the string getSelectionListValues builds;
                // StringTokenizer skips empty pieces such as the one in a;;b.
                StringTokenizer tok = new StringTokenizer( selectionText, ";" );
                while (tok.hasMoreTokens()) {
                    String wert = tok.nextToken();
                    DataObject dao = rekursiveSearch( wert, allModel, 0,
                            allModel.getSize() - 1 );
                    if (dao != null)
                        allModel.removeElement( dao );
                    else
                        dao = new DataObject( wert, wert );
                    // Each token is sorted into the chosen list, so the order there follows the
                    // collator rather than the order in the string.
                    sortIn( dao, null, selectionModel, false );
                }

            }
            // es ist nur ein Element zu selektieren
            else {
                DataObject dao = rekursiveSearch( selectionText, allModel, 0,
                        allModel.getSize() - 1 );
                if (dao != null)
                    allModel.removeElement( dao );
                else
                    dao = new DataObject( selectionText, selectionText );
                // On the first call the chosen model is still empty, so appending the single entry
                // keeps it sorted.
                selectionModel.addElement( dao );
            }
        }

    }

    /**
     * Inserts dao into a model kept in collator order. liste is used only to select and reveal the
     * new entry when selection is true, so it may be null otherwise.
     */
    public static void sortIn(DataObject dao, JList liste, SharedListModel model, boolean selection) {

        int size = model.getSize();
        if (size == 0)
            insertAtPosition( liste, model, dao, 0, true, selection );
        else
            rekursiveEinSortierung( dao, liste, model, 0, size, selection );

    }

    /**
     * Appends when add is true, otherwise inserts at pos; callers pass add only for an empty model
     * with pos 0, so the selected index matches the appended entry.
     */
    private static void insertAtPosition(JList list, SharedListModel slm, DataObject dao,
            int pos, boolean add, boolean selection) {

        if (add)
            slm.addElement( dao );
        else
            slm.insertElementAt( dao, pos );
        if (selection) {
            list.setSelectedIndex( pos );
            list.ensureIndexIsVisible( pos );
        }

    }

    /**
     * Binary search for the insert position within the half-open range start to end of a sorted
     * model holding at least one entry. When one entry remains, dao goes before it if not greater
     * under the collator, else after it, so equal texts land in front of existing ones. E.g.
     * inserting e into b, d, f: middle d sends it to 1..3, middle f to 1..2, and e after d inserts
     * it at 2.
     */
    private static void rekursiveEinSortierung(DataObject dao, JList list, SharedListModel target,
            int start, int end, boolean selection) {

        int mitte;
        // Einfuegeposition gefunden
        if (start + 1 == end)
            if (HelpDeskClient.getCollator().compare( dao.toString(),
                    ( (DataObject) target.getElementAt( start ) ).toString() ) <= 0)
                insertAtPosition( list, target, dao, start, false, selection );
            else
                insertAtPosition( list, target, dao, end, false, selection );
        else {
            // sonst weiter sortieren
            mitte = (start + end) / 2;
            if (HelpDeskClient.getCollator().compare( dao.toString(),
                    ( (DataObject) target.getElementAt( mitte ) ).toString() ) <= 0)
                rekursiveEinSortierung( dao, list, target, start, mitte, selection );
            else
                rekursiveEinSortierung( dao, list, target, mitte, end, selection );
        }

    }

    /**
     * Comment form: lays out the tree above a label, a five-row comment area and a checkbox, and
     * sends the tree's mouse and key events to this panel.
     */
    private void initEskalation(FieldValueProvider fieldVals, JScrollPane treePane,
            JComponent listenerComponent) {

        fieldValues = fieldVals;
        acl = fieldVals;
        // TableLayout berechnen
        setLayout( new TableLayout( COLUMN, ROWS ) );
        setOpaque( false );
        add( treePane, "0,0" );
        add( new JLabel( HelpDeskClient.getTranslation( "Kommentar" ) ), "0,2" );
        add( ta = new TextAreaImplementierung( -1 ), "0,4" );
        ta.getComponent().setRows( 5 );
        ta.getComponent().setColumns( 45 );
        add( check = new JCheckBox( HelpDeskClient.getTranslation( "noStatusChange" ) ), "0,6" );
        listenerComponent.addMouseListener( this );
        listenerComponent.addKeyListener( this );

    }

    /**
     * Berechnet die Groesse des Trees
     * @return Dimension
     */
    private Dimension getTreeSize() {

        // Groesse des Trees bestimmen
        int[] sizes = ComponentAdjustment.calcTreeSize( tree );
        // Derives a size from the figures ComponentAdjustment.calcTreeSize returns for the tree,
        // then clamps height to a quarter to half of the screen height and width to 20 to 30
        // percent of the screen width; e.g. on a 1000x800 screen the result lies between 200x200
        // and 300x400.
        int hight = (sizes[1] - 1) * sizes[3];
        int width = sizes[0] * 20 + sizes[2] + 20;
        // Groesse ggf. auf die Bildschirmgroesse anpassen
        Dimension screen = SizesAndPositionFunctions.getScreenSize();
        if (hight < screen.height / 4)
            hight = screen.height / 4;
        if (hight > screen.height / 2)
            hight = screen.height / 2;
        if (width < screen.width * 2 / 10)
            width = screen.width * 2 / 10;
        if (width > screen.width * 3 / 10)
            width = screen.width * 3 / 10;
        return new Dimension( width, hight );

    }

    public boolean getCheckBoxValue() {

        return check.isSelected();

    }

    public String getAdditionalText() {

        return ta.getText();

    }

    public void setTitle(String newTitle) {

        title = newTitle;

    }

    public String getTitle() {

        return title;

    }

    /**
     * Builds a single-selection tree with this panel as its selection listener and returns it
     * inside a scroll pane; it also sets selectionTyp, so every constructor that builds a tree
     * ends up in the tree form.
     */
    private JScrollPane initTree(DefaultMutableTreeNode rootNode, boolean visible) {

        selectionTyp = TREE_SELECTION;
        tree = new JTree( rootNode );
        tree.setName( "selectionPanelTree" );
        tree.setRootVisible( visible );
        tree.setCellRenderer( new TreeNodeRenderer() );
        tree.setBorder( UtilFunctions.EMPTY_TREE_BORDER );
        tree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
        tree.setShowsRootHandles( true );
        tree.addTreeSelectionListener( this );
        return new JScrollPane( tree );

    }

    /**
     * Common setup for all forms but the comment form: stores the provider as value source and
     * event receiver, centres the component, and routes mouse and key events of listenerComponent
     * to this panel when one is given.
     */
    private void init(FieldValueProvider fieldVals, JComponent layoutComponent,
            JComponent listenerComponent) {

        fieldValues = fieldVals;
        acl = fieldVals;
        setLayout( new BorderLayout() );
        setOpaque( false );
        add( "Center", layoutComponent );
        if (listenerComponent != null) {
            listenerComponent.addMouseListener( this );
            listenerComponent.addKeyListener( this );
        }

    }

    public void expandTree() {

        ComponentAdjustment.expandAllTreeNodes( tree );

    }

    public void setButtons(ControllerButtonPanel buttons) {

        this.buttons = buttons;

    }

    /**
     * Shows the fourth object of a selected DataObject in the description pane, an empty text when
     * it is null, and sets save button state 4; any other selection clears the pane and sets state
     * 0. beschreibung and buttons must both be set.
     */
    private void handleItilObjectSelection(Object obj) {

        if (obj instanceof DataObject) {
            Object text = ( (DataObject) obj ).getObjects()[3];
            if (text == null)
                text = "";
            beschreibung.setText( text.toString() );
            buttons.setSaveButtonState( 4 );
        } else {
            beschreibung.setText( "" );
            buttons.setSaveButtonState( 0 );
        }

    }

    /**
     * Moves focus to the tree or list; the date and placeholder forms do nothing.
     */
    public void handleFocus() {

        if (selectionTyp == TREE_SELECTION)
            tree.requestFocus();
        else if (selectionTyp == LIST_SELECTION || selectionTyp == LIST_MULTI_SELECTION)
            list.requestFocus();
        else if (selectionTyp == DATE_SELECTION) {
        }

    }

    /**
     * Returns the DataObject of the selected node when selectionValueTyp is 1, its value string
     * when 2, and null otherwise or when nothing, or a node without a DataObject, is selected.
     * handleTreeSelection sets selectionValueTyp, so setSelection decides the form of this result.
     */
    private Object getTreeSelection() {

        TreePath path = tree.getSelectionModel().getSelectionPath();
        if (path == null)
            return null;
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        if (!( node.getUserObject() instanceof DataObject ))
            return null;
        DataObject dao = (DataObject) node.getUserObject();
        if (selectionValueTyp == TREE_SELECTION)
            return dao;
        else if (selectionValueTyp == LIST_SELECTION)
            return dao.getValueString();
        else
            return null;

    }

    private Object getListSelection() {

        return list.getSelectedValue();

    }

    /**
     * Joins the chosen entries with semicolons in list order, the format configSelection parses;
     * e.g. ab and cde give ab;cde, and an empty list gives an empty string.
     */
    private Object getSelectionListValues() {

        ListModel model = selectionList.getModel();
        if (model.getSize() > 0) {
            StringBuffer buf = new StringBuffer( model.getElementAt( 0 ).toString() );
            int i = 1;
            while (i < model.getSize())
                buf.append( ';' ).append( model.getElementAt( i++ ).toString() );
            return buf.toString();
        }
        return "";

    }

    private Object getDateSelection() {

        return datePanel.getSelectedValue();

    }

    /**
     * Applies the initial value according to the form and remembers it for the button 4 check; a
     * list without a provider just selects its first entry, and the date form ignores the value.
     */
    public void setSelection(Object toSelect) {
        initialSelection = toSelect;

        if (selectionTyp == TREE_SELECTION && fieldValues != null) {
            DefaultMutableTreeNode node = handleTreeSelection( toSelect,
                    fieldValues.getValueTyp() );
            // Setting the path fires valueChanged, which may enable button 4; disabling it
            // afterwards keeps it off until the user picks a different node.
            tree.getSelectionModel().setSelectionPath( new TreePath( node.getPath() ) );
            if (specialDisplayTyp == LIST_MULTI_SELECTION)
                buttons.getButton( 4 ).setEnabled( false );
        } else if (selectionTyp == LIST_SELECTION && fieldValues == null)
            handleListSelection( null, -1 );
        else if (selectionTyp == LIST_SELECTION)
            handleListSelection( toSelect, fieldValues.getValueTyp() );
        else if (selectionTyp == LIST_MULTI_SELECTION) {
            // Fills both models of the two-list form; null is treated as nothing chosen.
            configSelection( toSelect == null ? "" : toSelect.toString() );
        } else if (selectionTyp == DATE_SELECTION) {

        }

    }

    /**
     * Finds the node for toSelect and records selectOption as selectionValueTyp for
     * getTreeSelection. Option 1 takes a node as it is or looks up a DataObject by identity; any
     * other option splits the text into parts with UtilFunctions.getCategories and follows them
     * down from the root.
     */
    public DefaultMutableTreeNode handleTreeSelection(Object toSelect, int selectOption) {

        DefaultMutableTreeNode node = null;
        selectionValueTyp = selectOption;
        if (toSelect != null) {
            if (selectOption == TREE_SELECTION) {
                if (toSelect instanceof DefaultMutableTreeNode)
                    return (DefaultMutableTreeNode) toSelect;
                else if (toSelect instanceof DataObject)
                    node = findNode(
                                     (DefaultMutableTreeNode) tree.getModel().getRoot(),
                                     (DataObject) toSelect );
                else
                    HelpDeskClient.debugOut(
                                             this,
                                             "Selection is no DataObject: " +
                                                     toSelect.getClass().getName(),
                                             true );
            } else {
                String[] parts = UtilFunctions.getCategories( toSelect.toString() );
                if (parts.length > 0)
                    node = findNode(
                                     (DefaultMutableTreeNode) tree.getModel().getRoot(),
                                     parts,
                                     0 );
            }
        }
        // Falls back to the root, or to its first child when the root is hidden, so the caller
        // always gets a node; a hidden root must then have at least one child.
        if (node == null) {
            node = (DefaultMutableTreeNode) tree.getModel().getRoot();
            if (!tree.isRootVisible()) {
                node = (DefaultMutableTreeNode) node.getChildAt( 0 );
            }
        }
        return node;

    }

    /** rekursives finden einer bestimmten Categorie */
    private DefaultMutableTreeNode findNode(DefaultMutableTreeNode node, DataObject dao) {

        // Depth-first search for the node whose user object is this very DataObject; an equal but
        // distinct object does not match.
        for (int i = 0; i < node.getChildCount(); i++) {
            DefaultMutableTreeNode retval = null;
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt( i );
            if (child.getUserObject() == dao)
                retval = child;
            else
                retval = findNode( child, dao );
            if (retval != null)
                return retval;
        }
        return null;

    }

    /** rekursives finden einer bestimmten Categorie */
    private DefaultMutableTreeNode findNode(DefaultMutableTreeNode node, String[] dao, int pos) {

        // Follows the parts downward, matching each against the children's user object text with
        // equals. When a deeper part is missing, the deepest matched node is returned; only a miss
        // at the first level gives null. E.g. parts A, B, C where B has no child C return node B.
        DefaultMutableTreeNode retval = pos > 0 ? node : null;

        for (int i = 0; i < node.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt( i );
            if (dao[pos].equals( child.getUserObject().toString() )) {
                ++pos;
                if (pos < dao.length)
                    retval = findNode( child, dao, pos );
                else
                    retval = child;
                break;
            }
        }
        return retval;

    }

    /**
     * Selects toSelect only when the option is 1 and it is a DataObject; otherwise it logs the
     * value and selects the first entry.
     */
    public void handleListSelection(Object toSelect, int selectOption) {

        Object selectionObj = null;
        if (toSelect != null) {
            if (selectOption == TREE_SELECTION) {
                if (toSelect instanceof DataObject)
                    selectionObj = toSelect;
                else
                    HelpDeskClient
                                  .debugOut(
                                             this,
                                             "List-Selection unknown Typ: " +
                                                     toSelect + " " +
                                                     toSelect.getClass().getName(),
                                             true );
            } else
                HelpDeskClient.debugOut(
                                         this,
                                         "List-Selection unhandled Typ: " +
                                                 toSelect + " " +
                                                 toSelect.getClass().getName(),
                                         true );
        }
        if (selectionObj != null)
            list.setSelectedValue( selectionObj, true );
        else
            list.setSelectedIndex( 0 );

    }

    /**
     * A double click confirms the current selection.
     */
    public void mouseClicked(MouseEvent e) {

        if (e.getClickCount() > 1) {
            e.consume();
            sendEvent(true);
        }

    }

    public void mouseEntered(MouseEvent e) {

    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void keyTyped(KeyEvent evt) {

        if (!typed)
            typed = true;

    }

    /**
     * Enter confirms and Escape cancels, but only after a key typed event has reached this
     * listener, so a key release whose typed event went to another component is ignored.
     */
    public void keyReleased(KeyEvent evt) {

        if (typed) {
            int val = evt.getKeyCode();
            if (val == KeyEvent.VK_ENTER) {
                sendEvent( true );
            } else if (val == KeyEvent.VK_ESCAPE) {
                sendEvent( false );
            }
        }

    }

    public void keyPressed(KeyEvent evt) {

    }

    /**
     * In the description form the node's user object is shown; in the comment form button 4 is
     * enabled only when the node's user object is not the very object passed to setSelection.
     */
    public void valueChanged(TreeSelectionEvent evt) {

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) evt.getPath()
                                                                  .getLastPathComponent();
        Object obj = node.getUserObject();
        if (specialDisplayTyp == DATE_SELECTION)
            handleItilObjectSelection( obj );
        else if (specialDisplayTyp == LIST_MULTI_SELECTION) {
            buttons.getButton( 4 ).setEnabled(
                    initialSelection != obj );
        }

    }

    /**
     * A null event cancels, and events while the selection is still adjusting are ignored, so only
     * the settled value counts.
     */
    public void valueChanged(ListSelectionEvent evt) {

        if( evt == null )
        {// ohne Event wird abgebrochen
            sendEvent( false );
            return;
        }
        else if( evt.getValueIsAdjusting() )
            return;
        try {
            // Any settled date pick confirms at once.
            if (evt.getSource() == datePanel) {
                sendEvent( true );
            } else {
                // For the list, the first selected entry is shown in the description form; other
                // forms ignore list changes here.
                ListSelectionModel lsm = list.getSelectionModel();
                ListModel lm = list.getModel();
                if (!lsm.isSelectionEmpty() && lm instanceof SharedListModel) {
                    Object obj = ( (SharedListModel) lm ).get( lsm.getMinSelectionIndex() );
                    if (specialDisplayTyp == DATE_SELECTION) {
                        handleItilObjectSelection( obj );
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions from this handler are logged rather than passed to the event thread.
            HelpDeskClient.stacktraceOut( e, "SelectionPanel", null );
        }

    }

    public boolean hasActionListener() {

        return acl != null;

    }

    public void setActionListener(ActionListener listener) {

        acl = listener;

    }

    /**
     * Reports to acl with this panel as source, id 0 and command BUTTON_OK or BUTTON_CANCEL; acl
     * must not be null.
     */
    private void sendEvent(boolean selection) {

        acl.actionPerformed( new ActionEvent( this, 0, selection ? "BUTTON_OK"
                : "BUTTON_CANCEL" ) );

    }

    /**
     * Returns the value in the form of the current mode: the tree value, the list's selected
     * object, the semicolon string of chosen items or the date chooser's value; the placeholder
     * form gives null.
     */
    public Object getSelection() {

        if (selectionTyp == TREE_SELECTION)
            return getTreeSelection();
        else if (selectionTyp == LIST_SELECTION)
            return getListSelection();
        else if (selectionTyp == LIST_MULTI_SELECTION)
            return getSelectionListValues();
        else if (selectionTyp == DATE_SELECTION)
            return getDateSelection();
        else
            return null;

    }

    public class OwnRenderer extends DefaultListCellRenderer {

        private static final long         serialVersionUID        = 1L;

        /**
         * replaces null or empty values with a blank
         */
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {

            // Null or empty entries are drawn as a blank so the row keeps the height of a text
            // line.
            if (value == null || value.toString().length() == 0)
                value = " ";
            return super.getListCellRendererComponent(
                                                       list,
                                                       value,
                                                       index,
                                                       isSelected,
                                                       cellHasFocus );

        }

    }

    /**
     * Drag-and-drop handler shared by the two lists of the two-list form. exportDataObject
     * remembers the list a drag started from, canImport refuses drops back onto that list, and
     * importData moves that list's current selection through moveSelection, checking the
     * transferred objects only for being non-empty.
     */
    public class ListTransferHandler extends TransferHandler {

        private static final long       serialVersionUID        = 1L;

        /**
         * List where the last drag started; set on export and kept afterwards.
         */
        private JList                   exportList;

        @Override
        public int getSourceActions(JComponent component) {

            // Both copy and move are offered; the move itself is carried out by importData.
            return COPY_OR_MOVE;

        }

        @Override
        protected Transferable createTransferable(JComponent component) {

            return new DataObjectSelection( exportDataObject( component ) );

        }

        protected Object[] exportDataObject(JComponent component) {

            exportList = (JList) component;
            return exportList.getSelectedValues();

        }

        public boolean importData(JComponent component, Transferable transferable) {

            boolean result = false;
            if (canImport( component, transferable.getTransferDataFlavors() )) {
                try {
                    Object[] dat = (Object[]) transferable
                                                           .getTransferData( DataObjectSelection.DATAOBJECT_FLAVOR );
                    if (dat != null && dat.length > 0) {
                        moveSelection( exportList, (JList) component );
                    }
                    // The drop counts as accepted once its data could be read, even when it held
                    // nothing.
                    result = true;
                } catch (Exception ufe) {
                    ufe.printStackTrace();
                }
            }
            return result;

        }

        /**
         * Nothing is left to do here because moveSelection has already removed the entries from
         * the source model.
         */
        protected void exportDone(JComponent component, Transferable data, int action) {

        }

        public boolean canImport(JComponent component, DataFlavor[] flavors) {

            if (exportList != component) {
                for (int i = 0; i < flavors.length; i++) {
                    if (DataObjectSelection.DATAOBJECT_FLAVOR.equals( flavors[ i ] )) {
                        return true;
                    }
                }
            }
            return false;

        }

    }

}
