package com.inet.helpdesk.dialogs.orderdata.ticketlist;

import com.inet.helpdesk.core.model.CategoryModel;
import com.inet.helpdesk.core.model.Classification;
import com.inet.helpdesk.core.model.Priority;
import com.inet.helpdesk.core.model.Resource;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.DeadlineDisplay;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.EscalationDisplay;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.GeneralFormattingInformation;
import com.inet.helpdesk.dialogs.orderdata.model.ActiveWorkflowData;
import com.inet.helpdesk.dialogs.orderdata.model.ClassificationModel;
import com.inet.helpdesk.dialogs.orderdata.model.CustomerModel;
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.dialogs.orderdata.model.ItilTicketDataModel;
import com.inet.helpdesk.dialogs.orderdata.model.PriorityModel;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketDataModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.extensionpoint.DatabaseCustomIdMappingExtension;

import inet.HelpDeskClient;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

public class TicketBuilder {

    public static final Integer TEMP_CPOY_DATA = -1;

    // Table columns
    private static final String USRID_COLUMN = "UsrID";

    private static final String USERNAME_COLUMN = "Username";

    private static final String GELOESCHT_COLUMN = "geloescht";

    private static final String FREI6_COLUMN = "Frei6";

    private static final String FREI5_COLUMN = "Frei5";

    private static final String FREI4_COLUMN = "Frei4";

    private static final String FREI3_COLUMN = "Frei3";

    private static final String FREI2_COLUMN = "Frei2";

    private static final String FREI1_COLUMN = "Frei1";

    private static final String KOSTENSTELLE_COLUMN = "Kostenstelle";

    private static final String NACHNAME_COLUMN = "Nachname";

    private static final String VORNAME_COLUMN = "Vorname";

    private static final String COMPUTERNAME_COLUMN = "Computername";

    private static final String TELEFON_COLUMN = "Telefon";

    private static final String ABTEILUNG_COLUMN = "Abteilung";

    private static final String RESID_COLUMN = "ResID";

    private static final String STATUS_COLUMN = "Status";

    private static final String ITIID_COLUMN = "ItiID";

    private static final String ITICOUNT_COLUMN = "ItiCount";

    private static final String PRIID_COLUMN = "PriID";

    private static final String KLAID_COLUMN = "KlaID";

    private static final String AUFID_COLUMN = "AufID";

    private static final String BUNID_COLUMN = "BunID";

    private static final String BETREFF_COLUMN = "Betreff";

    private static final String ANLAGEN_COLUMN = "Anlagen";

    private static final String DERBETREFF_COLUMN = "DerBetreff";

    private static final String WFID_COLUMN = "WFID";

    private static final String ANMERKUNG_COLUMN = "Anmerkung";

    private static final String BEARBEITER_COLUMN = "Bearbeiter";

    private static final String BEARBEITUNGSDATUM_COLUMN = "BearbeitungsDatum";

    private static final String SPEZFELD_COLUMN = "spezFeld";

    private static final String BUNFELD1_COLUMN = "BunFeld1";

    private static final String BUNFELD2_COLUMN = "BunFeld2";

    private static final String BUNFELD3_COLUMN = "BunFeld3";

    private static final String BUNFELD4_COLUMN = "BunFeld4";

    private static final String BUNFELD5_COLUMN = "BunFeld5";

    private static final String ANFRAGEDATUM_COLUMN = "AnfrageDatum";

    private static final String WIEDERVORLAGEDATUM_COLUMN = "WiedervorlageDatum";

    private static final String SUMMEZEIT_COLUMN = "SummeZeit";

    private static final String SOLLZEIT_COLUMN = "SollZeit";

    private static final String SUBAUFTRAEGE_COLUMN = "subAuftraege";

    private static final String DEADLINEZEIT_COLUMN = "DeadlineZeit";

    private static final String GEBID_COLUMN = "GebID";

    private static final String BGRID_COLUMN = "BgrID";

    private static final String INQUIRYSTEP_COLUMN = "AnfReaID";

