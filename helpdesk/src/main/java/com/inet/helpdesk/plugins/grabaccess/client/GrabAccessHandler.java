package com.inet.helpdesk.plugins.grabaccess.client;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.components.ConvertablePanel;
import com.inet.helpdesk.core.components.DialogBase;
import com.inet.helpdesk.core.control.PluginMessageEvaluater;
import com.inet.helpdesk.core.model.User;
import com.inet.helpdesk.core.provider.HdDialogProvider;
import com.inet.helpdesk.core.provider.SessionDataProvider;
import com.inet.helpdesk.core.provider.TicketProcessingDialog;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.grabaccess.client.i18n.Msg;
import com.inet.helpdesk.plugins.grabaccess.shared.GrabAccessConnect;
import com.inet.helpdesk.plugins.grabaccess.shared.GrabAccessMessage;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.rpc.RPCUtils;
import com.inet.helpdesk.shared.util.UtilityFunctions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/**
 * Client side handler to communicate between server and client.
 */
public class GrabAccessHandler implements PluginMessageEvaluater, ActionListener {

    /** Delay in seconds before the ticket is closed after the release was confirmed */
    private static final int STOPWATCH_DELAY = 5;

    /** Logger to use */
    private final ClientLogger logger;
    /** Provider for all opened tickets */
    private final HdDialogProvider panelProvider;
    /** Handler to communicate with server */
    private final GrabAccessConnect requestHandler;
    /** Object to get localized msgs */
    private final Msg msg;
    /** Message dialog to ask for ticket release. */
    private GrabAccessMessageDialog msgBox;
    /** Last message from server */
    private GrabAccessMessage lastMessage;
    /** Current ticket dialog which is selected */
    private TicketProcessingDialog currentTicketDlg;
    /** Recently data of tesessions user */
    private SessionDataProvider sessionData;

    /**
     * Creating new {@link GrabAccessHandler} object
     * 
     * @param rpcClient
     *            for web-handshake
     * @param logger
     *            the logger to use
     * @param msg
     *            util to get localized messages
     * @param panelProvider
     *            provider holds every opened ticket which is visual representated
     */
    @Inject
    public GrabAccessHandler( JsonRpcClient rpcClient, ClientLogger logger, Msg msg, HdDialogProvider panelProvider ) {

        this.logger = logger;
        this.panelProvider = panelProvider;
        this.msg = msg;

        requestHandler = rpcClient.createRPCProxy( GrabAccessConnect.class );
    }

    /**
     * Action callback for every button press on message dialog.
     * 
     * @param e
     *            the event containing information which button was pressed
     */

    @Override
    public void actionPerformed( ActionEvent e ) {

        // Commands come from the buttons of GrabAccessMessageDialog or, when its window is closed,
        // from its default command. "OK" matches neither branch and only dismisses the dialog.
        String ac = e.getActionCommand();
        if( "Freigeben".equals( ac ) ) {
            // Accepting the release sends nothing to the server; the ticket closes after
            // STOPWATCH_DELAY (5) seconds.
            currentTicketDlg.closeTicket( STOPWATCH_DELAY );
        } else if( "FreigebenNo".equals( ac ) ) {
            // The refusal goes to the server for the ticket of lastMessage, and then the info
            // panel is restored to its previous content.
            sendMessage( "LeaveTicketNo" );

            ConvertablePanel infoPane = currentTicketDlg.getInformationsPanel();
            infoPane.displayPreviousState( "GRABACCESS_INFO_LABEL" );
        }

        // Nach jedem Drücken wird der Dialog nicht mehr benötigt und deshalb beseitigt
        if( msgBox != null ) {
            // removeDialog clears the dialog's actionNeeded flag, so a later window close does not
            // call back into this method.
            msgBox.removeDialog();
            msgBox = null;
        }
    }

