/*
 * Builds the fixed set of 22 column definitions for the user's ticket overview, one DataObject per
 * column, with array index, DataObject key and matching INQUIRYLIST_ constant all equal. Each
 * definition carries a heading (a translation or a configurable display name from the client), a
 * value string naming the source field, and three metadata slots addressed by DATATYPE,
 * DATA_REFERENCE and INDEX_BIT. A new array and new DataObjects are built on every call.
 */
package com.inet.helpdesk.dialogs.orderdata.inquiry;

import com.inet.helpdesk.db.DataObject;

import inet.HelpDeskClient;

@SuppressWarnings("javadoc")
public class InquiryColumnDefinitions {

    /**
     * Positions in the array built below; the entries there use literal indexes and keys, so these
     * constants and those literals must be kept in step.
     */
    public static final int INQUIRYLIST_ORDERNUMBER_COLUMN = 0;

    public static final int INQUIRYLIST_ATTACHMENT_COLUMN = 1;

    public static final int INQUIRYLIST_SUBJECT_COLUMN = 2;

    public static final int INQUIRYLIST_STATUS_COLUMN = 3;

    public static final int INQUIRYLIST_RESOURCE_COLUMN = 4;

    public static final int INQUIRYLIST_DATE_COLUMN = 5;

    public static final int INQUIRYLIST_CATEGORY_COLUMN = 6;

    public static final int INQUIRYLIST_PRIORITY_COLUMN = 7;

    public static final int INQUIRYLIST_CLASSIFICATION_COLUMN = 8;

    public static final int INQUIRYLIST_ITIL_COLUMN = 9;

    public static final int INQUIRYLIST_DEADLINE_COLUMN = 10;

    public static final int INQUIRYLIST_IDENTIFIER_COLUMN = 11;

    public static final int INQUIRYLIST_PROCESSOR_COLUMN = 12;

    public static final int INQUIRYLIST_LASTCHANGED_COLUMN = 13;

    public static final int INQUIRYLIST_FREE1_COLUMN = 14;

    public static final int INQUIRYLIST_FREE2_COLUMN = 15;

    public static final int INQUIRYLIST_FREE3_COLUMN = 16;

    public static final int INQUIRYLIST_FREE4_COLUMN = 17;

    /**
     * There is no FREE5 constant, so FREE6 follows FREE4 directly at 18.
     */
    public static final int INQUIRYLIST_FREE6_COLUMN = 18;

    public static final int INQUIRYLIST_FREE7_COLUMN = 19;

    public static final int INQUIRYLIST_TIME_COLUMN = 20;

    public static final int INQUIRYLIST_TARGETTIME_COLUMN = 21;

    /**
     * Slot positions in each definition's getObjects() array; DATA_COUNT equals the number of
     * slots used, the same 3 passed to every DataObject constructor below.
     */
    public static final int DATATYPE = 0;

    public static final int DATA_REFERENCE = 1;

    public static final int INDEX_BIT = 2;

    public static final int DATA_COUNT = 3;

    /**
     * Slot value for columns with no index bit.
     */
    public static final Integer NO_INDEX = Integer.valueOf(0);

    /**
     * Slot value for columns that reference no other data; -1 keeps it apart from the reference 0
     * used by the status column.
     */
    public static final Integer NO_REFERENCE = Integer.valueOf(-1);

