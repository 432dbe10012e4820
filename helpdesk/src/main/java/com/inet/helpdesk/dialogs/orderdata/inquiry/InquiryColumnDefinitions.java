/*
 * Fixes the key numbers of the 22 inquiry-list columns and the slot indexes into each column
 * DataObject's object array, and builds the default column definitions.
 * getUserOrdersDefinitionColumns stores each entry at the index equal to its key, so config
 * numbers, keys and array positions coincide. Each entry carries a header label, usually a
 * result-set column name as its value string, and three slots: data type, a data cache reference
 * (NO_REFERENCE for none) and an index bit. InquiryTableDefinitions picks entries by position and
 * uses the reference slot to attach cached data, while Inquiry reads each row by the value string.
 */
package com.inet.helpdesk.dialogs.orderdata.inquiry;

import com.inet.helpdesk.db.DataObject;

import inet.HelpDeskClient;

/**
 * InquiryColumnDefinitions
 * 
 * Collection of global index numbers and default configuration for columns.
 */
public class InquiryColumnDefinitions {

	/**
	 * Inquirylist column definition: order number.
	 */
	public static final int INQUIRYLIST_ORDERNUMBER_COLUMN=0;

	/**
	 * Inquirylist column definition: with attachment icon.
	 */
	public static final int INQUIRYLIST_ATTACHMENT_COLUMN=1;

	/**
	 * Inquirylist column definition: inquiry subject.
	 */
	public static final int INQUIRYLIST_SUBJECT_COLUMN=2;

	/**
	 * Inquirylist column definition: inquiry status.
	 */
	public static final int INQUIRYLIST_STATUS_COLUMN=3;

	/**
	 * Inquirylist column definition: inquiry resource.
	 */
	public static final int INQUIRYLIST_RESOURCE_COLUMN=4;

	/**
	 * Inquirylist column definition: inquiry requestdate.
	 */
	public static final int INQUIRYLIST_DATE_COLUMN=5;

	/**
	 * Inquirylist column definition: inquiry category.
	 */
	public static final int INQUIRYLIST_CATEGORY_COLUMN=6;

	/**
	 * Inquirylist column definition: inquiry priority.
	 */
	public static final int INQUIRYLIST_PRIORITY_COLUMN=7;

	/**
	 * Inquirylist column definition: inquiry classification.
	 */
	public static final int INQUIRYLIST_CLASSIFICATION_COLUMN=8;

	/**
	 * Inquirylist column definition: inquiry ITIL.
	 */
	public static final int INQUIRYLIST_ITIL_COLUMN=9;

	/**
	 * Inquirylist column definition: inquiry deadline.
	 */
	public static final int INQUIRYLIST_DEADLINE_COLUMN=10;

	/**
	 * Inquirylist column definition: inquiry identifier.
	 */
	public static final int INQUIRYLIST_IDENTIFIER_COLUMN=11;

	/**
	 * Inquirylist column definition: inquiry processor.
	 */
	public static final int INQUIRYLIST_PROCESSOR_COLUMN=12;

	/**
	 * Inquirylist column definition: date of the last change.
	 */
	public static final int INQUIRYLIST_LASTCHANGED_COLUMN=13;

	/**
	 * Inquirylist column definition: free field 1.
	 */
	public static final int INQUIRYLIST_FREE1_COLUMN=14;

	/**
	 * Inquirylist column definition: free field 2.
	 */
	public static final int INQUIRYLIST_FREE2_COLUMN=15;

	/**
	 * Inquirylist column definition: free field 3.
	 */
	public static final int INQUIRYLIST_FREE3_COLUMN=16;

	/**
	 * Inquirylist column definition: free field 4.
	 */
	public static final int INQUIRYLIST_FREE4_COLUMN=17;

	/**
	 * Inquirylist column definition: free field 6.
	 */
	public static final int INQUIRYLIST_FREE6_COLUMN=18;

	/**
	 * Inquirylist column definition: free field 7.
	 */
	public static final int INQUIRYLIST_FREE7_COLUMN=19;

	/**
	 * Inquirylist column definition: working time of all members of the bundle.
	 */
	public static final int INQUIRYLIST_TIME_COLUMN=20;

	/**
	 * Inquirylist column definition: target working time.
	 */
	public static final int INQUIRYLIST_TARGETTIME_COLUMN=21;

