package com.inet.helpdesk.dialogs.orderdata.dispatch;

import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.dialogs.Dispatch;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;

import inet.HelpDeskClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates all fields of the dispatch dialog.
 */
public class DispatchDialogFields
{

    /**
     * User options field used as flag to indicate which fields should be shown
     */
    public static final String DISPATCHER_FIELD_CONFIG = "AuthView";

    /**
     * Default flag to indicate which fields should be shown
     */
    protected static final String DEFAULT_FIELD_CONFIG = "111111010000100";

    /**
     * Order matters: index i pairs with DEFAULT_OPTIONS[i] and with character i of the field
     * config string.
     */
    private static final String[][] STANDARD_DB_FIELDS = { HelpDeskDialog.TBLAUF_RES, HelpDeskDialog.TBLAUF_AUFNR,
            HelpDeskDialog.TBLAUF_PRIO, HelpDeskDialog.TBLAUF_USER, HelpDeskDialog.TBLAUF_KATEG,
            HelpDeskDialog.TBLAUF_DEADL, HelpDeskDialog.TBLAUF_KLA, HelpDeskDialog.TBLAUF_SPEZ,
            HelpDeskDialog.TBLBUN_BUN1, HelpDeskDialog.TBLBUN_BUN2, HelpDeskDialog.TBLBUN_BUN3,
            HelpDeskDialog.TBLBUN_BUN4, HelpDeskDialog.TBLAUF_ITI, HelpDeskDialog.AUTOMAIL, HelpDeskDialog.TBLBUN_ZEIT };

    /**
     * Read in parallel with STANDARD_DB_FIELDS, so only the first 15 entries are used.
     */
    private static final int[] DEFAULT_OPTIONS = { 0, 16, 0, 0, 0, 4, 0, 0, 0, 4, 4, 4, 4, 0, 4, 4 };

    /**
     * Creates all fields and initializes the field panel.
     *
     * @param client
     *            the helpdeskclient
     * @param parentDlg
     *            the parent dialog
     * @param pluginFields
     *            plugin fields
     * @return the field panel.
     */
    public static FieldContainer initFieldPanel( HelpDeskClient client, Dispatch parentDlg,
            ArrayList<DbFieldValues> pluginFields )
    {
        // A copy is made so inserting the standard fields leaves the caller's list untouched.
        List<DbFieldValues> fields = new ArrayList<DbFieldValues>( pluginFields );

        // BUN5 is added only when the addon is not in use and the instance property is set.
        boolean specialSettings = !client.isAddonInUse( "addons.WeitereFelder" )
                && client.getInstanceProperty( "BunFeld5" ) != null;

        // Inserting at index i puts the standard fields in front of the plugin fields and keeps
        // the plugin fields in their order.
        for( int i = 0; i < DispatchDialogFields.STANDARD_DB_FIELDS.length; i++ )
        {
            fields.add( i, DbFieldValuesFactory.createDbFieldValues( DEFAULT_OPTIONS[i],
                    STANDARD_DB_FIELDS[i], client, null, parentDlg ) );
        }

        if( specialSettings )
        {
            // Goes directly after the standard fields and before the plugin fields.
            fields.add( DispatchDialogFields.STANDARD_DB_FIELDS.length, DbFieldValuesFactory.createDbFieldValues(
                    0, HelpDeskDialog.TBLBUN_BUN5, client, null, parentDlg ) );
        }

        // the subject field is always added last
        fields.add( DbFieldValuesFactory.createDbFieldValues( 0, HelpDeskDialog.TBLAUF_SUBJ, client,
                null, parentDlg ) );

        // the config has to match to the fields
        String vals = client.getUserOption( DispatchDialogFields.DISPATCHER_FIELD_CONFIG,
                DispatchDialogFields.DEFAULT_FIELD_CONFIG );

        // A new int array starts at zero; setStates gets one entry per field.
        final int[] options = new int[fields.size()];

        for( int i = 0; i < fields.size(); i++ )
        {
            // All fields but the first and the last are managed by the userOption config
            DbFieldValues field = fields.get( i );
            // Records the field's position in the final list, so the subject field's index depends
            // on the plugin count.
            field.initialposition = i;
            boolean visible = true;
            // The first and last fields are always visible. Characters past the end of the config
            // leave a field visible, and any character other than '1' hides it. With the default
            // "111111010000100", indexes 6, 8-11, 13 and 14 are hidden and index 15 is shown.
            if( ( i < fields.size() - 1 ) && ( i > 0 ) && ( i < vals.length() ) && ( vals.charAt( i ) != '1' ) )
            {
                visible = false;
            }
            field.setVisible( visible );
            options[i] = i < options.length ? options[i] : 0;
        }

        FieldContainer autragsDaten = new FieldContainer( parentDlg );
        autragsDaten.setStates( options, DispatchDialogFields.DISPATCHER_FIELD_CONFIG, 0 );
        autragsDaten.setFields( fields.toArray( new DbFieldValues[fields.size()] ), 0 );
        return autragsDaten;
    }
}