    /**
     * Returns the data objects for the column definitions in the user's ticket overview.
     * 
     * @return the DataObject
     */
    public static DataObject[] getUserOrdersDefinitionColumns( HelpDeskClient clientInstance ) {
        // Size 22 covers indexes 0 to 21, ORDERNUMBER to TARGETTIME; every slot is filled below,
        // none is left null.
        final DataObject[] allColumns = new DataObject[22];
        // get all columns which will be part of the order column header
        allColumns[0] = new DataObject(0, HelpDeskClient.getTranslation("Men13"), 3, null);
        // The value string names the source field, here AufID for the order number column.
        allColumns[0].setValueString("AufID");
        // Slot 0 (DATATYPE) is 2 only for this column; slots 1 and 2 take the no-reference and
        // no-index defaults.
        allColumns[0].getObjects()[0] = Integer.valueOf(2);
        allColumns[0].getObjects()[1] = NO_REFERENCE;
        allColumns[0].getObjects()[2] = NO_INDEX;
        allColumns[1] = new DataObject(1, HelpDeskClient.getTranslation("Anlagen"), 3, null);
        allColumns[1].setValueString("Anlagen");
        // Datatype 3 appears only on the attachment column.
        allColumns[1].getObjects()[0] = Integer.valueOf(3);
        allColumns[1].getObjects()[1] = NO_REFERENCE;
        allColumns[1].getObjects()[2] = NO_INDEX;
        allColumns[2] = new DataObject(2, HelpDeskClient.getTranslation("DerBetreff"), 3, null);
        allColumns[2].setValueString("DerBetreff");
        allColumns[2].getObjects()[0] = Integer.valueOf(0);
        allColumns[2].getObjects()[1] = NO_REFERENCE;
        allColumns[2].getObjects()[2] = NO_INDEX;
        // Add a separate column for status flag
        allColumns[3] = new DataObject(3, "Status", 3, null);
        allColumns[3].getObjects()[0] = Integer.valueOf(0);
        // Status, resource, priority, classification, category and ITIL set a DATA_REFERENCE
        // between 0 and 7 instead of NO_REFERENCE, each a different number.
        allColumns[3].getObjects()[1] = Integer.valueOf(0);
        allColumns[3].getObjects()[2] = NO_INDEX;
        allColumns[4] = new DataObject(4, HelpDeskClient.getTranslation("ResID"), 3, null);
        allColumns[4].setValueString("ResID");
        allColumns[4].getObjects()[0] = Integer.valueOf(0);
        allColumns[4].getObjects()[1] = Integer.valueOf(1);
        allColumns[4].getObjects()[2] = NO_INDEX;
        allColumns[5] = new DataObject(5, HelpDeskClient.getTranslation("Men12"), 3, null);
        allColumns[5].setValueString("AnfrageDatum");
        // Datatype 1 is shared by the DATE, DEADLINE and LASTCHANGED columns.
        allColumns[5].getObjects()[0] = Integer.valueOf(1);
        allColumns[5].getObjects()[1] = NO_REFERENCE;
        allColumns[5].getObjects()[2] = NO_INDEX;
        allColumns[6] = new DataObject(6, HelpDeskClient.getTranslation("BetID"), 3, null);
        allColumns[6].setValueString("BetID");
        allColumns[6].getObjects()[0] = Integer.valueOf(0);
        // Category takes reference 4 although it sits before priority (2) and classification (3),
        // so reference numbers do not follow column positions.
        allColumns[6].getObjects()[1] = Integer.valueOf(4);
        allColumns[6].getObjects()[2] = NO_INDEX;
        // Configurable columns take their heading from clientInstance.getDisplayNameForColumn
        // instead of a static translation, so the heading depends on the client instance passed
        // in.
        allColumns[7] = new DataObject(7, clientInstance.getDisplayNameForColumn("xSetx14"), 3, null);
        allColumns[7].setValueString("PriID");
        allColumns[7].getObjects()[0] = Integer.valueOf(0);
        allColumns[7].getObjects()[1] = Integer.valueOf(2);
        allColumns[7].getObjects()[2] = NO_INDEX;
        allColumns[8] = new DataObject(8, clientInstance.getDisplayNameForColumn("xSetx25"), 3, null);
        allColumns[8].setValueString("KlaID");
        allColumns[8].getObjects()[0] = Integer.valueOf(0);
        allColumns[8].getObjects()[1] = Integer.valueOf(3);
        allColumns[8].getObjects()[2] = NO_INDEX;
        allColumns[9] = new DataObject(9, clientInstance.getDisplayNameForColumn("xSetx29"), 3, null);
        allColumns[9].setValueString("ItiID");
        allColumns[9].getObjects()[0] = Integer.valueOf(0);
        allColumns[9].getObjects()[1] = Integer.valueOf(7);
        allColumns[9].getObjects()[2] = NO_INDEX;
        // The heading is the literal text Deadline, not a translation.
        allColumns[10] = new DataObject(10, "Deadline", 3, null);
        allColumns[10].setValueString("DeadlineZeit");
        allColumns[10].getObjects()[0] = Integer.valueOf(1);
        allColumns[10].getObjects()[1] = NO_REFERENCE;
        allColumns[10].getObjects()[2] = NO_INDEX;
        allColumns[11] = new DataObject(11, clientInstance.getDisplayNameForColumn("xSetx13"), 3, null);
        allColumns[11].setValueString("spezFeld");
        allColumns[11].getObjects()[0] = Integer.valueOf(0);
        allColumns[11].getObjects()[1] = NO_REFERENCE;
        // Identifier and free field columns are the only ones with an INDEX_BIT; the bits are
        // distinct powers of two (8, 16, 32, 64, 256, 512, 1024), so they can share one mask and
        // be tested separately.
        allColumns[11].getObjects()[2] = Integer.valueOf(1024);
        allColumns[12] = new DataObject(12, HelpDeskClient.getTranslation("Men7"), 3, null);
        allColumns[12].setValueString("Bearbeiter");
        allColumns[12].getObjects()[0] = Integer.valueOf(0);
        allColumns[12].getObjects()[1] = NO_REFERENCE;
        allColumns[12].getObjects()[2] = NO_INDEX;
        allColumns[13] = new DataObject(13, HelpDeskClient.getTranslation("Men8"), 3, null);
        allColumns[13].setValueString("BearbeitungsDatum");
        allColumns[13].getObjects()[0] = Integer.valueOf(1);
        allColumns[13].getObjects()[1] = NO_REFERENCE;
        allColumns[13].getObjects()[2] = NO_INDEX;
        allColumns[14] = new DataObject(14, clientInstance.getDisplayNameForColumn("xSetx17"), 3, null);
        allColumns[14].setValueString("BunFeld1");
        allColumns[14].getObjects()[0] = Integer.valueOf(0);
        allColumns[14].getObjects()[1] = NO_REFERENCE;
        // BunFeld1 to BunFeld4 take bits 8 to 64 in doubling steps; bit 128 and BunFeld5 have no
        // column here.
        allColumns[14].getObjects()[2] = Integer.valueOf(8);
        allColumns[15] = new DataObject(15, clientInstance.getDisplayNameForColumn("xSetx18"), 3, null);
        allColumns[15].setValueString("BunFeld2");
        allColumns[15].getObjects()[0] = Integer.valueOf(0);
        allColumns[15].getObjects()[1] = NO_REFERENCE;
        allColumns[15].getObjects()[2] = Integer.valueOf(16);
        allColumns[16] = new DataObject(16, clientInstance.getDisplayNameForColumn("xSetx19"), 3, null);
        allColumns[16].setValueString("BunFeld3");
        allColumns[16].getObjects()[0] = Integer.valueOf(0);
        allColumns[16].getObjects()[1] = NO_REFERENCE;
        allColumns[16].getObjects()[2] = Integer.valueOf(32);
        allColumns[17] = new DataObject(17, clientInstance.getDisplayNameForColumn("xSetx20"), 3, null);
        allColumns[17].setValueString("BunFeld4");
        allColumns[17].getObjects()[0] = Integer.valueOf(0);
        allColumns[17].getObjects()[1] = NO_REFERENCE;
        allColumns[17].getObjects()[2] = Integer.valueOf(64);
        allColumns[18] = new DataObject(18, clientInstance.getDisplayNameForColumn("xSetx26"), 3, null);
        allColumns[18].setValueString("BunFeld6");
        allColumns[18].getObjects()[0] = Integer.valueOf(0);
        allColumns[18].getObjects()[1] = NO_REFERENCE;
        allColumns[18].getObjects()[2] = Integer.valueOf(256);
        allColumns[19] = new DataObject(19, clientInstance.getDisplayNameForColumn("xSetx27"), 3, null);
        allColumns[19].setValueString("BunFeld7");
        allColumns[19].getObjects()[0] = Integer.valueOf(0);
        allColumns[19].getObjects()[1] = NO_REFERENCE;
        allColumns[19].getObjects()[2] = Integer.valueOf(512);
        allColumns[20] = new DataObject(20, HelpDeskClient.getTranslation("Zeiten"), 3, null);
        allColumns[20].setValueString("SummeZeit");
        // Datatype 5 is shared only by the total time and target time columns.
        allColumns[20].getObjects()[0] = Integer.valueOf(5);
        allColumns[20].getObjects()[1] = NO_REFERENCE;
        allColumns[20].getObjects()[2] = NO_INDEX;
        allColumns[21] = new DataObject(21, clientInstance.getDisplayNameForColumn("xSetx51"), 3, null);
        allColumns[21].setValueString("SollZeit");
        allColumns[21].getObjects()[0] = Integer.valueOf(5);
        allColumns[21].getObjects()[1] = NO_REFERENCE;
        allColumns[21].getObjects()[2] = NO_INDEX;
        // The caller gets a freshly built array; nothing is cached between calls.
        return allColumns;
    }
}
