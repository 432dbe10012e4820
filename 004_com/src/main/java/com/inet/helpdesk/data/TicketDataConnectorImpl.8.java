package com.inet.helpdesk.data;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.data.TicketViewController;
import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.general.FieldSetting;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import srv.ServerUtilities;
import srv.automatic.trigger.TriggerHandler;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.Category;
import srv.controller.ticket.attributes.Usergroup;

public class TicketDataConnectorImpl implements TicketDataConnector
{
    private final ServerPluginManager spm;

    private final ServerDataConnector serverDataConnector;

    private final ServerValuesConnector serverValuesConnector;

    private final ConnectionFactory connectionFactory;

    /**
     * Used where an operation needs the logged-in account. The missing login is reported as a
     * ServerDataException.
     */
    private UserAccount getCurrentUserAccountOrThrow() throws ServerDataException
    {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if (account == null)
        {
            throw new ServerDataException(new IllegalStateException("No user is logged in."));
        }
        return account;
    }

    /**
     * Create a new ticket based on the field settings and default values. Values given in the fields
     * overrule the default values.
     *
     * @param contextType The context type from where the ticket is created. For end users the trigger and the
     *            dispatching by category or user group are applied.
     * @param supporter The account that creates the ticket. It is required.
     * @param targetUser The owner of the new ticket. If <code>null</code> the user id from the fields is used.
     * @param fields the field values by field name
     * @param htmlFields the names of the fields with HTML content
     * @param shouldDispatch if the inquiry should be dispatched directly
     * @param consumer an optional action that is called when the ticket has been created and before the ticket status is changed
     * @return the ticket meta data object of the created ticket
     * @throws ServerDataException if the ticket could not be created
     */
    @Override
    public Ticket createNewTicket( ContextType contextType,
                                   UserAccount supporter,
                                   UserAccount targetUser,
                                   HashMap<String, String> fields,
                                   ArrayList<String> htmlFields,
                                   boolean shouldDispatch,
                                   Consumer<Ticket> consumer ) throws ServerDataException
    {
        // The supporter is checked first because its id and display name are written into the
        // ticket.
        if( supporter == null )
        {
            throw new ServerDataException( new IllegalArgumentException( "No valid supporter provided!" ) );
        }
        // use fields to read additional values
        int usrID = 0;
        if( targetUser != null )
        {
            usrID = HDUsersAndGroups.getUserID( targetUser );
        }
        else
        {
            String userIdStr = fields.get( Field.USERDATA_USERID.name() );
            try
            {
                // Integer.parseInt also throws NumberFormatException for a missing (null) user id,
                // so a missing owner ends up here too.
                usrID = Integer.parseInt( userIdStr );
            }
            catch( NumberFormatException ex )
            {
                throw new ServerDataException( new IllegalArgumentException( "An owner for the ticket is required!" ) );
            }
            // An id with no account yields null, which the check below rejects.
            targetUser = HDUsersAndGroups.getUserAccount( usrID );
        }
        if( targetUser == null )
        {
            throw new ServerDataException( new IllegalArgumentException( "A valid owner for the ticket is required!" ) );
        }
        // Only for end users, the category's resource wins: it overwrites any resource given in
        // the fields. The user group's default resource is only tried when nothing has set
        // dispatching yet, including the caller's own flag.
        if( contextType == ContextType.enduser )
        {
            String kategorie = fields.get( Field.TICKETDATA_CATEGORY.name() );
            if( kategorie != null )
            {
                // A key of -1 means the category name is unknown, so no resource is taken from it.
                int categoryKey = ServerUtilities.getOpenOrderController().getKey(
                                                                                   new Category( kategorie ).getCompareString(),
                                                                                   Auftrag.Field.KATEGORIE,
                                                                                   true );
                if( categoryKey != -1 )
                {
                    Category category = ServerUtilities.getOpenOrderController().getAttribute( Category.class,
                                                                                               categoryKey );
                    if( category != null )
                    {
                        int categoryResId = category.getResId();
                        if( categoryResId > 0 )
                        {
                            fields.put( Field.TICKETDATA_RESOURCEID.name(), String.valueOf( categoryResId ) );
                            shouldDispatch = true;
                        }
                    }
                }
            }
            if( !shouldDispatch )
            {
                Integer bgrObj = (Integer)targetUser.getValue( HDUsersAndGroups.FIELD_GROUP_ID );
                if( bgrObj != null )
                {
                    Usergroup usergroup = ServerUtilities.getOpenOrderController().getAttribute( Usergroup.class,
                                                                                                 bgrObj.intValue() );
                    if( usergroup != null )
                    {
                        int authorisationResource = usergroup.getDefaultAuthorisationResource();
                        if( authorisationResource > 0 )
                        {
                            fields.put( Field.TICKETDATA_RESOURCEID.name(), String.valueOf( authorisationResource ) );
                            shouldDispatch = true;
                        }
                    }
                }
            }
        }

        String plainText = null;
        String previewField = fields.get( Field.TICKETDATA_PREVIEW.name() );
        // Only the preview field decides whether the ticket text is stored as HTML (1) or plain
        // (0).
        boolean htmlContent = htmlFields != null && htmlFields.contains( Field.TICKETDATA_PREVIEW.name() );
        String subjectField = fields.get( Field.TICKETDATA_SUBJECT.name() );
        // Derives a subject from the text when none is given. "Printer broken. Please help" has
        // its first '.' at 14, so the subject is "Printer broken". "Hi. Printer..." has its '.' at
        // 2 (below 5), so the first line break is tried, and then the whole text. Line breaks and
        // tabs become spaces and the result is cut to 50 characters.
        if( subjectField == null || subjectField.length() == 0 )
        {
            if( previewField != null && previewField.length() > 0 )
            {
                plainText = htmlContent ? HtmlConverter.html2text( previewField ) : previewField;
                int pointIndex = plainText.indexOf( '.' );
                int breakIndex = plainText.indexOf( '\n' );
                if( pointIndex >= 5 )
                {
                    subjectField = plainText.substring( 0, pointIndex );
                }
                else if( breakIndex >= 5 )
                {
                    subjectField = plainText.substring( 0, breakIndex );
                }
                else
                {
                    subjectField = plainText.length() > 255 ? plainText.substring( 0, 255 ) : plainText;
                }
                subjectField = subjectField.replace( "\r", "" ).replace( "\n", " " ).replace( "\t", " " );
                // check for 50 char limit
                subjectField = subjectField.substring( 0, Math.min( 50, subjectField.length() ) );
            }
            else if( shouldDispatch )
            {
                throw new ServerDataException( new IllegalArgumentException( "The subject or the body text has to be set when dispatching an inquiry." ) );
            }
        }

        String resField = fields.get( Field.TICKETDATA_RESOURCEID.name() );
        String priField = fields.get( Field.TICKETDATA_PRIORITYID.name() );
        String klaField = fields.get( Field.TICKETDATA_CLASSIFICATIONID.name() );
        String itilField = fields.get( Field.TICKETDATA_ITILID.name() );
        String spezFeld = fields.get( Field.TICKETDATA_SPECIALFIELD.name() );
        // read the field settings and the defaults
        Map<Integer, FieldSetting> fieldSettings = serverDataConnector.getFieldSettings();
        // add default values
        final UserAccount supporterAccount = UserManager.getInstance().getUserAccount( supporter.getID() );
        // A value present in the fields always beats the configured default. A non-numeric or
        // empty value throws NumberFormatException out of this method, not wrapped in
        // ServerDataException.
        int resID = 0;
        if( resField == null )
        {
            final Entry defaultValue = serverValuesConnector.getDefaultValue( Field.TICKETDATA_RESOURCEID,
                                                                              0,
                                                                              targetUser,
                                                                              supporterAccount,
                                                                              contextType,
                                                                              ActionType.createInquiry,
                                                                              fieldSettings );
            if( defaultValue != null )
            {
                resID = defaultValue.getId();
            }
        }
        else
        {
            resID = Integer.parseInt( resField );
        }
        int priID = 0;
        if( priField == null )
        {
            final Entry defaultValue = serverValuesConnector.getDefaultValue( Field.TICKETDATA_PRIORITYID,
                                                                              0,
                                                                              targetUser,
                                                                              supporterAccount,
                                                                              contextType,
                                                                              ActionType.createInquiry,
                                                                              fieldSettings );
            if( defaultValue != null )
            {
                priID = defaultValue.getId();
            }
        }
        else
        {
            priID = Integer.parseInt( priField );
        }

        int klaID = 0;
        if( klaField == null )
        {

            final Entry defaultValue = serverValuesConnector.getDefaultValue( Field.TICKETDATA_CLASSIFICATIONID,
                                                                              0,
                                                                              targetUser,
                                                                              supporterAccount,
                                                                              contextType,
                                                                              ActionType.createInquiry,
                                                                              fieldSettings );
            if( defaultValue != null )
            {
                klaID = defaultValue.getId();
            }
        }
        else
        {
            klaID = Integer.parseInt( klaField );
        }

        int itiID = 0;
        if( itilField == null )
        {
            // The ITIL default is the first row of tblOptionen. With no row it stays 0.
            final ConnectionFactory connectionFactory = ServerPluginManager.getInstance()
                                                                           .getSingleInstance( ConnectionFactory.class );

            Connection con = null;
            Statement st = null;
            ResultSet rs = null;
            try
            {
                con = connectionFactory.getConnection();
                st = con.createStatement();
                rs = st.executeQuery( "SELECT ItiID FROM tblOptionen" );
                if( rs.next() )
                {
                    itiID = rs.getInt( 1 );
                }
            }
            catch( SQLException e )
            {
                throw new ServerDataException( e );
            }
            finally
            {
                ServerDataConnectorImpl.closeAll( con, st, rs );
            }
        }
        else
        {
            itiID = Integer.parseInt( itilField );
        }

        // The special field's default is the entry's string key, not its numeric id.
        if( spezFeld == null )
        {
            // ticketdata.specialfield
            final Entry defaultValue = serverValuesConnector.getDefaultValue( Field.TICKETDATA_SPECIALFIELD,
                                                                              0,
                                                                              targetUser,
                                                                              supporterAccount,
                                                                              contextType,
                                                                              ActionType.createInquiry,
                                                                              fieldSettings );
            if( defaultValue != null )
            {
                spezFeld = defaultValue.getStringKey();
            }
        }

        String kategorie = fields.get( Field.TICKETDATA_CATEGORY.name() );
        String betreff = subjectField;
        String auftrag = fields.get( Field.TICKETDATA_PREVIEW.name() );
        String bunFeld1 = fields.get( Field.TICKETDATA_TICKETFIELD1.name() );
        String bunFeld2 = fields.get( Field.TICKETDATA_TICKETFIELD2.name() );
        String bunFeld3 = fields.get( Field.TICKETDATA_TICKETFIELD3.name() );
        String bunFeld4 = fields.get( Field.TICKETDATA_TICKETFIELD4.name() );
        String deadlineField = fields.get( Field.TICKETDATA_DEADLINE.name() );
        // The deadline is given as epoch milliseconds in text form.
        Date deadline = deadlineField != null ? new Date( Long.parseLong( deadlineField ) ) : null;
        // Both names are null when the display name is empty or longer than 50 characters. They
        // are not truncated.
        String supporterDisplayName = get50CharacterDisplayName( supporter );
        String lastProcessor = get50CharacterDisplayName( supporter );
        String inTyp = null;

        if( contextType == ContextType.enduser )
        {
            // let the trigger configure the ticket
            if( TriggerHandler.getTrigger( 4 ) != null )
            {
                Connection triggerCon = null;
                CallableStatement triggerSt = null;
                ResultSet triggerRs = null;
                try
                {
                    triggerCon = connectionFactory.getConnection();
                    // The stored procedure's parameters are named by the field keys. Each current
                    // value is passed in so the trigger can rewrite them before the ticket is
                    // built.
                    triggerSt = connectionFactory.getCallableStatement( "ExecuteNewTrigger", triggerCon );
                    triggerSt.setObject( Field.TICKETDATA_CATEGORY.getKey(), kategorie );
                    triggerSt.setObject( Field.TICKETDATA_CLASSIFICATIONID.getKey(), klaID );
                    triggerSt.setObject( Field.TICKETDATA_ITILID.getKey(), itiID );
                    triggerSt.setObject( Field.TICKETDATA_RESOURCEID.getKey(), resID );
                    triggerSt.setObject( Field.TICKETDATA_PRIORITYID.getKey(), priID );
                    triggerSt.setObject( Field.TICKETDATA_SPECIALFIELD.getKey(), spezFeld );
                    triggerSt.setObject( Field.TICKETDATA_TICKETFIELD1.getKey(), bunFeld1 );
                    triggerSt.setObject( Field.TICKETDATA_TICKETFIELD2.getKey(), bunFeld2 );
                    triggerSt.setObject( Field.TICKETDATA_TICKETFIELD3.getKey(), bunFeld3 );
                    triggerSt.setObject( Field.TICKETDATA_TICKETFIELD4.getKey(), bunFeld4 );
                    triggerSt.setObject( Field.TICKETDATA_SUBJECT.getKey(), betreff );
                    triggerSt.setObject( Field.TICKETDATA_PREVIEW.getKey(), auftrag );
                    ArrayList<DataField> data = UserModelConverter.convertUserAccount( targetUser ).getData();
                    for( DataField df : data )
                    {
                        Field field = df.getField();
                        if( field != null && FIELDS_USERDATA_TRIGGER.contains( field ) )
                        {
                            String key = field.getKey();
                            if( key != null && key.length() != 0 )
                            {
                                Object value = df.getValue( field.getClassType() );
                                // Multi-valued user data is joined with ';' before it is passed
                                // on, e.g. {"A", "B"} becomes "A;B". Null values leave the
                                // parameter unset.
                                if( value instanceof String[] )
                                {
                                    String[] emails = (String[])value;
                                    StringBuilder sb = new StringBuilder();
                                    for( String em : emails )
                                    {
                                        if( sb.length() > 0 )
                                        {
                                            sb.append( ';' );
                                        }
                                        sb.append( em );
                                    }
                                    value = sb.toString();
                                }
                                if( value != null )
                                {
                                    triggerSt.setObject( key, value );
                                }
                            }
                        }
                    }
                    // Result columns 1 to 12 must come back in this order: category,
                    // classification, ITIL, resource, priority, special field, ticket fields 1 to
                    // 4, subject, text. Columns 2 to 5 are cast to Integer and unboxed, so a null
                    // there throws a NullPointerException.
                    triggerRs = triggerSt.executeQuery();
                    triggerRs.next();
                    kategorie = (String)triggerRs.getObject( 1 );
                    klaID = ((Integer)triggerRs.getObject( 2 )).intValue();
                    itiID = ((Integer)triggerRs.getObject( 3 )).intValue();
                    resID = ((Integer)triggerRs.getObject( 4 )).intValue();
                    priID = ((Integer)triggerRs.getObject( 5 )).intValue();
                    spezFeld = (String)triggerRs.getObject( 6 );
                    bunFeld1 = (String)triggerRs.getObject( 7 );
                    bunFeld2 = (String)triggerRs.getObject( 8 );
                    bunFeld3 = (String)triggerRs.getObject( 9 );
                    bunFeld4 = (String)triggerRs.getObject( 10 );
                    betreff = (String)triggerRs.getObject( 11 );
                    auftrag = (String)triggerRs.getObject( 12 );
                    // The trigger result replaces the earlier dispatch decision, so a trigger that
                    // returns no resource (0 or less) turns off dispatching even if the category
                    // or user group set one.
                    shouldDispatch = resID > 0;
                }
                catch( SQLException e )
                {
                    throw new ServerDataException( e );
                }
                finally
                {
                    ServerDataConnectorImpl.closeAll( triggerCon, triggerSt, triggerRs );
                }
            }
        }

        // A dispatcher id is recorded only when a supporter dispatches. Tickets dispatched in the
        // end user context keep 0.
        int disID = shouldDispatch && contextType == ContextType.supporter
                                                                          ? HDUsersAndGroups.getUserID( supporterAccount )
                                                                          : 0;
        int status = 0;
        int action = 4;
        if( shouldDispatch )
        {
            status = 100;
            action = 5;
        }
        {
            Connection con = null;
            PreparedStatement st = null;
            ResultSet rs = null;
            try
            {
                con = connectionFactory.getConnection();
                Timestamp zeitpunkt = new Timestamp( System.currentTimeMillis() );
                int ticketID = ServerUtilities.buildAuftrag( con,
                                                             usrID,
                                                             disID,
                                                             resID,
                                                             priID,
                                                             klaID,
                                                             itiID,
                                                             htmlContent ? 1 : 0,
                                                             kategorie,
                                                             betreff,
                                                             auftrag,
                                                             spezFeld,
                                                             bunFeld1,
                                                             bunFeld2,
                                                             bunFeld3,
                                                             bunFeld4,
                                                             zeitpunkt,
                                                             HDUsersAndGroups.getUserID( supporterAccount ),
                                                             supporterDisplayName,
                                                             lastProcessor,
                                                             inTyp,
                                                             status );
                // -1 signals that the ticket row could not be built.
                if( ticketID == -1 )
                {
                    throw new ServerDataException( new IllegalArgumentException( "Could not create request!" ) );
                }
                // The deadline and due time are not parameters of buildAuftrag. They are written
                // afterwards, keyed by the new ticket id, on the same connection.
                if( deadline != null )
                {
                    st = con.prepareStatement( "UPDATE tblAuftraege SET DeadLineZeit=? WHERE AufID = ?" );
                    st.setTimestamp( 1, new Timestamp( deadline.getTime() ) );
                    st.setInt( 2, ticketID );
                    st.execute();
                }
                String duetimeField = fields.get( Field.TICKETDATA_DUETIME.name() );
                if( duetimeField != null )
                {
                    // The due time is given as a number of minutes in text form.
                    int dueminutes = Integer.valueOf( duetimeField );
                    st = con.prepareStatement( "UPDATE tblBuendel SET Sollzeit=? WHERE BunID = ?" );
                    st.setInt( 1, dueminutes );
                    st.setInt( 2, ticketID );
                    st.execute();
                }

                // write the ticket states/actions
                MailNotification automailFlag = MailNotification.ALWAYS;
                // Supporters get mail always unless automailing is "0". Every other context
                // follows the server setting.
                if( contextType == ContextType.supporter )
                {
                    String autoMail = fields.get( Field.TICKETDATA_AUTOMAILING.name() );
                    if( "0".equals( autoMail ) )
                    {
                        automailFlag = MailNotification.NEVER;
                    }
                }
                else
                {
                    automailFlag = MailNotification.SERVERSETTING;
                }

                Ticket ticket = new Ticket( 1, ticketID, resID, betreff, new Date(), status, priID );
                ticket.setData( Field.TICKETDATA_PREVIEW, auftrag );

                // The consumer sees the ticket after it exists in the database but before
                // changeTicketStatus runs, as the contract in the method doc requires.
                if( consumer != null )
                {
                    consumer.accept( ticket );
                }

                changeTicketStatus( contextType, ticketID, status, action, automailFlag );

                // Only tickets that were not dispatched (status 0) are re-read and re-indexed
                // here.
                if( status == 0 )
                {
                    ServerUtilities.conti.readAuftrag( ticketID, true );
                    if( ServerUtilities.indexer != null )
                    {
                        ServerUtilities.indexer.notifyChanges();
                    }
                }
                TicketDataChangeListener.sendTicketsAdded( Arrays.asList( ticketID ) );

                // A failure to refresh the views is only logged. The ticket has already been
                // created and is still returned.
                try
                {
                    ((TicketViewController)spm.getSingleInstance( TicketViewController.class )).updateForTicket( ticketID );
                }
                catch( ServerDataException e )
                {
                    HDLogger.error( e );
                }

                return ticket;
            }
            catch( SQLException e )
            {
                throw new ServerDataException( e );
            }
            finally
            {
                ServerDataConnectorImpl.closeAll( con, st, rs );
            }
        }
    }

