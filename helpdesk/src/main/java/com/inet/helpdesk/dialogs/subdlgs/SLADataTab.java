package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.db.DbFieldDropDownBox;
import com.inet.helpdesk.dialogs.DefinitionSLA;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

/**
 * Contains all the components of a Tab to show and edit SLA - Data of a SLA-Object.
 */
public class SLADataTab extends FieldContainer
{
  /**
   * Class Version
   */
  private static final long serialVersionUID = 1L;
  /**
   * The db-columnnames, which could be filled with data of a ddbObj.
   */
  private static final String[][] DB_SLADATACOLUMNNAMES = { HelpDeskDialog.TBLGER_SLA ,HelpDeskDialog.TBLSLA_RES ,HelpDeskDialog.TBLSLA_SLA };

  /**
   * The db-columnnames in definition mode, which could be filled with data of a ddbObj.
   */
  private static final String[][] DB_SLA_DEFINITION_COLUMNNAMES = { HelpDeskDialog.TBLSLA_RES ,HelpDeskDialog.TBLSLA_SLA };

  /**
   * Constructor of the container. Generates the Components, which could be filled with
   * values later.
   *
   * @param parentDlg The reference to FieldOwner, as far as the container is inserted into a FieldOwner.
   * @param updateable giving an indication, if the database-object is written somewhere are not.
   */
  public SLADataTab( HelpDeskClient instance,HelpDeskDialog parentDlg , boolean updateable )
  {
    super( parentDlg );
    // In definition mode the TBLGER_SLA group is left out, so only the resource and SLA columns
    // are built.
    String[][] cols = (parentDlg instanceof DefinitionSLA) ? DB_SLA_DEFINITION_COLUMNNAMES : DB_SLADATACOLUMNNAMES;

    int[] states = HelpDeskDialog.getOptions( cols.length, updateable );
    setStates(states, null, 0);

    if ( updateable && !(parentDlg instanceof DefinitionSLA))
    {
      // This overrides the state of the first column group (TBLGER_SLA). It applies only to
      // editable tabs that are not in definition mode.
      fieldState[0] = 16;
    }

    initDataFields( instance, cols, (parentDlg instanceof DefinitionSLA)?1:0 );

    // The ResID drop-down is always locked, whatever the updateable flag says. Only the first
    // ResID field found is changed.
    for (int i = 0; i < fields.length; ++i)
    {
      if ("ResID".equals(fields[i].getColumnName()))
      {
        DbFieldDropDownBox resField = (DbFieldDropDownBox)fields[i];
        resField.setEditable(false);
        resField.setComponentState( 32 );
        break;
      }
    }

    setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
  }
}
