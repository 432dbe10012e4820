/*
 * Shows a button for changing the ticket user's master data above a supplied user data tab. The
 * button's text and enabled state follow the user passed to setUserDisplayName. A separate
 * permission flag, set by setStammdatenEnabled, must also allow it, so the order of the two calls
 * does not matter.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Contains a tab on the top of userdata, which is associated with the ticket.
 */
public class TicketUserDataTab extends JPanel
{
  private final JButton modifyUser;
  /**
   * Permission flag kept apart from the button's actual enabled state; it starts false, so the
   * button stays disabled until setStammdatenEnabled(true) is called.
   */
  private boolean buttonEnabledInTheory;

  /**
   * Constructor
   */
  public TicketUserDataTab( UserDataTab inner, ActionListener openUserManager )
  {
    super( new TableLayout( new double[][] { { 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, TableLayout.FILL }, { 10, TableLayout.PREFERRED, 5, TableLayout.FILL } } ) );
    modifyUser = new JButton( HelpDeskClient.getTranslation( "StammdatenÄndern" ) );
    modifyUser.setName( "Stammdaten" );
    modifyUser.setAction( new AbstractAction( HelpDeskClient.getTranslation( "StammdatenÄndern" ) )
    {
      public void actionPerformed( ActionEvent actionEvent )
      {
        // Clicks are forwarded to the supplied listener, so the owner decides what opening the
        // user manager means.
        openUserManager.actionPerformed( actionEvent );
      }
    } );
    JPanel mb = new JPanel( new TableLayout( new double[][] { { TableLayout.FILL, TableLayout.PREFERRED, 10 }, { TableLayout.PREFERRED } } ) );
    mb.add( modifyUser, "1,0" );
    add( mb, "4,1" );

    modifyUser.setEnabled( false );
    add( inner, "0,3,4,3" );
  }


  /**
   * Setzt den Anzeigenamen des in der html-Zeile vermerkten Benutzers.
   * Sobald ein User geladen wurde, die Tab aktiv.
   *
   * @param sUser der anzuzeigende Benutzer
   */
  public void setUserDisplayName( UserModel sUser )
  {
    // A missing user and a deleted user both disable the button, whatever the permission flag
    // says.
    if( sUser == null )
    {
      modifyUser.setText( "<html>" + HelpDeskClient.getTranslation( "StammdatenÄndern" ) );
      modifyUser.setEnabled( false );
    }
    else if( sUser.isDeleted() )
    {
      modifyUser.setText( "<html><b>" + HelpDeskClient.getTranslation( "geloeschterBenutzer" ) + "</b></html>" );
      modifyUser.setEnabled( false );
    }
    else
    {
      String dn = UtilityFunctions.getDisplayNameWhichIncludesUserName( sUser.getUsername(), sUser.getSurname(), sUser.getFirstname() );
      StringBuilder buf = new StringBuilder();
      UtilFunctions.convertNonHtmlSigns( dn, buf );
      modifyUser.setText( "<html>" + HelpDeskClient.getTranslation( "StammdatenVon" ) + " <b>" + buf.toString() + "</b> " + HelpDeskClient.getTranslation( "Stammdaten_änder" + "n" ) );
      // A valid user alone is not enough: the button is enabled only if the permission flag is
      // also true.
      modifyUser.setEnabled( buttonEnabledInTheory );
    }
  }

  public void setStammdatenEnabled( boolean b )
  {
    buttonEnabledInTheory = b;
    // This can only keep or remove the enabled state. For example, with no user loaded, passing
    // true leaves the button disabled until the next setUserDisplayName call applies the flag.
    modifyUser.setEnabled( modifyUser.isEnabled() && buttonEnabledInTheory );
  }

}
