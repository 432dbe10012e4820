package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.Anfrage;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

/**
 * Contains all the components of a Tab to show and edit User - Data of a user-
 * or anfrage-Object.
 */
public class UserDataTab extends FieldContainer
{
  /**
   * Class-Version.
   */
  private static final long serialVersionUID = 1L;
  /**
   * The order fixes the field indices. getChanges reads fields 0, 2, 3, 4, 5 and 9 by position,
   * and the states array in the constructor needs one entry per column (18).
   */
  public static final String[][] USER_DATA_COLUMN_NAMES = { HelpDeskDialog.TBLUSER_NAME,HelpDeskDialog.TBLUSER_COMPI,HelpDeskDialog.TBLUSER_NACH,
    HelpDeskDialog.TBLUSER_VOR,HelpDeskDialog.TBLUSER_GEB,HelpDeskDialog.TBLUSER_BGR,HelpDeskDialog.TBLUSER_TELE,HelpDeskDialog.TBLUSER_ZIMMER,
    HelpDeskDialog.TBLUSER_ABT,HelpDeskDialog.TBLUSER_EMAIL,HelpDeskDialog.TBLUSER_SPR,HelpDeskDialog.TBLUSER_KST, HelpDeskDialog.TBLUSER_FREI1,
    HelpDeskDialog.TBLUSER_FREI2, HelpDeskDialog.TBLUSER_FREI3, HelpDeskDialog.TBLUSER_FREI4,
    HelpDeskDialog.TBLUSER_FREI5, HelpDeskDialog.TBLUSER_FREI6
  };


  private String[] treeGroupField;

  /**
   * Constructor of the container. Generates the Components, which could be filled with
   * values later.
   *
   * @param parentDlg The reference to FieldOwner, as far as the container is inserted into a FieldOwner.
   */
  public UserDataTab( HelpDeskClient instance, HelpDeskDialog parentDlg )
  {
    super( parentDlg );
    setName( "UserDataTab" + parentDlg.getName() );
    treeGroupField = instance.getMainTabPanel().getFreeField();

    // A tree group field only counts when it belongs to tblUser; any other table is ignored.
    if ( treeGroupField != null && !"tblUser".equals( treeGroupField[0] ) )
      treeGroupField = null;

    boolean isUserManager = instance.hasPrivilege( 8 );
    boolean isSupporter = instance.isUserOfTyp( 12 );
    boolean userDlg = parentDlg instanceof Anfrage;
    int[] states = new int[] { 16, 0,0,0,0, 0,0,0,0,0, 0,0, 0,0,0, 0,0,0 };

    // The COMPI field gets state 16 only in the Anfrage dialog, and only while option 16384 is
    // off.
    states[getIndexOfField( HelpDeskDialog.TBLUSER_COMPI )] = userDlg && !instance.isOptionSet( 16384 ) ? 16 : 0;

    // Each call reads a numeric property. A missing property leaves that field's state unchanged.
    setComponentState( states, getIndexOfField( HelpDeskDialog.TBLUSER_GEB ),   instance.getInstanceProperty( "ySety1"  ), isSupporter, isUserManager );

    setComponentState( states, getIndexOfField( HelpDeskDialog.TBLUSER_BGR ), instance.getInstanceProperty( "ySety16" ), isSupporter, isUserManager );

    setComponentState( states, getIndexOfField( HelpDeskDialog.TBLUSER_FREI1 ), instance.getInstanceProperty( "ySety2" ), isSupporter, isUserManager );
    setComponentState( states, getIndexOfField( HelpDeskDialog.TBLUSER_FREI2 ), instance.getInstanceProperty( "ySety3" ), isSupporter, isUserManager );
    setComponentState( states, getIndexOfField( HelpDeskDialog.TBLUSER_FREI3 ), instance.getInstanceProperty( "ySety4" ), isSupporter, isUserManager );
    setComponentState( states, getIndexOfField( HelpDeskDialog.TBLUSER_FREI4 ), instance.getInstanceProperty( "ySety5" ), isSupporter, isUserManager );
    setComponentState( states, getIndexOfField( HelpDeskDialog.TBLUSER_FREI5 ), instance.getInstanceProperty( "ySety6" ), isSupporter, isUserManager );
    setComponentState( states, getIndexOfField( HelpDeskDialog.TBLUSER_FREI6 ), instance.getInstanceProperty( "ySety7" ), isSupporter, isUserManager );

    setComponentState( states, getIndexOfField( HelpDeskDialog.TBLUSER_EMAIL ), instance.getInstanceProperty( "ySety200" ), isSupporter, isUserManager );
    setComponentState( states, getIndexOfField( HelpDeskDialog.TBLUSER_VOR ),   instance.getInstanceProperty( "ySety201" ), isSupporter, isUserManager );
    setComponentState( states, getIndexOfField( HelpDeskDialog.TBLUSER_NACH  ), instance.getInstanceProperty( "ySety202" ), isSupporter, isUserManager );

    setComponentState( states, getIndexOfField( HelpDeskDialog.TBLUSER_TELE  ), instance.getInstanceProperty( "ySety203" ), isSupporter, isUserManager );
    setComponentState( states, getIndexOfField( HelpDeskDialog.TBLUSER_SPR   ), instance.getInstanceProperty( "ySety204" ), isSupporter, isUserManager );


    // && binds tighter than ||. The condition reads (option 64 and Anfrage dialog) or (option
    // 32768, no user-manager privilege and not Anfrage).
    if( instance.isOptionSet( 64 ) && userDlg
      || instance.isOptionSet( 32768 ) && !isUserManager && !userDlg )
    {
      // OR keeps the bits already set for each field. Index 0 is skipped, so the user name keeps
      // its state.
      for( int i = 1; i < states.length; i++ )        // User-Name bleibt immer frei:
        states[i] |= 0x20;
      // Once this is false, later setEditable calls do nothing, so the lock stays in place.
      defaultEditableState = false;
    }

    setStates(states, null, 0);
    setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
  }


