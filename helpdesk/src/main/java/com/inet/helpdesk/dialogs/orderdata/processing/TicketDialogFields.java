/*
 * Builds the field panel of the ticket processing dialog and tells whether a column name belongs
 * to that dialog's fields. initFieldPanel puts the standard ticket fields in a fixed order, then
 * an optional extra free field, then the given fields, and appends the subject field last. It sets
 * each field's visibility from a per-user option string with one character per position. It also
 * passes a state per position to the FieldContainer.
 */
package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;

import inet.HelpDeskClient;

import java.util.ArrayList;
import java.util.List;

public class TicketDialogFields {
    /**
     * Read only by existsField, which compares the column names (second entries) of these pairs.
     */
    private static final String[][] MODEL_DATA_FIELDS = new String[][]{
            HelpDeskDialog.TBLAUF_USER,
            HelpDeskDialog.TBLAUF_AUFTRAG,
            HelpDeskDialog.TBLAUF_SUBJ,
            HelpDeskDialog.TBLAUF_WORKFLOW,
            { "tblAuftraege", "ishtml" },
            { "tblAuftraege", "BunID" },
            { "tblAuftraege", "Master" },
            { "tblAuftraege", "NGvisible" },
            { "tblAuftraege", "AnfReaID" },
            { "tblAuftraege", "SummeZeit" },
            { "tblBuendel", "ItiCount" },
            { "tblBuendel", "DeadLine" },
            { "tblBuendel", "Bearbeiter" },
            { "tblBuendel", "AnfrageDatum" },
            { "tblBuendel", "BearbeitungsDatum" },
            { "tblBuendel", "WiedervorlageDatum" },
            { "tblBuendel", "subAuftraege" },
            { "tblBuendel", "Anmerkung" },
            { "tblBuendel", "Anlagen" }
    };
    /**
     * Order matters: index i uses tmpstates[i] in initFieldPanel, and DEADLINEFIELD must point at
     * TBLAUF_DEADL.
     */
    private static final String[][] STANDARD_DB_FIELDS = new String[][]{
            HelpDeskDialog.TBLAUF_RES,
            HelpDeskDialog.TBLAUF_AUFNR,
            HelpDeskDialog.TBLAUF_PRIO,
            HelpDeskDialog.TBLAUF_USER,
            HelpDeskDialog.TBLAUF_KATEG,
            HelpDeskDialog.TBLBUN_STATUS,
            HelpDeskDialog.TBLAUF_DEADL,
            HelpDeskDialog.TBLAUF_SPEZ,
            HelpDeskDialog.TBLAUF_KLA,
            HelpDeskDialog.TBLBUN_BUN1,
            HelpDeskDialog.TBLBUN_BUN2,
            HelpDeskDialog.TBLBUN_BUN3,
            HelpDeskDialog.TBLBUN_BUN4,
            HelpDeskDialog.TBLAUF_ITI,
            HelpDeskDialog.TBLBUN_ZEIT
    };

    // user option key for the field visibility
    public static final String PROCESSING_FIELD_CONFIG = "EBViewOption";

    // visibility of the fields, one char per field: '1' = visible
    protected static final String DEFAULT_FIELD_CONFIG = "1111101100000101";

    /**
     * Index of TBLAUF_DEADL in STANDARD_DB_FIELDS and in tmpstates.
     */
    private static final int DEADLINEFIELD = 6;

    public static FieldContainer initFieldPanel( HelpDeskClient instance, Auftragsbearbeitung m_parentDlg, ArrayList<DbFieldValues> vals )
    {
        // field setup in DB-Fields order
        int[] tmpstates = new int[] {
                0,  // RESOURCE
                16, // NUMBER
                0,  // PRIORITY
                0,  // OWNER
                0,  // CATEGORY
                16, // STATUS
                0,  // DEADLINE
                0,  // SPECIFICATION
                4,  // CLASSIFICATION
                4, 4, 4, 4, // FREE FIELDS 1-4
                4,  // ITIL
                0,  // TIME
                4,
                0 };

        List<DbFieldValues> infoNames = new ArrayList<>( vals );

        // With client option 1024 set, the deadline field is created with state 16 instead of 0.
        if( instance.isOptionSet( 1024 ) )
            tmpstates[DEADLINEFIELD] = 16;
        // add the standard fields in front of the given fields
        for( int i=0; i<STANDARD_DB_FIELDS.length; i++ )
            infoNames.add( i, DbFieldValuesFactory.createDbFieldValues( tmpstates[i], STANDARD_DB_FIELDS[i], instance, null, m_parentDlg ) );

        // The fifth free field is added only when the named addon is not in use and the BunFeld5
        // property exists, directly after the standard fields.
        if (!instance.isAddonInUse("addons.WeitereFelder") && instance.getInstanceProperty("BunFeld5") != null)
            infoNames.add( STANDARD_DB_FIELDS.length, DbFieldValuesFactory.createDbFieldValues( 0, HelpDeskDialog.TBLBUN_BUN5, instance, null, m_parentDlg ) );

        // always at the end!!!!!
        infoNames.add( DbFieldValuesFactory.createDbFieldValues( 0, HelpDeskDialog.TBLAUF_SUBJ, instance, null, m_parentDlg ) );

        String vals1 = instance.getUserOption( PROCESSING_FIELD_CONFIG, DEFAULT_FIELD_CONFIG );

        int[] states1 = new int[infoNames.size()];
        for (int i = 0; i < infoNames.size(); i++)
        {
            final DbFieldValues field = infoNames.get(i);
            field.initialposition = i;
            boolean visible = true;
            // The last field, the subject, and positions beyond the option string are always
            // visible. With the default string, position 5 (status) is hidden.
            if( i < infoNames.size() - 1 && i < vals1.length() && vals1.charAt(i)!='1' )
                visible = false;
            field.setVisible(visible);
            // Positions past tmpstates get state 0.
            states1[i] = i<tmpstates.length ? tmpstates[i]:0;
        }
        FieldContainer autragsDaten = new FieldContainer(m_parentDlg);
        autragsDaten.setStates( states1, PROCESSING_FIELD_CONFIG, 0 );
        autragsDaten.setFields( infoNames.toArray( new DbFieldValues[infoNames.size()] ), 0 );
        return autragsDaten;
    }

    /**
     * The match ignores the table name and letter case; TBLAUF_USER appears in both arrays, which
     * makes no difference.
     */
    public static boolean existsField(String columnName) {
        for (int i = 0; i < STANDARD_DB_FIELDS.length; i++)
        {
            if (STANDARD_DB_FIELDS[i][1].equalsIgnoreCase( columnName )) {
                return true;
            }
        }
        for (int i = 0; i < MODEL_DATA_FIELDS.length; i++)
        {
            if (MODEL_DATA_FIELDS[i][1].equalsIgnoreCase( columnName )) {
                return true;
            }
        }
        return false;
    }

}