    // Columns that are not passed on as plugin data
    private static final String[] USED_COLUMNS =
        { USRID_COLUMN, USERNAME_COLUMN, GELOESCHT_COLUMN, FREI5_COLUMN, FREI4_COLUMN, FREI3_COLUMN, FREI2_COLUMN,
            FREI1_COLUMN, KOSTENSTELLE_COLUMN, NACHNAME_COLUMN, VORNAME_COLUMN, COMPUTERNAME_COLUMN, TELEFON_COLUMN,
            ABTEILUNG_COLUMN, RESID_COLUMN, STATUS_COLUMN, ITIID_COLUMN, ITICOUNT_COLUMN, PRIID_COLUMN, KLAID_COLUMN,
            AUFID_COLUMN, BUNID_COLUMN, BETREFF_COLUMN, ANLAGEN_COLUMN, DERBETREFF_COLUMN, WFID_COLUMN,
            ANMERKUNG_COLUMN, BEARBEITER_COLUMN, BEARBEITUNGSDATUM_COLUMN, SPEZFELD_COLUMN, BUNFELD1_COLUMN,
            BUNFELD2_COLUMN, BUNFELD3_COLUMN, BUNFELD4_COLUMN, BUNFELD5_COLUMN, ANFRAGEDATUM_COLUMN, WIEDERVORLAGEDATUM_COLUMN,
            SUMMEZEIT_COLUMN, SOLLZEIT_COLUMN, SUBAUFTRAEGE_COLUMN, DEADLINEZEIT_COLUMN, GEBID_COLUMN, BGRID_COLUMN };

    /**
     * Keys are lower-cased so the plugin-data loop can match result-set column names in any case.
     */
    private static HashMap<String, String> COLUMNS = new HashMap<String, String>();

    static {
        for ( String column : USED_COLUMNS ) {
            COLUMNS.put( column.toLowerCase(), column );
        }
    }

    /**
     * Creates a TicketProcessingModel form the result set.
     *
     * @param rs the result set containing a new row
     * @param ticket Wenn die orderID noch nicht vorhanden ist, dann wird hier null
     *            übergeben
     * @param cache
     * @return the new or updated ticket
     * @throws SQLException if a database error occurs
     */
    public static TicketProcessingModelImpl getTicket( ResultSet rs, TicketProcessingModelImpl ticket,
                                                       CachedDataDisposer cache,
                                                       OrderOverviewDialogCoordinator orderTableDialogSettings,
                                                       PluginManager pluginManager )
        throws SQLException
    {
        // A null ticket means the row's ticket is not known yet and is built, owner included.
        // Otherwise only the changeable fields are refreshed.
        if( ticket == null )
        {
            ticket = buildTicket( rs, cache, true );
        }
        else
        {
            updateTicket( rs, ticket, cache );
        }

        // Update der ticketdata
        updateTicketData( ticket, rs, rs.getInt( WFID_COLUMN ), cache, orderTableDialogSettings, pluginManager );

        // Every ticket returned here is marked unchecked, whether it was just built or updated.
        ticket.setUnchecked( true );

        return ticket;
    }