    /**
     * The user DisplayName has a maximum length of 50 characters. Make sure we do not set a longer name.
     *
     * @param user the user account
     * @return the display name or <code>null</code> if it is empty or longer than 50 characters
     */
    private String get50CharacterDisplayName( UserAccount user )
    {
        if( user == null )
        {
            return null;
        }
        String displayName = user.getDisplayName();
        // Returns null rather than a cut name, so the caller stores no name instead of one that
        // does not fit the 50-character column.
        if( displayName == null || displayName.length() <= 0 || displayName.length() > 50 )
        {
            return null;
        }
        return displayName;
    }

    /**
     * Writes the given fields into the ticket row (tblBuendel) and its order row (tblAuftraege) in
     * one transaction. Only the first row of each query is used.
     */
    private void setTicketFields( int ticketId, HashMap<String, String> fields ) throws ServerDataException
    {
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try
        {
            con = connectionFactory.getConnection();
            // Auto-commit is off so both row updates commit or roll back together.
            con.setAutoCommit( false );
            // A scrollable, updatable result set is needed for updateRow.
            st = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
            //
            // Fill ticket table (tblBuendel)
            //
            rs = st.executeQuery( "Select * From tblBuendel WHERE tblBuendel.BunID = " + ticketId );
            // use only the first object
            if( !rs.next() )
            {
                return;
            }
            updateFieldsForResultSet( fields, rs, FIELDS_BUENDEL );
            rs.updateRow();
            try
            {
                rs.close();
            }
            catch( SQLException e )
            {
            }

            // Fill table tblAuftraege
            //
            rs = st.executeQuery( "Select * From tblAuftraege WHERE tblAuftraege.BunID = " + ticketId );
            // use only the first object
            if( !rs.next() )
            {
                // Returning here leaves the first update uncommitted. The finally block's
                // setAutoCommit(true) commits an open transaction under JDBC rules, so the
                // tblBuendel change is still kept.
                return;
            }
            updateFieldsForResultSet( fields, rs, FIELDS_AUFTRAEGE );
            rs.updateRow();
            con.commit();
        }
        catch( Exception e )
        {
            // A rollback failure is only logged, so the original cause is the one thrown.
            if( con != null )
            {
                try
                {
                    con.rollback();
                }
                catch( SQLException e1 )
                {
                    HDLogger.error( e1 );
                }
            }
            throw new ServerDataException( e );
        }
        finally
        {
            // A failure to restore auto-commit is thrown only after the connection has been
            // closed.
            ServerDataException sdex = null;
            if( con != null )
            {
                try
                {
                    con.setAutoCommit( true );
                }
                catch( SQLException e )
                {
                    sdex = new ServerDataException( e );
                }
            }
            ServerDataConnectorImpl.closeAll( con, st, rs );
            if( sdex != null )
            {
                throw sdex;
            }
        }
    }

