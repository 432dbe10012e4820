/*
 * Maintains the list of status definitions, with the entries on the left of a split pane and a
 * detail panel on the right holding a read-only status number and an image field. A
 * DataEditHandler over the cached STATUS data drives the list, and it calls back into isAllowed
 * and notice when the selection moves, data loads, a delete is requested or escape is pressed. neu
 * proposes a free number, checks it and adds an unsaved entry that is saved and sorted at once.
 * save writes the name and the field changes, refreshes the shared cache and sets
 * aktualisierungsChanges, which timeProcessPut later reports once. handleDialogClose saves or
 * discards pending edits, unregisters from the time process and closes the handler.
 */
package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.dialogs.subdlgs.NewEntryInputBox;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;

public class DefinitionStatus extends HelpDeskDialog implements ChangePermission {

  private static final long serialVersionUID = 1L;

  /**
   * Labels go in column 1 and fields in column 3. Rows 0 and 2 hold the status and image fields,
   * and row 3 fills the rest.
   */
  static final double[] COLUMNS = { 10, TableLayout.PREFERRED, 10, TableLayout.FILL };
  static final double[] ROWS = { TableLayout.PREFERRED, 10, TableLayout.PREFERRED, TableLayout.FILL };

  private JSplitPane horizontalSplit;

  private JPanel rightPanel;
  /**
   * Shared with the handler through setPositionArray and with the controller's move buttons.
   * dialogActionImpl treats [0] == -1 as a list that has not been positioned yet.
   */
  private int[] relativePosition = new int[] { -1, -1 };

  private DbFieldValues statusZahl;
  private DbFieldValues statusImageString;

  private JPopupMenu listPopup;

  private boolean needsSorting = false;

  public DefinitionStatus( HelpDeskClient parent, String dlgName )
  {
    setDefaultButtons( 71 );
    setPossibleActions( getDefaultButtons() );
    init( parent, dlgName, true );
  }

  public void actionPerformed( ActionEvent evt )
  {
  }

  public void initDialog()
  {
    setBorder( UtilFunctions.DIALOG_CENTER_BORDER );
    // The dialog is passed to the handler twice. isAllowed and notice below react to the change
    // types it reports.
    setInternDataHandler( new DataEditHandler( getStartClass(), CachedDataDisposer.STATUS, TBLSTAT_MAIN_KEY, this, this ) );
    getInternDataHandler().setPositionArray( relativePosition );
    getInternDataHandler().getList().addMouseListener( getPopupListener() );

    rightPanel = new JPanel( new TableLayout( COLUMNS, ROWS ) );
    // Read-only, because the number is set only by neu through setInternValue.
    statusZahl = DbFieldValuesFactory.createDbFieldValues( TBLSTAT_STATUS, getStartClass(), getInternDataHandler(), 12 );
    statusZahl.setEditable( false );
    String layout0 = "1,0";
    String layout1 = "3,0";
    rightPanel.add( statusZahl.getLeftComponent(), layout0 );
    rightPanel.add( statusZahl.getRightComponent(), layout1 );

    statusImageString = getStartClass().getMainTabPanel().getDataField( TBLSTAT_IMAGE, 513,
        0, getInternDataHandler() );
    layout0 = "1,2";
    layout1 = "3,2";
    rightPanel.add( statusImageString.getLeftComponent(), layout0 );
    rightPanel.add( statusImageString.getRightComponent(), layout1 );

    // A blank label of spaces gives column 1 a minimum preferred width.
    rightPanel.add( new JLabel( "                      " ), "1,3" );

    horizontalSplit = new JSplitPane();
    horizontalSplit.add( getInternDataHandler().getListScrollPane(), JSplitPane.LEFT );
    horizontalSplit.add( rightPanel, JSplitPane.RIGHT );
    // The list side gets a quarter of any extra width when the split pane grows.
    horizontalSplit.setResizeWeight( 0.25 );
    add( "Center", horizontalSplit );
    // Registered for time processing here and removed again in handleDialogClose.
    getStartClass().getMainTabPanel().addToTimeProcess( this );
  }

