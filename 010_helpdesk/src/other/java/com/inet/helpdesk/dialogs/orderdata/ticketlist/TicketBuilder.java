/*
 * Turns rows of a ticket query into TicketProcessingModelImpl objects and fills them in from a
 * CachedDataDisposer. getTicket builds a new model or refreshes an existing one from the current
 * row. getWorkflowTicket builds a model that also carries active workflow data. getTicketFromData
 * assembles a temporary ticket from single values, with fallbacks for ids it cannot resolve. The
 * row-based paths first set owner, resource, status, ITIL type, priority, classification and
 * category. They then call updateTicketData for the remaining fields, the escalation and deadline
 * displays, and plugin data.
 */
package com.inet.helpdesk.dialogs.orderdata.ticketlist;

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

import inet.HelpDeskClient;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

/**
 * A TicketBuilder can build one or more {@link TicketProcessingModelImpl} with the same Meta-Data by an kind of resultset from an attached database.
 */
public class TicketBuilder {

    /**
     * Ticket id given to the temporary tickets that getTicketFromData creates, so they do not
     * carry the id of a stored ticket.
     */
    public static final Integer TEMP_CPOY_DATA = -1;

    /**
     * Result set column names that the builder reads. Lookups by name go through JDBC, which
     * generally matches labels without regard to case.
     */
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

    private static final String BETREFF_COLUMN = "BetID";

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

    private static final String TERMINVEREINBARUNG_COLUMN = "TerminVereinbarung";

    private static final String SUMMEZEIT_COLUMN = "SummeZeit";

    private static final String SOLLZEIT_COLUMN = "SollZeit";

    private static final String SUBAUFTRAEGE_COLUMN = "subAuftraege";

    private static final String DEADLINEZEIT_COLUMN = "DeadlineZeit";

    private static final String GEBID_COLUMN = "GebID";

    private static final String BGRID_COLUMN = "BgrID";

    /**
     * Read explicitly in updateTicketData, yet absent from USED_COLUMNS, so the plugin loop also
     * forwards this column as ticket plugin data.
     */
    private static final String INQUIRYSTEP_COLUMN = "AnfReaID";

    /**
     * Absent from USED_COLUMNS, so this value is stored both as data plugin data and, under the
     * lowercase key "emaileingang", as ticket plugin data.
     */
    private static final String EMAILEINGANG_COLUMN = "EmailEingang";

    /**
     * Columns the builder treats as known. Any column in the row that is not listed here is handed
     * on as plugin data by updateTicketData.
     */
    private static final String[] USED_COLUMNS = new String[]{USRID_COLUMN, USERNAME_COLUMN, GELOESCHT_COLUMN, FREI5_COLUMN,
        FREI4_COLUMN, FREI3_COLUMN, FREI2_COLUMN, FREI1_COLUMN, KOSTENSTELLE_COLUMN, NACHNAME_COLUMN, VORNAME_COLUMN, COMPUTERNAME_COLUMN,
        TELEFON_COLUMN, ABTEILUNG_COLUMN, RESID_COLUMN, STATUS_COLUMN, ITIID_COLUMN, ITICOUNT_COLUMN, PRIID_COLUMN, KLAID_COLUMN, AUFID_COLUMN,
        BUNID_COLUMN, BETREFF_COLUMN, ANLAGEN_COLUMN, DERBETREFF_COLUMN, WFID_COLUMN, ANMERKUNG_COLUMN, BEARBEITER_COLUMN,
        BEARBEITUNGSDATUM_COLUMN, SPEZFELD_COLUMN, BUNFELD1_COLUMN, BUNFELD2_COLUMN, BUNFELD3_COLUMN, BUNFELD4_COLUMN, BUNFELD5_COLUMN, ANFRAGEDATUM_COLUMN,
        WIEDERVORLAGEDATUM_COLUMN, TERMINVEREINBARUNG_COLUMN, SUMMEZEIT_COLUMN, SOLLZEIT_COLUMN, SUBAUFTRAEGE_COLUMN, DEADLINEZEIT_COLUMN,
        GEBID_COLUMN, BGRID_COLUMN};

    /**
     * Maps the lowercase form of each name in USED_COLUMNS to its original spelling. Only the
     * presence of a key is checked, which makes the plugin-data filter ignore case.
     */
    private static HashMap<String, String> COLUMNS = new HashMap<String, String>();

    static {
        // Filled once when the class is loaded. Duplicate names would only overwrite the same key.
        for (String column : USED_COLUMNS) {
            COLUMNS.put(column.toLowerCase(), column);
        }
    }

