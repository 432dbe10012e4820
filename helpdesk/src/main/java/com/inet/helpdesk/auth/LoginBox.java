/*
 * Shows a modal login dialog that collects a user name and password for a URL, and can switch into
 * a new-user registration mode. `create` waits briefly for the main frame and then builds the
 * dialog. The constructor lays out the fields and pre-fills them from `PropertiesPersistence`. The
 * inner `Actions` listener handles the OK, Cancel and New buttons. In registration mode, OK
 * validates the input with `checkUserInput` and sends the new account through a prepared statement
 * before saving the account. Callers read `isOkPressed`, `getUserName` and `getPassword` once the
 * dialog has been disposed.
 */
package com.inet.helpdesk.auth;

import com.inet.helpdesk.HelpDeskClientSig;
import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.DescriptionPanel;
import com.inet.helpdesk.plugin.LazyIcon;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.LaF;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * The LoginDialog box, which is shown when user is not authenticated. 
 */
public class LoginBox extends JDialog
{


  /**
   * Characters stripped from the user name while in registration mode; the filter document
   * installed by the New button drops each of these on insert.
   */
  private static final   String INVALID_CHARACTERS = "\"/\\[]:;|=,+*?<>";
  /**
   * Upper bound for the user name length in registration mode, enforced by truncating inserts in
   * the filter document.
   */
  private static final int MAX_NAME_LENGTH = 50;

  /**
   * Minimal length of a valid password. This length is used to validate a new password.
   */
  protected final static int MIN_PWD_LENGTH = 8;

  /**
   * Max logo width 
   */
  protected final static int MAX_LOGO_WIDTH = 400;  
  
  /**
   * Max height of logo 
   */
  protected final static int MAX_LOGO_HEIGHT = 80;  
  
  /**
   * Supplies the codebase for the logo, the main frame and application shutdown;
   * `Actions.sendValue` casts it to `HelpDeskClient` to reach the command handler.
   */
  private final HelpDeskClientSig startClass;          // Reference to HelpDeskClient object
  private final URL url;                        // The url for which a login is required 
  private final boolean closeApp;               // close application on cancel
  
  /**
   * This indicates generally new user functionality is available
   */
  private static boolean allowsNew = true;
  
  private final DescriptionPanel descrPan;
  private final JTextField userName;
  private final JPasswordField passWordField;
  private final JPasswordField passWordField2;
  private final JCheckBox saveAccount;      // CheckBox saving the password
  /**
   * Label and second password field shown only in registration mode; toggled together by the
   * private `setVisible(List, boolean)`.
   */
  private final ArrayList<JComponent> newFields;

  private final JButton newBut;
  
  /**
   * The user name field's original document, kept so Cancel in registration mode can swap back
   * from the filtering document.
   */
  private final Document userDoc;
  
  /**
   * Set only on a successful OK; closing or cancelling leaves it false, which callers see through
   * `isOkPressed`.
   */
  private boolean okPressed;
  /**
   * True while the dialog is in registration mode; it decides whether OK registers a user first
   * and whether Cancel only leaves that mode.
   */
  private boolean newPressed;
  private String realm;


