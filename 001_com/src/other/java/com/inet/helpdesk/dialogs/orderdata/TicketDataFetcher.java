/*
 * Loads one ticket's row and its owner's user data into a TicketValues object for the ticket
 * dialog. loadData is the entry point. It picks the query by command name on the dialog's internal
 * DataEditHandler and calls updateTicketData, which runs readTicketConfiguration only while the
 * config is useable. If that attempt throws an SQLException, loadData retries once with
 * BUENDEL_QUERY. readTicketConfiguration reads the row, resolves the owner, copies columns into
 * the config and its TicketDataModel, works out ITIL relation access, and stores unknown columns
 * as plugin data. All row work holds the internal handler's monitor, and Java monitors are
 * reentrant, so the nested synchronized blocks do not block each other.
 */
package com.inet.helpdesk.dialogs.orderdata;

import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.databuilder.UserDataBuilder;
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketDataModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.dialogs.orderdata.processing.TicketDialogFields;

import inet.HelpDeskClient;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class TicketDataFetcher
{
    
    /**
     * Command name set on the internal handler for tickets that are not master tickets; it is also
     * the fallback query when the first attempt fails.
     */
    final static String BUENDEL_QUERY = "BearbeitungDataSlave";
    
    /**
     * Runs the ticket query and fills config, using BUENDEL_QUERY directly when the ticket is not
     * a master ticket. Only SQLException is caught, so an unchecked exception such as the
     * IllegalStateException from ascertainUserData ends the load without a retry.
     */
    public static void loadData(TicketValues config) throws SQLException
    {
        DataEditHandler aufHandler = config.getTicketDialog().getInternDataHandler();
        synchronized( aufHandler )
        {
            if( !config.getTicketStateData().isMasterTicket() )
                aufHandler.setCommandName( BUENDEL_QUERY );
            try
            {
                updateTicketData( config );
            }
            catch( SQLException exc )
            {
                // A failure that already used BUENDEL_QUERY is rethrown; otherwise the query is
                // switched and retried once, and an exception from the retry propagates.
                if( BUENDEL_QUERY.equals( aufHandler.getCommandName() ) )
                    throw exc;
                aufHandler.setCommandName( BUENDEL_QUERY );
                updateTicketData( config );
                // The master flag is cleared only after the retry succeeded, so a failing retry
                // leaves the flag as it was.
                config.getTicketStateData().setMasterTicket( false );
            }
        }
    }
    
    /**
     * Does nothing when config is not useable; a retry from loadData then reads nothing either.
     */
    public static void updateTicketData(TicketValues config) throws SQLException
    {
        if( config.isUseable() )
            readTicketConfiguration( config );
    }
    
    /**
     * Queries the user data handler with the current owner ID. On success it reads the user
     * columns into config and rebuilds the ticket owner from the same result set, passing the
     * previous owner and the client's data cache to UserDataBuilder. A failed statement throws an
     * unchecked IllegalStateException rather than an SQLException.
     */
    public static void ascertainUserData(TicketValues config) throws SQLException
    {
        DataEditHandler userDataHandler = config.getTicketDialog().getUserDataHandler();
        if( userDataHandler.executeStatement( new Integer( config.getOwnerID() ) ) )
        {
            config.readUserData( userDataHandler.getResultSet() );
            config.setTicketOwner( UserDataBuilder.getUserData( userDataHandler.getResultSet(), config.getTicketOwner(), config.getClientInstance().getDataCache() ) );
        }
        else
            throw new IllegalStateException( "failed to get user data" );
    }
    
    /**
     * config.getOwnerID() must still hold the previously loaded owner, because comparing it with
     * the row's UsrID decides whether owner data is reloaded.
     */
    private static void readTicketConfiguration(TicketValues config) throws SQLException
    {
        DataEditHandler aufHandler = config.getTicketDialog().getInternDataHandler();
        synchronized( aufHandler )
        {
            // On an external update no statement runs here: compareData gets the two columns, a
            // non-null result flags the order data as changed, and the reads below use the
            // handler's current result set. On a first load, a false result from executeStatement
            // raises SQLException, which is what lets loadData fall back to BUENDEL_QUERY.
            if( config.isExternalUpdate() )
            {
                if( aufHandler.compareData( new String[]
                    {
                        "Indiziert", "UsrID"
                    } ) != null )
                {
                    config.setOrderDataChanged();
                }
            }
            else if( !aufHandler.executeStatement( config.getTicketId() ) )
            {
                throw new SQLException( "No Data available " + config.getTicketId() );
            }
            
            // -1 is the default of this read and selects the first branch below.
            int ownerId = aufHandler.getResultSetInt( "UsrID", -1 );
            // Here the owner ID is forced to -1 and the user data handler is queried with it.
            // Unlike ascertainUserData, the statement's result is not checked and no user columns
            // are read into config.
            if( ownerId == -1 )
            {
                if( config.getOwnerID() != ownerId )
                    config.setOwnerID( ownerId );
                DataEditHandler userDataHandler = config.getTicketDialog().getUserDataHandler();
                userDataHandler.executeStatement( new Integer( config.getOwnerID() ) );
                config.setTicketOwner( UserDataBuilder.getUserData( userDataHandler.getResultSet(), config.getTicketOwner(), config.getClientInstance().getDataCache() ) );
            }
            else if( config.getOwnerID() != ownerId )
            {
                config.setOwnerID( ownerId );
                ascertainUserData( config );
                if( !config.isUseable() )
                    return; //abort fetch
            }
            else if( config.isExternalUpdate() )
            {
                DataEditHandler userDataHandler = config.getTicketDialog().getUserDataHandler();
                if( userDataHandler.compareData( new String[]
                    {
                        "Properties", "UserImage"
                    } ) != null )
                {
                    config.setUserDataChanged();
                }
            }
            
            // Text columns fall back to "" so toString has a value to work on; the other reads
            // default to 0, -1 or null as given in each call.
            config.setSubject( aufHandler.getResultSetObject( "DerBetreff", "" ).toString() );
            config.setInquiryText( aufHandler.getResultSetObject( "Auftrag", "" ).toString() );
            config.setInquiryHtmlText( aufHandler.getResultSetBoolean( "ishtml", false ) );
            config.setDeadlineDate( ( Timestamp )aufHandler.getResultSetObject( "DeadlineZeit", null ) );
            config.setInquiryId( aufHandler.getResultSetInt( "AnfReaID", 0 ) );
            
            config.setCurrentResource( aufHandler.getResultSetInt( "ResID", 0 ) );
            config.setCurrentPriority( aufHandler.getResultSetInt( "PriID", 0 ) );
            config.setCurrentClassification( aufHandler.getResultSetInt( "KlaID", 0 ) );
            config.setCurrentStatus( aufHandler.getResultSetInt( "Status", 0 ) );
            config.setDispatcherId( aufHandler.getResultSetInt( "AutorisierenReaID", -1 ) );
            config.setNumberOfSubTickets( aufHandler.getResultSetInt( "subAuftraege", 0 ) );
            config.setWorkflowId( aufHandler.getResultSetInt( "WFID", 0 ) );
            config.setTerminTime( ( Date )aufHandler.getResultSetObject( "TerminVereinbarung", null ) );
            config.setReminderTime( ( Date )aufHandler.getResultSetObject( "WiedervorlageDatum", null ) );
            config.setIdentifier( ( String )aufHandler.getResultSetObject( "spezFeld", null ) );
            
            TicketDataModel ticketData = ( TicketDataModel )config.getTicketSpecificData();
            
            // A category ID of 0 is not applied, so the category already in config stays.
            int catID = aufHandler.getResultSetInt( "BetID", 0 );
            if( catID != 0 )
            {
                config.setCurrentCategory( catID );
            }
            
            // EmailEingang is kept as the creation type. The value LiveSupport also sets the live
            // support flag and puts a translated notice into the Description plugin data.
            String type = aufHandler.getResultSetObject( "EmailEingang", "" ).toString();
            
            config.getTicketStateData().setLiveSupport( "LiveSupport".equals( type ) );
            if( config.getTicketStateData().isLiveSupport() )
            {
                ticketData.setPluginData( "Description", HelpDeskClient.getTranslation( "livesupport.editInWeb" ) );
            }
            ticketData.setCreationType(type);
            // Unlike the other reads, this goes straight to the JDBC result set, so a missing
            // column raises SQLException instead of yielding a default.
            ticketData.setLastProcessor( aufHandler.getResultSet().getString( "Bearbeiter" ) );
            ticketData.setTargetTime( ( Number )aufHandler.getResultSetObject( "SollZeit", null ) );
            ticketData.setIdentifier( ( String )aufHandler.getResultSetObject( "spezFeld", null ) );
            ticketData.setCustomizationField1( ( String )aufHandler.getResultSetObject( "BunFeld1", null ) );
            ticketData.setCustomizationField2( ( String )aufHandler.getResultSetObject( "BunFeld2", null ) );
            ticketData.setCustomizationField3( ( String )aufHandler.getResultSetObject( "BunFeld3", null ) );
            ticketData.setCustomizationField4( ( String )aufHandler.getResultSetObject( "BunFeld4", null ) );
            HelpDeskClient client = config.getClientInstance();
            UserModelWithPermission sessionOwner = client.getSessionOwner();
            
            ItilModel itil = client.getDataCache().getItilTyp( aufHandler.getResultSetInt( "ItiID", 0 ) );
            config.setItilType( itil );
            config.setNumberOfItilRelations( aufHandler.getResultSetInt( "ItiCount", 0 ) );
            // With relations present, accessible relations are computed only on a first load; an
            // external update keeps the earlier count. A session owner with any bit of the mask
            // sees all relations, and a master type counts accessible slaves on the server. Any
            // other type gets 1 or 0 depending on whether checkMasterAccess returns a positive
            // master ticket ID, which is stored as well.
            if( config.getNumberOfItilRelations() > 0 )
            {
                if( !config.isExternalUpdate() ) // only on load
                {
                    if( ( sessionOwner.getPermissions() & 0x180000 ) != 0 )
                    {
                        config.setNumberOfAccessibleItilRelations( config.getNumberOfItilRelations() );
                    }
                    else if( config.getItilType().isMasterType() )
                    {
                        config.setNumberOfAccessibleItilRelations( client.checkSlaveAccess( config.getTicketId() ) );
                    }
                    else
                    {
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
            // Only on a first load of a master-type ticket and with this permission bit: a
            // positive count from the published query marks it as a published ITIL master ticket.
            if( !config.isExternalUpdate() && config.getItilType().isMasterType() && ( sessionOwner.getPermissions() & 0x4000 ) != 0 )
            {
                int result = client.getCommandHandler().executePreparedStatementQuery( "HDS", "ITILPublished", config.getTicketId() );
                config.setPublishedItilMasterTicket( result > 0 );
            }
            
            // JDBC column indexes start at 1. Every column whose name TicketDialogFields does not
            // list is handed to config as plugin data, so extra columns in the query reach plugins
            // through this loop.
            ResultSetMetaData rsMeta = aufHandler.getResultSet().getMetaData();
            for( int i = 1; i <= rsMeta.getColumnCount(); i++ )
            {
                String colName = rsMeta.getColumnName( i );
                if( !TicketDialogFields.existsField( colName ) )
                {
                    config.setPluginData( colName, aufHandler.getResultSetObject( colName, null ) );
                }
            }
        }
    }
}
