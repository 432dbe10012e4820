package com.inet.helpdesk.dialogs.orderdata.inquiry;

import com.inet.helpdesk.components.table.SortableImage;
import com.inet.helpdesk.components.table.TableColumnDefinitionData;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.util.UtilFunctions;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Inquiry
 * 
 * 
 */
public class Inquiry implements Comparable<Inquiry> {
	/**
	 * No attachments icon.
	 */
	public static final SortableImage NO_ATTACHMENTS=new SortableImage(null, 0);
	
	/**
	 * Attachments icon.
	 */
	public static final SortableImage ATTACHMENTS=new SortableImage(ResourceCache.getResourceImage("bueroklammer_16.gif"), 1);

	/**
	 * Column name of the field whose ';'-separated values are shown on separate lines.
	 */
	public static final String MULTI_FIELD = "BunFeld5";

	/**
	 * Matches the key of the subject column (INQUIRYLIST_SUBJECT_COLUMN is 2), so getBetreff finds
	 * the subject wherever the user placed it.
	 */
	private static final int HTML_TEXT_POSSIBLE = 2;

	/**
	 * Nonzero means master inquiry. Set only after the dynamic columns are read.
	 */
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

	// die Definitionen der Spalten, wichtig für die Anzeige verschiedener Werte
	private TableColumnDefinitionData[] allColumns;

	/**
	 * Constructor.
	 * 
	 * @param aufid
	 *            the order number.
	 * @param bid
	 *            the order's bundle number.
	 * @param columns
	 *            the table columns.
	 */
	public Inquiry(int aufid, int bid, TableColumnDefinitionData[] columns) {
		// One slot per configured column. Slot i holds the value for allColumns[i], so columns
		// must not be null.
		bunid=bid;
		aufnr=aufid;
		allColumns=columns;
		listData=new Object[allColumns.length];
	}

	/**
	 * Read data from the given result set.
	 * 
	 * @param rs
	 *            the result set containing the data.
	 * @throws SQLException
	 *             if an error occurs during reading of data.
	 */
	public void readDataFromResultSet(ResultSet rs) throws SQLException {
		// Every fixed column read here must be present in the result set, even when no table
		// column shows it, or getInt/getString throws SQLException.
		setStatus(rs.getInt("Status"));
		// Must run before the column loop, because the attachment column takes its icon from this
		// flag, not from its own database value.
		setAnlagenFlag(rs.getInt("Anlagen"));
		setLastChanged(rs.getTimestamp("BearbeitungsDatum"));
		setUsername(rs.getString("Username"));
		setUserId(rs.getInt("UsrID"));
		setInquiryStepId(rs.getInt("AnfReaID"));

		// Slot 0 always holds the inquiry itself, whatever its definition says. Sorting that
		// column therefore uses compareTo, and the loop below starts at 1.
		setDataForColumn(0, this); // data for the first column is this class

		// Dynamische Spalten
		for (int i=1;i<allColumns.length;++i) {
			// Columns with a data handler store the object looked up by the integer id, not the
			// raw id.
			if (allColumns[i].getColumnDH()!=null) {
				setDataForColumn(i, allColumns[i].getColumnDH().getDao(rs.getInt(allColumns[i].getDao().getValueString())));
			} else if (allColumns[i].getDao().key==1) {
				setDataForColumn(i, getAnlagenFlag()!=0 ? ATTACHMENTS : NO_ATTACHMENTS);
			} else {
				String colName=allColumns[i].getDao().getValueString();
				Object value=rs.getObject(colName);
				// A null value stays null. For example, "a;b;c" becomes "a", "b" and "c" on three
				// lines. Values without ';' keep their original object type.
				if (MULTI_FIELD.equals(colName) && value!=null) {
					String stringValue = value.toString();
					if(stringValue.indexOf(';') > -1) {
						stringValue = stringValue.replace(';', '\n');
						value = stringValue;
					}
				}
				setDataForColumn(i, value);
			}
		}
		// Also required in the result set. They are read after the dynamic columns, so a failing
		// column leaves these fields unset.
		setMaster(rs.getInt("Master"));
		setPartOfBundle(rs.getInt("subAuftraege"));
	}

	/**
	 * Get the attachment flag.
	 * 
	 * @return 1 if it contains attachments, 0 otherwise.
	 */
	public int getAnlagenFlag() {
		return anlagen;
	}

	/**
	 * Set the attachment flag.
	 * 
	 * @param anlagen
	 *            1 if it contains attachments, 0 otherwise.
	 */
	public void setAnlagenFlag(int anlagen) {
		this.anlagen=anlagen;
	}

	/**
	 * Compares this object with the specified object for order.
	 * 
	 * @param o
	 *            the inquiry to compare with.
	 * @return a negative integer, zero, or a positive integer as this object is
	 *         less than, equal to, or greater than the specified object.
	 */
	public int compareTo(Inquiry o) {
		// Orders by order number ascending. Bundle number and column data are ignored.
		return aufnr - o.aufnr;
	}