  /**
   * Constructor of LoginBox.
   * @param startClass   helpdesk main class
   * @param frm          owner window
   * @param url          the url to log in
   * @param realm        the HTTP realm
   * @param supportNew   true, if customer side supports new user registration
   * @param closeApp     close application on cancel
   * @param autheticationAttempt which authentication we are doing
   */
  private LoginBox(HelpDeskClientSig startClass, Frame frm, URL url, String realm, boolean supportNew, boolean closeApp, int autheticationAttempt)
  {
    // Modal, so showing the dialog blocks the caller until it is disposed.
    super(frm, true);

    Icon logo = null;
    try {
      // The logo is requested relative to the codebase with a height of `MAX_LOGO_HEIGHT` (80). A
      // malformed URL leaves `logo` null, so no icon is added.
      URL iconUrl = new URL( startClass.getCodebase(), "../images/design/customerlogo?height="+MAX_LOGO_HEIGHT + "&inverse=true");
      logo = new LazyIcon(iconUrl);
    } catch( MalformedURLException ex ) {
      // ignore
    }
    this.startClass = startClass;
    this.url = url;
    this.realm = realm;
    this.closeApp = closeApp;

    // The first attempt gets the normal title; any later attempt gets the error title, and the
    // warning is shown further down.
    setTitle( autheticationAttempt == 1 ? HelpDeskClient.getTranslation("Anmeldung") : HelpDeskClient.getTranslation("AnmeldungError") );
    setName("Login"); //$NON-NLS-1$
    final Container container = getContentPane();

    String description = HelpDeskClient.getCombinedTranslation( "PwdUserDescriptiontxt", String.valueOf( url ), realm );
    DescriptionPanel dp = null;
    // Builds the description panel up to 10 times. A preferred height of 15 or less is treated as
    // a failed HTML render, so a `ParserDelegator` is created and the panel is built again. After
    // 10 tries, the last panel is used whatever its height.
    for( int i = 0; i < 10; i++ ) {
      dp = LaF.createNorthPanel( null, description, (Icon)null, 270 );
      if( dp.getPanel().getPreferredSize().height > 15 ) {
        break;
      }
      // Force initialization of the HTML parser
      HelpDeskClient.debugOut( this, "init new ParserDelegator", true );
      new ParserDelegator();
    }
    this.descrPan = dp;
    if ( autheticationAttempt > 1 ) {
      descrPan.showWarning(true);
    }

    // Two-column grid: labels in column 0, inputs in column 1. Each `y++` after an input moves to
    // the next row: name 0, password 1, repeat 2, checkbox 3, buttons 4.
    final GridBagLayout gridBagLayout = new GridBagLayout();
    final JPanel centerPanel = new JPanel(gridBagLayout);
    container.add("Center", centerPanel);   //$NON-NLS-1$

    // Name field
    int y = 0;
    final Insets insV = new Insets(7, 10, 7, 7);
    final Insets insH = new Insets(7, 7, 7, 14);
    final JLabel labUsername = new JLabel(HelpDeskClient.getTranslation( "Username" )+':');
    gridBagLayout.setConstraints(labUsername, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                                     GridBagConstraints.NONE, insV, 0, 0));
    centerPanel.add(labUsername);
    userName = new JTextField();
    userName.setName( "Username" ); //$NON-NLS-1$
    userDoc = userName.getDocument();
    gridBagLayout.setConstraints(userName, new GridBagConstraints(1, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                                  GridBagConstraints.HORIZONTAL, insH, 0, 0));
    centerPanel.add( userName );

