package com.inet.helpdesk.dialogs.orderdata.inquiry;

import com.inet.helpdesk.components.table.SortableImage;
import com.inet.helpdesk.components.table.TableColumnDefinitionData;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.util.UtilFunctions;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * One row of the inquiry list. listData holds one value per column definition, in column order.
 * Rows sort by inquiry number.
 */
@SuppressWarnings( { "javadoc" } )
public class Inquiry implements Comparable<Inquiry> {

    // Sort keys 0 and 1 place rows with attachments after rows without when sorting by this
    // column.
    public static final SortableImage NO_ATTACHMENTS = new SortableImage(null, 0);

    public static final SortableImage ATTACHMENTS = new SortableImage(ResourceCache.getResourceImage("bueroklammer_16.gif"), 1);

    public static final String MULTI_FIELD = "BunFeld5";

    private static final int HTML_TEXT_POSSIBLE = 2;

    private int master;

    private int aufnr;

    private int inquiryStep;

    private int bunid;

    private int status;

    private int anlagen;

    private int partOfBundle;

    private Timestamp lastChanged;

    private Object[] listData;

    private String username;
    
    private int userId;

    private TableColumnDefinitionData[] allColumns;

    /**
     * Konstruktor
     * 
     * @param aufid int
     * @param bid int
     */
    public Inquiry( int aufid, int bid, TableColumnDefinitionData[] columns ) {
        super();
        bunid = bid;
        aufnr = aufid;
        allColumns = columns;
        // One slot per column; column indices passed to setDataForColumn must stay below
        // columns.length.
        listData = new Object[allColumns.length];
    }

    // The result set must provide the fixed columns read here plus every column named by a
    // definition's value string.
    public void readDataFromResultSet( ResultSet rs ) throws SQLException {
        // read the hidden data
        setStatus(rs.getInt("Status"));
        // Read before the column loop, because the attachment column is derived from this flag.
        setAnlagenFlag(rs.getInt("Anlagen"));
        setLastChanged(rs.getTimestamp("BearbeitungsDatum"));
        setUsername(rs.getString("Username"));
        setUserId(rs.getInt("UsrID"));
        setInquiryStepId(rs.getInt("AnfReaID"));
        // id column must not be replaced, id column is at the moment the first column
        setDataForColumn(0, this);
        // get data from table columns
        for( int i = 1; i < allColumns.length; i++ ) {
            if (allColumns[i].getColumnDH() != null) {
                // Columns with a data handler store an int id that is resolved to a DataObject; an
                // unknown id gives null.
                DataObject dao = allColumns[i].getColumnDH().getDao(rs.getInt(allColumns[i].getDao().getValueString()));
                // the category column holds the plain value string, all others the data object
                setDataForColumn(i, (i == InquiryColumnDefinitions.INQUIRYLIST_CATEGORY_COLUMN) ? ((dao != null) ? dao.getValueString() : "") : dao); // prevents
                                                                                                                    // null-Daos
            } // get a sorted icon containing the hidden data and an icon for the attachments
            else if (allColumns[i].getDao().key == 1) {
                setDataForColumn(i, (getAnlagenFlag() != 0) ? ATTACHMENTS : NO_ATTACHMENTS);
            } else {
                String colName = allColumns[i].getDao().getValueString();
                Object value = rs.getObject(colName);
                // Semicolons become line breaks, so "a;b" displays as "a" and "b" on two lines.
                if (MULTI_FIELD.equals(colName)) { // Special treatment for multi field.
                    if (value != null) {
                        String stringValue = value.toString();
                        if (stringValue.indexOf(';') > -1) {
                            stringValue = stringValue.replace(';', '\n');
                            value = stringValue;
                        }
                    }
                }
                setDataForColumn(i, value);
            }
        }
        setMaster(rs.getInt("Master"));
        setPartOfBundle(rs.getInt("subAuftraege"));
    }

    public int getAnlagenFlag() {
        return anlagen;
    }

    public void setAnlagenFlag( int anlagen ) {
        this.anlagen = anlagen;
    }

    public int compareTo( Inquiry o ) {
        // Ordering by difference is correct while the inquiry ids are non-negative, since the
        // difference then cannot overflow int.
        return aufnr - o.aufnr;
    }

    /**
     * Method that returns the inquiry description text
     * 
     * @return String - descriptin text
     */
    public Object getBetreff() {
        // The subject is the first column whose definition key is 2; returns null when no such
        // column exists.
        for( int i = 0; i < allColumns.length; i++ ) {
            if (allColumns[i].getDao().key == 2) {
                return handleHTML(listData[i]);
            }
        }
        return null;
    }

    /**
     * @param aUsername The username to set.
     */
    public void setUsername( String aUsername ) {
        this.username = aUsername;
    }

    public String getUsername() {
        return username;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus( int status ) {
        this.status = status;
    }

    public int getPartOfBundle() {
        return partOfBundle;
    }

    public void setPartOfBundle( int partOfBundle ) {
        this.partOfBundle = partOfBundle;
    }

    public Timestamp getLastChanged() {
        return lastChanged;
    }

    public void setLastChanged( Timestamp lastChanged ) {
        this.lastChanged = lastChanged;
    }

    public boolean isMaster() {
        return master != 0;
    }

    public void setMaster( int master ) {
        this.master = master;
    }

    public int getInquiryStepId() {
        return inquiryStep;
    }

    /**
     * Method that sets the id of the current inquiry step
     */
    public void setInquiryStepId( int inquiryStep ) {
        this.inquiryStep = inquiryStep;
    }

    public int getInquiryID() {
        return aufnr;
    }

    public int getInquiryBundleID() {
        return bunid;
    }

    /**
     * Write the column data.
     */
    public void setDataForColumn( int columnIndex, Object data ) {
        listData[columnIndex] = data;
    }

    public Object getDataForColumn( int columnIndex ) {
        return listData[columnIndex];
    }

    /**
     * Method that returns an array of data objects which are displayed in the order table. It is in the same order as the table columns
     * 
     * @return data[]
     */
    public Object[] getInquiryData() {
        // Returns the internal array, not a copy; writes into it change this row.
        return listData;
    }

    private static Object handleHTML( Object in ) {
        if (in != null) {
            // Only text starting with "<html>" is passed through convertNonHtmlSigns and rewrapped
            // in html tags; other values are returned unchanged.
            if (in.toString().startsWith("<html>")) {
                StringBuilder buf = new StringBuilder();
                buf.append("<html>");
                UtilFunctions.convertNonHtmlSigns(in.toString(), buf);
                buf.append("</html>");
                return buf.toString();
            }
            return in;
        }
        return null;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId( int userId ) {
        this.userId = userId;
    }
}
