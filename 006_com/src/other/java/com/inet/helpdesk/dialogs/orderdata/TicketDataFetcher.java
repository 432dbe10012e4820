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

/**
 * Methods for fetching ticket data.
 */
public class TicketDataFetcher
{

    static final String BUENDEL_QUERY = "BearbeitungDataSlave";

    /**
     * Self-contained method to load the whole ticket data.
     * @param config Settings of Ticket
     * @throws SQLException
     *             If ticket data fetching fails.
     */
    public static void loadData( TicketValues config ) throws SQLException
    {
        // The synchronization on the ticket handler ensures, that no other handler interferes with the
        // readTicketData handler. This is used to ensure, the correct data is read.
        DataEditHandler ticketHandler = config.getTicketDialog().getInternDataHandler();
        // The nested lock in readTicketConfiguration takes this same handler, which is fine
        // because Java monitors are reentrant. The command name set below stays on the handler for
        // later loads.
        synchronized( ticketHandler )
        {
            if( !config.getTicketStateData().isMasterTicket() )
            {
                ticketHandler.setCommandName( BUENDEL_QUERY );
            }
            try
            {
                updateTicketData( config );
            }
            catch( SQLException exc )
            {
                // try again with BUENDEL_QUERY, unless it was already used
                if( BUENDEL_QUERY.equals( ticketHandler.getCommandName() ) )
                {
                    // At most one retry: if the BUENDEL_QUERY command already failed, the original
                    // exception reaches the caller unchanged.
                    throw exc;
                }
                // The handler keeps BUENDEL_QUERY after this, even if the retry also fails.
                ticketHandler.setCommandName( BUENDEL_QUERY );
                updateTicketData( config );
                // This is reached only when the retry did not throw, so the ticket is marked
                // non-master only after the fallback command succeeded.
                config.getTicketStateData().setMasterTicket( false );
            }

        }

    }

    /**
     * Calls subroutines to refresh ticket data. If ticket is not
     * usable, nothing is read.
     * @throws SQLException
     *             If data fetching fails.
     */
    public static void updateTicketData( TicketValues config ) throws SQLException
    {
        // An unusable ticket is silently skipped; no exception tells the caller that nothing was
        // read.
        if( config.isUseable() )
        {
            readTicketConfiguration( config );
        }
    }

    /**
     * Method to fetch user data.
     * @param config Settings of the ticket
     * @throws SQLException
     *             If data fetching fails.
     */
    public static void ascertainUserData( TicketValues config ) throws SQLException
    {
        DataEditHandler userDataHandler = config.getTicketDialog().getUserDataHandler();
        // A failed lookup raises an unchecked IllegalStateException, not an SQLException, so
        // callers catching only SQLException will not see it.
        if( userDataHandler.executeStatement( new Integer( config.getOwnerID() ) ) )
        {
            config.readUserData( userDataHandler.getResultSet() );
            config.setTicketOwner(
                    UserDataBuilder.getUserData( userDataHandler.getResultSet(), config.getTicketOwner(),
                    config.getClientInstance().getDataCache() ) );
        }
        else
        {
            throw new IllegalStateException( "failed to get user data" );
        }
    }

