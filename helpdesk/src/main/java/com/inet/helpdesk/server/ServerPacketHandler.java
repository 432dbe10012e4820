/*
 * Implements the server side of the ServerDataAccess remote interface. Its core is
 * checkUpdateState, a heartbeat call. The client sends a Properties map of version markers and
 * changed IDs. The handler refreshes the user's session, passes the changes to controllers reached
 * through ServerUtilities, and fills an answers map with the data each marker asks for, including
 * plugin data. Other calls read a ticket's lock holder from the database, field information from
 * the ServerDataConnector and timelines from TimelineDataHandler; the last two wrap their failures
 * in IOException for the remote caller.
 */
package com.inet.helpdesk.server;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.shared.communication.ServerDataAccess;
import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.PluginClientConnect;
import com.inet.plugin.PluginUpdateCallback;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import srv.AktualisierungCommand;
import srv.HdLicenseObserver;
import srv.ServerUtilities;
import srv.controller.MetaController;
import srv.controller.OpenOrderController;
import srv.controller.TicketAccessController;
import srv.controller.UserSession;
import srv.controller.ticket.timeline.TimelineDataHandler;

public class ServerPacketHandler extends ProxyPacketHandler implements ServerDataAccess {

    /**
     * Its configuration key and current value are echoed to the client in checkUpdateState under
     * the key's own name.
     */
    private final static ConfigValue<Integer> ESCALATION_WARNING_ACTION = new ConfigValue<>( HDConfigKeys.ESCALATION_WARNING_ACTION );
    /**
     * Supplies database connections to getTicketLockHolder and checkUpdateState; each call takes
     * its own connection and closes it in a finally block.
     */
    private final ConnectionFactory connectionFactory;
    /**
     * Used only by getFieldInformation.
     */
    private final ServerDataConnector serverData;

    public ServerPacketHandler( ConnectionFactory connectionFactory, ServerDataConnector serverData ) {
        this.connectionFactory = connectionFactory;
        this.serverData = serverData;
    }

    @Override
    public Class<?> getRemoteInterface() {
        return ServerDataAccess.class;
    }

    @Override
    public Properties getServerSettings() {
        return ServerUtilities.getClientSettings();
    }

    /**
     * Gibt fuer das gegebene Ticket die Daten fuer den Sperrbezeiger des
     * Ticketspalte an.
     */
    @Override
    public String getTicketLockHolder( int ticketId ) {
        String msg = null;

        Connection con = null;

        try {
            con = connectionFactory.getConnection();
            // Runs prepared command number 4 with the ticket ID as its first parameter and reads
            // only the first row.
            AktualisierungCommand command = new AktualisierungCommand(4, con);
            command.setInt(1, ticketId);
            ResultSet rs = command.executeQuery();

            if (rs.next()) {
                msg = (String) rs.getObject(1);
                if (msg != null) {
                    // Keeps the text after the last semicolon: "a;b;Name" gives "Name". Without a
                    // semicolon lastIndexOf is -1, so the whole string is kept. No row, a null
                    // value or an SQL error all return null.
                    msg = msg.substring(msg.lastIndexOf(";") + 1);
                }
            }
        } catch (SQLException e) {
            HDLogger.error(e);
        }finally{
            // Catching Throwable also covers a null connection left by a failed getConnection.
            try {
                con.close();
            } catch (Throwable ignore) {
            }
        }
        return msg;
    }