    /**
     * Update all fields by name in the result set.
     *
     * @param fields the fields by name
     * @param rs the resultset of the database query
     * @param fieldsToUpdate the fields to read the data for
     * @throws SQLException teh database query failed
     * @throws ServerDataException convert to update type failed
     */
    private void updateFieldsForResultSet( HashMap<String, String> fields, ResultSet rs, List<Field> fieldsToUpdate ) throws SQLException, ServerDataException
    {
        // Only fields present in the map are touched. Other columns keep their values.
        for( Field field : fieldsToUpdate )
        {
            if( fields.containsKey( field.name() ) )
            {
                // Field types other than Integer, String, Date and Boolean are left unchanged.
                Class<?> fieldClass = field.getClassType();
                String value = fields.get( field.name() );
                // An empty string clears non-text columns to SQL NULL, but is stored as is in text
                // columns.
                if( value != null && value.length() == 0 && !fieldClass.equals( String.class ) )
                {
                    value = null;
                }
                if( value == null )
                {
                    try
                    {
                        // A column that cannot be set to NULL is logged and skipped, and the
                        // remaining fields are still written.
                        rs.updateNull( field.getKey() );
                    }
                    catch( SQLException sqle )
                    {
                        HDLogger.error( sqle );
                    }
                }
                else if( fieldClass.equals( Integer.class ) )
                {
                    // The ticket id field is written to the AufID column instead of its own key.
                    if( field == Field.TICKETDATA_TICKETID )
                    {
                        rs.updateInt( "AufID", Integer.parseInt( value ) );
                    }
                    else
                    {
                        rs.updateInt( field.getKey(), Integer.parseInt( value ) );
                    }
                }
                else if( fieldClass.equals( String.class ) )
                {
                    rs.updateString( field.getKey(), value );
                }
                else if( fieldClass.equals( Date.class ) )
                {
                    // Dates are given as epoch milliseconds in text form.
                    Date date = new Date( Long.parseLong( value ) );
                    rs.updateTimestamp( field.getKey(), new Timestamp( date.getTime() ) );
                }
                else if( fieldClass.equals( Boolean.class ) )
                {
                    // Boolean.parseBoolean gives true only for "true", ignoring case. Any other
                    // text stores false.
                    rs.updateBoolean( field.getKey(), Boolean.parseBoolean( value ) );
                }
            }
        }
    }