  public void dialogActionImpl( int typ )
  {
    if( typ == 0 )
    {
      // On the first show the divider moves to a third, and the current DataObject is selected, or
      // row 0 if there is none.
      if( relativePosition[0] == -1 )
      {
        horizontalSplit.setDividerLocation( 0.33 );
        if( getDataObject() != null )
        {
          getInternDataHandler().moveTo( getDataObject() );
        }
        else
        {
          getInternDataHandler().moveTo( 0 );
        }
      }
      getInternDataHandler().getList().requestFocusInWindow();
      getController().setButtonState( getPossibleActions() );
    }
    else
    {
      // Any typ other than 0 gives pending edits a chance to be saved or discarded. The boolean
      // result is ignored here.
      isAllowed( MOVE );
      if( needsSorting )
      {
        handleSorting( true );
      }
    }
  }

  public void timeProcessPut( Properties list )
  {
    // The flag is cleared after reporting, so one save is pushed to the list only once.
    if( aktualisierungsChanges )
    {
      setOptionChange( list, 1 );
      aktualisierungsChanges = false;
    }
  }


  /**
   * Called only when changes() is true, so getDataObject() is non-null here. The display name is
   * reverted to the stored value before the handler drops its field edits.
   */
  private void resetChanges()
  {
    DataObject dao = getDataObject();
    if( !dao.getDisplayString().equals( dao.getValueString() ) )
    {
      dao.setDisplayString( dao.getValueString() );
    }
    getInternDataHandler().reset();
  }

  /**
   * True when the shown name differs from the stored one, or when any handler field has changed.
   * False when nothing is selected.
   */
  public boolean changes()
  {
    if( getDataObject() == null )
    {
      return false;
    }
    return !getDataObject().getDisplayString().equals( getDataObject().getValueString() ) || getInternDataHandler().isChanged();
  }

  public void neu()
  {
    if( changes() )
    {
      save();
    }
    // propose the first free status number, starting at 110 in steps of 5
    int value = 110;
    // For example, with 110 and 115 already present the loop stops at 120.
    while( getInternDataHandler().getDataHandler().getDao( value ) != null )
    {
      value += 5;
    }
    DbFieldValues[] values = new DbFieldValues[2];
    values[0] = getStartClass().getMainTabPanel().getDataField( DUMMY_NAME, 1, 0, null );
    values[0].setLabelText( getReadableName() );
    values[1] = DbFieldValuesFactory.createDbFieldValues( TBLSTAT_STATUS, getStartClass(), null, 12 );
    values[1].setValue( new Integer( value ) );
    // The input box limits the number to 105..999, and checkNuberValue repeats that check after
    // the dialog closes.
    values[1].setRange( 105, 999 );
    NewEntryInputBox nib = new NewEntryInputBox( getController().getDialog(), values, 50 );
    if( nib.isOk() )
    {
      // Nothing is added unless the name is unique and the number passes checkNuberValue.
      if( isUniqueEntry( values[0].getStringValue() ) )
      {
        Number obj = (Number)values[1].getValue();
        if( checkNuberValue( obj ) )
        {
          // Key -111 marks an entry not yet stored. delete() and notice(ESCAPE) remove such entries
          // without asking.
          DataObject dao = new DataObject( KEY_UNDEFINED, values[0].getStringValue(), 2, null );
          // The empty stored value differs from the display name, so the save() below writes the
          // name as well as the number.
          dao.setValueString( "" );
          selectValue( dao );
          getInternDataHandler().addItem( getDataObject() );
          getController().setMoveButtonState( relativePosition );
          statusZahl.setInternValue( obj, false );
          save();
          handleSorting( true );
        }
      }
    }
  }