    /**
     * Sending message to server to get things in action or also to abort
     * 
     * @param key
     *            the message type which should be send 
     */
    private void sendMessage( String key ) {

        // Relies on notifyServerResponse having set sessionData and lastMessage; both are null
        // until the first server message.
        User user = sessionData.getSessionOwner();
        // The request is built on the calling thread, so it keeps the current ticket id even if a
        // newer server message replaces lastMessage before the sender thread runs.
        GrabAccessMessage requ = new GrabAccessMessage();
        requ.setTicketId( lastMessage.getTicketId() );
        requ.setSessionId( sessionData.getSessionID() );
        requ.setMessageType( key );
        requ.setSenderName( UtilityFunctions.getDisplayNameFor( user.getUsername(), user.getSurname(), user.getFirstname() ) );
        requ.setTime( System.currentTimeMillis() );
        try {
            // We send the message in a own thread so that the client is not currently blocked
            Thread senderThread = new Thread( new Runnable() {

                @Override
                public void run() {

                    try {
                        // Errors on the sender thread are only logged; the caller never learns
                        // whether the message arrived.
                        requestHandler.handleMessage( requ );
                    } catch( Exception ex ) {
                        logger.log( ex, "grabaccess", 16 );
                    }
                }

            } );
            senderThread.setName( "Grab sender" );
            senderThread.start();
        } catch( Exception ex ) {
            logger.log( ex, "grabaccess", 16 );
        }
    }

    /**
     * Building an modal dialog on top of current opened tickets to inform user that a second usaer want access to the same ticket.
     * 
     * @param ticketDlg
     *            the current opened ticket of your
     */
    private void showMessage( Component ticketDlg ) {

        // The dialog itself is built later on the event thread, so msgBox is assigned before its
        // window exists.
        msgBox = new GrabAccessMessageDialog( ticketDlg, lastMessage, msg, this );
    }

    /**
     * Informs about server messages.
     * 
     * @param jsonData
     *            the information retrieved as JSON Data
     * @param sessionOwner
     *            containig information of the sessionowner
     * 
     */
    @Override
    public void notifyServerResponse( String jsonData, SessionDataProvider sessionOwner ) {

        // Stored for the later button callback in actionPerformed and for sendMessage.
        sessionData = sessionOwner;
        lastMessage = RPCUtils.fromJson( jsonData, GrabAccessMessage.class );
        // Null means this client has no open dialog for the ticket; the server is then answered
        // with CancelLeave.
        currentTicketDlg = panelProvider.getTicketDialog( lastMessage.getTicketId() );
        if( currentTicketDlg != null ) {
            if( lastMessage.isType( "LeaveTicket" ) ) {
                // evaluate is mail dialog open
                ArrayList<DialogBase> mailDlgs = panelProvider.getEmailDialog( lastMessage.getTicketId() );
                // Any non-null list, even an empty one, counts as an open mail dialog and refuses
                // the request automatically without asking the user.
                if( mailDlgs != null ) {
                    sendMessage( "LeaveTicketNoMail" );
                } else {
                    showMessage( currentTicketDlg.getDisplayComponent() );
                }
            } else if( lastMessage.isType( "LeaveTicketNo" ) || lastMessage.isType( "LeaveTicketNoMail" ) ) {

                // send ok for nothing so refresh infoPanel
                ConvertablePanel infoPane = currentTicketDlg.getInformationsPanel();
                // A refusal reply removes this client's countdown label and then shows an OK-only
                // notice.
                infoPane.displayPreviousState( "GRABACCESS_INFO_LABEL" );

                showMessage( currentTicketDlg.getDisplayComponent() );
            } else if( lastMessage.isType( "CancelLeave" ) ) {
                // The server withdrew the request, so a pending question is closed without calling
                // back.
                if( msgBox != null ) {
                    msgBox.removeDialog();
                    msgBox = null;
                }
            } else if( lastMessage.isType( "LeaveTicketExecution" ) ) {
                if( msgBox != null ) {
                    msgBox.removeDialog();
                    msgBox = null;
                }
                // A forced release closes the ticket at once (delay 0), unlike the 5 second delay
                // after a local confirm.
                currentTicketDlg.closeTicket( 0 );
            }
        } else {
            sendMessage( "CancelLeave" );
        }
    }
}