	/**
	 * Inquirytablecolumn definition: Db data type.
	 */
	public static final int DATATYPE=0;
	
	/**
	 * Inquirytablecolumn definition: data table reference entry.
	 */
	public static final int DATA_REFERENCE=1;
	
	/**
	 * Inquirytablecolumn definition: user config index bit.
	 */
	public static final int INDEX_BIT=2;
	
	/**
	 * Inquirytablecolumn definition Db datafield control.
	 */
	public static final int DATA_COUNT=3;
	
	/**
	 * Undefinded index value.
	 */
	public static final Integer NO_INDEX=0;
	
	/**
	 * Undefinded reference value.
	 */
	public static final Integer NO_REFERENCE=-1;

	/**
	 * Build the table columns.
	 * 
	 * @param clientInstance
	 *            the client instance.
	 * @return the default columns.
	 */
	public static DataObject[] getUserOrdersDefinitionColumns(HelpDeskClient clientInstance) {
		// The size of 22 matches the keys 0..21; each slot below is filled at the index of its
		// constant, and its DataObject key equals that index.
		DataObject[] allColumns=new DataObject[22];
		// The label comes from a translation key, and "AufID" is the result-set column. Data type
		// 2 is used only by this column, which InquiryTableDefinitions also singles out by key for
		// its width cap and comparator.
		allColumns[INQUIRYLIST_ORDERNUMBER_COLUMN]=new DataObject(0, HelpDeskClient.getTranslation("Men13"), 3, null); // Nr.
		allColumns[INQUIRYLIST_ORDERNUMBER_COLUMN].setValueString("AufID");
		allColumns[INQUIRYLIST_ORDERNUMBER_COLUMN].getObjects()[DATATYPE]=2;
		allColumns[INQUIRYLIST_ORDERNUMBER_COLUMN].getObjects()[DATA_REFERENCE]=NO_REFERENCE;
		// NO_INDEX (0) means the column has no index bit.
		allColumns[INQUIRYLIST_ORDERNUMBER_COLUMN].getObjects()[INDEX_BIT]=NO_INDEX;

		// Inquiry fills this column from its attachment flag rather than from a column value,
		// using the ATTACHMENTS or NO_ATTACHMENTS image for key 1.
		allColumns[INQUIRYLIST_ATTACHMENT_COLUMN]=new DataObject(1, HelpDeskClient.getTranslation("Anlagen"), 3, null);
		allColumns[INQUIRYLIST_ATTACHMENT_COLUMN].setValueString("Anlagen");
		allColumns[INQUIRYLIST_ATTACHMENT_COLUMN].getObjects()[DATATYPE]=3;
		allColumns[INQUIRYLIST_ATTACHMENT_COLUMN].getObjects()[DATA_REFERENCE]=NO_REFERENCE;
		allColumns[INQUIRYLIST_ATTACHMENT_COLUMN].getObjects()[INDEX_BIT]=NO_INDEX;

		// Key 2 equals Inquiry's HTML_TEXT_POSSIBLE, so getBetreff returns this column's value
		// after handleHTML. InquiryTableDefinitions gives it an initial width of 300.
		allColumns[INQUIRYLIST_SUBJECT_COLUMN]=new DataObject(2, HelpDeskClient.getTranslation("DerBetreff"), 3, null); // Betreff
		allColumns[INQUIRYLIST_SUBJECT_COLUMN].setValueString("DerBetreff");
		allColumns[INQUIRYLIST_SUBJECT_COLUMN].getObjects()[DATATYPE]=0;
		allColumns[INQUIRYLIST_SUBJECT_COLUMN].getObjects()[DATA_REFERENCE]=NO_REFERENCE;
		allColumns[INQUIRYLIST_SUBJECT_COLUMN].getObjects()[INDEX_BIT]=NO_INDEX;

		// The label is the literal "Status" with no translation, and no value string is set.
		// Reference 0 is above NO_REFERENCE, so cached lookup data is attached to this column.
		allColumns[INQUIRYLIST_STATUS_COLUMN]=new DataObject(3, "Status", 3, null);
		allColumns[INQUIRYLIST_STATUS_COLUMN].getObjects()[DATATYPE]=0;
		allColumns[INQUIRYLIST_STATUS_COLUMN].getObjects()[DATA_REFERENCE]=0;
		allColumns[INQUIRYLIST_STATUS_COLUMN].getObjects()[INDEX_BIT]=NO_INDEX;

		// Reference 1 makes the resource value resolve through cached data, like status.
		allColumns[INQUIRYLIST_RESOURCE_COLUMN]=new DataObject(4, HelpDeskClient.getTranslation("ResID"), 3, null); // Ressource
		allColumns[INQUIRYLIST_RESOURCE_COLUMN].setValueString("ResID");
		allColumns[INQUIRYLIST_RESOURCE_COLUMN].getObjects()[DATATYPE]=0;
		allColumns[INQUIRYLIST_RESOURCE_COLUMN].getObjects()[DATA_REFERENCE]=1;
		allColumns[INQUIRYLIST_RESOURCE_COLUMN].getObjects()[INDEX_BIT]=NO_INDEX;

		// Data type 1 is shared by the date, deadline and last-changed columns.
		allColumns[INQUIRYLIST_DATE_COLUMN]=new DataObject(5, HelpDeskClient.getTranslation("Men12"), 3, null);
		allColumns[INQUIRYLIST_DATE_COLUMN].setValueString("AnfrageDatum");
		allColumns[INQUIRYLIST_DATE_COLUMN].getObjects()[DATATYPE]=1;
		allColumns[INQUIRYLIST_DATE_COLUMN].getObjects()[DATA_REFERENCE]=NO_REFERENCE;
		allColumns[INQUIRYLIST_DATE_COLUMN].getObjects()[INDEX_BIT]=NO_INDEX;

		// This category column reads "Betreff"; the subject column reads the different column
		// "DerBetreff".
		allColumns[INQUIRYLIST_CATEGORY_COLUMN]=new DataObject(6, HelpDeskClient.getTranslation("Betreff"), 3, null); // Betreff
		allColumns[INQUIRYLIST_CATEGORY_COLUMN].setValueString("Betreff");
		allColumns[INQUIRYLIST_CATEGORY_COLUMN].getObjects()[DATATYPE]=0;
		allColumns[INQUIRYLIST_CATEGORY_COLUMN].getObjects()[DATA_REFERENCE]=NO_REFERENCE;
		allColumns[INQUIRYLIST_CATEGORY_COLUMN].getObjects()[INDEX_BIT]=NO_INDEX;

		// The priority label comes from the client's display-name lookup, not from translation.
		// Reference 2 attaches cached data, and InquiryTableDefinitions sorts this column and
		// status by DataObject key.
		allColumns[INQUIRYLIST_PRIORITY_COLUMN]=new DataObject(7, clientInstance.getDisplayNameForColumn("xSetx14"), 3, null);
		allColumns[INQUIRYLIST_PRIORITY_COLUMN].setValueString("PriID");
		allColumns[INQUIRYLIST_PRIORITY_COLUMN].getObjects()[DATATYPE]=0;
		allColumns[INQUIRYLIST_PRIORITY_COLUMN].getObjects()[DATA_REFERENCE]=2;
		allColumns[INQUIRYLIST_PRIORITY_COLUMN].getObjects()[INDEX_BIT]=NO_INDEX;

		// Reference 3 attaches cached data for classification.
		allColumns[INQUIRYLIST_CLASSIFICATION_COLUMN]=new DataObject(8, clientInstance.getDisplayNameForColumn("xSetx25"), 3, null);
		allColumns[INQUIRYLIST_CLASSIFICATION_COLUMN].setValueString("KlaID");
		allColumns[INQUIRYLIST_CLASSIFICATION_COLUMN].getObjects()[DATATYPE]=0;
		allColumns[INQUIRYLIST_CLASSIFICATION_COLUMN].getObjects()[DATA_REFERENCE]=3;
		allColumns[INQUIRYLIST_CLASSIFICATION_COLUMN].getObjects()[INDEX_BIT]=NO_INDEX;

		// Reference 7 attaches cached data for this column.
		allColumns[INQUIRYLIST_ITIL_COLUMN]=new DataObject(9, clientInstance.getDisplayNameForColumn("xSetx29"), 3, null);
		allColumns[INQUIRYLIST_ITIL_COLUMN].setValueString("ItiID");
		allColumns[INQUIRYLIST_ITIL_COLUMN].getObjects()[DATATYPE]=0;
		allColumns[INQUIRYLIST_ITIL_COLUMN].getObjects()[DATA_REFERENCE]=7;
		allColumns[INQUIRYLIST_ITIL_COLUMN].getObjects()[INDEX_BIT]=NO_INDEX;

		allColumns[INQUIRYLIST_DEADLINE_COLUMN]=new DataObject(10, "Deadline", 3, null);
		allColumns[INQUIRYLIST_DEADLINE_COLUMN].setValueString("DeadlineZeit");
		allColumns[INQUIRYLIST_DEADLINE_COLUMN].getObjects()[DATATYPE]=1;
		allColumns[INQUIRYLIST_DEADLINE_COLUMN].getObjects()[DATA_REFERENCE]=NO_REFERENCE;
		allColumns[INQUIRYLIST_DEADLINE_COLUMN].getObjects()[INDEX_BIT]=NO_INDEX;

		// Index bit 1024 is the same value the optional memo column gets in
		// InquiryTableDefinitions.
		allColumns[INQUIRYLIST_IDENTIFIER_COLUMN]=new DataObject(11, clientInstance.getDisplayNameForColumn("xSetx13"), 3, null);
		allColumns[INQUIRYLIST_IDENTIFIER_COLUMN].setValueString("spezFeld");
		allColumns[INQUIRYLIST_IDENTIFIER_COLUMN].getObjects()[DATATYPE]=0;
		allColumns[INQUIRYLIST_IDENTIFIER_COLUMN].getObjects()[DATA_REFERENCE]=NO_REFERENCE;
		allColumns[INQUIRYLIST_IDENTIFIER_COLUMN].getObjects()[INDEX_BIT]=1024;

		// A plain text column with no lookup reference and no index bit.
		allColumns[INQUIRYLIST_PROCESSOR_COLUMN]=new DataObject(12, HelpDeskClient.getTranslation("Men7"), 3, null);
		allColumns[INQUIRYLIST_PROCESSOR_COLUMN].setValueString("Bearbeiter");
		allColumns[INQUIRYLIST_PROCESSOR_COLUMN].getObjects()[DATATYPE]=0;
		allColumns[INQUIRYLIST_PROCESSOR_COLUMN].getObjects()[DATA_REFERENCE]=NO_REFERENCE;
		allColumns[INQUIRYLIST_PROCESSOR_COLUMN].getObjects()[INDEX_BIT]=NO_INDEX;

		// Reads the same result-set column that Inquiry stores as lastChanged.
		allColumns[INQUIRYLIST_LASTCHANGED_COLUMN]=new DataObject(13, HelpDeskClient.getTranslation("Men8"), 3, null);
		allColumns[INQUIRYLIST_LASTCHANGED_COLUMN].setValueString("BearbeitungsDatum");
		allColumns[INQUIRYLIST_LASTCHANGED_COLUMN].getObjects()[DATATYPE]=1;
		allColumns[INQUIRYLIST_LASTCHANGED_COLUMN].getObjects()[DATA_REFERENCE]=NO_REFERENCE;
		allColumns[INQUIRYLIST_LASTCHANGED_COLUMN].getObjects()[INDEX_BIT]=NO_INDEX;

		// The free fields get index bits 8, 16, 32, 64, 256 and 512, each a distinct power of two,
		// so any set of them fits into one int without overlap.
		allColumns[INQUIRYLIST_FREE1_COLUMN]=new DataObject(14, clientInstance.getDisplayNameForColumn("xSetx17"), 3, null);
		allColumns[INQUIRYLIST_FREE1_COLUMN].setValueString("BunFeld1");
		allColumns[INQUIRYLIST_FREE1_COLUMN].getObjects()[DATATYPE]=0;
		allColumns[INQUIRYLIST_FREE1_COLUMN].getObjects()[DATA_REFERENCE]=NO_REFERENCE;
		// Changing one of these values can make it collide with another column's bit.
		allColumns[INQUIRYLIST_FREE1_COLUMN].getObjects()[INDEX_BIT]=8;

		allColumns[INQUIRYLIST_FREE2_COLUMN]=new DataObject(15, clientInstance.getDisplayNameForColumn("xSetx18"), 3, null);
		allColumns[INQUIRYLIST_FREE2_COLUMN].setValueString("BunFeld2");
		allColumns[INQUIRYLIST_FREE2_COLUMN].getObjects()[DATATYPE]=0;
		allColumns[INQUIRYLIST_FREE2_COLUMN].getObjects()[DATA_REFERENCE]=NO_REFERENCE;
		allColumns[INQUIRYLIST_FREE2_COLUMN].getObjects()[INDEX_BIT]=16;

		allColumns[INQUIRYLIST_FREE3_COLUMN]=new DataObject(16, clientInstance.getDisplayNameForColumn("xSetx19"), 3, null);
		allColumns[INQUIRYLIST_FREE3_COLUMN].setValueString("BunFeld3");
		allColumns[INQUIRYLIST_FREE3_COLUMN].getObjects()[DATATYPE]=0;
		allColumns[INQUIRYLIST_FREE3_COLUMN].getObjects()[DATA_REFERENCE]=NO_REFERENCE;
		allColumns[INQUIRYLIST_FREE3_COLUMN].getObjects()[INDEX_BIT]=32;

		allColumns[INQUIRYLIST_FREE4_COLUMN]=new DataObject(17, clientInstance.getDisplayNameForColumn("xSetx20"), 3, null);
		allColumns[INQUIRYLIST_FREE4_COLUMN].setValueString("BunFeld4");
		allColumns[INQUIRYLIST_FREE4_COLUMN].getObjects()[DATATYPE]=0;
		allColumns[INQUIRYLIST_FREE4_COLUMN].getObjects()[DATA_REFERENCE]=NO_REFERENCE;
		allColumns[INQUIRYLIST_FREE4_COLUMN].getObjects()[INDEX_BIT]=64;

		// Key 18 reads "BunFeld6"; "BunFeld5" is not in this array, and InquiryTableDefinitions
		// adds it as the optional memo column with key 99.
		allColumns[INQUIRYLIST_FREE6_COLUMN]=new DataObject(18, clientInstance.getDisplayNameForColumn("xSetx26"), 3, null);
		allColumns[INQUIRYLIST_FREE6_COLUMN].setValueString("BunFeld6");
		allColumns[INQUIRYLIST_FREE6_COLUMN].getObjects()[DATATYPE]=0;
		allColumns[INQUIRYLIST_FREE6_COLUMN].getObjects()[DATA_REFERENCE]=NO_REFERENCE;
		allColumns[INQUIRYLIST_FREE6_COLUMN].getObjects()[INDEX_BIT]=256;

		allColumns[INQUIRYLIST_FREE7_COLUMN]=new DataObject(19, clientInstance.getDisplayNameForColumn("xSetx27"), 3, null);
		allColumns[INQUIRYLIST_FREE7_COLUMN].setValueString("BunFeld7");
		allColumns[INQUIRYLIST_FREE7_COLUMN].getObjects()[DATATYPE]=0;
		allColumns[INQUIRYLIST_FREE7_COLUMN].getObjects()[DATA_REFERENCE]=NO_REFERENCE;
		allColumns[INQUIRYLIST_FREE7_COLUMN].getObjects()[INDEX_BIT]=512;

		// Data type 5 is shared by the working-time and target-time columns.
		allColumns[INQUIRYLIST_TIME_COLUMN]=new DataObject(20, HelpDeskClient.getTranslation("Zeiten"), 3, null);
		allColumns[INQUIRYLIST_TIME_COLUMN].setValueString("SummeZeit");
		allColumns[INQUIRYLIST_TIME_COLUMN].getObjects()[DATATYPE]=5;
		allColumns[INQUIRYLIST_TIME_COLUMN].getObjects()[DATA_REFERENCE]=NO_REFERENCE;
		allColumns[INQUIRYLIST_TIME_COLUMN].getObjects()[INDEX_BIT]=NO_INDEX;

		// The last key, 21, fills the final slot, so no entry of the array stays null.
		allColumns[INQUIRYLIST_TARGETTIME_COLUMN]=new DataObject(21, clientInstance.getDisplayNameForColumn("xSetx51"), 3, null);
		allColumns[INQUIRYLIST_TARGETTIME_COLUMN].setValueString("SollZeit");
		allColumns[INQUIRYLIST_TARGETTIME_COLUMN].getObjects()[DATATYPE]=5;
		allColumns[INQUIRYLIST_TARGETTIME_COLUMN].getObjects()[DATA_REFERENCE]=NO_REFERENCE;
		allColumns[INQUIRYLIST_TARGETTIME_COLUMN].getObjects()[INDEX_BIT]=NO_INDEX;

		// Each call builds a new array and new DataObjects, so changes a caller makes to one
		// result never reach the next call's result.
		return allColumns;
	}
}
