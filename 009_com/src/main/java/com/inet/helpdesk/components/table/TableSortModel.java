package com.inet.helpdesk.components.table;

import java.util.Vector;
import javax.swing.table.AbstractTableModel;

public class TableSortModel extends AbstractTableModel {
    protected Vector<Object> rows = new Vector<>();
    public TableSortModel() { }
    public TableSortModel(Object[] names, int rowCount) { }
    public TableSortModel(int rowCount, int colCount) { }
    public int getRowCount() { return 0; }
    public int getColumnCount() { return 0; }
    public Object getValueAt(int r, int c) { return null; }
}