  /**
   * Gets the Index where a DbField of the UserData could be found.
   */
  public static int getIndexOfField( String[] column )
  {
    for( int i = 0; i < USER_DATA_COLUMN_NAMES.length; i++ )
    {
      // The comparison is by reference, so only the HelpDeskDialog constant arrays themselves
      // match. An equal copy returns -1.
      if( USER_DATA_COLUMN_NAMES[i] == column )
        return i;
    }
    return -1;
  }


  /**
   * Gets the changes in the DataFields, mapped together to one Integer.
   * The single Datafields had to be changed direct, but this contains no info about,
   * which of the generated values were really editable and so really changed.
   *
   * @return A bitwise combination of the values of the singe fields, (1 for changed, 0 for unchanged).
   */
  public int getChanges()
  {
    // Bits: 1 user name (only if editable), 2 surname, 4 first name, 8 email, 16 GEB, 32 BGR, 128
    // tree field; 64 is never set. Surname plus email gives 2 + 8 = 10. Each bit is added at most
    // once, so + acts like OR.
    int changes = 0;
    // USERNAME:
    if( fields[0].isEditable() && fields[0].isValueChanged() )
      changes = 1;
    // NACHNAME:
    if( fields[2].isValueChanged() )
      changes += 2;
    // VORNAME:
    if( fields[3].isValueChanged() )
      changes += 4;
    // EMAIL:
    if( fields[9].isValueChanged() )
      changes += 8;
    // TBLUSER_GEB:
    if( fields[4].isValueChanged() )
      changes += 16;
    // TBLUSER_BGR:
    if( fields[5].isValueChanged() )
      changes += 32;
    // Feld für Tree:
    if( treeGroupField != null )
    {
      // Only the first field matching the tree group is checked, and it can add 128 on top of its
      // own bit.
      for( int i = 0; i < fields.length; i++ )
      {
        if( fields[i].isDbField( treeGroupField ) )
        {
          if( fields[i].isValueChanged() )
            changes += 128;
          return changes;
        }
      }
    }
    return changes;
  }


  /**
   * Gets an FieldValue, mapped to the index.
   *
   * @return a DbFieldValues-Object
   */
  public DbFieldValues getField( int index )
  {
    return fields[index];
  }


  /**
   * Sets the State of the Components.
   *
   * @param state The state which changes all containung components
   */
  public void setComponentsState( int state )
  {
    for( int i = 0; i < fields.length; i++ )
      fields[i].setState( state );
    // This reapplies the recorded editable defaults after the state change, unless editing was
    // locked in the constructor.
    setEditable( true );
  }


  /**
   * Setzt Sichtbarkeit und RO Einstellung eines Feldes gemäß Config und Berechtigung.
   */
  private void setComponentState( int[] states, int pos, String property, boolean isSupporter, boolean isUserManager )
  {
    if( property == null )
      return;
    // A non-numeric property throws NumberFormatException. Bits 0-1 set visibility and bits 2-3
    // set editability. For "6": 6 & 3 = 2, visible to user managers only; (6 & 12) >> 2 = 1,
    // editable by user managers only.
    int selektion = Integer.parseInt( property );
    int sichtbarkeit = selektion & 3;
    int stammdaten = ( selektion & 12 ) >> 2;

    // Visibility 3 falls through, so the field is visible to everyone. A hidden field returns at
    // once and never reaches the editability check.
    switch( sichtbarkeit )
    {
      case 0:
        // Assignments here replace the whole state for the field. The visibility branch writes 8
        // and the read-only branch writes 2.
        states[pos] = 8;
        return;
      case 1:
        if( !isSupporter )
        {
          states[pos] = 8;
          return;
        }
        break;
      case 2:
        if( !isUserManager )
        {
          states[pos] = 8;
          return;
        }
        break;
    }
    // Values 2 and 3 leave the state unchanged.
    switch( stammdaten )
    {
      case 0:
        states[pos] = 2;
        return;
      case 1:
        if( !isUserManager )
        {
          states[pos] = 2;
          return;
        }
        break;
    }
  }


  private boolean defaultEditableState = true;
  private boolean[] editableDefaults;


  /**
   * Makes the Fields editable or not.
   */
  public void setEditable( boolean b )
  {
    if( !defaultEditableState ) // application or configuration? -> soll dann unveraenderbar bleiben
      return;
    // Defaults are captured on the first call only. Later calls restore that first-seen
    // editability, and field 0 is never touched.
    if( editableDefaults == null )
    {
      editableDefaults = new boolean[fields.length];
      for( int i = 1; i < fields.length; i++ )
        editableDefaults[i] = fields[i].isEditable();
    }
    for( int i = 1; i < fields.length; i++ )
      fields[i].setEditable( editableDefaults[i] && b );
  }
}
