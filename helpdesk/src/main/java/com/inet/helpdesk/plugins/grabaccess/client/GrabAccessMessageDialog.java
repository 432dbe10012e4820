package com.inet.helpdesk.plugins.grabaccess.client;

import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.plugins.grabaccess.client.i18n.Msg;
import com.inet.helpdesk.plugins.grabaccess.shared.GrabAccessMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Modal question or notice shown over a ticket frame. The pressed button, or defaultCommant when
 * the window is closed, is reported to the given listener.
 */
public class GrabAccessMessageDialog {

    /** how mucht border should around the given Component */
    public static final int INSET_GAP = 10;
    /** border around the content of the dialog */
    static final EmptyBorder DIALOG_CENTER_BORDER = new EmptyBorder( INSET_GAP, INSET_GAP, INSET_GAP, INSET_GAP );

    /** holding this object must be shown in this dialog */
    private final GrabAccessMessage messageToShow;
    /** The parent wrapped frame */
    private final Frame parent;
    /** Object to get localized msgs */
    private final Msg msgLocale;
    /** Action listener to get informed about button press */
    private final ActionListener acl;
    /** Dialog for displaing */
    private JDialog dlg;
    /** Defines if any action (or none) is needed to remove this Dialog */
    private boolean actionNeeded = true;
    /** Command to use as default is closing window without any action click */
    private String defaultCommant;

    /**
     * Generates a new {@link GrabAccessMessageDialog} 
     * 
     * @param ticketDisplayingComponent
     *            is the current shown Component on screen this message should be shown inside
     * @param msgToShow
     *            the {@link GrabAccessMessage} message
     * @param msg
     *            util to get localized messages
     * @param acl
     *            the {@link ActionListener} to get informed about button press
     */
    protected GrabAccessMessageDialog( Component ticketDisplayingComponent, final GrabAccessMessage msgToShow, Msg msg, final ActionListener acl ) {

        msgLocale = msg;
        this.acl = acl;
        messageToShow = msgToShow;
        parent = SizesAndPositionFunctions.getFrame( ticketDisplayingComponent );

        // the dialog must be ininitalised on AWT QUEUE
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {

                // The message type is the localisation key, with the sender name as its argument.
                // The constructor returns before this runs, so dlg is still null right after
                // construction.
                final String message = msgLocale.getMsg( messageToShow.getMessageType(), messageToShow.getSenderName() );

                // Buttons are built first because getButtonsForDialog sets defaultCommant, which
                // the close handler reads.
                final ArrayList<JButton> btns = getButtonsForDialog();
                initDialog( message, btns );
            }
        } );
    }

    /**
     * Building the dialog to get information out about
     *
     * @param displayText
     *            the {@link String} message should be displayed in this dialog
     * @param btns
     *            which exposed functionality should be notifyied if any action button was pressed
     */
    private void initDialog( String displayText, ArrayList<JButton> btns ) {

        // Modal, so setVisible at the end blocks this event-queue task until the dialog is closed
        // or removed.
        dlg = new JDialog( parent, msgLocale.getMsg( "Achtung" ), true );
        dlg.setName( "Achtung" );
        JPanel panel = (JPanel)dlg.getContentPane();
        panel.setBorder( DIALOG_CENTER_BORDER );
        panel.setLayout( new BorderLayout() );

        JTextArea messageText = new JTextArea();
        messageText.setText( displayText );
        messageText.setEditable( false );
        panel.add( BorderLayout.CENTER, new JScrollPane( messageText, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER ) );

        JPanel panelButtons = new JPanel( new FlowLayout( FlowLayout.RIGHT, 0, 5 ) );
        for( JButton btn : btns ) {
            panelButtons.add( btn );
            // A strut follows every button, including the last, which leaves a 10 pixel gap at the
            // right edge.
            panelButtons.add( Box.createHorizontalStrut( 10 ) );
        }

        panel.add( BorderLayout.SOUTH, panelButtons );
        dlg.pack();

        // If the dialog is closed per window click actionNeeded prevents for executing acl performance 
        dlg.addWindowListener( new WindowAdapter() {

            @Override
            public void windowClosing( WindowEvent e ) {

                if( actionNeeded ) {
                    // For LeaveTicket, closing the window counts as a refusal (FreigebenNo); for
                    // refusal notices it sends OK. For any other type the command is null.
                    acl.actionPerformed( new ActionEvent( this, 0, defaultCommant ) );
                }
            }
        } );

        // Actual calculate the center of the parent component
        Point centerPoint;
        // getLocationOnScreen needs a showing component, so a hidden or iconified parent falls
        // back to the screen centre.
        if( parent.isShowing() && parent.getState() != Frame.ICONIFIED ) {
            Dimension parentsize = parent.getSize();
            centerPoint = parent.getLocationOnScreen();
            centerPoint = new Point( centerPoint.x + parentsize.width / 2, centerPoint.y + parentsize.height / 2 );
        } else {
            centerPoint = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
        }

        Dimension dlgSize = dlg.getSize();
        // Example: a parent at (100,100) sized 800x600 gives the centre (500,400), so a 300x150
        // dialog is placed at (350,325).
        Point position = new Point( centerPoint.x - dlgSize.width / 2, centerPoint.y - dlgSize.height / 2 );
        dlg.setLocation( position );

        dlg.setVisible( true );
    }

    /**
     * Creating the buttons for each object depending to each object which are part of the actual {@link GrabAccessMessage}
     * 
     * @return list of buttons to be added to the Dialog
     */
    private ArrayList<JButton> getButtonsForDialog() {

        JButton blah = null;
        ArrayList<JButton> btns = new ArrayList<>();

        // last message was fail so inform accordingly
        if( messageToShow.isType( "LeaveTicketNo" ) || messageToShow.isType( "LeaveTicketNoMail" ) ) {
            defaultCommant = "OK";
            blah = new JButton( "OK" );
            blah.setName( "OK" );
            blah.setActionCommand( "OK" );
            blah.addActionListener( acl );
            btns.add( blah );
        } // if last message is a request, we provide a cancel and a confirm button
        else if( messageToShow.isType( "LeaveTicket" ) ) {
            defaultCommant = "FreigebenNo";

            blah = new JButton( msgLocale.getMsg( "Freigeben" ) );
            blah.setName( "Freigeben" );
            blah.setActionCommand( "Freigeben" );
            blah.addActionListener( acl );
            btns.add( blah );

            blah = new JButton( msgLocale.getMsg( "FreigebenNo" ) );
            blah.setName( "FreigebenNo" );
            blah.setActionCommand( "FreigebenNo" );
            blah.addActionListener( acl );
            btns.add( blah );
        }
        return btns;
    }

    /**
     * Removing dialog and prevents to execute the ACL action.
     */
    protected void removeDialog() {

        // Cleared first so that a later windowClosing does not report a command to the listener.
        actionNeeded = false;
        dlg.setVisible( false );
        dlg.dispose();
        dlg = null;
    }
}