    /**
     * Updates only changeable fields
     *
     * @param rs the result set containing a new row
     * @param ticket the ticket to update
     * @param cache
     * @throws SQLException if a database error occurs
     */
    private static void updateTicket( ResultSet rs, TicketProcessingModelImpl ticket, CachedDataDisposer cache )
        throws SQLException
    {
        UserModel ticketOwner = ticket.getTicketOwner();
        int usrIdInt = rs.getInt( USRID_COLUMN );
        // wasNull() refers to the getInt just above, so nothing may read the row in between. The
        // owner is loaded when the ticket has none, or replaced when the row has a non-null UsrID
        // that differs from the owner's.
        if( ticketOwner == null || ( !rs.wasNull() && usrIdInt != ticketOwner.getUsrId() ) )
        {
            // The owner has changed: load the new user
            ticket.setTicketOwner( getUser( null, rs, cache, false ) );
        }
        else
        {
            // This handles an unchanged owner, or a row with a null UsrID: the existing owner's
            // fields are refreshed in place.
            getUser( ticketOwner, rs, cache, false );
        }
        // Expects a ticket made by buildTicket, so resource, status, ITIL data, priority and
        // classification are non-null. A cache lookup only happens when the id in the row differs
        // from the one held.
        if( ticket.getResource().getResourceId() != rs.getInt( RESID_COLUMN ) )
        {
            ticket.setResource( (ResourceModel)cache.getResource( rs.getInt( RESID_COLUMN ) ) );
        }
        if( ticket.getStatus().getStatusId() != rs.getInt( STATUS_COLUMN ) )
        {
            ticket.setStatus( cache.getStatus( rs.getInt( STATUS_COLUMN ) ) );
        }
        ItilTicketDataModel itilData = ticket.getItilData();
        if( itilData.getItilType().getItilId() != rs.getInt( ITIID_COLUMN ) )
        {
            itilData.setItilType( cache.getItilTyp( rs.getInt( ITIID_COLUMN ) ) );
        }
        // Unlike the ids above, the link count is rewritten on every update.
        itilData.setLinkCount( rs.getInt( ITICOUNT_COLUMN ) );
        if( ticket.getPriority().getPriorityId() != rs.getInt( PRIID_COLUMN ) )
        {
            ticket.setPriority( (PriorityModel)cache.getPriority( rs.getInt( PRIID_COLUMN ) ) );
        }
        if( ticket.getClassification().getClassificationId() != rs.getInt( KLAID_COLUMN ) )
        {
            ticket.setClassification( (ClassificationModel)cache.getClassification( rs.getInt( KLAID_COLUMN ) ) );
        }
    }

    /**
     * Creates s new Ticket out of the result set
     *
     * @param rs the result set containing a new row
     * @param cache
     * @param fetchUserData whether the ticket owner is read from the row
     * @return the new ticket
     * @throws SQLException if a database error occurs
     */
    private static TicketProcessingModelImpl buildTicket( ResultSet rs, CachedDataDisposer cache,
                                                          boolean fetchUserData )
        throws SQLException
    {
        // The ticket id comes from AufID, which reads 0 if the column is SQL NULL.
        TicketProcessingModelImpl ticket = new TicketProcessingModelImpl( new Integer( rs.getInt( AUFID_COLUMN ) ) );

        // With fetchUserData false the ticket has no owner, and the caller must set one. getUser
        // is called with allColumnsAvailable false, so geloescht is not read.
        if( fetchUserData )
        {
            ticket.setTicketOwner( getUser( null, rs, cache, false ) );
        }
        // a ticket without resource (id 0: closed without being dispatched) has an empty one; the cache holds none for 0
        ResourceModel resource = (ResourceModel)cache.getResource( rs.getInt( RESID_COLUMN ) );
        ticket.setResource( resource != null ? resource : new ResourceModel( rs.getInt( RESID_COLUMN ) ) );
        ticket.setStatus( cache.getStatus( rs.getInt( STATUS_COLUMN ) ) );
        ItilTicketDataModel itilData = new ItilTicketDataModel();
        itilData.setItilType( cache.getItilTyp( rs.getInt( ITIID_COLUMN ) ) );
        itilData.setLinkCount( rs.getInt( ITICOUNT_COLUMN ) );
        ticket.setItilData( itilData );
        ticket.setPriority( (PriorityModel)cache.getPriority( rs.getInt( PRIID_COLUMN ) ) );
        ticket.setClassification( (ClassificationModel)cache.getClassification( rs.getInt( KLAID_COLUMN ) ) );
        return ticket;
    }