    @Override
    public void updateReaStepContent( int ticketId, int stepId, String text ) throws ServerDataException
    {
        Connection con = null;
        PreparedStatement st = null;
        // A step id of -1 always means the inquiry text itself.
        boolean isInquiry = stepId == -1;

        // check if the current step is the inquiry step
        if( !isInquiry )
        {
            ResultSet rs = null;
            try
            {
                con = connectionFactory.getConnection();
                st = con.prepareStatement( "SELECT AnfReaID FROM tblAuftraege WHERE AufID = ?" );
                st.setInt( 1, ticketId );
                rs = st.executeQuery();
                // A step id that matches the ticket's inquiry step (AnfReaID) also edits the
                // inquiry. An unknown ticket falls through to the step table.
                if( rs.next() )
                {
                    isInquiry = rs.getInt( 1 ) == stepId;
                }
            }
            catch( SQLException e )
            {
                throw new ServerDataException( e );
            }
            finally
            {
                ServerDataConnectorImpl.closeAll( con, st, rs );
            }
        }

        try
        {
            con = connectionFactory.getConnection();
            // Inquiry text lives in tblAuftraege.Auftrag, keyed by ticket id. Any other step lives
            // in tblRealisierung.was, keyed by step id.
            if( isInquiry )
            {
                st = con.prepareStatement( "UPDATE tblAuftraege SET Auftrag=? WHERE AufID = ?" );
                st.setString( 1, text );
                st.setInt( 2, ticketId );
            }
            else
            {
                st = con.prepareStatement( "UPDATE tblRealisierung SET was=? WHERE ReaID = ?" );
                st.setString( 1, text );
                st.setInt( 2, stepId );
            }
            int changedLines = st.executeUpdate();
            // No row changed means the ticket or step does not exist, and that is reported as an
            // error.
            if( changedLines < 1 )
            {
                throw new ServerDataException( new IllegalArgumentException( "The ticket with id " + ticketId
                                                                             + " could not be updated. Please ensure that the ticket exists." ) );
            }
        }
        catch( SQLException e )
        {
            throw new ServerDataException( e );
        }
        finally
        {
            ServerDataConnectorImpl.closeAll( con, st, null );
        }
    }

