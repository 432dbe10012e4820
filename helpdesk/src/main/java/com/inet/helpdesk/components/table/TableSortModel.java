package com.inet.helpdesk.components.table;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import com.inet.helpdesk.core.model.TableColumnValueProvider;

import inet.HelpDeskClient;

/**
 * A table model whose rows can be sorted by a click on the column header. The rows are held in model order in
 * {@link #rows}; the view order comes from a primary and a secondary sort directive. A right click on the header
 * opens a menu to show and hide the columns.
 */
public class TableSortModel extends AbstractTableModel implements TableColumnModelListener {

    private static final long serialVersionUID = 1L;

    /**
     * Compares Comparable values; null sorts first, values that are not Comparable by their text.
     */
    public static final Comparator<Object> COMPARABLE_COMAPRATOR = new Comparator<Object>() {
        @SuppressWarnings( { "unchecked", "rawtypes" } )
        @Override
        public int compare( Object o1, Object o2 ) {
            if( o1 == null || o2 == null ) {
                return o1 == o2 ? 0 : (o1 == null ? -1 : 1);
            }
            if( o1 instanceof Comparable && o1.getClass().isInstance( o2 ) ) {
                return ((Comparable)o1).compareTo( o2 );
            }
            return LEXICAL_COMPARATOR.compare( o1, o2 );
        }
    };