    /**
     * Fills the ticket data from the current row of the result set
     *
     * @param ticket the ticket to update
     * @param rs
     * @param workflow
     * @param cache the cached categories
     * @param orderTableDialogSettings
     * @param pluginManager
     * @throws SQLException
     */
    private static void updateTicketData( TicketProcessingModelImpl ticket, ResultSet rs, Integer workflow,
                                          CachedDataDisposer cache, OrderOverviewDialogCoordinator orderTableDialogSettings,
                                          PluginManager pluginManager )
        throws SQLException
    {
        TicketDataModel data = ticket.getData();

        data.setCategory( getCategoryPath( rs, cache ) );
        // getInt yields 0 for SQL NULL, so a null column reads as false; the same applies to
        // subAuftraege.
        data.setAttachments( rs.getInt( ANLAGEN_COLUMN ) != 0 );
        data.setSubject( rs.getString( DERBETREFF_COLUMN ) );
        data.setWorkFlowId( workflow );

        data.setAnnotation( rs.getString( ANMERKUNG_COLUMN ) );
        data.setLastProcessor( rs.getString( BEARBEITER_COLUMN ) );
        data.setLastProcessingTime( rs.getTimestamp( BEARBEITUNGSDATUM_COLUMN ) );

        data.setIdentifier( rs.getString( SPEZFELD_COLUMN ) );
        data.setCustomizationField1( rs.getString( BUNFELD1_COLUMN ) );
        data.setCustomizationField2( rs.getString( BUNFELD2_COLUMN ) );
        data.setCustomizationField3( rs.getString( BUNFELD3_COLUMN ) );
        data.setCustomizationField4( rs.getString( BUNFELD4_COLUMN ) );
        data.setCustomizationField5( rs.getString( BUNFELD5_COLUMN ) );
        data.setCreationTime( rs.getTimestamp( ANFRAGEDATUM_COLUMN ) );
        data.setInquiryStepId( rs.getInt( INQUIRYSTEP_COLUMN ) );
        data.setReminderTime( rs.getTimestamp( WIEDERVORLAGEDATUM_COLUMN ) );
        // getObject keeps SQL NULL apart from zero. The column value must be a Number or null, or
        // the cast fails.
        data.setSumOfTime( (Number)rs.getObject( SUMMEZEIT_COLUMN ) );
        data.setTargetTime( (Number)rs.getObject( SOLLZEIT_COLUMN ) );
        data.setSubOrders( rs.getInt( SUBAUFTRAEGE_COLUMN ) != 0 );

        // Check for escalation state
        Timestamp deadline = rs.getTimestamp( DEADLINEZEIT_COLUMN );
        // A null coordinator, as passed by getWorkflowTicket, leaves all escalation and deadline
        // displays untouched. Only the plain deadline value below is stored.
        if( orderTableDialogSettings != null )
        {
            GeneralFormattingInformation formattingInfos = orderTableDialogSettings.getTableFormattingInfos();

            if( !ticket.getStatus().isFinishedStatus() )
            {
                Number escalationTimeSpan = ticket.getPriority().getEskalationTime();
                if( GeneralFormattingInformation.isEscalateableStatus( ticket.getStatus() )
                    && escalationTimeSpan != null )
                {
                    ResourceModel escalationResource = ticket.getResource().getEscalationResource();
                    double escalationTime = escalationTimeSpan.doubleValue();
                    // An escalation display needs all of these: an unfinished, escalatable status,
                    // an escalation time above zero, and either the warning status in use or an
                    // escalation resource on the ticket's resource. Otherwise any display is
                    // removed.
                    if( escalationTime > 0
                        && ( formattingInfos.isEscalationWarningStatusUsed() || escalationResource != null ) )
                    {
                        // When this returns false, a new display is attached and registered.
                        // Either way the escalation state must be non-null for the line after the
                        // if.
                        if( !formattingInfos.setEscalationDisplayForTicket( ticket ) )
                        {
                            EscalationDisplay escaDisp =
                                new EscalationDisplay( formattingInfos, ticket.getTicketId().intValue() );
                            data.setEscalationState( escaDisp );
                            formattingInfos.addEscalationDisplay( ticket );
                        }
                        // Depends on setLastProcessingTime having run above in this method.
                        data.getEscalationState().setLastChanged( data.getLastProcessingTime() );
                    }
                    else
                    {
                        formattingInfos.removeEscalationDisplay( ticket );
                    }
                }
                else
                {
                    formattingInfos.removeEscalationDisplay( ticket );
                }

                if( deadline != null )
                {
                    // Same pattern as escalation: on false a new deadline display is attached and
                    // registered, so getDeadlineState() is non-null below.
                    if( !formattingInfos.setDeadlineDisplayForTicket( ticket ) )
                    {
                        DeadlineDisplay deadDisp = new DeadlineDisplay( formattingInfos, ticket.getTicketId().intValue() );
                        data.setDeadlineState( deadDisp );
                        formattingInfos.addDeadlineDisplay( ticket );
                    }
                    data.getDeadlineState().setDeadlineValue( deadline );
                }
                else
                {
                    formattingInfos.removeDeadlineDisplay( ticket );
                }
            }
            else if( deadline != null )
            {
                // finished ticket: inactive deadline display
                DeadlineDisplay deadDisp = new DeadlineDisplay( formattingInfos, ticket.getTicketId().intValue() );
                deadDisp.setDeadlineValue( deadline );
                deadDisp.setDeadlineFailed( rs.getInt( "Deadline" ) != 0 );
                deadDisp.setActive( false );
                data.setDeadlineState( deadDisp );
            }
        }
        // Always stored, even without a coordinator; null when the column is SQL NULL.
        data.setDeadline( deadline );

        ResultSetMetaData rsMeta = rs.getMetaData();
        List<DatabaseCustomIdMappingExtension> mappers =
            pluginManager.getExtensionsByPoint( DatabaseCustomIdMappingExtension.class );
        // JDBC column indexes are 1-based, hence i + 1.
        for( int i = 0; i < rsMeta.getColumnCount(); i++ )
        {
            String columnName = rsMeta.getColumnName( i + 1 );
            String lowercaseName = columnName.toLowerCase();
            // Any result column not listed in USED_COLUMNS becomes plugin data, compared
            // case-insensitively. This includes Frei6, AnfReaID, Deadline, Ende1, Ende2 and
            // Spaetestens when they are in the row.
            if( COLUMNS.get( lowercaseName ) == null )
            {
                boolean foundMapping = false;
                // The first extension that returns a non-null custom id decides the key. If none
                // does, the key is the lower-case column name, e.g. "MyCol" becomes "mycol".
                for( DatabaseCustomIdMappingExtension ext : mappers )
                {
                    String customId = ext.getCustomId( columnName );
                    if( customId != null )
                    {
                        ticket.setPluginData( customId, rs.getObject( columnName ) );
                        foundMapping = true;
                        break;
                    }
                }
                if( !foundMapping )
                {
                    ticket.setPluginData( lowercaseName, rs.getObject( columnName ) );
                }
            }
        }
    }

