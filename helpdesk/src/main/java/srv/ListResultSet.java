/*
 * Presents one of three row sources, an ArrayList of row arrays, an iterator of row arrays or a
 * single value, through the ResultSet API. The last setValues or setSingleValue call records the
 * mode in myType, and next() and getObject branch on it. next() advances to a current row, and
 * getObject reads it by 1-based column index. Column names and types are only passed to the
 * metadata object, and close() drops the held references.
 */
package srv;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class to get a datasource in resultset API. The datasource can be an ArrayList of arrays,
 * an iterator of object arrays or a single value.
 */
public class ListResultSet extends AbstractResultSet {
    final static int TYPE_ARRAYLIST = 1;
    final static int TYPE_SINGLE_VALUE = 2;
    final static int TYPE_ITERATOR = 3;
    
    /**
     * Count of list rows consumed so far, so row pos-1 is current; close() resets it to 0.
     */
    private int pos = 0;
    private String[] columnNames = null;
    private ArrayList daten;
    private Iterator<Object[]> fetcher;
    private int[] columnDataTypes;
    private Object[] datensatz;
    private Object value;
    private int myType;
    /**
     * Whether next() may still report its one row in single-value mode; it is cleared on first
     * use.
     */
    private boolean oneValueCanNext;
    
    public void setColumns(String Columns[]) {
        this.columnNames = Columns;
    }
    
    public void setColumnTypes(int[] columnTypes) {
        this.columnDataTypes = columnTypes;
    }
    
    public void setValues(ArrayList<Object[]> daten) {
        this.myType = TYPE_ARRAYLIST;
        this.daten = daten;
    }
    
    public ArrayList<String[]> getValueList() {
        return daten;
    }
    
    /**
     * Returns this so the call can be chained right after construction.
     */
    public ListResultSet setSingleValue(Object wert, boolean next) {
        this.myType = TYPE_SINGLE_VALUE;
        this.oneValueCanNext = next;
        this.value = wert;
        return this;
    }

    public void setValues(Iterator<Object[]> daten) {
        this.myType = TYPE_ITERATOR;
        this.fetcher = daten;
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        if(myType == TYPE_SINGLE_VALUE){
            // The same value comes back for every column index.
            return value;
        }else{
            return datensatz[columnIndex - 1];
        }
    }

    @Override
    public boolean next() throws SQLException {
        if(myType == TYPE_ARRAYLIST){
            if(daten==null)return false;
            pos++;
            // With 3 rows, the fourth call raises pos to 4, which exceeds the size, so it returns
            // false.
            if(pos>daten.size())return false;
            datensatz = (Object[])daten.get(pos-1);
            return true;
        }else if(myType == TYPE_SINGLE_VALUE){
            if(oneValueCanNext){
                oneValueCanNext = false;
                return true;
            }
            return false;
        }else{
            // The data ends where the iterator has no next element or returns null.
            datensatz = fetcher.hasNext() ? fetcher.next() : null;
            return datensatz != null;
        }
    }

    @Override
    public void close() throws SQLException {
        pos = 0;
        columnNames = null;
        columnDataTypes = null;
        daten = null;
        value = null;
        fetcher = null;
    }
    
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return new MyResultSetMetaData(columnDataTypes,columnNames);
    }
    
}