  /**
   * Two independent steps: the name is written when it differs from the stored value, and the
   * field changes are written next. The icon and cache are refreshed only when updateChanges
   * reports a write. Errors are logged, not rethrown.
   */
  public void save()
  {
    try
    {
      if( !getDataObject().getDisplayString().equals( getDataObject().getValueString() ) )
      {
        getInternDataHandler().updateObject( TBLSTAT_MAIN_KEY[2], getDataObject().getDisplayString() );
        getDataObject().setValueString( getDataObject().getDisplayString() );
      }
      if( getInternDataHandler().updateChanges() )
      {
        // Slot 0 takes the saved image value and slot 1 is reset to 0, so the list entry matches
        // the stored row.
        getDataObject().getObjects()[0] = getInternDataHandler().getResultSetObject( TBLSTAT_IMAGE[1], null );
        getDataObject().getObjects()[1] = 0;
        getDataObject().setIcon( (ImageIcon)( (LayoutComponent)statusImageString.getLeftComponent() ).getIcon() );
        aktualisierungsChanges = true;
        CachedDataDisposer cache = getStartClass().getDataCache();
        cache.updateItem( CachedDataDisposer.STATUS, getInternDataHandler().getResultSet() );
      }
    }
    catch( Exception er )
    {
      HelpDeskClient.stacktraceOut( er, "DefinitionStatus", getStartClass() );
    }
  }

  public void delete()
  {
    // The entry selected in the list becomes the current DataObject first, so the key test below
    // checks the entry the user sees.
    selectValue( (DataObject)getInternDataHandler().getList().getSelectedValue() );
    if( getDataObject().key > KEY_UNDEFINED )
    {
      delete( false );
    }
    else
    {
      delete( true );
    }

  }

  private void delete( boolean dontAsk )
  {
    // With dontAsk true the short-circuit skips the confirmation dialog entirely.
    if( dontAsk
        || JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog( this,
            HelpDeskClient.getCombinedTranslation( "msgLoeschenDen", HelpDeskClient.getTranslation( "Status" ), getDataObject().getDisplayString() ),
            HelpDeskClient.getCombinedTranslation( "msgLoeschenTit", HelpDeskClient.getTranslation( "Status" ) ), JOptionPane.YES_NO_OPTION ) )
    {

      try
      {
        // The entry is marked invalid before the handler deletes it, and the move buttons are
        // refreshed for the changed list.
        getDataObject().setValid( false );
        getInternDataHandler().loeschen();
        getController().setMoveButtonState( relativePosition );
      }
      catch( Exception er )
      {
        HelpDeskClient.stacktraceOut( er, "DefinitionStatus", getStartClass() );
      }

    }
  }

  public void print()
  {
  }

  public void help()
  {
    getStartClass().showHelp( "optionsforstatus", this );
  }

