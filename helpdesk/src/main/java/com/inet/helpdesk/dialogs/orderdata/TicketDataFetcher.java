package com.inet.helpdesk.dialogs.orderdata;

import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.databuilder.UserDataBuilder;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketDataModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.dialogs.orderdata.processing.TicketDialogFields;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingFieldExtension;
import com.inet.helpdesk.plugin.process.model.ProcessDataVO;
import com.inet.helpdesk.plugin.process.model.TaskVO;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.process.DBAccessor;
import com.inet.lib.json.Json;

import inet.HelpDeskClient;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

/**
 * A helper class for the actual "read data" process of ticket dialog.
 * 
 * This helper is needed to read all necessary data for a ticket display process.
 */
public class TicketDataFetcher
{
    // use buendel query, if ticket access comes from detail access
    final static String BUENDEL_QUERY = "BearbeitungDataSlave";

    /**
     * Reads all necessary data of the ticket dialog.
     * 
     * <p>
     * The method reads the ticket orderData and inquiry data for this dialog. Additionally it reads the necessary
     * user data.
     * </p>
     * <p>
     * Although less of a graphical issue, because the SQL Queries are separate methods, it nevertheless is an attempt to
     * create a model for the ticket dialog before creating the view.
     * </p>
     * 
     * @throws SQLException
     *             On failed queries
     * @see #ascertainUserData(TicketValues)
     */
    public static void loadData( TicketValues config ) throws SQLException
    {
        // readTicketConfiguration locks the same handler again. Java monitors are reentrant, so
        // the nested lock does not block this thread.
        DataEditHandler aufHandler = config.getTicketDialog().getInternDataHandler();
        /*
         * synchronizing on (slave)handler prevents update of ticket data, while thread of detail access validates
         * ticket data
         */
        synchronized (aufHandler)
        {
            // Non master tickets are always read with the detail query.
            if (!config.getTicketStateData().isMasterTicket())
            {
                aufHandler.setCommandName( BUENDEL_QUERY );
            }
            try
            {
                updateTicketData( config );
            }
            catch (SQLException exc)
            {
                // if slave ticket fails then assume that the ticket has to be accessed as master even when beeing
                // accesed as detail ticket
                if (BUENDEL_QUERY.equals( aufHandler.getCommandName() ))
                {
                    // The detail query itself failed, so there is no further fallback.
                    throw exc;
                }
                else
                {
                    // fallback
                    aufHandler.setCommandName( BUENDEL_QUERY );
                    // A ticket read as master whose query fails is retried with the detail query.
                    // The command name stays changed for later reads through this handler.
                    updateTicketData( config );
                    // Reached only if the retry succeeded. A second failure propagates without
                    // changing the master flag.
                    config.getTicketStateData().setMasterTicket( false );
                }
            }
        }
    }

    /**
     * Reads all relevant ticket order data.
     * 
     * <p>
     * The method reads the ticket orderData and inquiry data for this dialog. Additionally it reads the necessary
     * user data.
     * </p>
     * 
     * @throws SQLException
     *             On failed queries
     * @see #ascertainUserData(TicketValues)
     */
    public static void updateTicketData( TicketValues config ) throws SQLException
    {
        // check is only to prevent update if ticket data has not changed and the
        // setting of a ticket is used to reload data
        if (config.isUseable())
        {
            // When the config is not usable nothing is read, and loadData returns without error.
            readTicketConfiguration( config );
        }
    }

    /**
     * Reads the relevant user data of this dialog (ticket owner).
     * 
     * <p>
     * These uses the UserID from the dialog
     * </p>
     * 
     * @throws SQLException
     *             On failed queries
     */
    public static void ascertainUserData( TicketValues config ) throws SQLException
    {
        // user data
        DataEditHandler userDataHandler = config.getTicketDialog().getUserDataHandler();
        // The owner id is the statement parameter. When the statement reports no data, an
        // IllegalStateException is thrown instead of an SQLException.
        if (userDataHandler.executeStatement( new Integer( config.getOwnerID() ) ))
        {
            // The config and the owner model are both filled from the same result set.
            config.readUserData( userDataHandler.getResultSet() );
            config.setTicketOwner( UserDataBuilder.getUserData( userDataHandler.getResultSet(), config.getTicketOwner(),
                                                                config.getClientInstance().getDataCache() ) );
        }
        else
        {
            throw new IllegalStateException( "failed to get user data" );
        }
    }

