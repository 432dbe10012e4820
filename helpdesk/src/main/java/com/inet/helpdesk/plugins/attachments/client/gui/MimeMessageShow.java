/*
 * Displays an e-mail message attachment in a non-modal frame and lets the user open or save the
 * attachments embedded in it. showMessage builds the frame from read-only fields for sender, send
 * time, receivers, Cc and subject, plus a panel of attachment presenters, the message body in an
 * editor, and a cancel button. Each open frame is registered in a static map under the
 * attachment's file path until it closes, and getFrame looks it up there. A popup trigger on a
 * presenter records it as the current attachment; the frame's own actionPerformed then opens or
 * saves it through the handler.
 */
package com.inet.helpdesk.plugins.attachments.client.gui;

import com.inet.editor.BaseEditor;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.plugins.attachments.client.AttachmentHandlerBase;
import com.inet.helpdesk.plugins.attachments.client.util.AttachmentUtils;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.MimeMessageContent;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * MimeMessage anzeigen
 * 
 */
public class MimeMessageShow extends JFrame implements ActionListener
{

  /**
   * Shared by all frames and keyed by attachment file path. A second frame for the same path
   * replaces the earlier entry, and closing either frame removes the entry for that path.
   */
  private static HashMap<String, JFrame> obenMessages = new HashMap<String, JFrame>();

  private JPopupMenu popupMenu;

  private JMenuItem openAction;

  private JMenuItem downloadAction;

  /**
   * The presenter last targeted by the popup. The popup handler sets it, and actionPerformed reads
   * it; that method is only reached through the popup's items.
   */
  private AttachmentPresenter currentAtt;

  private AttachmentHandlerBase handler;

  private MouseListener mouseListener;

  private MimeMessageShow( String title )
  {
    super( title );
  }

  /**
   * MimeMessage anzeigen
   */
  public static void showMessage( final AttachmentDescription attachment, MimeMessageContent msgContent, AttachmentHandlerBase handler )
  {
    final MimeMessageShow frm = new MimeMessageShow( attachment.getFileName() );
    // handler must be set before initPopupMenu, because getMenuItem reads menu texts from its
    // language resources. initPopupMenu must in turn run before the presenters are created, so
    // that mouseListener is non-null when attached.
    frm.handler = handler;
    frm.initPopupMenu();
    obenMessages.put( attachment.getFilePath(), frm );
    handler.getComponentProvider().setDefaultIconToWindow( frm );
    JComponent contentPane = (JComponent)frm.getContentPane();
    contentPane.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
    TableLayout tl = new TableLayout( COLUMNS, ROWS );
    tl.setHGap( 10 );
    tl.setVGap( 10 );
    contentPane.setLayout( tl );

    contentPane.add( new JLabel( handler.getLanguageResources().getMsg( "From" ) + ':' ), "0,0" );
    addTextField( msgContent.getSender(), contentPane, "1,0,2,0", null );
    contentPane.add( new JLabel( handler.getLanguageResources().getMsg( "Sent" ) + ':' ), "3,0" );

    // A send time of zero or below counts as unknown and shows " -- ". The formatter is only built
    // when a real time exists.
    if( msgContent.getSendTime() > 0 )
    {
      Format format = new SimpleDateFormat( handler.getLanguageResources().getMsg( "DatumZeitPattern" ), handler.getLanguageResources().getLocale() );
      addTextField( new Date( msgContent.getSendTime() ), contentPane, "4,0,5,0", format );
    }
    else
      addTextField( " -- ", contentPane, "4,0,5,0", null );

    contentPane.add( new JLabel( handler.getLanguageResources().getMsg( "To" )+':' ), "0,1" );
    addTextField( msgContent.getReceiver(), contentPane, "1,1,5,1", null );
    contentPane.add( new JLabel( "Cc:" ), "0,2" );
    addTextField( msgContent.getCc(), contentPane, "1,2,5,2", null );
    contentPane.add( new JLabel( handler.getLanguageResources().getMsg( "Subject" ) + ':' ), "0,3" );
    addTextField( msgContent.getSubject(), contentPane, "1,3,5,3", null );

    List<AttachmentDescription> attachmentList = msgContent.getAttachmentList();
    // Without an attachment list, row 4 gets no label and no panel.
    if( attachmentList != null )
    {
      contentPane.add( new JLabel( handler.getLanguageResources().getMsg( "Titel" ) + ':' ), "0,4" );
      JPanel attPane = AttachmentUtils.getAttachmentPresenterPanel();
      for( AttachmentDescription description : attachmentList )
      {
        AttachmentPresenter presenter = new AttachmentPresenter( description, handler );
        attPane.add( presenter );
        presenter.initListeners();
        // All presenters share this frame's single listener, which finds the clicked presenter
        // from the event source.
        presenter.addMouseListener( frm.mouseListener );
        presenter.setActivationClickCount( 2 );
      }
      contentPane.add( attPane, "1,4,5,4" );
    }

    BaseEditor textEditor = handler.getComponentProvider().getEditorInstance();
    textEditor.setText( msgContent.getText(), msgContent.isHtml() );
    contentPane.add( textEditor, "0,5,5,5" );

    final JComponent component = frm.getRootPane();
    InputMap inputMap = component.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
    inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "escape" );
    ActionMap actionMap = component.getActionMap();
    AbstractAction action = new AbstractAction( handler.getLanguageResources().getMsg( "Cancel" ) )
    {
      public void actionPerformed( ActionEvent e )
      {
        frm.setVisible( false );
        frm.dispose();
        // Both close paths, this action and the window-closing listener, remove the frame's map
        // entry, so getFrame no longer returns a disposed frame.
        obenMessages.remove( attachment.getFilePath() );
      }
    };