    /**
     * Compares the texts of the values with the collator of the default locale; null sorts first.
     */
    public static final Comparator<Object> LEXICAL_COMPARATOR = new Comparator<Object>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare( Object o1, Object o2 ) {
            if( o1 == null || o2 == null ) {
                return o1 == o2 ? 0 : (o1 == null ? -1 : 1);
            }
            return collator.compare( o1.toString(), o2.toString() );
        }
    };

    /**
     * The rows in model order: an Object[] each for {@link #addRow(Object[])}, any object for subclasses.
     */
    protected Vector<Object> rows = new Vector<>();

    private Object[] columnNames;
    private int columnCount;
    private final Map<Integer, Comparator<Object>> comparators = new HashMap<>();
    private List<TableColumnValueProvider> customValueProviders;

    private int primaryColumn = -1, primaryDirection;
    private int secondaryColumn = -1, secondaryDirection;
    private int[] viewToModel;
    private int[] modelToView;

    private JTableHeader tableHeader;
    private final HeaderListener headerListener = new HeaderListener();
    private TableColumnModel listenedColumnModel;
    private boolean currentChanges;
    private boolean toolTips;

    private boolean flatColumnMenu = true;
    private boolean subMenus;
    private String[] subMenuNames;
    private Action resetAction;

    /**
     * A model without columns and rows.
     */
    public TableSortModel() {
    }

    /**
     * @param columnNames the names of the columns
     * @param rowCount the count of empty rows to start with
     */
    public TableSortModel( Object[] columnNames, int rowCount ) {
        this( rowCount, columnNames.length );
        this.columnNames = columnNames;
    }

    /**
     * @param rowCount the count of empty rows to start with
     * @param columnCount the count of columns
     */
    public TableSortModel( int rowCount, int columnCount ) {
        this.columnCount = columnCount;
        for( int i = 0; i < rowCount; i++ ) {
            rows.add( new Object[columnCount] );
        }
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public String getColumnName( int column ) {
        if( columnNames != null && column < columnNames.length && columnNames[column] != null ) {
            return columnNames[column].toString();
        }
        return super.getColumnName( column );
    }

    /**
     * Replaces all rows and the column names.
     * @param data the new rows, null for none
     * @param names the column names, its length is the new count of columns
     */
    public void setDataVector( Object[][] data, Object[] names ) {
        columnNames = names;
        columnCount = names.length;
        rows.clear();
        if( data != null ) {
            rows.addAll( Arrays.asList( data ) );
        }
        fireTableStructureChanged();
    }

    /**
     * Adds a row at the end of the model.
     * @param rowData the values of the row
     */
    public void addRow( Object[] rowData ) {
        int index = rows.size();
        rows.add( rowData );
        fireTableRowsInserted( index, index );
    }

    /**
     * Removes a row.
     * @param modelRow the model index of the row
     */
    public void removeRow( int modelRow ) {
        rows.remove( modelRow );
        fireTableRowsDeleted( modelRow, modelRow );
    }

    /**
     * Removes all rows.
     */
    public void clear() {
        rows.clear();
        fireTableDataChanged();
    }

    /**
     * The value of a view row; the custom value providers may replace it.
     */
    @Override
    public Object getValueAt( int row, int column ) {
        Object value = getValueAtIntern( modelIndex( row ), column );
        if( customValueProviders != null ) {
            for( TableColumnValueProvider provider : customValueProviders ) {
                value = provider.getValueAt( value, column );
            }
        }
        return value;
    }

    @Override
    public void setValueAt( Object value, int row, int column ) {
        setValueAtIntern( value, modelIndex( row ), column );
    }

    /**
     * The value of a model row.
     * @param rowIndex the model index of the row
     * @param columnIndex the column
     * @return the value, null for a row that is not an Object[] or too short
     */
    protected Object getValueAtIntern( int rowIndex, int columnIndex ) {
        Object row = rows.get( rowIndex );
        if( row instanceof Object[] && columnIndex < ((Object[])row).length ) {
            return ((Object[])row)[columnIndex];
        }
        return null;
    }

    /**
     * Sets the value of a model row.
     * @param value the new value
     * @param rowIndex the model index of the row
     * @param columnIndex the column
     */
    public void setValueAtIntern( Object value, int rowIndex, int columnIndex ) {
        Object row = rows.get( rowIndex );
        if( row instanceof Object[] && columnIndex < ((Object[])row).length ) {
            ((Object[])row)[columnIndex] = value;
            fireTableChanged( new TableModelEvent( this ) );
        }
    }

    /**
     * @param row the view index of a row
     * @return the values of all columns of the row, as the table shows them
     */
    public Object[] getRowValues( int row ) {
        Object[] values = new Object[getColumnCount()];
        for( int i = 0; i < values.length; i++ ) {
            values[i] = getValueAt( row, i );
        }
        return values;
    }

    /**
     * @param providers providers that may replace the values of single columns, may be null
     */
    public void setCustomValueProviders( List<TableColumnValueProvider> providers ) {
        this.customValueProviders = providers;
    }

    /**
     * Sets the comparator that sorts a column.
     * @param column the model index of the column
     * @param comparator the comparator, null for the default
     */
    public void setClassComparator( int column, Comparator<Object> comparator ) {
        if( comparator == null ) {
            comparators.remove( column );
        } else {
            comparators.put( column, comparator );
        }
    }

    // -------------------------------------------------------------------------------- sorting

    /**
     * @param primary true for the primary, false for the secondary directive
     * @return {column, direction}: direction 1 ascending, -1 descending, 0 unsorted
     */
    public int[] getSortingDirective( boolean primary ) {
        return primary ? new int[] { primaryColumn, primaryDirection } : new int[] { secondaryColumn, secondaryDirection };
    }

    /**
     * Sets the primary sort directive without sorting; the former primary column becomes the secondary one.
     * @param column the model index of the column, -1 for none
     * @param direction 1 ascending, -1 descending, 0 unsorted
     */
    public void setSortingDirective( int column, int direction ) {
        if( column != primaryColumn && primaryColumn > -1 && primaryDirection != 0 ) {
            secondaryColumn = primaryColumn;
            secondaryDirection = primaryDirection;
        }
        primaryColumn = column;
        primaryDirection = column < 0 ? 0 : direction;
        viewToModel = null;
    }

    /**
     * Sets the primary sort directive and sorts the rows.
     * @param column the model index of the column, -1 for none
     * @param direction 1 ascending, -1 descending, 0 unsorted
     */
    public void setSortingStatus( int column, int direction ) {
        setSortingDirective( column, direction );
        fireTableDataChanged();
    }

    /**
     * @param viewIndex the view index of a row
     * @return the model index of the row
     */
    public int modelIndex( int viewIndex ) {
        int[] index = viewToModel();
        return viewIndex >= 0 && viewIndex < index.length ? index[viewIndex] : viewIndex;
    }

    /**
     * @param modelIndex the model index of a row
     * @return the view index of the row, -1 for -1
     */
    public int getViewIndex( int modelIndex ) {
        viewToModel();
        return modelIndex >= 0 && modelIndex < modelToView.length ? modelToView[modelIndex] : modelIndex;
    }

    private int[] viewToModel() {
        int[] index = viewToModel;
        if( index == null || index.length != rows.size() ) {
            Integer[] order = new Integer[rows.size()];
            for( int i = 0; i < order.length; i++ ) {
                order[i] = i;
            }
            if( primaryColumn > -1 && primaryDirection != 0 ) {
                Arrays.sort( order, ( r1, r2 ) -> {
                    int result = compareRows( r1, r2, primaryColumn, primaryDirection );
                    if( result == 0 && secondaryColumn > -1 && secondaryDirection != 0 ) {
                        result = compareRows( r1, r2, secondaryColumn, secondaryDirection );
                    }
                    return result;
                } );
            }
            index = new int[order.length];
            int[] inverse = new int[order.length];
            for( int i = 0; i < order.length; i++ ) {
                index[i] = order[i];
                inverse[order[i]] = i;
            }
            viewToModel = index;
            modelToView = inverse;
        }
        return index;
    }

    private int compareRows( int r1, int r2, int column, int direction ) {
        if( column >= getColumnCount() ) {
            return 0;
        }
        Comparator<Object> comparator = comparators.getOrDefault( column, COMPARABLE_COMAPRATOR );
        return direction * comparator.compare( getValueAtIntern( r1, column ), getValueAtIntern( r2, column ) );
    }

    /**
     * Sorts anew on every change. While the rows are sorted, a change of rows is passed on as a change of all
     * data, since the view positions of the rows may have moved.
     */
    @Override
    public void fireTableChanged( TableModelEvent e ) {
        viewToModel = null;
        if( primaryColumn > -1 && primaryDirection != 0 && e.getFirstRow() != TableModelEvent.HEADER_ROW ) {
            e = new TableModelEvent( this );
        }
        super.fireTableChanged( e );
    }

    // -------------------------------------------------------------------------------- header

    /**
     * @return the header of the table that shows this model, null before {@link #setTableHeader(JTableHeader)}
     */
    public JTableHeader getTableHeader() {
        return tableHeader;
    }

    /**
     * Binds the model to the header of its table: a click on the header sorts, a right click opens the column
     * menu. Called again after the table's column model was replaced.
     * @param header the header
     */
    public void setTableHeader( JTableHeader header ) {
        if( tableHeader != header ) {
            if( tableHeader != null ) {
                tableHeader.removeMouseListener( headerListener );
                tableHeader.removeMouseMotionListener( headerListener );
            }
            tableHeader = header;
            if( header != null ) {
                header.addMouseListener( headerListener );
                header.addMouseMotionListener( headerListener );
            }
        }
        TableColumnModel columnModel = header == null ? null : header.getColumnModel();
        if( listenedColumnModel != columnModel ) {
            if( listenedColumnModel != null ) {
                listenedColumnModel.removeColumnModelListener( this );
            }
            listenedColumnModel = columnModel;
            if( columnModel != null ) {
                columnModel.addColumnModelListener( this );
            }
        }
    }

    /**
     * @return whether the columns were moved, resized, shown or hidden since the last call
     */
    public boolean getCurrentChanges() {
        boolean changes = currentChanges;
        currentChanges = false;
        return changes;
    }

    /**
     * Shows the tool tip of each column when the mouse is over its header.
     */
    public void initToolTips() {
        toolTips = true;
    }

    /**
     * @param x a position in the header
     * @return the column at that position, null if there is none
     */
    public TableColumn getColumn( int x ) {
        int index = getViewIndexFor( x );
        return index < 0 ? null : tableHeader.getColumnModel().getColumn( index );
    }

    /**
     * @param x a position in the header
     * @return the model index of the column at that position, -1 if there is none
     */
    public int getModelIndexFor( int x ) {
        TableColumn column = getColumn( x );
        return column == null ? -1 : column.getModelIndex();
    }

    /**
     * @param x a position in the header
     * @return the view index of the column at that position, -1 if there is none
     */
    public int getViewIndexFor( int x ) {
        return tableHeader == null ? -1 : tableHeader.getColumnModel().getColumnIndexAtX( x );
    }

    /**
     * Sets what the header's menu offers.
     * @param flatColumnMenu list the columns to show and hide in the menu itself
     * @param subMenus list the columns in sub menus, one for each marker of the columns
     * @param subMenuNames the names of the sub menus, by marker
     * @param resetAction the action that resets the columns, null to call {@link #handleColumnModelReset()}
     */
    public void setPopupOptions( boolean flatColumnMenu, boolean subMenus, String[] subMenuNames, Action resetAction ) {
        this.flatColumnMenu = flatColumnMenu;
        this.subMenus = subMenus;
        this.subMenuNames = subMenuNames;
        this.resetAction = resetAction;
    }

    /**
     * Called by the header menu to restore the columns; shows all columns.
     */
    protected void handleColumnModelReset() {
        if( tableHeader != null ) {
            TableColumnModel columnModel = tableHeader.getColumnModel();
            for( int i = 0; i < columnModel.getColumnCount(); i++ ) {
                TableColumn column = columnModel.getColumn( i );
                if( column instanceof ExtendedTableColumn && ((ExtendedTableColumn)column).isInvisible() ) {
                    ((ExtendedTableColumn)column).show();
                }
            }
            tableHeader.resizeAndRepaint();
        }
    }

    /**
     * Called after a column was shown or hidden through the header menu.
     */
    protected void handleConfigChange() {
    }

    private void sortByHeader( int x ) {
        int column = getModelIndexFor( x );
        if( column < 0 ) {
            return;
        }
        int direction = column == primaryColumn && primaryDirection == 1 ? -1 : 1;
        setSortingStatus( column, direction );
    }

    private void showColumnMenu( MouseEvent e ) {
        JPopupMenu menu = new JPopupMenu();
        TableColumnModel columnModel = tableHeader.getColumnModel();
        List<JMenu> groups = new ArrayList<>();
        for( int i = 0; i < columnModel.getColumnCount(); i++ ) {
            TableColumn column = columnModel.getColumn( i );
            if( !(column instanceof ExtendedTableColumn) || ((ExtendedTableColumn)column).getFixed() ) {
                continue;
            }
            ExtendedTableColumn extColumn = (ExtendedTableColumn)column;
            String label = extColumn.getMenuLabel() != null ? extColumn.getMenuLabel() : String.valueOf( extColumn.getHeaderValue() );
            JCheckBoxMenuItem item = new JCheckBoxMenuItem( label, extColumn.getVisible() );
            item.addActionListener( ev -> {
                if( extColumn.isInvisible() ) {
                    extColumn.show();
                } else {
                    extColumn.hide();
                }
                currentChanges = true;
                tableHeader.resizeAndRepaint();
                handleConfigChange();
            } );
            if( subMenus && subMenuNames != null ) {
                int marker = Math.max( 0, Math.min( extColumn.getMarker(), subMenuNames.length - 1 ) );
                while( groups.size() <= marker ) {
                    groups.add( new JMenu( subMenuNames[groups.size()] ) );
                }
                groups.get( marker ).add( item );
            } else if( flatColumnMenu ) {
                menu.add( item );
            }
        }
        for( JMenu group : groups ) {
            menu.add( group );
        }
        if( menu.getComponentCount() > 0 ) {
            menu.addSeparator();
        }
        menu.add( resetAction != null ? resetAction : new AbstractAction( HelpDeskClient.getTranslation( "SpaltenReset" ) ) {
            @Override
            public void actionPerformed( ActionEvent ev ) {
                currentChanges = true;
                handleColumnModelReset();
            }
        } );
        menu.show( tableHeader, e.getX(), e.getY() );
    }

    @Override
    public void columnAdded( TableColumnModelEvent e ) {
        currentChanges = true;
    }

    @Override
    public void columnRemoved( TableColumnModelEvent e ) {
        currentChanges = true;
    }

    @Override
    public void columnMoved( TableColumnModelEvent e ) {
        if( e.getFromIndex() != e.getToIndex() ) {
            currentChanges = true;
        }
    }

    @Override
    public void columnMarginChanged( ChangeEvent e ) {
        currentChanges = true;
    }

    @Override
    public void columnSelectionChanged( ListSelectionEvent e ) {
    }

    /**
     * Listens to the header.
     */
    private class HeaderListener extends MouseAdapter {

        private TableColumn toolTipColumn;

        @Override
        public void mouseClicked( MouseEvent e ) {
            if( SwingUtilities.isLeftMouseButton( e ) && e.getClickCount() == 1 && tableHeader.getResizingColumn() == null ) {
                sortByHeader( e.getX() );
            }
        }

        @Override
        public void mousePressed( MouseEvent e ) {
            if( e.isPopupTrigger() ) {
                showColumnMenu( e );
            }
        }

        @Override
        public void mouseReleased( MouseEvent e ) {
            if( e.isPopupTrigger() ) {
                showColumnMenu( e );
            }
        }

        @Override
        public void mouseMoved( MouseEvent e ) {
            if( toolTips ) {
                TableColumn column = getColumn( e.getX() );
                if( column != toolTipColumn ) {
                    toolTipColumn = column;
                    tableHeader.setToolTipText( column instanceof ExtendedTableColumn ? ((ExtendedTableColumn)column).getToolTip() : null );
                }
            }
        }
    }
}