    /**
     * The category's path of the row: the rows of the open requests carry it as text (Betreff), those of the setup run's
     * statements (AdminEdit_IS of the finished and searched requests, WfInfo) the category's id (BetID) only, whose path
     * the cached categories give.
     *
     * @param rs the result set containing a row
     * @param cache the cached categories
     * @return the path, null if the ticket has no category
     * @throws SQLException if a database error occurs
     */
    private static String getCategoryPath( ResultSet rs, CachedDataDisposer cache )
        throws SQLException
    {
        ResultSetMetaData rsMeta = rs.getMetaData();
        for( int i = 1; i <= rsMeta.getColumnCount(); i++ )
        {
            if( BETREFF_COLUMN.equalsIgnoreCase( rsMeta.getColumnName( i ) ) )
            {
                return rs.getString( i );
            }
        }
        CategoryModel category = cache.getCategory( rs.getInt( "BetID" ) );
        return category != null ? category.getFullPath() : null;
    }

    /**
     * Create a new UserModel out of the result set or update an existing one.
     *
     * @param user UserModel to update or null if one should be created
     * @param rs
     * @param cache
     * @return the created or updated user model, or null if a user should be created
     *         and the row has no user id.
     * @throws SQLException
     */
    private static UserModel getUser( UserModel user, ResultSet rs, CachedDataDisposer cache,
                                      boolean allColumnsAvailable )
        throws SQLException
    {
        if( user == null )
        {
            int userId = rs.getInt( USRID_COLUMN );
            // A SQL NULL UsrID means the row has no owner, so null is returned when a user was to
            // be created.
            if( rs.wasNull() )
            {
                return null;
            }

            user = cache.getUser( userId );

            // An id unknown to the cache becomes a user marked deleted. It is added to the cache
            // so later rows with that id get the same model.
            if( user == null )
            {
                // the client was deleted - create a unresolvable deleted user
                user = new UserModel( userId );
                user.setDeleted( true );
                cache.addUser( user );
            }
        }

        int customerId = rs.getInt( GEBID_COLUMN );
        int usergroupID = rs.getInt( BGRID_COLUMN );

        // Customer and user group are only looked up again when missing or when the id changed.
        // Their ids read 0 for SQL NULL.
        if( user.getCustomer() == null || user.getCustomer().getCustomerId() != customerId )
        {
            user.setCustomer( (CustomerModel)cache.getCustomer( customerId ) );
        }

        if( user.getUsergroup() == null || user.getUsergroup().getGroupId() != usergroupID )
        {
            user.setUsergroup( cache.getUsergroup( usergroupID ) );
        }

        user.setUsername( rs.getString( USERNAME_COLUMN ) );
        user.setSurname( rs.getString( NACHNAME_COLUMN ) );
        user.setFirstname( rs.getString( VORNAME_COLUMN ) );
        user.setComputername( rs.getString( COMPUTERNAME_COLUMN ) );
        user.setTelefon( rs.getString( TELEFON_COLUMN ) );
        user.setDepartment( rs.getString( ABTEILUNG_COLUMN ) );
        user.setCostcenter( rs.getString( KOSTENSTELLE_COLUMN ) );
        user.setCustomizationField1( rs.getString( FREI1_COLUMN ) );
        user.setCustomizationField2( rs.getString( FREI2_COLUMN ) );
        user.setCustomizationField3( rs.getString( FREI3_COLUMN ) );
        user.setCustomizationField4( rs.getString( FREI4_COLUMN ) );
        user.setCustomizationField5( rs.getString( FREI5_COLUMN ) );
        // The deleted flag is only taken from the row when allColumnsAvailable is set. Otherwise
        // it keeps its value, e.g. the true set just above for an unknown user.
        if( allColumnsAvailable )
        {
            user.setDeleted( rs.getInt( GELOESCHT_COLUMN ) != 0 );
        }

        return user;
    }

