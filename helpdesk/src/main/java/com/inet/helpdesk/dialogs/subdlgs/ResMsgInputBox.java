package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.TextAreaImplementierung;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.ResultSet;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/*************************************************************************************
 * Description:    contains the components for inserting a resource message.
 ************************************************************************************/

public class ResMsgInputBox extends JDialog implements ActionListener, EscapeSupport
{
  private static final long serialVersionUID  = 1L;
  /**
   * Columns 0, 2, 4 and 6 hold components and 1, 3 and 5 are gaps, so constraints such as
   * "0,0,6,0" span the whole width.
   */
  static final double       COLUMNS[]         = { TableLayout.PREFERRED, 10, TableLayout.FILL, 20, TableLayout.PREFERRED, 10, TableLayout.FILL };
  static final double       ROWS[]            = { TableLayout.FILL, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 20, TableLayout.PREFERRED };
  private static final int  MESSAGE_POSITION  = 5;                   // Index where in the ressource object the message is stored
  private static final int  VON_POSITION      = 6;                   // Index where in the ressource object the message to begindate is stored
  private static final int  BIS_POSITION      = 7;                   // Index where in the ressource object the message to end date is stored
  private HelpDeskClient    instance;
  private DataObject        resource          = null;                // The ressource where the user wants to edit the message
  private TextAreaImplementierung ta;                                // Contains the message
  private DbFieldValues     vonDateField;                            // Contains the begin date
  private DbFieldValues     bisDateField;                            // Contains tbe end date


  /**
   * constructor:Create a frame for editing the resource message.
   */
  public ResMsgInputBox( HelpDeskClient instance, DataObject resource )
  {
    super( instance.getFrame(), HelpDeskClient.getTranslation( "msgText" ), true );
    this.instance = instance;
    this.resource = resource;
  }


  /**
   * init dispslays the dialog as a modale dialog and so starts up the dialog.  The dialog is disposed once the
   * user finishes to edit the message
   */
  public void init() 
  {
    JPanel result = new JPanel( new TableLayout( COLUMNS, ROWS ) );
    result.setBorder( UtilFunctions.DIALOG_CENTER_BORDER );
    getContentPane().add( result );

    // The text field with the text:
    ta = new TextAreaImplementierung( Font.PLAIN );
    result.add( ta, "0,0,6,0" );
    // A null message opens as an empty text area rather than the text "null".
    Object o = resource.getObjects()[MESSAGE_POSITION];
    ta.setText( o != null ? o.toString() : "" );

    result.add( new JLabel( HelpDeskClient.getTranslation( "msgTextZeit" ) ), "0,2,6,2" );

    // The "von" Date-Field:

    vonDateField = DbFieldValues.getDateFormatedField( HelpDeskClient.getTranslation( "von" ), 4, false, false );
    vonDateField.setValue( resource.getObjects()[VON_POSITION] );
    result.add( vonDateField.getLeftComponent(), "0,4" );
    result.add( vonDateField.getRightComponent(), "2,4" );

    // The "bis" Date-Field:

    bisDateField = DbFieldValues.getDateFormatedField( HelpDeskClient.getTranslation( "bis" ), 4, false, false );
    bisDateField.setValue( resource.getObjects()[BIS_POSITION] );
    result.add( bisDateField.getLeftComponent(), "4,4" );
    result.add( bisDateField.getRightComponent(), "6,4" );

    // The button-panel

    ControllerButtonPanel buttonPanel = new ControllerButtonPanel( 65636, this );
    // The action command "Löschen" must stay equal to the string tested in actionPerformed.
    JButton delBut = HelpDeskClient.getSimpleButton( "Löschen", true, "Löschen", KeyEvent.VK_L, this );
    UtilFunctions.insertComponent( delBut, buttonPanel, (GridBagLayout)buttonPanel.getLayout(), 1, 0, 1, 1, UtilFunctions.LEFT_ONLY, 0, 0.0, 0.0, 10 );
    result.add( buttonPanel, "2,6,6,6" );                         // place at bottom

    getRootPane().getActionMap().put( "enter_key", new AbstractAction()
    {
      private static final long serialVersionUID = 1L;
      public void actionPerformed( ActionEvent e )
      {
        cleanUp( true );
      }
    } );
    getRootPane().getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "enter_key" );

    RegisterKeyFunctions.registerEscape( this );

    pack();

    Dimension dimSize = getSize();
    // The division runs first in integer arithmetic: a packed height of 300 becomes 100 * 4 = 400,
    // and 301 also becomes 400.
    dimSize.height = dimSize.height / 3 * 4;
    setSize( dimSize );
    SizesAndPositionFunctions.setRelativeLocation( instance.getFrame(), this );

    // Put the focus on the delete button:

    ComponentFocusator.assureFocusation( this, delBut );
    // The dialog is modal, so this call blocks until cleanUp hides and disposes it.
    setVisible( true );
  }


  public JComponent getRegistrationComponent()
  {
    return rootPane;
  }


  /**
   * Wird bei ESC aufgerufen.
   */
  public void escape()
  {
    // Escape discards the edits, exactly like the cancel button.
    cleanUp( false );
  }


  /**
   * interface ActionListener:
   * ActionListener for the buttons
   */
  public void actionPerformed( ActionEvent evt )
  {
    String act = evt.getActionCommand();
    if( "BUTTON_OK".equals( act ) )
    {
      cleanUp( true );
    }
    else if( "BUTTON_CANCEL".equals( act ) )
    {
      cleanUp( false );
    }
    else if( "BUTTON_HELP".equals( act ) )
    {
      instance.showHelp( "resourcemessage", this );
    }
    else if( "Löschen".equals( act ) )
    {
      // Deletes the text, the begin date and the end date:
      ta.setText( "" );
      vonDateField.setValue( null );
      bisDateField.setValue( null );
    }
  }


  /**
   * Gibt an, ob der Text ausreicht gespeichert zu werden,
   * also ob er mindestens zwei Zeichen enthält.
   */
  private boolean isTextValid( String s )
  {
    // Line breaks become spaces so a message made only of line breaks trims down to nothing. "ab"
    // passes, while " a \n" does not.
    s = s.replace( '\n', ' ' );
    s = s.replace( '\r', ' ' );
    s = s.trim();
    return s.length() > 1;
  }


  /**
   * Cleans up the frame.
   * If yes the things, which may be changed (the message itself, the begin date and the end date), are saved in the ressource table
   */
  private void cleanUp( boolean yes )
  {
    if( yes )
    {
      CommandHandler.PreparedStatementWrapper pst = null;
      ResultSet rs = null;

      // If the text is too short, msgText stays null and a null message is written, which clears
      // the stored message.
      String msgText = null;
      if( isTextValid( ta.getText() ) )
      {
        msgText = ta.getText();
        // The author suffix is added only if its translated marker is not already in the text, so
        // saving an edited message again does not stack a second signature.
        if( msgText.indexOf( HelpDeskClient.getTranslation( "msgTextAutor" ) ) == -1 )
          msgText += HelpDeskClient.getTranslation( "msgTextAutor" ) + instance.getUserDisplayName();
      }

      try
      {
        pst = instance.getCommandHandler().getPreparedStatement( "HDS", "EineResource", 1, true );
        pst.setInt( 1, resource.key );
        rs = pst.executeQuery();
        rs.next();
        // The in-memory resource is updated together with the row, so checkForRessourceMessage
        // sees the new values without a reload.
        resource.getObjects()[MESSAGE_POSITION] = msgText;
        rs.updateString( "MsgText", msgText );
        // The assignment inside the call stores the same date in the resource object and in the
        // row.
        rs.updateObject( "MsgVon", resource.getObjects()[VON_POSITION] = vonDateField.getValue() );
        rs.updateObject( "MsgBis", resource.getObjects()[BIS_POSITION] = bisDateField.getValue() );
        rs.updateRow();
        HelpDeskDialog.setOptionChange( instance.getMarkingList(), 64 );
      }
      catch( Exception e )
      {
        HelpDeskClient.stacktraceOut( e, "ResMsgInputBox", instance );
      }
      finally
      {
        // If getPreparedStatement threw, rs and pst are still null, and the resulting exception is
        // swallowed here.
        try { rs.close(); } catch( Throwable t ) { /*nop*/ }
        try { pst.close(); } catch( Throwable t ) { /*nop*/ }
      }
    }
    // The dialog closes in every case: after a save, on cancel, and after a failed save.
    setVisible( false );
    dispose();
  }


  /**
   * Checks for a message to a specific resource object and displays it in case of a message.
   * In case of no message dialog, this function returns immediately
   */
  public static void checkForRessourceMessage( DataObject resource, Component parentComponent )
  {
    // Only resources with a positive key are checked.
    if( resource.key > 0 )
    {
      Object oIdx = resource.getObjects()[MESSAGE_POSITION];
      if( oIdx != null && oIdx.toString().trim().length() > 0 )
      {
        java.util.Date von = (Date)resource.getObjects()[VON_POSITION];
        java.util.Date bis = (Date)resource.getObjects()[BIS_POSITION];
        // A message whose start date is still in the future is not shown yet.
        if( von != null && von.getTime() > System.currentTimeMillis() )
          return;
        // The end date gets one extra day (24 * 3600 * 1000 = 86,400,000 ms, which still fits in
        // an int). An end date at midnight therefore keeps the message visible through that whole
        // day.
        if( bis != null && bis.getTime() + 24 * 3600 * 1000 < System.currentTimeMillis() )
          return;
        JOptionPane.showMessageDialog( parentComponent, oIdx, "Information", JOptionPane.INFORMATION_MESSAGE );
      }
    }
  }

}