    // Password field
    final JLabel labKennwort = new JLabel(HelpDeskClient.getTranslation("Pwd")+':');
    gridBagLayout.setConstraints(labKennwort, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                                     GridBagConstraints.NONE, insV, 0, 0));
    centerPanel.add(labKennwort);
    passWordField = new JPasswordField();
    passWordField.setName("Pwd"); //$NON-NLS-1$
    gridBagLayout.setConstraints(passWordField, new GridBagConstraints(1, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                                       GridBagConstraints.HORIZONTAL, insH, 0, 0));
    centerPanel.add(passWordField);
    
    // password, repeated for new user
    this.newFields = new ArrayList<JComponent>();
    final JLabel labKennwort2 = new JLabel(HelpDeskClient.getTranslation("PwdBest")+':');
    gridBagLayout.setConstraints(labKennwort2, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                                     GridBagConstraints.NONE, insV, 0, 0));
    centerPanel.add(labKennwort2);
    this.newFields.add( labKennwort2 );
    passWordField2 = new JPasswordField();
    passWordField2.setName("PwdBest"); //$NON-NLS-1$
    gridBagLayout.setConstraints(passWordField2, new GridBagConstraints(1, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                                       GridBagConstraints.HORIZONTAL, insH, 0, 0));
    centerPanel.add(passWordField2);
    this.newFields.add( passWordField2 );

    // assure focus
    ComponentFocusator.assureFocusation( this, userName );
    // Hides the repeat-password row before `pack`, so the dialog first opens in plain login mode.
    setVisible( this.newFields, false );
    
    // Save check
    saveAccount = new JCheckBox( HelpDeskClient.getTranslation( "SavePwd" ) );
    try {
      // Pre-fills the stored account. The checkbox starts ticked only if a non-empty password was
      // stored, which matches OK storing an empty password when saving is off. On
      // `SecurityException` the checkbox is never added, and the button panel moves up to row 3.
      String[] account = PropertiesPersistence.getAccount(url);
      userName.setText(account[0]);
      passWordField.setText(account[1]);
      if( account[1]!=null && account[1].length()>0 ) {
        saveAccount.setSelected( true );
      }
      gridBagLayout.setConstraints( saveAccount, new GridBagConstraints(1, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                         GridBagConstraints.HORIZONTAL, insH, 0, 0) );
      centerPanel.add(saveAccount);
    } catch( SecurityException exc ) {
      exc.printStackTrace();
    }

    // 36 includes bit 4, which is passed to `getButton` below as the default button. 131072 used
    // for `newBut` is the same 0x20000 flag added here for the New button.
    int buttons = 36; // OK and cancel buttons
    if( supportNew ) {
      buttons |= 0x20000; // new user button
    }
    final ControllerButtonPanel cbp = new ControllerButtonPanel(buttons, new Actions() );
    gridBagLayout.setConstraints( cbp, new GridBagConstraints(0, y, 2, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                         GridBagConstraints.NONE, new Insets(7, 0, 7, 14), 0, 0) );
    centerPanel.add( cbp );
    // make OK the default;
    this.getRootPane().setDefaultButton(cbp.getButton(4));
    this.newBut = cbp.getButton( 131072 );
    // Closing the window with the title bar behaves like Cancel in login mode: the dialog is
    // disposed, and the failure handler runs only when `closeApp` is set.
    addWindowListener( new WindowAdapter()
                         {
                           @Override
                           public void windowClosing( WindowEvent e ) {
                         	  LoginBox.this.dispose();
                         	  if( closeApp ) {
                         	    handleLoginFailed();
                         	  }
                           }
                         } );

    if (logo != null) {
      logo = scaleLogo( logo );
      descrPan.addCenterIcon( logo );
    }

    container.add("North", descrPan.getPanel());

    pack();
    setLocationRelativeTo( null ); // center
  }

  /**
   * Returns the icon only when both dimensions exceed 1, taken as a sign the image really loaded;
   * otherwise null.
   */
  private Icon scaleLogo( Icon inLogo ) {
     int w = inLogo.getIconWidth();
     int h = inLogo.getIconHeight();
      
     // test if we got a valid image
     if( w > 1 && h > 1 ) {
       return inLogo;
     }
     return null;
  }

  /**
   * When the dialog's parent has a parent of its own and is not the main frame, a `WINDOW_CLOSING`
   * event for the owner is sent to that parent. Otherwise the whole application is closed.
   */
  private void handleLoginFailed() {
	  if (getParent() != null && getParent().getParent() != null && !UtilFunctions.objectsEqual(startClass.getFrame(), getParent())) {
	      if (getOwner() != null) {
	        getParent().dispatchEvent(new WindowEvent(getOwner(), WindowEvent.WINDOW_CLOSING));
		  }
	   } else {
         startClass.applicationClose( false );
   }
  }

  /**
   * Create the LoginBox
   * @param startClass   helpdesk main class
   * @param frm          owner window
   * @param url          the url to log in
   * @param realm        the HTTP realm
   * @param supportNew   true, if customer side supports new user registration
   * @param closeApp     close application on cancel
   * @param autheticationAttempt which authentication we are doing
   * @return LoginBox   a instance of LoginBox
   */
  public static LoginBox create( HelpDeskClientSig startClass, Frame frm, URL url, String realm, boolean supportNew, boolean closeApp, int autheticationAttempt ) {
    // wait until frame is set
    for( int i = 0; startClass.getFrame() == null && i < 10; i++ ) {
      try {
      Thread.sleep( 100 );
      } catch( InterruptedException e ) {
        e.printStackTrace();
        break;
      }
      
    }
    
    if( frm == null ) {
      frm = startClass.getFrame();
    }
    // New-user support needs both the caller's flag and the static `allowsNew`.
    return new LoginBox( startClass, frm, url, realm, supportNew && allowsNew, closeApp, autheticationAttempt );
  }
  
  /**
   * Returns the field's live password array; the repeat field is not consulted.
   */
  public char[] getPassword() {
    return passWordField.getPassword();
  }

  public String getUserName() {
    return userName.getText();
  }


  public boolean isOkPressed()
  {
    return okPressed;
  }


	/**
	 * Set the states for visible
	 * @param comps the components groups
	 * @param visible the new visibility of the components
	 */
  private void setVisible( List<JComponent> comps, boolean visible ) {
    // Applies the visibility to each component in the list; used only for the registration-mode
    // row.
    for( JComponent comp : comps )
      comp.setVisible( visible );
  }

  /**
   * Collects which checks failed, so all failures can be reported together in one message.
   */
  private static class UserErrors
  {
	  private boolean missingUsername = false;
	  private boolean pwdLength       = false;
	  private boolean pwdDifferenze   = false;
  }

  /**
   * Validates registration input and returns true only when the trimmed name is non-empty, the
   * password has at least `MIN_PWD_LENGTH` (8) characters, and both password fields match exactly.
   * A name of only spaces is cleared in the field. Focus moves to the field at fault.
   */
  private boolean checkUserInput() {
    String userNameStr = userName.getText().trim();
    UserErrors err = new UserErrors();
    if ( userNameStr.length() == 0 ) {
      if ( userNameStr.length() != userName.getText().length() ) {
        userName.setText( userNameStr );
      }
      userName.requestFocus();
      err.missingUsername = true;
    }

    final char[] pwd1 = passWordField.getPassword();
    final char[] pwd2 = passWordField2.getPassword();
    // Example: "abcdefgh" against "abcdefgX" passes this length test, and the loop below stops at
    // i = 7, selecting positions 7 to 8. A 5-character password sets only `pwdLength`, and no
    // mismatch is reported.
    if( pwd1.length != pwd2.length || pwd1.length < MIN_PWD_LENGTH ) {
      // set focus to error
    	if (pwd1.length < MIN_PWD_LENGTH) {
        passWordField.requestFocus();
        err.pwdLength = true;
    	}
    	else {
    		if (pwd2.length > 0) {
    			passWordField.setSelectionStart(0);
    			passWordField.setSelectionEnd(pwd2.length);
    		}
            passWordField.requestFocus();
            err.pwdDifferenze = true;
    	}
    } else {
      for( int i = 0; i < pwd1.length; i++ ) {
        if( pwd1[i] != pwd2[i] ) {
          // set focus to error
          passWordField.setSelectionStart( i );
          passWordField.setSelectionEnd( pwd2.length );
          passWordField.requestFocus();
          err.pwdDifferenze = true;
          break;
        }
      }
    }

    // On success the warning is cleared. On failure the messages are joined with `<br>` into the
    // HTML description, and the dialog is repacked because the text height changes.
    if (!err.missingUsername && !err.pwdDifferenze && !err.pwdLength) {
        descrPan.showWarning(false);
        return true;
    }
    StringBuilder buf = new StringBuilder();
    if ( err.missingUsername ) {
    	buf.append(HelpDeskClient.getTranslation("PwdUsernameError"));
    }
    if ( err.pwdDifferenze ) {
    	if (buf.length()>0) buf.append("<br>");
        buf.append( HelpDeskClient.getTranslation( "PwdUserNewDifferent" ) );
    }
    if ( err.pwdLength ) {
    	// Adds a separator only when the buffer is non-empty and does not already end in a tag.
    	if (buf.length()>0 && buf.charAt(buf.length()-1)!='>') buf.append("<br>");
        buf.append( HelpDeskClient.getCombinedTranslation( "PwdUserNewLength", String.valueOf( MIN_PWD_LENGTH ) ) );
    }
    descrPan.setDescription(buf.toString());
    descrPan.showWarning(true);
    this.pack();
    return false;
  }

  private class Actions implements ActionListener
  {

    /**
     * Kept across clicks, so the statement is prepared and executed only once per dialog. Every
     * later `sendValue` moves the same result set forward.
     */
    private CommandHandler.PreparedStatementWrapper pst;
    private JJResultSet rs;

    /**
     * Each call advances to the next row and writes the pair (type in column 1, value in column 2)
     * back through `updateRow`.
     */
    private void sendValue( String typ, String val ) throws SQLException {
      if( pst == null ) {
        pst = ((HelpDeskClient)startClass).getCommandHandler().getPreparedStatement( "HDS", "UserTest", 0, true ); //$NON-NLS-1$
        rs = pst.executeQuery();
      }
      rs.next();
      rs.updateString( 1, typ );
      rs.updateString( 2, val );
      rs.updateRow();
    }

    @Override
    public void actionPerformed( ActionEvent evt ) {
      String cmd = evt.getActionCommand();
      if( "BUTTON_CANCEL".equals( cmd ) ) { //$NON-NLS-1$
    	// In registration mode, Cancel returns to login mode instead of closing. Text typed while
    	// the filter document was active is lost, because the restored original document still
    	// holds its earlier contents.
    	if (newPressed) {
    		setVisible( newFields, false );
          descrPan.setDescription( HelpDeskClient.getCombinedTranslation( "PwdUserDescriptiontxt", String.valueOf( url ), realm ) );
          LoginBox.this.pack();
          newBut.setVisible( true );          
          // restore the original user name document
          userName.setDocument( userDoc );
          newPressed = false;
        } else {
          LoginBox.this.dispose();
          if(closeApp) {
        	  handleLoginFailed();
          }
        }
      } else if( "BUTTON_OK".equals( cmd ) ) { //$NON-NLS-1$
      	// Registration path: the password and name rows are written before the `regnew` command
      	// row. One further row is then read for the result. "YES" lets execution fall through to
      	// the account-saving step below; "EXISTING" and any other answer keep the dialog open.
      	if (newPressed) {
          // check for empty and different new password
          if ( !checkUserInput() ) {
            return;
          }
          try {
            sendValue( "pwd", UtilFunctions.encodedString( passWordField.getPassword(), true ) );
            sendValue( "Username", UtilFunctions.encodedString( userName.getText().toCharArray(), false ) );
            sendValue( "cmd", "regnew" );
            rs.next();
            String result = rs.getString( "Value" );
            if( "YES".equals( result ) ) {
              // ok
              LoginBox.this.okPressed = true;
              LoginBox.this.dispose();
            } else if( "EXISTING".equals( result ) ) {
              // user already exists
              JOptionPane.showMessageDialog( null, HelpDeskClient.getCombinedTranslation( "PwdUserNameDoppel", userName.getText() ), null, JOptionPane.OK_OPTION );            	  
              return;
            } else {
              JOptionPane.showMessageDialog( null, HelpDeskClient.getCombinedTranslation( "UnknownError", result ), null, JOptionPane.OK_OPTION ); //$NON-NLS-1$
              return;
            }
          } catch( SQLException exc ) {
            // The exact server message switches off new-user support for later dialogs.
            // `substring(11)` removes the 11-character "[JJServer] " prefix, so the user sees "New
            // Users are not allowed!".
            if( "[JJServer] New Users are not allowed!".equals( exc.getMessage() ) ) { //$NON-NLS-1$
              allowsNew  = false;
              JOptionPane.showMessageDialog( null, exc.getMessage().substring( 11 ), HelpDeskClient.getTranslation( "Fehler" ), JOptionPane.ERROR_MESSAGE ); //$NON-NLS-1$
            }
            exc.printStackTrace();
            return;
          }
      	}
        // remember the account if requested
        LoginBox.this.okPressed = true;
        if( saveAccount.isSelected() ) {
          // With saving off, an empty password is stored for the URL, so the constructor later
          // leaves the checkbox unticked.
          PropertiesPersistence.setAccount( url, userName.getText(), passWordField.getText());
        } else {
          PropertiesPersistence.setAccount( url, userName.getText(), "");
        }
        LoginBox.this.dispose();
      } else if( "BUTTON_NEW".equals( cmd ) ) { //$NON-NLS-1$
      	// Switches into registration mode: shows the repeat row, replaces the description with the
      	// password-length hint and hides the New button.
      	setVisible( newFields, true );
        descrPan.setDescription( HelpDeskClient.getCombinedTranslation( "PwdUserNewLength", "8" ) );
        LoginBox.this.pack();
        newBut.setVisible( false );          
        // add protection to user name
        final String tmp = userName.getText();
        // Replacement document that drops invalid characters and truncates inserts at
        // `MAX_NAME_LENGTH`. Example: with 49 characters present, inserting "x/yz" becomes "xyz"
        // and only "x" is kept; at 50 nothing is inserted.
        userName.setDocument( new PlainDocument()
        {
          @Override
          public void insertString( int offs, String str, AttributeSet a ) throws BadLocationException {
            if( str != null ) {
              StringBuilder b = new StringBuilder();
              for( char c : str.toCharArray() ) {
                if( INVALID_CHARACTERS.indexOf( c ) == -1 ) {
                  b.append( c );
                }
              }
              str = b.toString();
              if( (str.length() + getLength()) <= MAX_NAME_LENGTH ) {
                super.insertString( offs, str, a );
              } else if( getLength() < MAX_NAME_LENGTH ) {
                super.insertString( offs, str.substring( 0, MAX_NAME_LENGTH - getLength() ), a );
              }
            }
          }
        } );
        // Re-inserting the old text through the new document applies the same filtering and
        // truncation to the name typed so far.
        userName.setText( tmp );
        newPressed = true;
      }
    }

  }

}