    /**
     * Returns a {@link TicketProcessingModelImpl} from the data, either newly built or by updating the given ticket
     *
     * @param rs the rs from the database
     * @param ticket an existing ticket to update or <code>null</code> to build a new one
     * @param cache the cache to resolve the data
     * @param orderTableDialogSettings the dialog settings for the escalation and deadline displays, can be <code>null</code>
     * @param pluginManager the plugin manager
     * @return the output model
     * @throws SQLException
     */
    public static TicketProcessingModelImpl getTicket( ResultSet rs, TicketProcessingModelImpl ticket, CachedDataDisposer cache,
            OrderOverviewDialogCoordinator orderTableDialogSettings, PluginManager pluginManager )
            throws SQLException
    {

        // A null ticket means a fresh model is built, with the owner fetched from the row.
        // Otherwise only the values that changed are swapped on the existing model.
        if( ticket == null ) {
            ticket = buildTicket( rs, cache, true );
        } else {
            updateTicket( rs, ticket, cache );
        }
        // Has to run after the ticket's status, priority and resource are set, because the
        // escalation and deadline logic reads them. The workflow id comes from the row's WFID
        // column.
        updateTicketData( ticket, rs, rs.getInt( WFID_COLUMN ), orderTableDialogSettings, pluginManager );
        // Every ticket returned from here is flagged as unchecked, including a reused one.
        ticket.setUnchecked( true );
        return ticket;
    }

    /**
     * Refreshes an existing model in place. Each reference such as resource or status is looked up
     * in the cache again only when its id in the row differs from the current one, so unchanged
     * rows keep their model objects.
     */
    private static void updateTicket( ResultSet rs, TicketProcessingModelImpl ticket, CachedDataDisposer cache ) throws SQLException {
        UserModel ticketOwner = ticket.getTicketOwner();
        int usrIdInt = rs.getInt( USRID_COLUMN );
        // wasNull() refers to the most recent read, so it has to follow the UsrID getInt directly.
        // The owner is resolved anew if the ticket has none, or replaced if the row holds a different,
        // non-NULL id. Otherwise the current owner's fields are refreshed in place.
        if( ticketOwner == null || ( !rs.wasNull() && usrIdInt != ticketOwner.getUsrId() ) ) {
            // With a NULL UsrID, getUser returns null, so a ticket that had no owner stays without
            // one.
            ticket.setTicketOwner( getUser( null, rs, cache, false ) );
        } else {
            getUser( ticketOwner, rs, cache, false );
        }
        // ResultSet.getInt yields 0 for SQL NULL, so a NULL id compares like id 0 in these checks.
        if( ticket.getResource().getResourceId() != rs.getInt( RESID_COLUMN ) ) {
            ticket.setResource( (ResourceModel)cache.getResource( rs.getInt( RESID_COLUMN ) ) );
        }
        if( ticket.getStatus().getStatusId() != rs.getInt( STATUS_COLUMN ) ) {
            ticket.setStatus( cache.getStatus( rs.getInt( STATUS_COLUMN ) ) );
        }
        ItilTicketDataModel itilData = ticket.getItilData();
        if( itilData.getItilType().getItilId() != rs.getInt( ITIID_COLUMN ) ) {
            itilData.setItilType( cache.getItilTyp( rs.getInt( ITIID_COLUMN ) ) );
        }
        // The link count is copied on every refresh because the ITIL model object may stay the
        // same while the count changes.
        itilData.setLinkCount( rs.getInt( ITICOUNT_COLUMN ) );
        if( ticket.getPriority().getPriorityId() != rs.getInt( PRIID_COLUMN ) ) {
            ticket.setPriority( (PriorityModel)cache.getPriority( rs.getInt( PRIID_COLUMN ) ) );
        }
        if( ticket.getClassification().getClassificationId() != rs.getInt( KLAID_COLUMN ) ) {
            ticket.setClassification( (ClassificationModel)cache.getClassification( rs.getInt( KLAID_COLUMN ) ) );
        }

        // Resolves the category again when the ticket has none and the row gives a non-zero BetID,
        // or when the key differs. For example, a null category with BetID 0 stays null.
        if( ( ticket.getCategory() == null && rs.getInt( BETREFF_COLUMN ) != 0 ) || ( ticket.getCategory() != null && ticket.getCategory().getKey() != rs.getInt( BETREFF_COLUMN ) ) ) {
            ticket.setCategory( cache.getCategory( rs.getInt( BETREFF_COLUMN ) ) );
        }
    }

