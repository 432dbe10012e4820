/*
 * A JTable subclass that turns the Delete and Enter keys, the menu-shortcut C, V and X keys, and
 * double clicks into ActionEvents. Each event's command is one of the ROW_* strings and its id is
 * the row index, and it goes to a single registered listener. With the ZOOM_DIALOG option, a row
 * action first opens a modal Zoom dialog that lists each visible column's header and formatted
 * value for that row. The scroll helpers work only after setScrollPane. They assume a uniform row
 * height and a header height taken from font metrics. The table can also track the row that was
 * selected first. It renders every class with one MarkedCellRenderer and hands its header to a
 * TableSortModel.
 */
package com.inet.helpdesk.components.table;

import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

public class JTableImplementierung extends JTable
{
    private static final long serialVersionUID = 1L;

    /**
     * Set from the ZOOM_DIALOG bit of the constructor options; when true, ROW_ACTION opens the
     * Zoom dialog before the listener is notified.
     */
    private boolean zoomShow;

    /**
     * The ROW_* strings become the action command of the ActionEvent. ROW_ACTION comes from Enter
     * or a double click, the others from Delete and the copy, paste and cut shortcuts.
     */
    public static final String ROW_ACTION = "TABLE_ROW_ACTION";

    public static final String ROW_DELETE = "TABLE_ROW_DELETE";

    public static final String ROW_COPY   = "TABLE_ROW_COPY";

    public static final String ROW_PASTE  = "TABLE_ROW_PASTE";

    public static final String ROW_CUT    = "TABLE_ROW_CUT";

    /**
     * Column type codes for setColumnTyps, which passes each one, with its column, to
     * TableUtlities.setColumnSpecificValues.
     */
    public static final int    STRING_COL = 0;

    public static final int    DATE_COL   = 1;

    public static final int    INTEGER_COL = 2;

    public static final int    IMAGE_COL  = 3;

    public static final int    DEZIMAL_COL = 4;

    public static final int    PERIOD_COL = 5;

    /**
     * Bit flags for the constructor's options argument; for example ZOOM_DIALOG | SET_RESIZE_OFF =
     * 3 turns on both.
     */
    public static final int    ZOOM_DIALOG = 1;

    public static final int    SET_RESIZE_OFF = 2;

    /**
     * One renderer instance, returned by getDefaultRenderer for every class.
     */
    private MarkedCellRenderer randy;

    /**
     * Row of the previous mouse click seen by editCellAt; it starts at -2 so it matches no row,
     * not even -1.
     */
    private int lastClicketRow = -2;

    /**
     * Time in milliseconds of the last mouse click, checked against the 300 ms double-click
     * window.
     */
    private long click = 0;

    /**
     * The only listener; a second addActionListener call replaces the first.
     */
    private ActionListener acl;

    /**
     * Static, so it is shared by all tables: computed once from the font of the first table that
     * asks, with -1 meaning not computed yet.
     */
    private static int headerHeigh = -1;

    // Mit diesem Flag wird die Selections des SelectionModels überwacht und ausgewertet, welches
    // am "ersten" markiert wurde.
    private boolean firstSelectionDetection = false;

    /**
     * Row recorded by valueChanged while first-selection detection is on; -1 when there is none.
     */
    private int firstSelectedRow = -1;

    private String zoomTitle;

    /**
     * Must be set with setScrollPane for the scroll helpers; without it ensureRowIsVisible does
     * nothing and calcVisibleRows reports every row.
     */
    private JScrollPane scrollPane;
    
    // Konstruktoren

    public JTableImplementierung( TableModel model )
    {
        // No column model and no options; JTable builds its default column model when it is given
        // null.
        this( model, null, 0 );
    }

    public JTableImplementierung( TableModel model, int options )
    {
        this( model, null, options );
    }