	/**
	 * Get the inquiry subject.
	 * 
	 * @return the subject.
	 */
	public Object getBetreff() {
		// Uses the first column with the subject key. Returns null when the subject column is not
		// configured.
		for (int i=0;i<allColumns.length;++i) {
			if (allColumns[i].getDao().key==HTML_TEXT_POSSIBLE) {
				return handleHTML(listData[i]);
			}
		}
		return null;
	}

	/**
	 * Set the username of the requester.
	 * 
	 * @param username
	 *            the requesters username.
	 */
	public void setUsername(String username) {
		this.username=username;
	}

	/**
	 * Get the username of the requester.
	 * 
	 * @return the requesters username.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * The status of the inquiry.
	 * 
	 * @return the status of the inquiry.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Set the status of the inquiry.
	 * 
	 * @param status
	 *            the status of the inquiry.
	 */
	public void setStatus(int status) {
		this.status=status;
	}

	/**
	 * Return whether this inquiry is part of a bundled inquiries or not.
	 * 
	 * @return 1 if the inquiry is a part of a bundle, 0 otherwise.
	 */
	public int getPartOfBundle() {
		return partOfBundle;
	}

	/**
	 * Set whether this inquiry is part of a bundled inquiries or not.
	 * 
	 * @param partOfBundle
	 *            1 if the inquiry is part of a bundle, 0 otherwise.
	 */
	public void setPartOfBundle(int partOfBundle) {
		this.partOfBundle=partOfBundle;
	}

	/**
	 * Get the date when the service of this inquiry was last changed.
	 * 
	 * @return a timestamp of the time this inquiry was last changed.
	 */
	public Timestamp getLastChanged() {
		return lastChanged;
	}

	/**
	 * Set the date when the service of this inquiry was last changed.
	 * 
	 * @param lastChanged
	 *            a timestamp of the time this inquiry was last changed.
	 */
	public void setLastChanged(Timestamp lastChanged) {
		this.lastChanged=lastChanged;
	}

	/**
	 * Return whether this inquiry is considered a 'master inquiry' or not.
	 * 
	 * @return true if it is a master inquiry, false otherwise.
	 */
	public boolean isMaster() {
		return master!=0;
	}

	/**
	 * Set whether this inquiry is considered a 'master inquiry' or not.
	 * 
	 * @param master
	 *            nonzero if it is a master inquiry, 0 otherwise.
	 */
	public void setMaster(int master) {
		this.master=master;
	}

	/**
	 * Get the inquiry stepnumber of this inquiry.
	 * 
	 * Inquiries are 'stepped' in different level of depth.
	 * <p>
	 * Information about this process can be found in the table AnfrageReaktion.
	 * 
	 * @return stepnumber of this inquiry.
	 */
	public int getInquiryStepId() {
		return inquiryStep;
	}

	/**
	 * Set the inquiry step number of this inquiry.
	 * 
	 * Inquiries are 'stepped' in different level of depth.
	 * <p>
	 * Information about this process can be found in the table AnfrageReaktion.
	 * 
	 * @param inquiryStep
	 *            stepnumber of this inquiry.
	 */
	public void setInquiryStepId(int inquiryStep) {
		this.inquiryStep=inquiryStep;
	}

	/**
	 * Get the inquirynumber.
	 * 
	 * @return the inquirynumber.
	 */
	public int getInquiryID() {
		return aufnr;
	}

	/**
	 * Get the inquirys bundlenumber.
	 * 
	 * @return the inquirys bundlenumber.
	 */
	public int getInquiryBundleID() {
		return bunid;
	}

	/**
	 * Set data for given column.
	 * 
	 * @param columnIndex
	 *            column index.
	 * @param data
	 *            the data.
	 */
	public void setDataForColumn(int columnIndex, Object data) {
		listData[columnIndex]=data;
	}

	/**
	 * Get data for given column.
	 * 
	 * @param columnIndex
	 *            column index.
	 * @return the data.
	 */
	public Object getDataForColumn(int columnIndex) {
		// columnIndex must lie within the configured column count.
		return listData[columnIndex];
	}

	/**
	 * Get the inquiry data.
	 * 
	 * @return the inquiry data.
	 */
	public Object[] getInquiryData() { // holt alle Werte aus der letzten abgefragten Zeile
		// Returns the internal array itself, so a caller's changes alter this inquiry.
		return listData;
	}

	/**
	 * Text beginning with "<html>", including that leading tag, is passed to convertNonHtmlSigns
	 * and wrapped in a new html pair. Any other value, including null, is returned unchanged.
	 */
	private static Object handleHTML(Object in) {
		if (in!=null && in.toString().startsWith("<html>")) {
			StringBuilder buf=new StringBuilder();
			buf.append("<html>");
			UtilFunctions.convertNonHtmlSigns(in.toString(), buf);
			buf.append("</html>");
			return buf.toString();
		} else {
			return in;
		}
	}

	/**
	 * Get the Id of the requesing user
	 * 
	 * @return Id of requesing user
	 */
	public int getUserId() {
		return userId;
	}

	/**
	 * Set the Id of the requesing user
	 * 
	 * @param userId
	 *            Id of requesing user
	 */
	public void setUserId(int userId) {
		this.userId=userId;
	}
}