    private static class TicketEnvelope
    {
        private int id;

        private int bunid;

        private int anfreadid;

        private boolean ishtml;

    }

    @Override
    public void attachmenDataChanged( int ticketId, BooleanFlagOption attachmentsAvailable )
    {
        ServerUtilities.conti.attachmenDataChanged( ticketId, attachmentsAvailable );
    }

    /**
     * Never returns null. Null or empty input gives an empty array.
     */
    @Nonnull
    private String[] convertMailsToAddressArray( String mailString )
    {
        if( mailString != null && mailString.length() > 0 )
        {
            // Without ';' the whole trimmed string is the single address.
            if( mailString.indexOf( ';' ) <= -1 )
            {
                mailString = mailString.trim();
                return new String[]{mailString };
            }
            // StringTokenizer skips empty parts, so "A; B;;C" gives ["A", "B", "C"]. Parts made
            // only of blanks still become empty strings.
            StringTokenizer emailTokens = new StringTokenizer( mailString, ";" );
            Vector<String> allAdresses = new Vector<>();
            while( emailTokens.hasMoreTokens() )
            {
                allAdresses.addElement( emailTokens.nextToken().trim() );
            }
            // Input made only of separators, such as ";;", has no tokens and falls through to the
            // empty array.
            if( allAdresses.size() > 0 )
            {
                return allAdresses.toArray( new String[allAdresses.size()] );
            }
        }
        return new String[0];
    }

}