    /**
     * Creates a model keyed by the row's AufID and resolves each reference id through the cache.
     * fetchUserData decides whether the owner comes from the row's user columns; getWorkflowTicket
     * passes false and sets the owner itself.
     */
    private static TicketProcessingModelImpl buildTicket( ResultSet rs, CachedDataDisposer cache, boolean fetchUserData ) throws SQLException {
        TicketProcessingModelImpl ticket = new TicketProcessingModelImpl( new Integer( rs.getInt( AUFID_COLUMN ) ) );
        if( fetchUserData ) {
            ticket.setTicketOwner( getUser( null, rs, cache, false ) );
        }
        ticket.setResource( (ResourceModel)cache.getResource( rs.getInt( RESID_COLUMN ) ) );
        ticket.setStatus( cache.getStatus( rs.getInt( STATUS_COLUMN ) ) );

        ItilTicketDataModel itilData = new ItilTicketDataModel();
        itilData.setItilType( cache.getItilTyp( rs.getInt( ITIID_COLUMN ) ) );
        itilData.setLinkCount( rs.getInt( ITICOUNT_COLUMN ) );
        ticket.setItilData( itilData );

        ticket.setPriority( (PriorityModel)cache.getPriority( rs.getInt( PRIID_COLUMN ) ) );
        ticket.setClassification( (ClassificationModel)cache.getClassification( rs.getInt( KLAID_COLUMN ) ) );

        ticket.setCategory( cache.getCategory( rs.getInt( BETREFF_COLUMN ) ) );
        return ticket;
    }

    /**
     * Copies the plain ticket fields from the row, then maintains the escalation and deadline
     * displays when dialog settings are given. Last, it stores every unrecognised column as plugin
     * data.
     */
    private static void updateTicketData( TicketProcessingModelImpl ticket, ResultSet rs, Integer workflow, OrderOverviewDialogCoordinator orderTableDialogSettings,
            PluginManager pluginManager )
            throws SQLException
    {
        TicketDataModel data = ticket.getData();
        // Anlagen and subAuftraege are numeric flags: any non-zero value counts as true.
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
        data.setTerminTime( rs.getTimestamp( TERMINVEREINBARUNG_COLUMN ) );
        // Read as objects so that a SQL NULL reaches the model as null instead of 0.
        data.setSumOfTime( (Number)rs.getObject( SUMMEZEIT_COLUMN ) );
        data.setTargetTime( (Number)rs.getObject( SOLLZEIT_COLUMN ) );
        data.setSubOrders( rs.getInt( SUBAUFTRAEGE_COLUMN ) != 0 );
        data.setPluginData( EMAILEINGANG_COLUMN, rs.getString( EMAILEINGANG_COLUMN ) );

        // Read before the settings check so that the deadline is stored at the end even when no
        // dialog settings exist.
        Timestamp deadline = rs.getTimestamp( DEADLINEZEIT_COLUMN );
        if( orderTableDialogSettings != null ) {
            GeneralFormattingInformation formattingInfos = orderTableDialogSettings.getTableFormattingInfos();

            final int resourceId = rs.getInt( RESID_COLUMN );
            // Open tickets get displays that are registered with the shared formatting information
            // and reused across refreshes. Finished tickets get only an unregistered, inactive
            // deadline display.
            if( !ticket.getStatus().isFinishedStatus() ) {
                // make escalation display if escalation available

                Number escalationTimeSpan = ticket.getPriority().getEskalationTime();
                // An escalation display is kept only when the status can escalate, the priority
                // has an escalation time, that time is above 0, and either warning statuses are in
                // use or the resource has an escalation resource. Otherwise any registered display
                // is removed.
                if( GeneralFormattingInformation.isEscalateableStatus( ticket.getStatus() ) && escalationTimeSpan != null ) {
                    ResourceModel escalationResource = ticket.getResource().getEscalationResource();
                    double escalationTime = escalationTimeSpan.doubleValue();
                    if( escalationTime > 0 && ( formattingInfos.isEscalationWarningStatusUsed() || escalationResource != null ) ) {
                        // A false return means no display is registered for this ticket yet. A new
                        // one is created, attached to the data and registered so later refreshes
                        // can find it.
                        if( !formattingInfos.setEscalationDisplayForTicket( ticket ) ) {
                            EscalationDisplay escaDisp = new EscalationDisplay( formattingInfos, ticket.getTicketId() );
                            data.setEscalationState( escaDisp );
                            formattingInfos.addEscalationDisplay( ticket );
                        }
                        // Uses the processing time set earlier in this method, so it reflects the
                        // current row.
                        data.getEscalationState().setLastChanged( data.getLastProcessingTime() );
                    } else {
                        formattingInfos.removeEscalationDisplay( ticket );
                    }
                } else {
                    formattingInfos.removeEscalationDisplay( ticket );
                }

                // set deadline display
                if( deadline != null ) {
                    // Same create-or-reuse pattern as the escalation display. The deadline value
                    // and resource are refreshed on each call.
                    if( !formattingInfos.setDeadlineDisplayForTicket( ticket ) ) {
                        DeadlineDisplay deadDisp = new DeadlineDisplay( formattingInfos, ticket.getTicketId(), resourceId );
                        data.setDeadlineState( deadDisp );
                        formattingInfos.addDeadlineDisplay( ticket );
                    }
                    data.getDeadlineState().setDeadlineValue( deadline, resourceId );
                } else {
                    formattingInfos.removeDeadlineDisplay( ticket );
                }
            } else {
                // finished ticket: keep the last deadline state as an inactive display

                if( deadline != null ) {
                    // Built anew on each call and not added to the formatting information. The
                    // "Deadline" column, when non-zero, marks the deadline as missed.
                    DeadlineDisplay deadDisp = new DeadlineDisplay( formattingInfos, ticket.getTicketId(), resourceId );
                    deadDisp.setDeadlineValue( deadline, resourceId );
                    deadDisp.setDeadlineFailed( rs.getInt( "Deadline" ) != 0 );
                    deadDisp.setActive( false );
                    data.setDeadlineState( deadDisp );
                }
            }
        }
        data.setDeadline( deadline );

        // every column not handled here is passed on as plugin data
        ResultSetMetaData rsMeta = rs.getMetaData();
        // JDBC column indexes start at 1, hence i + 1. Names are lowercased before the lookup and
        // also used as the plugin key. For example, WFID maps to "wfid", which is known and
        // skipped, while a column "Extra" would be stored under "extra".
        for( int i = 0; i < rsMeta.getColumnCount(); i++ ) {
            String columnName = rsMeta.getColumnName( i + 1 );
            String lowercaseName = columnName.toLowerCase();
            if( COLUMNS.get( lowercaseName ) == null ) {
                ticket.setPluginData( lowercaseName, rs.getObject( columnName ) );
            }
        }
    }