    actionMap.put( "escape", action );
    JButton btn = new JButton( action );
    contentPane.add( btn, "5,6" );
    frm.addWindowListener( new WindowAdapter()
    {
      public void windowClosing( WindowEvent e )
      {
        super.windowClosing( e );
        // dispose is called explicitly because a JFrame by default only hides on close.
        frm.dispose();
        obenMessages.remove( attachment.getFilePath() );
      }
    } );
    frm.pack();
    SizesAndPositionFunctions.calcPreferredDialogSize( frm, true );
    final Window wnd = SizesAndPositionFunctions.getWindow( handler.getDisplayComponent() );
    if( wnd != null )
      SizesAndPositionFunctions.setRelativeLocation( wnd, frm );
    frm.setVisible( true );
    // The frame is not modal, so setVisible returns at once and focus can be requested directly
    // afterwards.
    btn.requestFocus();
  }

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

  /**
   * The key is the attachment's file path as stored in showMessage. Returns null when no frame for
   * that path is open.
   */
  public static JFrame getFrame( String fileName )
  {
    return obenMessages.get( fileName );
  }

  private void initPopupMenu()
  {
    popupMenu = new JPopupMenu();

    openAction = getMenuItem( "AnlageOpen" );
    popupMenu.add( openAction );

    downloadAction = getMenuItem( "SaveAs" );
    popupMenu.add( downloadAction );

    // The popup trigger is checked on click, press and release because platforms signal it on
    // different mouse events.
    mouseListener = new MouseAdapter()
    {

      /**
       * Invoked when the mouse has been clicked on a component.
       */
      public void mouseClicked( MouseEvent e )
      {
        handle( e );
      }

      /**
       * Invoked when a mouse button has been pressed on a component.
       */
      public void mousePressed( MouseEvent e )
      {
        handle( e );
      }

      /**
       * Invoked when a mouse button has been released on a component.
       */
      public void mouseReleased( MouseEvent e )
      {
        handle( e );
      }

      private void handle( MouseEvent e )
      {
        if( e.isPopupTrigger() )
        {
          // angewählten Eintrag in Atttachements ermitteln
          Component compo = e.getComponent();

          if( compo instanceof AttachmentPresenter )
          {
            currentAtt = (AttachmentPresenter)compo;
            AttachmentDescription description = currentAtt.getAttachment();

            // Opening is refused when the attachment carries data that is not file data; otherwise
            // it depends on the presenter's isOpenAllowed. Saving stays enabled in every case.
            boolean openDenied = description.getData() != null && !description.getData().isFileData();
            openAction.setEnabled( !openDenied && currentAtt.isOpenAllowed() );

            popupMenu.show( e.getComponent(), e.getX(), e.getY() );
          }
        }
      }
    };
  }

  /**
   * The resource key doubles as the action command, which actionPerformed compares against
   * "AnlageOpen" and "SaveAs".
   */
  private JMenuItem getMenuItem( String command )
  {
    JMenuItem men = new JMenuItem( handler.getLanguageResources().getMsg( command ) );
    men.setActionCommand( command );
    men.addActionListener( this );
    return men;
  }

  @Override
  public void actionPerformed( ActionEvent e )
  {
    // Wraps the single chosen attachment in a list because the handler's open and save methods
    // take lists. This frame is passed along when saving.
    AttachmentDescription description = currentAtt.getAttachment();

    ArrayList<AttachmentDescription> atts = new ArrayList<AttachmentDescription>();
    atts.add( description );

    if( "AnlageOpen".equals( e.getActionCommand() ) )
    {
      handler.openAttachment( atts );
    }
    else if( "SaveAs".equals( e.getActionCommand() ) )
    {
      handler.saveAttachmentsLocal( atts, null, this );
    }

  }

  /**
   * TableLayout sizes, where -2 is PREFERRED and -1 is FILL. The sixth row (the body editor) and
   * the third column take the extra space, in seven rows by six columns.
   */
  static final double[] ROWS = { -2, -2, -2, -2, -2, -1, -2 };
  static final double[] COLUMNS = { -2, -2, -1, -2, -2, -2 };

}
