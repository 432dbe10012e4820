/*
 * Builds the license data tab on top of FieldContainer. The column set and the starting offset
 * depend on whether the parent dialog is a DefinitionLizenzen. In that dialog the device-license
 * column is left out and the fields are initialised starting at offset 1. In every other parent,
 * an updateable tab gives its first field state 16.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.dialogs.DefinitionLizenzen;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

public class LicenseDataTab extends FieldContainer
{

  private static final long serialVersionUID = 1L;

  /**
   * Lizenzdaten
   */
  private static final String[][] DB_LICDATACOLUMNNAMES = new String[][]{ HelpDeskDialog.TBLGER_LIZ,
                                                                          HelpDeskDialog.TBLLIZENZEN_BEZ,
                                                                          HelpDeskDialog.TBLLIZENZEN_ERWERBSDAT,
                                                                          HelpDeskDialog.TBLLIZENZEN_PRODUKT,
                                                                          HelpDeskDialog.TBLLIZENZEN_CLIENTANZ,
                                                                          HelpDeskDialog.TBLLIZENZEN_SERVERANZ,
                                                                          HelpDeskDialog.TBLLIZENZEN_BEMERKG};

  /**
   * The same license columns without the leading TBLGER_LIZ entry, used inside DefinitionLizenzen.
   */
  private static final String[][] DB_LIC_DEFINITION_COLUMNNAMES = new String[][]{
                                                                                  HelpDeskDialog.TBLLIZENZEN_BEZ,
                                                                                  HelpDeskDialog.TBLLIZENZEN_ERWERBSDAT,
                                                                                  HelpDeskDialog.TBLLIZENZEN_PRODUKT,
                                                                                  HelpDeskDialog.TBLLIZENZEN_CLIENTANZ,
                                                                                  HelpDeskDialog.TBLLIZENZEN_SERVERANZ,
                                                                                  HelpDeskDialog.TBLLIZENZEN_BEMERKG};

  public LicenseDataTab( HelpDeskClient instance,
                         HelpDeskDialog parentDlg, boolean updateable )
  {
    super( parentDlg );

    String[][] cols = ( parentDlg instanceof DefinitionLizenzen ) ? DB_LIC_DEFINITION_COLUMNNAMES
                                                                  : DB_LICDATACOLUMNNAMES;
    // Field options are created for exactly as many columns as the chosen set holds.
    setStates( HelpDeskDialog.getOptions( cols.length, updateable ), null, 0 );

    if( updateable && !( parentDlg instanceof DefinitionLizenzen ) )
    {
      // The state must be set after setStates, which fills fieldState, and before initDataFields
      // builds the fields from it.
      fieldState[0] = 16;
    }
    // The offset passed here is 1 in a definition dialog and 0 otherwise, matching the shorter
    // column set.
    initDataFields( instance, cols, ( parentDlg instanceof DefinitionLizenzen ) ? 1 : 0 );

    setBorder( UtilFunctions.DIALOG_CENTER_BORDER );
  }

}
