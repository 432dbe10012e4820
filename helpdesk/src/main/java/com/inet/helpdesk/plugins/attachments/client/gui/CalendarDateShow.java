/*
 * Shows a calendar appointment attachment in a modal, read-only dialog. The static entry method
 * lays out a six-column TableLayout grid. The grid holds labelled text fields for start, end, sent
 * time, organizer, address, priority and subject, an editor component from the handler for the
 * description, and a cancel button. The private helper adds each non-editable field and formats
 * dates with a locale-specific pattern taken from the handler's language resources. Escape and the
 * button run the same action, which hides and disposes the dialog.
 */
package com.inet.helpdesk.plugins.attachments.client.gui;

import com.inet.editor.BaseEditor;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.plugins.attachments.client.AttachmentHandlerBase;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.CalendarDateContent;

import info.clearthought.layout.TableLayout;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Calendar Date präsentieren.
 * 
 */
public class CalendarDateShow extends JDialog
{
  /**
   * TableLayout sizes, where -2 is PREFERRED and -1 is FILL. The fourth row (the description
   * editor) and the fourth column take all extra space, in a grid of six columns by five rows.
   */
  private static final double[] ROWS = { -2,  -2,  -2, -1,    -2 };
  private static final double[] COLUMNS = { -2, -2, -2, -1, -2, -2 };

  /**
   * Private, so the dialog is only built through showCalendarDate. Because it is modal,
   * setVisible(true) there blocks the caller until the dialog closes.
   */
  private CalendarDateShow( String title )
  {
    super();
    setTitle( title );
    setModal( true );
  }
  /**
   * Anhänge mit Inhalt anzeigen
   */
  public static void showCalendarDate( AttachmentDescription attachment, CalendarDateContent date, AttachmentHandlerBase handler )
  {
    // Looked up before building so the dialog can be placed relative to the owning window; a null
    // result leaves the default location.
    final Window wnd = SizesAndPositionFunctions.getWindow( handler.getDisplayComponent() ); 
    final CalendarDateShow cds = new CalendarDateShow( handler.getLanguageResources().getMsg( "TerminVereinbarung" ) );
    handler.getComponentProvider().setDefaultIconToWindow( cds );
    JComponent contentPane = (JComponent)cds.getContentPane();
    contentPane.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
    TableLayout tl = new TableLayout( COLUMNS, ROWS );
    tl.setHGap( 20 );
    tl.setVGap( 20 );
    contentPane.setLayout( tl );
    // One formatter serves all three date fields. The pattern text comes from the language
    // resources, so the shown date layout follows the locale's messages.
    Format format = new SimpleDateFormat( handler.getLanguageResources().getMsg( "DatumZeitPattern" ), handler.getLanguageResources().getLocale() );

    contentPane.add( new JLabel( handler.getLanguageResources().getMsg( "EventStart" ) + ':' ), "0,0" );
    addTextField( new Date( date.getEventStartTime() ), contentPane, "1,0", format );
    contentPane.add( new JLabel( handler.getLanguageResources().getMsg( "EventEnde" ) + ':' ), "2,0" );
    addTextField( new Date( date.getEventEndTime() ), contentPane, "3,0", format );
    contentPane.add( new JLabel( handler.getLanguageResources().getMsg( "Sent" ) + ':' ), "4,0" );
    // A creation time of zero or below is treated as unknown and shown as " -- ", instead of a
    // date at the epoch.
    if( date.getCreationTime() > 0 )
      addTextField( new Date( date.getCreationTime() ), contentPane, "5,0", format );
    else
      addTextField( " -- ", contentPane, "5,0", null );

    contentPane.add( new JLabel( handler.getLanguageResources().getMsg( "From" ) + ':' ), "0,1" );
    addTextField( date.getOrganizer(), contentPane, "1,1", null );
    contentPane.add( new JLabel( handler.getLanguageResources().getMsg( "Address" ) + ':' ), "2,1" );
    addTextField( date.getMailAddress(), contentPane, "3,1", null );
    contentPane.add( new JLabel( handler.getLanguageResources().getMsg( "Prio" ) + ':' ), "4,1" );
    addTextField( String.valueOf( date.getPriority() ), contentPane, "5,1", null );

    contentPane.add( new JLabel( handler.getLanguageResources().getMsg( "Subject" ) + ':' ), "0,2" );
    // The constraint "1,2,5,2" spans the subject field from column 1 to column 5 of row 2.
    addTextField( date.getSummary(), contentPane, "1,2,5,2", null );

    BaseEditor textEditor = handler.getComponentProvider().getEditorInstance();
    textEditor.setText( date.getDescription(), false );

    contentPane.add( textEditor, "0,3,5,3" );

    final JComponent component = cds.getRootPane();
    // Binding Escape on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes it work
    // whichever field inside the dialog has focus.
    InputMap inputMap = component.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
    inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "escape" );
    ActionMap actionMap = component.getActionMap();
    AbstractAction action = new AbstractAction( handler.getLanguageResources().getMsg( "Cancel" ) )
    {
      public void actionPerformed( ActionEvent e )
      {
        cds.setVisible( false );
        cds.dispose();
      }
    };

    actionMap.put( "escape", action );
    final JButton btn = new JButton( action );
    contentPane.add( btn, "5,4" );

    // pack computes preferred sizes before calcPreferredDialogSize adjusts them. Positioning comes
    // after sizing, so the relative location is computed from the final size.
    cds.pack();
    SizesAndPositionFunctions.calcPreferredDialogSize( cds, false );
    if( wnd != null )
      SizesAndPositionFunctions.setRelativeLocation( wnd, cds );
    cds.addWindowListener( new WindowAdapter()
    {
      // Focus is requested here and not after setVisible, because the modal setVisible call does
      // not return until the dialog is closed.
      public void windowOpened( WindowEvent e )
      {
        btn.requestFocus();
      }
    } );
    cds.setVisible( true );
  }

  /**
   * Without a format, the content is shown via toString, so a null content throws
   * NullPointerException. With a format, a JFormattedTextField renders the value, for example a
   * Date through the SimpleDateFormat. Every field is read-only with a small empty border.
   */
  private static void addTextField( Object content, JComponent container, String layoutPosition, Format format )
  {
    JTextField field;
    if( format == null )
    {
      field = new JTextField( content.toString() );
    }
    else
    {
      field = new JFormattedTextField( format );
      ((JFormattedTextField)field).setValue( content );
    }
    field.setEditable( false );
    field.setBorder( new EmptyBorder( 2, 2, 2, 0 ) );
    container.add( field, layoutPosition );
  }
}