    /**
     * This implements the magic heartbeat call from the client to the server to
     * inform the server about updates in the client data.
     */
    @Override
    public Properties checkUpdateState( Properties questions ) throws IOException {

        // Both values must be present and numeric; otherwise the NumberFormatException is thrown
        // before any answer is built.
        Integer usrID = new Integer( questions.getProperty( "UsrID" ) );
        int hdsessionID = Integer.parseInt( questions.getProperty( "hdsession" ) );

        Properties answers = new Properties();

        // When the database is unreachable, the answer carries only LostConnection=true.
        if (ServerUtilities.isDatabaseConnectionValid()) {

            Connection con = null;
            UserSession session = null;

            try {
                // These two settings are sent even when no session can be established.
                answers.setProperty( "opt_PriID", String.valueOf( ServerUtilities.priID_Standard ) );
                answers.setProperty( "opt_PrioSelection", String.valueOf( ServerUtilities.sla_Einstellung ) );
                con = connectionFactory.getConnection();
                //add user session if necessary
                session = ServerUtilities.conti == null ? null : ServerUtilities.conti.aktualisiereUserSession( hdsessionID, usrID.intValue(), con );
                if (session != null) {
                    // Session messages are written first, and later setProperty calls replace any
                    // value stored under the same key.
                    session.checkForMessage( answers );

                    String orderchanges = questions.getProperty( "DIALOG101" );
                    String userchanges = questions.getProperty("MODIFIED_USERS");
                    String settingsArray = questions.getProperty("ALG_EINSTELLUNGEN");
                    String orderList = questions.getProperty( "DIALOG103" );
                    String sysTray = questions.getProperty( "systrayMsgs" );

                    if (settingsArray != null) {
                        //client has changed its settings, server needs to know about that
                        ServerUtilities.conti.noticeClientChanges(Integer.parseInt(settingsArray));
                    }

                    // handle user changes
                    int[] changedUsers = OpenOrderController.convertToIntArray(userchanges);
                    // The session is passed only when the client also reports opened tickets in
                    // DIALOG101. A non-empty result lists the changed users back to the client.
                    String answer = ServerUtilities.getOpenOrderController().realizeUserDataChange(con, changedUsers, (orderchanges != null ? session : null));
                    if (answer.length() > 0) {
                        answers.setProperty("MODIFIED_USERS", answer);
                    }
                    if (questions.getProperty("DIALOG2") != null) {
                        answers.setProperty("DIALOG2", ServerUtilities.getOpenOrderController().getUserOrderVersion(usrID));
                    }
                    if (questions.getProperty("DIALOG10") != null) { //kein breaking aber nicht schön. Immer das gleiche Property wird angepasst. !!!Nicht sehr zukunftsweisend!!!
                        answers.setProperty("DIALOG10", ServerUtilities.getOpenOrderController().getUserGroupChangesVersion(questions.getProperty("DIALOG10")));
                    }

                    // handle deliver new licence if necessary
                    String licenceVersionRequest = questions.getProperty( "licencedata" );
                    if (licenceVersionRequest != null) {
                        HdLicenseObserver.addLicenseData( answers, licenceVersionRequest );
                    }

                    // delivers all data for the selected accessdata requests of a device selected
                    ServerUtilities.conti.noticeDeviceChanges( questions.getProperty( "deviceschanged" ), answers , session);

                    // write the server data into the ANSWERS Properties object
                    ServerUtilities.conti.writeData(answers);

                    if (questions.getProperty( "DIALOG100" ) != null) {
                        answers.setProperty( "DIALOG100", ServerUtilities.conti.fetchRequestsData( hdsessionID, questions.getProperty( "DIALOG100" ) ) );
                    }
                    // Opened ticket IDs from DIALOG101 are parsed to ints and handed to the access
                    // controller, which writes its results into answers.
                    if (orderchanges != null) {
                        int[] opendOrders = OpenOrderController.convertToIntArray(orderchanges);
                        TicketAccessController accessController = ServerUtilities.conti.getTicketAccessController();
                        accessController.handleOpendOrders(session, opendOrders, answers);
                    }
                    if (orderList != null) {
                        // A DIALOG103 request also returns the timeline change count, the
                        // escalation states and the escalation warning action, so these four keys
                        // always travel together.
                        answers.setProperty( "DIALOG103", ServerUtilities.getOpenOrderController().getVersion(orderList) );
                        answers.setProperty( "timeline", String.valueOf(TimelineDataHandler.getInstance().getMetaDataChangeCount()) );
                        answers.setProperty( "EskalationWerte", MetaController.getEscalationStates());
                        answers.setProperty( ESCALATION_WARNING_ACTION.getConfigKey().getKey(), ESCALATION_WARNING_ACTION.get().toString() );
                    }
                    if (sysTray != null) {
                        ServerUtilities.getOpenOrderController().fetchUserMessages( session, Integer.parseInt( sysTray ), answers );
                    }

                    // custom server data 
                    try {
                        // All PluginClientConnect plugins share one try block, so an exception in
                        // one skips the rest. Only two-element [key, value] messages are added.
                        List<PluginClientConnect> observerPlugins = ServerPluginManager.getInstance().get( PluginClientConnect.class );
                        if (observerPlugins.size() > 0) {
                            for (PluginClientConnect observer : observerPlugins) {
                                String[] message = observer.getMessageForSession( hdsessionID );
                                if (message != null && message.length == 2) {
                                    answers.setProperty( message[0], message[1] );
                                }
                            }
                        }
                    } catch (Throwable ignore) {
                        HDLogger.error( ignore );
                    }

                    List<PluginUpdateCallback> updatePlugins = ServerPluginManager.getInstance().get( PluginUpdateCallback.class );
                    if (updatePlugins.size() > 0) {
                        for (PluginUpdateCallback plugin : updatePlugins) {
                            // Each update plugin has its own try block, so one failure is logged
                            // and the others still run. A plugin is asked only when the client
                            // sent its request key, whose value must parse as a long version, and
                            // a null result adds nothing.
                            try {
                                // check state of property
                                Object versionObj = questions.get( plugin.getRequestKey() );
                                if (versionObj == null) {
                                    continue;
                                }
                                // decode version
                                long version = Long.parseLong( versionObj.toString() );
                                // get data for version
                                String data = plugin.getDataUpdate( version );
                                if (data != null) {
                                    answers.setProperty( plugin.getRequestKey(), data );
                                }
                            } catch (Throwable ignore) {
                                HDLogger.error( ignore );
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any other failure is logged, and the answers collected so far are still
                // returned.
                HDLogger.error( ex );
            } finally {
                // Catching Throwable also covers a null connection if getConnection failed.
                try {
                    con.close();
                } catch (Throwable ignore) {
                }
            }

        } else {
            answers.setProperty( "LostConnection", "true" );
        }
        return answers;
    }

    @Override
    public FieldInformation getFieldInformation( String language ) throws IOException{
        try {
            // The placeholder "xx" stands for the language of the client locale bound to the
            // current thread.
            if ( language.equals( "xx" ) ) {
                language = ClientLocale.getThreadLocale().getLanguage();
            }
            return serverData.getFieldInformation( language );
        } catch ( ServerDataException sde ) {
            // ServerDataException is wrapped in IOException, the only checked exception this
            // method declares.
            throw new IOException( sde );
        }
    }

    @Override
    public ArrayList<TicketTimelineInformations> getTimelinesForTicket( int[] ticketIds )  throws IOException{
        try {
            return TimelineDataHandler.getInstance().getTimelinesFor( ticketIds );
        } catch (Exception ex) {
            // Any exception from the timeline handler is likewise wrapped in IOException for the
            // remote caller.
            throw new IOException( ex );
        }
    }
}