    /**
     * Converts the data of the current row of the resultset to a TicketProcessigModelImpl
     * object.
     *
     * @param rs the result set to be read
     * @param workflow current selected workflow
     * @return the built ticket data object
     * @throws SQLException
     */
    public static TicketProcessingModelImpl getWorkflowTicket( ResultSet rs, Integer workflow, CachedDataDisposer cache,
                                                               PluginManager pluginManager )
        throws SQLException
    {
        TicketProcessingModelImpl ticket = buildTicket( rs, cache, false );

        ticket.setBundleId( new Integer( rs.getInt( BUNID_COLUMN ) ) );

        // Kunde
        int userId = rs.getInt( USRID_COLUMN );
        // The owner comes from the cache only and is not refreshed from the row. An unknown id
        // gets a plain UserModel that is not marked deleted, unlike in getUser. A null UsrID reads
        // as 0.
        ticket.setTicketOwner( cache.getUser( userId ) );
        if( ticket.getTicketOwner() == null )
        {
            ticket.setTicketOwner( new UserModel( userId ) );
        }

        // Tickets from this method are the only ones shown here with active workflow data set.
        // Ende1 and Ende2 go through getObject so null stays null.
        ActiveWorkflowData activeWorkflowData = new ActiveWorkflowData();
        ticket.setActiveWorkflowData( activeWorkflowData );

        // Ende1
        ticket.getActiveWorkflowData().setAfterExecutionOfOne( (Number)rs.getObject( "Ende1" ) );

        // Ende2
        ticket.getActiveWorkflowData().setAfterExecutionOfTwo( (Number)rs.getObject( "Ende2" ) );

        // Spaetestens
        ticket.getActiveWorkflowData().setLatestStart( rs.getTimestamp( "Spaetestens" ) );

        // Update der ticket data
        updateTicketData( ticket, rs, workflow, cache, null, pluginManager );

        return ticket;
    }