    /**
     * Resolves or refreshes a user from the row's user columns. With a null user, the UsrID
     * decides: SQL NULL returns null, and an id missing from the cache gets a new model marked as
     * deleted. That model is added to the cache so later rows reuse the same object.
     */
    private static UserModel getUser( UserModel user, ResultSet rs, CachedDataDisposer cache, boolean allColumnsAvailable ) throws SQLException {
        if( user == null ) {
            int userId = rs.getInt( USRID_COLUMN );
            // wasNull must directly follow the getInt of UsrID, since it refers to the most recent
            // read.
            if( rs.wasNull() ) {
                return null;
            }
            user = cache.getUser( userId );
            if( user == null ) {
                user = new UserModel( userId );
                user.setDeleted( true );
                cache.addUser( user );
            }
        }
        int customerId = rs.getInt( GEBID_COLUMN );
        int usergroupID = rs.getInt( BGRID_COLUMN );

        // Customer and user group are resolved again only when the model has none or the id
        // changed. NULL ids arrive as 0 and are looked up as 0.
        if( user.getCustomer() == null || user.getCustomer().getCustomerId() != customerId ) {
            user.setCustomer( (CustomerModel)cache.getCustomer( customerId ) );
        }

        if( user.getUsergroup() == null || user.getUsergroup().getGroupId() != usergroupID ) {
            user.setUsergroup( cache.getUsergroup( usergroupID ) );
        }

        // The name, contact and customization fields are always overwritten, so the shared cached
        // user reflects the latest row read.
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
        // Only when the caller states the geloescht column is present is the deleted flag taken
        // from the row. Otherwise the flag already on the model is kept.
        if( allColumnsAvailable ) {
            user.setDeleted( rs.getInt( GELOESCHT_COLUMN ) != 0 );
        }

        return user;
    }