    public JTableImplementierung( TableModel model, TableColumnModel column, int options )
    {
        super( model, column, null );

        // Each named action calls fireActionEvent without a row, so it fires only while a row is
        // selected.
        ActionMap actionMap = getActionMap();
        actionMap.put( "delete", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                fireActionEvent( ROW_DELETE );
            }
        } );
        actionMap.put( "enter", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                fireActionEvent( ROW_ACTION );
            }
        } );

        actionMap.put( "copy", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                fireActionEvent( ROW_COPY );
            }
        } );

        actionMap.put( "paste", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                fireActionEvent( ROW_PASTE );
            }
        } );

        actionMap.put( "cut", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                fireActionEvent( ROW_CUT );
            }
        } );

        // The bindings work only while the table has focus; the menu shortcut mask is Ctrl on most
        // platforms and Command on macOS.
        InputMap inputMap = getInputMap( JComponent.WHEN_FOCUSED );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), "delete" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "enter" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_C, Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask() ), "copy" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_V, Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask() ), "paste" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_X, Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask() ), "cut" );

        setDragEnabled( false );
        // Bit test, so options 2 or 3 switch auto-resize off.
        if( ( options & SET_RESIZE_OFF ) > 0 )
            setAutoResizeMode( AUTO_RESIZE_OFF );
        // setColumnModel repeats this link so the sort model keeps the current header.
        if( model instanceof TableSortModel )
            ((TableSortModel)model).setTableHeader( getTableHeader() );
        zoomShow = (options & ZOOM_DIALOG) > 0;
        randy = new MarkedCellRenderer();
    }

    public JScrollPane getScrollPane()
    {
        return scrollPane;
    }

    public void setScrollPane( JScrollPane scrollPane )
    {
        this.scrollPane = scrollPane;
    }

    public void ensureSelectionIsVisible()
    {
        // getSelectedRows is ascending, so this scrolls to the lowest selected row.
        int[] selectedRows = getSelectedRows();
        if( selectedRows.length > 0 )
        {
            ensureRowIsVisible(selectedRows[0]);
        }
    }
    
    public void ensureRowIsVisible( int row )
    {
        // Does nothing when the vertical scrollbar is hidden or the row is out of range.
        if( scrollPane != null && scrollPane.getVerticalScrollBar().isVisible())
        {
            if( row > -1 && row < this.getRowCount() )
            {
                int[] visibleRows = calcVisibleRows();
                if( row < visibleRows[0] )
                {
                    // A row above the view becomes the top row, at pixel offset row * rowHeight.
                    scrollPane.getVerticalScrollBar().setValue( row * getRowHeight() );
                }
                else if( row > visibleRows[1] )
                {
                    int viewHeight = calcDisplayHeight();
                    // Skips scrolling when the view is no taller than one row.
                    if( viewHeight > getRowHeight())
                    {
                        // A row below the view becomes the last row that fully fits. With a view
                        // of 200 px and rows of 20 px, 10 rows fit; row 25 gives 25 - 10 + 1 = 16,
                        // scroll value 320, and rows 16 to 25 are shown.
                        int rowsToHide = row - ( viewHeight / getRowHeight() ) + 1;
                        scrollPane.getVerticalScrollBar().setValue( rowsToHide * getRowHeight() );
                    }
                }
            }
        }
    } 
    
    public int[] calcVisibleRows()
    {
        // Returns {first, last} row indices; with no visible vertical scrollbar it returns {0,
        // rowCount}.
        int[] result = new int[]{ 0, getRowCount() };
        if( scrollPane != null )
        {
            JScrollBar scrollVertical = getScrollPane().getVerticalScrollBar();
            if( scrollVertical.isVisible() )
            {
                int viewHeight = calcDisplayHeight();
                int topLine = scrollVertical.getValue();
                int bottomLine = topLine + viewHeight;
                int rowHeight = getRowHeight();
                result[0] = topLine / rowHeight;
                result[1] = bottomLine / rowHeight;
                // The bottom row counts when more than half of it shows. With scroll value 130,
                // view 200 and rows 20: top 6, bottom 330 / 20 = 16, remainder 10 is not above 10,
                // so the result is {6, 16}.
                if( ( bottomLine % rowHeight ) > ( rowHeight / 2 ) )
                {
                    result[1]++;
                }
            }
        }
        return result;
    } 

    private int calcDisplayHeight()
    {
        JScrollPane sp = getScrollPane();
        // Uses the estimated header height from getHeaderHeight rather than the header's real
        // size; callers must have checked that scrollPane is not null.
        int viewHeight = sp.getHeight() - getHeaderHeight();
        // Muss sich die HorizontalScrollbarhöhe abgezogen werden?
        if( sp.getHorizontalScrollBar().isVisible() )
        {
            viewHeight = viewHeight - sp.getHorizontalScrollBar().getHeight();
        }
        return viewHeight;
    }
    
    public void setColumnModel( TableColumnModel columnModel )
    {
        // Called whenever the column model is replaced, so the sort model is linked again to the
        // header.
        super.setColumnModel( columnModel );
        TableModel model = getModel();
        if( model instanceof TableSortModel )
            ((TableSortModel)model).setTableHeader( getTableHeader() );
    }

    // //////////////////////////////////////////////////////////////////////////////
    // Renderer
    // //////////////////////////////////////////////////////////////////////////////

    public TableCellRenderer getDefaultRenderer( Class<?> cls  )
    {
        // Ignores cls: every column without its own renderer uses the shared MarkedCellRenderer.
        return randy;
    }

    public void setColumnTyps( int[] typs )
    {
        TableColumnModel tcm = getColumnModel();
        // Requires a TableSortModel (otherwise a ClassCastException) and no more type codes than
        // columns. Entry i configures column model position i, and the comparator returned for it
        // is stored for index i.
        TableSortModel tsm = (TableSortModel)getModel();
        for( int i = 0; i < typs.length; i++ )
            tsm.setClassComparator( i, TableUtlities.setColumnSpecificValues( typs[i], tcm
                .getColumn( i ) ) );
    }

    // //////////////////////////////////////////////////////////////////////////////
    // Actions
    // //////////////////////////////////////////////////////////////////////////////

    public boolean editCellAt( int row, int column, EventObject e )
    {
        // Editing never starts because the method always returns false. Mouse clicks are used only
        // to detect double clicks, and other events such as keys are ignored.
        if( e instanceof MouseEvent )
        {
            // A second click on the same row within 300 ms fires ROW_ACTION. Every click resets
            // the timer, so a third quick click fires again.
            if( lastClicketRow == row )
            {
                // within dclick time boundary
                if( System.currentTimeMillis() - click < 300 )
                {
                    // the selected row and dclick the action event will be
                    // send
                    fireActionEvent( ROW_ACTION, row );
                }
            }
            else
            {
                // click row has change
                lastClicketRow = row;
            }
            // update  click time
            click = System.currentTimeMillis();
        }
        return false;
    }

    /**
     * Only one listener is kept.
     */
    public synchronized void addActionListener( ActionListener l )
    {
        acl = l;
    }

    private void fireActionEvent( String command )
    {
        // getSelectedRow gives the lowest selected index, or -1, in which case nothing fires.
        int index = getSelectedRow();
        if( index > -1 )
            fireActionEvent( command, index );
    }

    private void fireActionEvent( String command, int row )
    {
        // The Zoom dialog is modal, so the listener runs only after it closes.
        if( ROW_ACTION.equals( command ) && zoomShow )
            rowSelection( row );
        if( acl != null )
            acl.actionPerformed( new ActionEvent( this, row, String.valueOf( command ) ) );
    }

    /***********************************************************************************************
     * Zoom auf die ausgewählte Zeile
     */
    private void rowSelection( int row )
    {
        // ermittle die Daten
        TableModel model = getModel();
        // Collects one {value, renderer, header value} entry per model column. Image cells and
        // columns that have no view column are skipped.
        Vector<Object[]> vec = new Vector<Object[]>();
        for( int i = 0; i < model.getColumnCount(); i++ )
        {
            Object value = model.getValueAt( row, i );
            if( !(value instanceof SortableImage) )
            {
                Object[] objs = new Object[3];
                // Maps the model index to its view column, so the renderer and header shown in the
                // table are used.
                TableColumn someColumn = getTableColumn( i );
                if( someColumn == null )
                    continue;
                objs[0] = value;
                objs[1] = someColumn.getCellRenderer();
                objs[2] = someColumn.getHeaderValue();
                vec.addElement( objs );
            }
        }

        // Zeige den Zoom
        Window wnd = SizesAndPositionFunctions.getWindow( this );
        // The owner is the table's window, cast to Frame when it is not a Dialog.
        final Zoom z;
        if( wnd instanceof Dialog )
            z = new Zoom( (Dialog)wnd, vec, zoomTitle == null ? "Details" : zoomTitle );
        else
            z = new Zoom( (Frame)wnd, vec, zoomTitle == null ? "Details" : zoomTitle );
        z.pack();
        // The size is capped at the screen minus 200 px, then 40 px are added and the dialog is
        // centered. On a 1920x1080 screen with a preferred size of 2000x500, the width becomes
        // 1720, the bounds 1760x540, at x 80 and y 270.
        Dimension dim = z.getPreferredSize();
        Dimension screenSize = SizesAndPositionFunctions.getScreenSize();
        if( dim.width + 200 > screenSize.width )
            dim.width = screenSize.width - 200;
        if( dim.height + 200 > screenSize.height )
            dim.height = screenSize.height - 200;
        int h = dim.height + 40;
        int w = dim.width + 40;
        z.setBounds( ( screenSize.width - w ) / 2, ( screenSize.height - h ) / 2, w, h );
        // Must come before setVisible, because a modal dialog blocks there until it is closed.
        z.prepareShow();
        z.setVisible( true );
    }

    /**
     * Linear search over the view columns; returns null when no view column shows that model
     * index.
     */
    private TableColumn getTableColumn( int modelIndex )
    {
        TableColumnModel colModel = getColumnModel();
        for( int i = 0; i < colModel.getColumnCount(); i++ )
        {
            TableColumn someColumn = colModel.getColumn( i );
            if( modelIndex == someColumn.getModelIndex() )
                return someColumn;
        }
        return null;
    }

    /**
     * Modal detail dialog. Each entry becomes one grid row, with the header label in column 0 and
     * a read-only text component in column 1, and the OK button goes below the last row.
     */
    public class Zoom extends JDialog implements EscapeSupport
    {
        private static final long serialVersionUID = 1L;
        /**
         * Holds only the most recently created component; it is reassigned for every row.
         */
        private JTextComponent textComp;

        private JButton         ok;

        /**
         * Both constructors differ only in the owner type and build the same content through init.
         */
        public Zoom( Dialog parent, Vector<Object[]> values, String zoomTitle )
        {
            super( parent, zoomTitle, true );
            init( values, zoomTitle );
        }

        public Zoom( Frame parent, Vector<Object[]> values, String zoomTitle )
        {
            super( parent, zoomTitle, true );
            init( values, zoomTitle );
        }

        private void init( Vector<Object[]> values, String zoomTitle )
        {
            GridBagLayout gridBagLayout = new GridBagLayout();
            JPanel panel = new JPanel( gridBagLayout );

            // Generiere die Labels
            getContentPane().add( panel );
            for( int i = 0; i < values.size(); i++ )
            {
                Object[] objs = values.elementAt( i );
                // Finde die Bezeichnung
                JLabel lab = new JLabel( objs[2].toString() + ':' );
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.gridx = 0;
                gbc.gridy = i;
                gbc.anchor = GridBagConstraints.WEST;
                gbc.insets = new Insets( 10, 10, 0, 10 );
                panel.add( lab, gbc );

                // Finde den Wert
                // Evtl. noch formatieren
                if( objs[1] instanceof FormatTableCellRenderer )
                {
                    FormatTableCellRenderer ftcr = (FormatTableCellRenderer)objs[1];
                    if( ftcr.getFormatter() != null )
                        objs[0] = ftcr.getFormatter().format( objs[0] );
                }
                // A null value is shown as an empty field.
                String txt = objs[0] != null ? objs[0].toString() : "";
                gbc = new GridBagConstraints();
                // A single-line field is used when there is no newline after index 0 and at most
                // 50 characters. A 60-character value, or one with an inner line break, gets a
                // scrolling text area that also grows vertically.
                if( txt.indexOf( '\n', 1 ) < 0 && txt.length() <= 50 )
                {
                    // Normales Feld
                    textComp = new JTextField( txt );
                    gbc.fill = GridBagConstraints.HORIZONTAL;
                }
                else
                {
                    // Textfeld
                    textComp = new JTextArea( txt );
                    gbc.fill = GridBagConstraints.BOTH;
                    gbc.weighty = 1.0;
                }
                gbc.weightx = 1.0;
                gbc.gridx = 1;
                gbc.gridy = i;
                // Spans two grid columns, so the value field reaches past the OK button's column.
                gbc.gridwidth = 2;
                gbc.insets = new Insets( 10, 0, 0, 10 );
                textComp.setEditable( false );
                if( textComp instanceof JTextArea )
                    panel.add( new JScrollPane( textComp ), gbc );
                else
                    panel.add( textComp, gbc );
            }
            ok = new JButton( "OK" );
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 1;
            // The OK button sits in the row after the last value, aligned right in column 1.
            gbc.gridy = values.size();
            gbc.weightx = 1.0;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.insets = new Insets( 10, 8, 10, 10 );
            panel.add( ok, gbc );
            // The listener returned by registerEscape for this dialog also serves as the OK
            // button's action.
            ok.addActionListener( RegisterKeyFunctions.registerEscape( this ) );
            ok.setMnemonic( 'O' );
        }

        /*******************************************************************************************
         * Gibt die Komponente zurück, an der die Escape-Taste registriert wird.
         * 
         * @return die RootPane des Dialogs
         */
        public JComponent getRegistrationComponent()
        {
            return rootPane;
        }

        /***********************************************************************************************
         * Methode aus der Schnittstelle EscapeSupport, die beim Escape-Druck ausgef&uuml;hrt wird
         */
        public void escape()
        {
            // Hides the dialog, then disposes it to release its window resources.
            setVisible( false );
            dispose();
        }

        private void prepareShow()
        {
            // Gives the OK button focus, so Enter or Space closes the dialog at once.
            ok.requestFocus();
        }
    }

    public void setFirstSelectionDetection( boolean b )
    {
        // Only turns tracking on or off; firstSelectedRow is kept until the next selection change.
        firstSelectionDetection = b;
    }

    protected boolean isFirstSelectionDetecting()
    {
        // True only when tracking is on and a row has been recorded.
        return firstSelectionDetection && firstSelectedRow != -1;
    }

    protected void setFirstSelectedRow( int val )
    {
        firstSelectedRow = val;
    }

    public int getFirstSelectedRow()
    {
        return firstSelectedRow;
    }

    /**
     * Click row 4 and 4 is recorded. Shift-click row 8 gives min 4 and max 8, so 4 is kept.
     * Deselecting row 4 resets the value to -1. An empty selection also gives -1.
     */
    public void valueChanged( ListSelectionEvent e )
    {
        super.valueChanged( e );
        if( firstSelectionDetection )
        {
            int first = selectionModel.getMinSelectionIndex();
            if( first == -1 || first == selectionModel.getMaxSelectionIndex() )
                firstSelectedRow = first;
            if( !selectionModel.isSelectedIndex( firstSelectedRow ) )
                firstSelectedRow = -1;
        }
    }

    public void setZoomDialogTitle( String zoomTitle )
    {
        this.zoomTitle = zoomTitle;
    }

    private int getHeaderHeight()
    {
        if( headerHeigh == -1 )
        {
            FontMetrics fm = getFontMetrics( getFont() );
            // The font height plus 6 px of padding, for example 16 + 6 = 22; font changes made
            // later are ignored by every table.
            headerHeigh = fm.getHeight() + 6;
        }
        return headerHeigh;
    }

    protected JTableHeader createDefaultTableHeader()
    {
        // Installs a header whose preferred height is never below getHeaderHeight.
        return new SizableTableHeader( columnModel );
    }

    private class SizableTableHeader extends JTableHeader
    {
        private static final long serialVersionUID = 1L;

        private SizableTableHeader( TableColumnModel cm )
        {
            super( cm );
        }

        public Dimension getPreferredSize()
        {
            Dimension dim = super.getPreferredSize();
            if( dim.height < getHeaderHeight() )
                dim.height = getHeaderHeight();
            return dim;
        }
    }


    public void showColumnToolTips()
    {
        // Every call adds another listener. The columns must be ExtendedTableColumn instances, or
        // the cast in mouseMoved fails.
        getTableHeader().addMouseMotionListener( new MouseMotionHandler() );
    }

    private class MouseMotionHandler extends MouseMotionAdapter
    {

        /**
         * The column whose tooltip was last set; moving within the same column leaves the text
         * alone.
         */
        private ExtendedTableColumn curCol;

        /***********************************************************************************************
         * Invoked when a mouse button moves over the header.
         */
        public void mouseMoved( MouseEvent evt )
        {
            // Get the current column and print the tool tip text
            ExtendedTableColumn col = null;
            TableColumnModel colModel = getColumnModel();
            // -1 when the pointer is past the last column, which leaves the tooltip unchanged.
            int vColIndex = colModel.getColumnIndexAtX( evt.getX() );

            // Return if not clicked on any column header
            if( vColIndex >= 0 )
            {
                col = (ExtendedTableColumn)colModel.getColumn( vColIndex );
                if( col != curCol )
                {
                    getTableHeader().setToolTipText( col.getToolTip() );
                    curCol = col;
                }
            }

        }
    }

    protected boolean mustConvertHtml( int row, int column )
    {
        // Hook consulted by MarkedCellRenderer for HTML strings; true makes it pass them through
        // convertNonHtmlSigns.
        return true;
    }
    
}