  /**
   * Out-of-range or null numbers show an error and return false. A missing DataHandler returns
   * false silently, and an unused number returns true. A used number never returns true: for a
   * valid entry it shows an error, and for an invalid one it offers to revive that entry. For
   * example, entering 120 when a deleted 120 exists lets the current entry take that key and name,
   * reloads it, clears "geloescht" and renames it instead of adding a new row.
   */
  private boolean checkNuberValue( Number obj )
  {
    if( obj != null && obj.intValue() >= 105 && obj.intValue() <= 999 )
    {
      DataHandler dh = getInternDataHandler().getDataHandler();
      if( dh != null )
      {
        DataObject dao = dh.getDao( obj.intValue() );
        if( dao != null )
        {
          if( dao.isValid() )
          {
            JOptionPane.showMessageDialog( this, HelpDeskClient.getCombinedTranslation( "msgKeyExists", obj.toString(), dao.toString() ),
                HelpDeskClient.getTranslation( "Fehler" ), JOptionPane.ERROR_MESSAGE );
          }
          else
          {
            if( JOptionPane.showConfirmDialog( this, HelpDeskClient.getCombinedTranslation( "StatusDelExist", obj.toString(), dao.toString() ),
                HelpDeskClient.getTranslation( "StatusDelExistTit" ), JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
            {
              try
              {
                selectValue( (DataObject)getInternDataHandler().getList().getSelectedValue() );
                getDataObject().setDisplayString( dao.getDisplayString() );
                getDataObject().key = dao.key;
                dh.saveDataObject( getDataObject() );
                getInternDataHandler().execute( new Integer( getDataObject().key ) );
                getInternDataHandler().updateObject( "geloescht", new Integer( 0 ) );
                rename();
              }
              catch( Exception ex )
              {
                HelpDeskClient.stacktraceOut( ex, "DefinitionStatus", getStartClass() );
              }
            }
          }
          return false;
        }
        return true;
      }
      return false;
    }
    // Reached for null input or any value outside 105..999.
    JOptionPane.showMessageDialog( this, HelpDeskClient.getCombinedTranslation( "msgLeereStatusPrio", "105-1000" ),
        HelpDeskClient.getTranslation( "Fehler" ), JOptionPane.ERROR_MESSAGE );
    return false;
  }

  public boolean handleDialogClose( boolean cancel, boolean internAction )
  {
    // Pending edits are saved, or reset on cancel, before unregistering, so a flag set by that
    // save is still flushed to the marking list below. Always returns true.
    if( getInternDataHandler() != null )
    {
      if( changes() )
      {
        if( cancel )
        {
          resetChanges();
        }
        else
        {
          save();
        }
      }
      getStartClass().getMainTabPanel().removeFromTimeProcess( this );
      if( aktualisierungsChanges )
      {
        timeProcessPut( getStartClass().getMarkingList() );
      }
      if( needsSorting )
      {
        handleSorting( false );
      }
      getInternDataHandler().close();
    }
    return true;
  }

  protected void handleSorting( boolean triggerSelection )
  {
    // The flag is cleared before sorting so that a repeated call does not sort again.
    needsSorting = false;
    getInternDataHandler().sort( true, triggerSelection );
  }

  public void handleReConnect()
  {
  }

  public void handlePopupEvent( MouseEvent me )
  {
    // The popup is built once, on first use.
    if( listPopup == null )
    {
      listPopup = getEditPopup();
    }
    // Item 2 is enabled only while bit 4 is set in the possible actions.
    listPopup.getComponent( 2 ).setEnabled( ( getPossibleActions() & 4 ) != 0 );
    listPopup.show( me.getComponent(), me.getX(), me.getY() );
  }

  public void fieldValueChanged( Changeable dbComp )
  {
  }

  public boolean isAllowed( int changeTyp )
  {
    // Only changeTyp MOVE with pending edits asks. Yes saves, No discards, and closing the prompt
    // returns false to block the change.
    if( changeTyp == MOVE && changes() )
    {
      int opt = JOptionPane.showConfirmDialog( this, HelpDeskClient.getTranslation( "msgSave" ), HelpDeskClient.getTranslation( "Speichern" ),
          JOptionPane.YES_NO_OPTION );
      if( opt != JOptionPane.YES_OPTION )
      {
        if( opt == JOptionPane.NO_OPTION )
        {
          resetChanges();
          return true;
        }
        return false;
      }
      save();
    }
    return true;
  }

  public void notice( int changeTyp, Object source )
  {
    if( changeTyp == MOVE )
    {
      getController().setMoveButtonState( relativePosition );
    }
    else if( changeTyp == DATA_LOAD )
    {
      selectValue( (DataObject)getInternDataHandler().getList().getSelectedValue() );
      // Rows whose "intern" column is non-zero get 67 instead of the defaults (71). 67 lacks bit
      // 4, so the popup item and ASK_FOR_DELETE stay disabled for them. Buttons are only pushed to
      // the controller when the value changes.
      int btnConfig = getInternDataHandler().getResultSetInt( "intern", 0 ) == 0 ? getDefaultButtons() : 67;
      if( btnConfig != getPossibleActions() )
      {
        setPossibleActions( btnConfig );
        getController().setButtonState( getPossibleActions() );
      }
    }
    else if( changeTyp == ASK_FOR_DELETE )
    {
      if( ( getPossibleActions() & 4 ) > 0 )
      {
        delete();
      }
    }
    else if( changeTyp == ESCAPE )
    {
      // Pressing escape removes an entry that was never stored, without a prompt.
      if( getDataObject().key == KEY_UNDEFINED )
      {
        delete( true );
      }
    }
  }

  /**
   * The same array instance the handler updates, not a copy.
   */
  public int[] getMoveButtonPositions()
  {
    return relativePosition;
  }
}