    /**
     * Refreshes (Essential) ticket data.
     * @param config Settings of the ticket
     * @throws SQLException
     *             If data fetching fails.
     */
    private static void readTicketConfiguration( TicketValues config ) throws SQLException
    {
        DataEditHandler ticketHandler = config.getTicketDialog().getInternDataHandler();

        synchronized( ticketHandler )
        {
            // In update mode no statement is executed; the values read below come from the
            // handler's current result set.
            if( config.isUpdate() )
            {
                // Compare the data
                if( ticketHandler.compareData( new String[]{ "Indiziert", "UsrID" } ) != null )
                {
                    // the order data has been changed, a reload is necessary
                    config.setOrderDataChanged();
                }
            }
            else
            {
                // An SQLException thrown here makes loadData retry once with BUENDEL_QUERY.
                if( !ticketHandler.executeStatement( config.getTicketId() ) )
                {
                    // No Data available
                    throw new SQLException( "No Data available " + config.getTicketId() );
                }
            }
            // -1 is the default when the owner column gives no value. In that case the user
            // statement runs with -1, and its result is not checked, so no exception is raised
            // here.
            int ownerId = ticketHandler.getResultSetInt( "UsrID", -1 );
            if( ownerId == -1 )
            {
                if( config.getOwnerID() != ownerId )
                {
                    config.setOwnerID( ownerId );
                }
                DataEditHandler userDataHandler = config.getTicketDialog().getUserDataHandler();
                userDataHandler.executeStatement( new Integer( config.getOwnerID() ) );
                config.setTicketOwner( UserDataBuilder.getUserData(
                        userDataHandler.getResultSet(), config.getTicketOwner(), config.getClientInstance()
                                .getDataCache() ) );
            }
            else if( config.getOwnerID() != ownerId )
            {
                config.setOwnerID( ownerId );

                ascertainUserData( config );
                // Loading the new owner can leave the ticket unusable; the remaining fields are
                // then not read at all.
                if( !config.isUseable() )
                {
                    return;
                }
            }
            else if( config.isUpdate() )
            {
                DataEditHandler userDataHandler = config.getTicketDialog().getUserDataHandler();
                if( userDataHandler.compareData( new String[]{ "Properties", "UserImage" } ) != null )
                {
                    config.setUserDataChanged();
                }
            }

            // Ticket subject of the customer
            config.setSubject( ticketHandler.getResultSetObject( "DerBetreff", "" ).toString() ); //$NON-NLS-1$ //$NON-NLS-2$

            // The inquiry text of the customer
            config.setInquiryText( ticketHandler.getResultSetObject( "Auftrag", "" ).toString() ); //$NON-NLS-1$ //$NON-NLS-2$
            config.setInquiryHtmlText( ticketHandler.getResultSetBoolean( "ishtml", false ) ); // $NON-NLS-1$

            // Deadline of the ticket
            config.setDeadlineDate( (Timestamp)ticketHandler.getResultSetObject( "DeadlineZeit", null ) ); //$NON-NLS-1$

            // The inquiry Id of the customer
            config.setInquiryId( ticketHandler.getResultSetInt( "AnfReaID", 0 ) ); //$NON-NLS-1$

            // The resource mapping of the order
            config.setCurrentResource( ticketHandler.getResultSetInt( "ResID", 0 ) ); //$NON-NLS-1$

            // The priority mapping of the order
            config.setCurrentPriority( ticketHandler.getResultSetInt( "PriID", 0 ) ); //$NON-NLS-1$

            // The classification mapping of the order
            config.setCurrentClassification( ticketHandler.getResultSetInt( "KlaID", 0 ) ); //$NON-NLS-1$

            // The status mapping of the order
            config.setCurrentStatus( ticketHandler.getResultSetInt( "Status", 0 ) ); //$NON-NLS-1$

            // The Id of the dispatcher
            config.setDispatcherId( ticketHandler.getResultSetInt( "DisID", 0 ) ); //$NON-NLS-1$

            // Slaves
            config.setNumberOfSubTickets( ticketHandler.getResultSetInt( "subAuftraege", 0 ) ); //$NON-NLS-1$

            // Workflow
            config.setWorkflowId( ticketHandler.getResultSetInt( "WFID", 0 ) ); //$NON-NLS-1$

            // ticket specific data
            TicketDataModel ticketData = (TicketDataModel)config.getTicketSpecificData();
            Object betreff = ticketHandler.getResultSetObject( "Betreff", "" ); //$NON-NLS-1$ //$NON-NLS-2$
            ticketData.setCategory( betreff.toString() );
            // The creation type (Mail, etc..)
            Object type = ticketHandler.getResultSetObject( "EmailEingang", "" ); //$NON-NLS-1$ //$NON-NLS-2$
            ticketData.setCreationType( type.toString() );

            // lastprocessor
            ticketData.setLastProcessor( ticketHandler.getResultSet().getString( "Bearbeiter" ) );//$NON-NLS-1$

            // relationship data
            HelpDeskClient client = config.getClientInstance();
            UserModelWithPermission sessionOwner = client.getSessionOwner();
            ItilModel itil = client.getDataCache().getItilTyp( ticketHandler.getResultSetInt( "ItiID", 0 ) ); //$NON-NLS-1$
            config.setItilType( itil );
            config.setNumberOfItilRelations( ticketHandler.getResultSetInt( "ItiCount", 0 ) ); //$NON-NLS-1$
            // Accessible relations are only computed on the first load; in update mode the
            // previous count is kept unless the count drops to 0.
            if( config.getNumberOfItilRelations() > 0 )
            {
                if( !config.isUpdate() )
                {
                    if( (sessionOwner.getPermissions() & 0x180000) != 0 )
                    {
                        config.setNumberOfAccessibleItilRelations( config.getNumberOfItilRelations() );
                    }
                    else if( config.getItilType().isMasterType() )
                    {
                        config.setNumberOfAccessibleItilRelations( client.checkSlaveAccess( config.getTicketId() ) );
                    }
                    else
                    {
                        // For a non-master type at most one relation is accessible. Example: a
                        // returned id of 4711 gives 1 accessible relation and master id 4711; 0
                        // gives 0.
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
            // Checked only on the first load, for a master type and when the session owner has
            // this permission bit.
            if( !config.isUpdate() && config.getItilType().isMasterType()
                    && (sessionOwner.getPermissions() & 0x4000) != 0 )
            {
                // check if ITILPublished has an entry
                int result = client.getCommandHandler().executePreparedStatementQuery(
                        "HDS", "ITILPublished", config.getTicketId() );
                config.setPublishedItilMasterTicket( result > 0 );
            }

            ResultSetMetaData rsMeta = ticketHandler.getResultSet().getMetaData();
            // JDBC column indexes start at 1. Every column unknown to TicketDialogFields is passed
            // on as plugin data under its column name.
            for( int i = 1; i <= rsMeta.getColumnCount(); i++ )
            {
                String colName = rsMeta.getColumnName( i );
                if( !TicketDialogFields.existsField( colName ) )
                {
                    // new field for plugins
                    config.setPluginData( colName, ticketHandler.getResultSetObject( colName, null ) );
                }
            }
        }
    }

}