    /**
     * Erzeugt ein Ticket aus den gegebenen Daten.
     *
     * @param instanz HelpDesk instance
     * @param auftragUsrID customer id
     * @param resid resource id
     * @param betreff subject
     * @param aufText inquiry text
     * @param html false if inquiry text is plain text
     * @param identifier
     * @param category
     * @param priID priority id
     * @param klaID classification id
     * @param itiID itil id
     * @return the created processing ticket
     */
    public static TicketProcessingModelImpl getTicketFromData( HelpDeskClient instanz, int auftragUsrID, int resid,
                                                               String betreff, String aufText, boolean html,
                                                               String identifier, String category, int priID,
                                                               int klaID, int itiID )
    {
        CachedDataDisposer cache = instanz.getDataCache();

        // The ticket gets TEMP_CPOY_DATA (-1) as its id instead of an AufID from the database.
        TicketProcessingModelImpl ticket = new TicketProcessingModelImpl( TEMP_CPOY_DATA );

        // For example, -5 becomes 0; ids of 0 and above are kept.
        if( auftragUsrID < 0 )
        {
            // negative ids fall back to user 0
            auftragUsrID = 0;
        }
        ticket.setTicketOwner( cache.getUser( auftragUsrID ) );

        // fallback
        if( ticket.getTicketOwner() == null )
        {
            ticket.setTicketOwner( new UserModel( auftragUsrID ) );
        }

        Resource resource = cache.getResource( resid );
        // An unknown resource, or a deleted one other than 0, falls back to resource 0. Resource 0
        // is kept even when deleted.
        if( resource == null || ( resource.isDeleted() && resid != 0 ) )
        {
            resource = cache.getResource( 0 );
        }
        ticket.setResource( (ResourceModel)resource );

        Priority prio = cache.getPriority( priID );
        if( prio == null )
        {
            // An unknown priority falls back to the one that instanz.getPrio gives for the
            // (possibly adjusted) owner id.
            prio = cache.getPriority( instanz.getPrio( auftragUsrID ) );
        }
        ticket.setPriority( (PriorityModel)prio );

        Classification classification = cache.getClassification( klaID );
        if( classification == null )
        {
            classification = cache.getClassification( 0 );
        }
        ticket.setClassification( (ClassificationModel)classification );

        ItilModel itil = cache.getItilTyp( itiID );
        if( itil == null )
        {
            // An unknown ITIL type falls back to the id in system property "opt_ItiID", which
            // defaults to 0.
            itil = cache.getItilTyp( instanz.getSystemPropertyInt( "opt_ItiID", 0 ) );
        }
        ItilTicketDataModel itilData = new ItilTicketDataModel();
        itilData.setItilType( itil );
        ticket.setItilData( itilData );

        TicketDataModel ticketData = ticket.getData();

        // Null texts are stored as empty strings, so these fields are never null afterwards.
        ticketData.setSubject( betreff != null ? betreff : "" );
        ticketData.setInquiryText( aufText != null ? aufText : "" );
        ticketData.setInquiryHtmlText( html );
        ticketData.setCategory( category != null ? category : "" );
        ticketData.setIdentifier( identifier != null ? identifier : "" );

        return ticket;
    }
}