    /**
     * Reads all ticket data for the current dialog and stores them locally.
     * <p>
     * This data is read also back when the data from the dialog should be changed.
     * </p>
     * 
     * @throws SQLException
     *             if the query failed
     */
    private static void readTicketConfiguration( TicketValues config ) throws SQLException
    {
        // synchronized is only to prevent possible update method
        // when the ticket was validated
        DataEditHandler aufHandler = config.getTicketDialog().getInternDataHandler();
        synchronized (aufHandler)
        {
            // On an external update no statement is executed. The data already in the handler is
            // compared on the two columns, and a non-null result marks the order data as changed.
            // Otherwise the ticket is loaded by id, and a missing row raises an SQLException
            // naming that id.
            if (config.isExternalUpdate())
            {
                if (aufHandler.compareData( new String[]{ "Indiziert",
                        "UsrID" } ) != null)
                {
                    config.setOrderDataChanged();
                }
            }
            else if (!aufHandler.executeStatement( config.getTicketId() ))
            {
                throw new SQLException( "No Data available " + String.valueOf( config.getTicketId() ) );
            }
            // -1 is the fallback when the owner column has no value.
            int ownerId = aufHandler.getResultSetInt( "UsrID", -1 );

            // With no owner the id becomes -1, and the owner model is rebuilt from a user query
            // run for -1.
            if (ownerId == -1)
            {
                // the indizierung has lost the user
                if (config.getOwnerID() != ownerId)
                {
                    config.setOwnerID( ownerId );
                }
                DataEditHandler userDataHandler = config.getTicketDialog().getUserDataHandler();
                userDataHandler.executeStatement( new Integer( config.getOwnerID() ) );
                config.setTicketOwner( UserDataBuilder.getUserData( userDataHandler.getResultSet(),
                                                                    config.getTicketOwner(),
                                                                    config.getClientInstance().getDataCache() ) );
            }
            else if (config.getOwnerID() != ownerId)
            {
                config.setOwnerID( ownerId );
                // A changed owner reloads user data, which throws IllegalStateException if no user
                // row exists. If the config became unusable meanwhile, the remaining ticket fields
                // stay unread.
                ascertainUserData( config );
                if (!config.isUseable())
                {
                    return;
                }
            }
            else if (config.isExternalUpdate())
            {
                // no change in ownerid but possible user cancellation
                DataEditHandler userDataHandler = config.getTicketDialog().getUserDataHandler();
                // For the same owner on an external update, only the Properties and UserImage
                // columns decide whether user data counts as changed.
                if (userDataHandler.compareData( new String[]{ "Properties", "UserImage" } ) != null)
                {
                    config.setUserDataChanged();
                }
            }

            // ticket specific data
            config.setSubject( aufHandler.getResultSetObject( "DerBetreff", "" ).toString() );
            config.setInquiryText( aufHandler.getResultSetObject( "Auftrag", "" ).toString() );
            config.setInquiryHtmlText( aufHandler.getResultSetBoolean( "ishtml", false ) );
            config.setDeadlineDate( (Timestamp) aufHandler.getResultSetObject( "DeadlineZeit",
                                                                               null ) );
            config.setInquiryId( aufHandler.getResultSetInt( "AnfReaID", 0 ) );

            config.setCurrentResource( aufHandler.getResultSetInt( "ResID", 0 ) );
            config.setCurrentPriority( aufHandler.getResultSetInt( "PriID", 0 ) );
            config.setCurrentClassification( aufHandler.getResultSetInt( "KlaID", 0 ) );

            config.setCurrentStatus( aufHandler.getResultSetInt( "Status", 0 ) );
            config.setDispatcherId( aufHandler.getResultSetInt( "AutorisierenReaID", -1 ) );
            config.setNumberOfSubTickets( aufHandler.getResultSetInt( "subAuftraege", 0 ) );

            config.setWorkflowId( aufHandler.getResultSetInt( "WFID", 0 ) );
            config.setTerminTime( (Date) aufHandler.getResultSetObject( "TerminVereinbarung",
                                                                        null ) );
            config.setReminderTime( (Date) aufHandler.getResultSetObject( "WiedervorlageDatum",
                                                                          null ) );
            config.setIdentifier( (String) aufHandler.getResultSetObject( "spezFeld", null ) );

            TicketDataModel ticketData = (TicketDataModel) config.getTicketSpecificData();
            int catID = aufHandler.getResultSetInt( "BetID", 0 );
            if (catID != 0)
            {
                // da Werte ausserhalb der nix gespeichert ist und trotzdem was drin stehen muss
                // wird der wert nur gesetzt, wenn er nicht 0 ist
                // sonst hat man immer individuelle änderung wenn ein gleiches ticket angezeigt werden sollte
                config.setCurrentCategory( catID );
            }

            String type = aufHandler.getResultSetObject( "EmailEingang", "" ).toString();
            config.getTicketStateData().setLiveSupport( "LiveSupport".equals( type ) );
            // For live support tickets the Description plugin data is replaced by a translated
            // hint.
            if (config.getTicketStateData().isLiveSupport())
            {
                ticketData.setPluginData( "Description",
                                          HelpDeskClient.getTranslation( "livesupport.editInWeb" ) );
            }
            ticketData.setCreationType( type );
            // Read straight from the JDBC result set, so SQL NULL gives null, and a missing column
            // throws SQLException instead of falling back to a default.
            ticketData.setLastProcessor( aufHandler.getResultSet().getString( "Bearbeiter" ) );
            ticketData.setTargetTime( (Number) aufHandler.getResultSetObject( "SollZeit", null ) );

            ticketData.setIdentifier( (String) aufHandler.getResultSetObject( "spezFeld", null ) );
            ticketData.setCustomizationField1( (String) aufHandler.getResultSetObject( "BunFeld1",
                                                                                       null ) );
            ticketData.setCustomizationField2( (String) aufHandler.getResultSetObject( "BunFeld2",
                                                                                       null ) );
            ticketData.setCustomizationField3( (String) aufHandler.getResultSetObject( "BunFeld3",
                                                                                       null ) );
            ticketData.setCustomizationField4( (String) aufHandler.getResultSetObject( "BunFeld4",
                                                                                       null ) );

            HelpDeskClient client = config.getClientInstance();
            UserModelWithPermission sessionOwner = client.getSessionOwner();
            ItilModel itil = client.getDataCache().getItilTyp( aufHandler.getResultSetInt( "ItiID",
                                                                                           0 ) );
            config.setItilType( itil );
            config.setNumberOfItilRelations( aufHandler.getResultSetInt( "ItiCount", 0 ) );
            // On an external update with relations present, the accessible count is kept from the
            // earlier read. With no relations it is always reset to 0.
            if (config.getNumberOfItilRelations() > 0)
            {
                if (!config.isExternalUpdate())
                {
                    // Either bit of the mask grants access to every relation.
                    if ((sessionOwner.getPermissions() & 0x180000) != 0)
                    {
                        // read rights
                        config.setNumberOfAccessibleItilRelations( config.getNumberOfItilRelations() );
                    }
                    else if (config.getItilType().isMasterType())
                    {
                        // For a master type, the accessible count is the number of accessible
                        // slave tickets.
                        config.setNumberOfAccessibleItilRelations( client.checkSlaveAccess( config.getTicketId() ) );
                    }
                    else
                    {
                        // For a non master type the count is 1 only when checkMasterAccess returns
                        // a positive value. That value is stored as master ticket id even when it
                        // is 0 or less.
                        int accessibleMaster = client.checkMasterAccess( config.getTicketId(), false );
                        config.setNumberOfAccessibleItilRelations( accessibleMaster > 0 ? 1 : 0 );
                        config.setItilMasterTicketId( accessibleMaster );
                    }
                }
            }
            else
            {
                config.setNumberOfAccessibleItilRelations( 0 );
            }
            // The published state is queried only on a full read of a master type ticket, and only
            // with the permission bit set. Otherwise the previous value stays.
            if (!config.isExternalUpdate())
            {
                // publish master
                if (config.getItilType().isMasterType()
                    && (sessionOwner.getPermissions() & 0x4000) != 0)
                {
                    int result = client.getCommandHandler().executePreparedStatementQuery( "HDS", // read command to be executed
                                                                                           "ITILPublished",
                                                                                           config.getTicketId() ); // primary key id, if it is an entity
                    config.setPublishedItilMasterTicket( result > 0 );
                }
            }

            ResultSetMetaData rsMeta = aufHandler.getResultSet().getMetaData();
            // JDBC column indexes start at 1. Every column not known as a dialog field is kept as
            // plugin data under its column name.
            for (int i = 1; i <= rsMeta.getColumnCount(); i++)
            {
                String colName = rsMeta.getColumnName( i );
                if (!TicketDialogFields.existsField( colName ))
                {
                    config.setPluginData( colName, aufHandler.getResultSetObject( colName, null ) );
                }
            }
            TicketDialog ticketDialog = config.getTicketDialog();
            if(ticketDialog != null)
            {
                HelpDeskDialog hdDialog = ticketDialog.getHdDialog();
                if(hdDialog != null)
                {
                    HelpDeskClient startClass = hdDialog.getStartClass();
                    PluginManager manager = startClass.getPluginManager();
                    // The process lookup runs only when some plugin provides a
                    // TicketProcessingFieldExtension.
                    if(manager.getExtensionsByPoint( TicketProcessingFieldExtension.class ).size() > 0)
                    {
                        DBAccessor dbA = startClass.getJsonRpcClient().createRPCProxy( DBAccessor.class );
                        try
                        {
                            // The map is keyed by ticket id. Element 0 holds the process as JSON
                            // and element 1 the name of the current task.
                            Map<Integer, String[]> processAndTaskMap = dbA.getProcessAndTaskForAllTickets(new int[]{config.getTicketId()});
                            String[] processAndTask = processAndTaskMap.get(config.getTicketId());
                            // the process and current task of the mask's Process and Task fields, as the list keeps
                            // them (Auftragsbearbeitung.configurationLoaded); none: empty
                            config.setPluginData( "process.processfield", null );
                            config.setPluginData( "process.taskfield", null );
                            if(processAndTask != null)
                            {
                                Json json = new Json();
                                ProcessDataVO process = json.fromJson( processAndTask[0], ProcessDataVO.class);
                                if(process != null)
                                {
                                    config.setPluginData( "process.processfield", process.getId() );
                                    config.setPluginData( "process.taskfield", processAndTask[1] );
                                    // determine the current task and fill this data into the TicketValues
                                    Optional<TaskVO> task = process.getTasks().stream().filter( taskVO -> taskVO.getName().equals( processAndTask[1] ) ).findFirst();
                                    // If no task of the process has that name, the allowed actions
                                    // remain unchanged.
                                    task.ifPresent( t -> {
                                        // put the defined actions into the TicketValues
                                        config.setProcessAllowedActions( t.getActions() );
                                    } );
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            // Failures of the process lookup are logged and do not abort loading
                            // the ticket.
                            HelpDeskClient.stacktraceOut( e, "", startClass);
                        }
                    }
                }
            }
        }
    }
}