    /**
     * Returns a workflow ticket with the active workflow data
     *
     * @param rs the rs from the database
     * @param workflow the workflow id
     * @param cache the cache to resolve the data
     * @param pluginManager the plugin manager
     * @return the output model
     * @throws SQLException
     */
    public static TicketProcessingModelImpl getWorkflowTicket( ResultSet rs, Integer workflow, CachedDataDisposer cache, PluginManager pluginManager )
            throws SQLException
    {

        // The owner is not taken from the row's user columns here. It comes straight from the
        // cache below, without refreshing its fields.
        TicketProcessingModelImpl ticket = buildTicket( rs, cache, false );

        ticket.setBundleId( new Integer( rs.getInt( BUNID_COLUMN ) ) );

        int userId = rs.getInt( USRID_COLUMN );
        // Unlike getUser, a missing user yields a plain model that is neither marked deleted nor
        // added to the cache, and a NULL UsrID becomes id 0.
        ticket.setTicketOwner( cache.getUser( userId ) );
        if( ticket.getTicketOwner() == null ) {
            ticket.setTicketOwner( new UserModel( userId ) );
        }

        ticket.setActiveWorkflowData( new ActiveWorkflowData() );
        // Ende1 and Ende2 are read as objects, so NULL stays null. Spaetestens gives the latest
        // start time.
        ticket.getActiveWorkflowData().setAfterExecutionOfOne( (Number)rs.getObject( "Ende1" ) );
        ticket.getActiveWorkflowData().setAfterExecutionOfTwo( (Number)rs.getObject( "Ende2" ) );
        ticket.getActiveWorkflowData().setLatestStart( rs.getTimestamp( "Spaetestens" ) );

        // Null dialog settings skip all escalation and deadline displays, but the deadline
        // timestamp and plugin data are still stored. The workflow id comes from the argument, not
        // the WFID column.
        updateTicketData( ticket, rs, workflow, null, pluginManager );
        return ticket;
    }

    /**
     * Returns a temporary ticket built from the given values, falling back to defaults for unknown entries
     *
     * @param instanz the client to resolve the data
     * @param auftragUsrID the id of the ticket owner
     * @param resid the resource id
     * @param betreff the subject
     * @param aufText the inquiry text
     * @param html <code>true</code> if the inquiry text is HTML
     * @param identifier the identifier
     * @param categoryId the category id
     * @param priID the priority id
     * @param klaID the classification id
     * @param itiID the ITIL type id
     * @return the output model
     */
    public static TicketProcessingModelImpl getTicketFromData( final HelpDeskClient instanz, final int auftragUsrID, final int resid, final String betreff,
            final String aufText, final boolean html, final String identifier, Integer categoryId, int priID, int klaID, int itiID )
    {

        // Everything is resolved from the client's cache. No database row is involved, and
        // updateTicketData is not called.
        CachedDataDisposer cache = instanz.getDataCache();
        TicketProcessingModelImpl ticket = new TicketProcessingModelImpl( TEMP_CPOY_DATA );

        // Negative owner ids are clamped to 0, for example -3 becomes 0. A missing cached user
        // gets a new uncached model.
        int auftragUserID = auftragUsrID < 0 ? 0 : auftragUsrID;
        ticket.setTicketOwner( cache.getUser( auftragUserID ) );
        if( ticket.getTicketOwner() == null ) {
            ticket.setTicketOwner( new UserModel( auftragUserID ) );
        }

        Resource resource = cache.getResource( resid );
        // Falls back to resource 0 when the id is unknown or points to a deleted resource. For
        // example, a deleted resource 5 becomes resource 0, while resource 0 is kept even if
        // deleted.
        if( resource == null || ( resource.isDeleted() && resid != 0 ) ) {
            resource = cache.getResource( 0 );
        }
        ticket.setResource( (ResourceModel)resource );

        Priority prio = cache.getPriority( priID );
        if( prio == null ) {
            // An unknown priority id is replaced by the one the client returns for the owner.
            prio = cache.getPriority( instanz.getPrio( auftragUserID ) );
        }
        ticket.setPriority( (PriorityModel)prio );

        Classification classification = cache.getClassification( klaID );
        if( classification == null ) {
            // An unknown classification falls back to classification 0.
            classification = cache.getClassification( 0 );
        }
        ticket.setClassification( (ClassificationModel)classification );
        ItilModel itil = cache.getItilTyp( itiID );
        if( itil == null ) {
            // An unknown ITIL type falls back to the system property opt_ItiID, or 0 when that
            // property is not set. The link count is not set.
            itil = cache.getItilTyp( instanz.getSystemPropertyInt( "opt_ItiID", 0 ) );
        }
        ItilTicketDataModel itilData = new ItilTicketDataModel();
        itilData.setItilType( itil );
        ticket.setItilData( itilData );

        ticket.setCategory( cache.getCategory( categoryId ) );
        TicketDataModel ticketData = ticket.getData();
        // Null text values become empty strings, so the data model never receives null for
        // subject, inquiry text or identifier.
        ticketData.setSubject( betreff != null ? betreff : "" );
        ticketData.setInquiryText( aufText != null ? aufText : "" );
        ticketData.setInquiryHtmlText( html );
        ticketData.setIdentifier( identifier != null ? identifier : "" );

        return ticket;
    }

}
