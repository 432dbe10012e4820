package com.inet.helpdesk.plugins.grabaccess.client;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.components.ConvertablePanel;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.model.User;
import com.inet.helpdesk.core.provider.SessionDataProvider;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.grabaccess.client.i18n.Msg;
import com.inet.helpdesk.plugins.grabaccess.shared.GrabAccessConnect;
import com.inet.helpdesk.plugins.grabaccess.shared.GrabAccessMessage;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.util.UtilityFunctions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Action requesting access to the currently selected ticket and showing a countdown.
 */
public class GrabAction extends AbstractAction {

    /** Provider for the curentley selected Ticket */
    private final TicketViewModelProvider ticketProvider;
    /** Recently data of tesessions user */
    private final SessionDataProvider sessionData;
    /** Handler for communication between server and client */
    private final GrabAccessConnect requestHandler;
    /** Logger to use */
    private final ClientLogger logger;
    /** Panel with stopwatch to display */
    private final ConvertablePanel infoPanel;
    /** Object to get localized msg */
    private final Msg msg;

    /**
     * Creating new {@link GrabAction} object
     * 
     * @param rpcClient
     *            for web-handshake
     * @param ticketProvider
     *            provider for the currently opened ticket
     * @param sessionData
     *            the session data holding information about a user who is using this client
     * @param infoPanel
     *            the panel to do displaying things
     * 
     * @param logger
     *            the logger to use
     * @param msg
     *            util to get localized messages
     */
    @Inject
    public GrabAction( JsonRpcClient rpcClient, TicketViewModelProvider ticketProvider, SessionDataProvider sessionData, ConvertablePanel infoPanel, ClientLogger logger, Msg msg ) {

        this.logger = logger;
        this.ticketProvider = ticketProvider;
        this.sessionData = sessionData;
        this.infoPanel = infoPanel;
        this.msg = msg;

        requestHandler = rpcClient.createRPCProxy( GrabAccessConnect.class );
    }

    /**
     * Executes plugin background function.
     * 
     * @param e
     *            Event who informs about execution event
     * @see javax.swing.Action#actionPerformed(ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent e ) {

        new Throwable( e.toString() ).printStackTrace();

        callForTicketAccess();
    }

    /**
     * Send grabaccess request to server.
     */
    private void callForTicketAccess() {

        // Operation controll beginn
        setEnabled( false );

        // we send our Message in it own Thread so that the gui is not locked while communication is processing
        Thread th = new Thread( "TicketGrab" ) {

            @Override
            public void run() {

                // The label is put into the info panel before the request is sent, so the error
                // path must restore the panel as well.
                final JLabel lab = new JLabel();
                // show the countdown label in the info panel
                SwingUtilities.invokeLater( new Runnable() {

                    @Override
                    public void run() {

                        infoPanel.displayComponent( "GRABACCESS_INFO_LABEL", lab );
                    }
                } );
                // Stays 0 on failure; it is set to 60 seconds only after the request returned
                // without an exception.
                int counter = 0;
                try {

                    TicketViewModel ticket = ticketProvider.getCurrentTicketViewModel();

                    User user = sessionData.getSessionOwner();

                    GrabAccessMessage requ = new GrabAccessMessage();
                    requ.setTicketId( ticket.getTicketId() );
                    requ.setSessionId( sessionData.getSessionID() );
                    requ.setMessageType( "LeaveTicket" );
                    requ.setSenderName( UtilityFunctions.getDisplayNameFor( user.getUsername(), user.getSurname(), user.getFirstname() ) );
                    requ.setTime( System.currentTimeMillis() );
                    // A blocking RPC, which is why it runs on this worker thread and not on the
                    // event thread.
                    requestHandler.handleMessage( requ );

                    counter = 60;
                } catch( Exception ex ) {
                    logger.log( ex, "grabaccess", 16 );
                    String message = "Operation failed: " + ex.getMessage();

                    final String fmsg = message;
                    // The error dialog and panel restore run on the event thread. The return skips
                    // both the countdown and the final restore below.
                    SwingUtilities.invokeLater( new Runnable() {

                        @Override
                        public void run() {

                            JOptionPane.showMessageDialog( lab, fmsg, msg.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                            infoPanel.displayPreviousState( "GRABACCESS_INFO_LABEL" );
                            GrabAction.this.setEnabled( true );
                        }
                    } );

                    return;
                }
                // count down how long it takes until ticket closed
                while( counter > 0 ) {

                    // Zero-padded to two digits: 9 becomes "09", while 10 stays "10".
                    String message = msg.getMsg( "Sekunden", ( counter < 10 ? "0" : "" ) + counter );
                    System.out.println( message );

                    final String text = "<html><b><font color=\"#FF0000\">" + message + "</b></html>";
                    SwingUtilities.invokeLater( new Runnable() {

                        @Override
                        public void run() {

                            lab.setText( text );
                        }
                    } );

                    try {
                        // An interrupt only shortens this second; the countdown goes on.
                        Thread.sleep( 1000 );
                    } catch( Exception e ) {
                        // user may have interrupt to sleep
                    }
                    counter--;
                    // Ends early once the label is no longer showing, for example when the info
                    // panel content was replaced.
                    if( !lab.isShowing() ) {
                        break;
                    }
                }

                // restore the previous content of the info panel
                SwingUtilities.invokeLater( new Runnable() {

                    @Override
                    public void run() {

                        infoPanel.displayPreviousState( "GRABACCESS_INFO_LABEL" );
                        GrabAction.this.setEnabled( true );
                    }
                } );
            }
        };
        // Mostly sleeping countdown work, so minimum priority.
        th.setPriority( Thread.MIN_PRIORITY );
        th.start();
    }
}
