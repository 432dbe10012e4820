/*
 * Shows and edits the user record of the session owner in a single UserDataTab placed in the fill
 * row of a one-column table layout. The constructor sets up buttons and layout, builds the tab in
 * initDlg and then calls firstVisibleCall, which creates a DataEditHandler keyed on "User_ID",
 * hands it to the tab and loads the row for the session owner's user id. Both save paths write
 * through UserDataUtilities.saveUserData with that handler. savePwd first stores the given string
 * in the tab's TBLUSER_FREI5 field.
 */
package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.subdlgs.UserDataTab;
import com.inet.helpdesk.util.UserDataUtilities;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.Icon;

public class Userdaten extends HelpDeskDialog {

  private static final long serialVersionUID = 1L;

  static final double[] COLUMN = new double[] { TableLayout.FILL };
  
  /**
   * A 10 pixel gap, a preferred-height row, another 10 pixel gap, then the fill row 3 where
   * initDlg adds the tab.
   */
  static final double[] ROW = new double[] { 10, TableLayout.PREFERRED, 10, TableLayout.FILL };
  


  private Anfrage anfragenDlg;

  private UserDataTab userDataTab;

  /**
   * Buttons start at 0, so when option 64 is not set they become 0 + 2 + 64 = 66, and possible
   * actions copy that value. initDlg must run before firstVisibleCall, which uses userDataTab.
   */
  public Userdaten( HelpDeskClient parent, String dlgName, Anfrage anfragenDlg )
  {
    setDefaultButtons( 0 );
    setPossibleActions( 0 );
    this.anfragenDlg = anfragenDlg;
    setLayout( new TableLayout( COLUMN, ROW ) );
    init( parent, dlgName, false );
    if( !parent.isOptionSet( 64 ) )
    {
      setDefaultButtons( getDefaultButtons() + 2 + 64 );
      setPossibleActions( getDefaultButtons() );
    }
    initDlg();
    firstVisibleCall();
  }

  public Icon getIcon()
  {
    return ResourceCache.getResourceImage( "user_options_32.gif" );
  }

  /**
   * Needs initDlg to have built userDataTab. Unlike save(), failures reach the caller as
   * SQLException.
   */
  public void savePwd( String pwd2 ) throws SQLException
  {
    DbFieldValues pwd = userDataTab.getFields()[UserDataTab.getIndexOfField( TBLUSER_FREI5 )];
    pwd.setCurrentValue( pwd2 );
    saveUserDataOrThrow();
  }

  /**
   * Wraps any RuntimeException from the save in an SQLException so savePwd reports only one
   * checked exception type.
   */
  private void saveUserDataOrThrow() throws SQLException
  {
    try
    {
      UserDataUtilities.saveUserData( this, getStartClass(), getInternDataHandler(), getStartClass().getSessionOwner(),
          getStartClass().getEncodedSettings() );
    }
    catch( RuntimeException ex )
    {
      throw new SQLException( ex );
    }
  }

  private void initDlg()
  {
    userDataTab = createUserDataTab();
    userDataTab.initDataFields( getStartClass(), UserDataTab.USER_DATA_COLUMN_NAMES, 0 );
    add( userDataTab, "0,3" );
    // Initial focus goes to the text field of the TBLUSER_NACH entry.
    setDefaultFocusableComponent( userDataTab.getFields()[UserDataTab.getIndexOfField( TBLUSER_NACH )].getTextField() );
  }

  protected UserDataTab createUserDataTab()
  {
    return new UserDataTab( getStartClass(), anfragenDlg );
  }

  public void initDialog()
  {
  }

  public void dialogActionImpl( int typ )
  {
    if( typ == 0 )
    {
      setInitialized( true );
      getStartClass().getMainTabPanel().setButtonState( getDefaultButtons() );
    }
  }

  public DbFieldValues getField( String[] name )
  {
    return getInternDataHandler().getField( name );
  }

  public void firstVisibleCall()
  {
    // A new handler is created on each call, and the tab is given it before execute loads the row.
    setInternDataHandler( new DataEditHandler( getStartClass(), "User_ID", null, false, null ) );
    getInternDataHandler().setUserDataFlag();
    userDataTab.setFieldHandler( getInternDataHandler() );
    try
    {
      getInternDataHandler().execute( new Integer( getStartClass().getSessionOwner().getUsrId() ) );
    }
    catch( Exception ex )
    {
      // A failed load is only logged, and the dialog stays open with whatever the fields hold.
      HelpDeskClient.stacktraceOut( ex, "Userdaten", getStartClass() );
    }
  }

   public void save()
   {
     try
     {
       UserDataUtilities.saveUserData( this, getStartClass(), getInternDataHandler(), getStartClass().getSessionOwner(),
           getStartClass().getEncodedSettings() );
     }
     catch( Exception ex )
     {
       // Every exception is printed and swallowed, so callers never learn that the save failed.
       ex.printStackTrace();
     }
   }

  public ResultSet getResultSet()
  {
    return getInternDataHandler().getResultSet();
  }

  public void neu()
  {
  }

  public void delete()
  {
  }

  public void print()
  {
  }

  public void help()
  {
    getStartClass().showHelp( "enduserdata", this );
  }

  public void handleReConnect()
  {
  }

}
