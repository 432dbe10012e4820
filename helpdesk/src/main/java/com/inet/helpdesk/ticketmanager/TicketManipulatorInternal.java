package com.inet.helpdesk.ticketmanager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector.MailNotification;
import com.inet.helpdesk.core.error.HDErrors;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtension;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.extension.UpdateTicketDataExtension;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.ticketmanager.access.TicketActionCheckerImpl;
import com.inet.helpdesk.ticketmanager.access.TicketActionValidator;
import com.inet.helpdesk.ticketmanager.access.TicketPermissionCheckerImpl;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAO;
import com.inet.helpdesk.ticketmanager.dao.TicketWriteDAO;
import com.inet.helpdesk.ticketmanager.extensions.UnbundleTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.helpdesk.ticketmanager.internal.MandatoryFieldsManagerImpl;
import com.inet.helpdesk.ticketmanager.internal.TicketPreconditionChecks;
import com.inet.helpdesk.ticketmanager.model.OperationChangedTicketImpl;
import com.inet.helpdesk.ticketmanager.search.TicketSearchDataCache;
import com.inet.helpdesk.ticketmanager.trigger.TicketCreationJavaScriptTrigger;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import srv.mail.AutoMailSender;

/**
 * Does the work of the ticket operations on the model of an operation: creates tickets, applies actions with
 * their extensions, changes the fields, bundles and unbundles tickets and marks steps as read or unread. The
 * {@link TicketManipulatorImpl} runs each operation in a transaction and writes the model afterwards.
 */
public class TicketManipulatorInternal
{
    /** The longest subject */
    private static final int                  MAX_SUBJECT_LENGTH = 255;

    private final TicketReadDAO               readDAO;

    private final TicketWriteDAO              writeDAO;

    private final TicketReaderImpl            reader;

    private final TicketSearchDataCache       searchDataCache;

    private final TicketActionCheckerImpl     actionChecker;

    private final TicketPermissionCheckerImpl permissionChecker;

    private final TicketInnerOperationsImpl   subOperations      = new TicketInnerOperationsImpl();

    /**
     * @param readDAO the reading access to the tickets
     * @param writeDAO the writing access to the tickets
     * @param reader the reader of the tickets
     * @param searchDataCache the data of the search index
     * @param actionChecker checks whether actions are allowed
     * @param permissionChecker checks the permissions of the current user
     */
    public TicketManipulatorInternal( TicketReadDAO readDAO, TicketWriteDAO writeDAO, TicketReaderImpl reader,
                                      TicketSearchDataCache searchDataCache, TicketActionCheckerImpl actionChecker,
                                      TicketPermissionCheckerImpl permissionChecker )
    {
        this.readDAO = readDAO;
        this.writeDAO = writeDAO;
        this.reader = reader;
        this.searchDataCache = searchDataCache;
        this.actionChecker = actionChecker;
        this.permissionChecker = permissionChecker;
    }

    /**
     * @return the operations that extensions can run inside a ticket operation
     */
    public TicketSubOperations getSubOperations()
    {
        return subOperations;
    }

    /**
     * @return the current user account
     * @throws IllegalStateException if no user is logged in
     */
    public static UserAccount getCurrentUserAccountOrThrowISE() throws IllegalStateException
    {
        return OperationChangedTicketImpl.getCurrentUserAccountOrThrowISE();
    }

    /**
     * Gives the subject of a new ticket: the given one, or the start of the first line of the text that is not
     * empty.
     * @param subject the given subject, can be null
     * @param text the text of the first step, can be null
     * @param html whether the text is HTML
     * @return the subject, never null
     */
    public static @Nonnull String createSubjectIfMissing( @Nullable String subject, @Nullable String text, boolean html )
    {
        if( subject != null && !subject.trim().isEmpty() )
        {
            return subject;
        }
        if( text == null )
        {
            return "";
        }
        String plain = html ? HtmlConverter.html2text( text ) : text;
        for( String line : plain.split( "\\r?\\n|\\r" ) )
        {
            String trimmed = line.trim();
            if( !trimmed.isEmpty() )
            {
                return trimmed.length() > MAX_SUBJECT_LENGTH ? trimmed.substring( 0, MAX_SUBJECT_LENGTH ) : trimmed;
            }
        }
        return "";
    }

    /**
     * Creates a new ticket: fills the default values, checks the mandatory fields, adds the first step and runs
     * the extensions of the creation.
     * @param isDispatcher whether the current user is a dispatcher
     * @param emailEingang the address that received the mail of the ticket, can be null
     * @param ticketData the fields of the new ticket
     * @param ticketText the text of the first step
     * @param extensionArgs further arguments, can be null
     * @param model the operation
     */
    public void createTicket( boolean isDispatcher, @Nullable String emailEingang, MutableTicketData ticketData,
                              ReaStepTextVO ticketText, @Nullable ExtensionArguments extensionArgs, TicketOperationModel model )
    {
        ExtensionArguments args = extensionArgs == null ? ExtensionArguments.create() : extensionArgs;
        MutableTicketData data = ticketData.copy();
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        GUID ownerID = data.get( Tickets.FIELD_OWNER_GUID );
        UserAccount owner = ownerID != null ? UserManager.getInstance().getUserAccount( ownerID ) : currentUser;
        DefaultValueManagerImpl.getInstance().setDefaultValuesForNewTicket( ticketText, data, owner );
        // the script of new end user tickets: where the caller asks for it (the ticket list) or, if it doesn't say,
        // when the creator is no supporter (web API, mail)
        Boolean newUserTicket = args.get( ExtensionArguments.EXTARG_NEW_USER_TICKET_JS_TRIGGER );
        if( (newUserTicket != null ? newUserTicket : !HDUsersAndGroups.isSupporter()) && TicketCreationJavaScriptTrigger.isConfigured() )
        {
            TicketCreationJavaScriptTrigger trigger = new TicketCreationJavaScriptTrigger( ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ) );
            // as on the desktop client's path, the resource that the script leaves decides the dispatch
            boolean dispatch;
            try
            {
                dispatch = trigger.apply( owner, args, data, ticketText == null ? "" : ticketText.getText() );
            }
            catch( ServerDataException e )
            {
                throw new IllegalStateException( e );
            }
            args.put( ExtensionArguments.EXTARG_DISPATCH_NOW, dispatch ? ExtensionArguments.DispatchNow.ALWAYS : ExtensionArguments.DispatchNow.NOT );
            if( Boolean.TRUE.equals( args.get( ExtensionArguments.EXTARG_NEW_USER_TICKET_JS_SET_SUPPRESS_AUTOMAILS ) ) )
            {
                args.put( ExtensionArguments.EXTARG_AUTO_MAIL, MailNotification.NEVER );
            }
        }
        if( isDispatcher )
        {
            MandatoryFieldsManagerImpl.getInstance().checkMandatoryDispatcherValuesOnTicketCreation( data, args );
        }
        else
        {
            MandatoryFieldsManagerImpl.getInstance().checkMandatoryUserValuesOnTicketCreation( data, args );
        }
        OperationChangedTicket newTicket = subOperations.createTicket( data, ticketData, ticketText, args, model );
        if( emailEingang != null )
        {
            newTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_EMAIL_EINGANG, emailEingang );
        }
    }

    /**
     * The permissions of the current user for a ticket; a ticket that is being created and not stored yet is judged by
     * its data in the operation.
     * @param ticket the ticket
     * @return the permissions
     */
    private TicketPermissionContext getPermissionInfo( OperationChangedTicket ticket )
    {
        TicketPermissionContext permissionInfo = permissionChecker.getTicketPermissionInfo( ticket.getTicketId() );
        return permissionInfo != null ? permissionInfo : permissionChecker.getTicketPermissionInfo( ticket.createIntermediateTicketVO() );
    }

    /**
     * Checks an action for the current user and applies it.
     * @param ticket the ticket
     * @param action the action
     * @param reaStepData the fields of the new step
     * @param text the text of the new step, can be null
     * @param extensionArgs further arguments, can be null
     */
    public void applyAction_withChecks( OperationChangedTicket ticket, ActionVO action, MutableReaStepData reaStepData,
                                        @Nullable ReaStepTextVO text, @Nullable ExtensionArguments extensionArgs )
    {
        TicketPermissionContext permissionInfo = getPermissionInfo( ticket );
        ActionCheckError error = actionChecker.checkAction( action, ticket.createIntermediateTicketVO(), permissionInfo );
        if( error != null )
        {
            throw HDErrors.createExceptionForCode( error );
        }
        TicketActionValidator.validate( ticket, action, reaStepData, text, extensionArgs, permissionInfo );
        applyAction( permissionInfo, ticket, reaStepData, text, action, extensionArgs );
    }

    /**
     * Applies an action: adds its step, sets the status and the last change of the ticket and runs the
     * extensions of the action.
     * @param permissionInfo the permissions of the current user for the ticket
     * @param ticket the ticket
     * @param reaStepData the fields of the new step
     * @param text the text of the new step, can be null
     * @param action the action
     * @param extensionArgs further arguments, can be null
     * @return the new step
     */
    public OperationNewReaStep applyAction( TicketPermissionContext permissionInfo, OperationChangedTicket ticket,
                                            MutableReaStepData reaStepData, @Nullable ReaStepTextVO text, ActionVO action,
                                            @Nullable ExtensionArguments extensionArgs )
    {
        TicketVO current = ticket.createIntermediateTicketVO();
        TicketPreconditionChecks.throwIfSupporterTriesToCloseOrDeleteSlaveTicket( permissionInfo, current, action );
        ExtensionArguments args = extensionArgs == null ? ExtensionArguments.create() : extensionArgs;
        MutableReaStepData stepData = reaStepData == null ? new MutableReaStepData() : reaStepData.copy();
        // The extensions of the action see the ticket with the fields that change with it, e.g. the resource of a dispatch.
        MutableTicketData changedFields = args.get( ExtensionArguments.EXTARG_TICKET_DATA );
        if( changedFields != null )
        {
            ticket.getNewTicketData().putAll( changedFields );
        }

        List<TicketActionExtension> extensions = new ArrayList<>();
        for( TicketActionExtensionFactory factory : sortedByPriority( ServerPluginManager.getInstance().get( TicketActionExtensionFactory.class ),
                                                                      TicketActionExtensionFactory::getExecutionPriority ) )
        {
            TicketActionExtension extension = factory.createIfApplicable( ticket, action, args, stepData );
            if( extension != null )
            {
                extensions.add( extension );
            }
        }

        if( !stepData.containsField( ReaStepVO.FIELD_DESC ) )
        {
            stepData.put( ReaStepVO.FIELD_DESC, "" );
        }
        if( !stepData.containsField( ReaStepVO.FIELD_PROCESSING_TIME ) )
        {
            stepData.put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.ofEffort( 0 ) );
        }
        MutableReaStepAttributes attributes = new MutableReaStepAttributes();
        attributes.put( ReaStepVO.ATTRIBUTE_ACTION_ID, action.getId() );
        attributes.put( ReaStepVO.ATTRIBUTE_HAS_TEXT, text != null && !text.getText().isEmpty() );
        attributes.put( ReaStepVO.ATTRIBUTE_LUMP_SUM, action.getFixedCharge() );
        attributes.put( ReaStepVO.ATTRIBUTE_HOURLY_RATE, 0d );
        OperationNewReaStep step = ticket.addReaStep( attributes, stepData, text == null ? null : MutableReaStepText.of( text ) );

        // The fields that change with the action are logged in field change steps after the step of the action.
        if( changedFields != null && !changedFields.isEmpty() )
        {
            MutableReaStepData fieldChangeData = new MutableReaStepData();
            fieldChangeData.put( ReaStepVO.FIELD_PROCESSING_TIME, stepData.get( ReaStepVO.FIELD_PROCESSING_TIME ) );
            updateTicketData( ticket, changedFields, fieldChangeData );
        }

        setTicketAttributesForAction( ticket, current, action, step );

        for( TicketActionExtension extension : extensions )
        {
            extension.extendTicketAction( action, ticket, step, subOperations );
        }
        return step;
    }

    /**
     * Sets the attributes of a ticket that an action changes: status, dispatching, last change, editor, sum of
     * the efforts and unread steps.
     */
    private void setTicketAttributesForAction( OperationChangedTicket ticket, TicketVO current, ActionVO action, OperationNewReaStep step )
    {
        MutableTicketAttributes attributes = ticket.getNewTicketAttributes();
        int statusID = action.getStatusID();
        if( statusID != Status.UNVERAENDERT && statusID >= 0 )
        {
            attributes.put( Tickets.ATTRIBUTE_STATUS_ID, statusID );
            if( statusID != Status.ANFRAGE && !current.isDispatched() )
            {
                attributes.put( Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID, step.getReaStepId() );
            }
            if( Status.isClosedStatus( statusID ) && !Status.isClosedStatus( current.getStatusID() ) )
            {
                attributes.put( Tickets.ATTRIBUTE_CLOSE_DATE, System.currentTimeMillis() );
            }
        }
        ProcessingTime time = step.getFields().get( ReaStepVO.FIELD_PROCESSING_TIME );
        long lastChanged = time != null ? Math.max( time.getEnd(), System.currentTimeMillis() ) : System.currentTimeMillis();
        attributes.put( Tickets.ATTRIBUTE_LAST_CHANGED, lastChanged );
        GUID userID = step.getAttributes().get( ReaStepVO.ATTRIBUTE_USER_ID );
        if( userID != null )
        {
            attributes.put( Tickets.ATTRIBUTE_LAST_EDITOR_GUID, userID );
            attributes.put( Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID, userID );
        }
        if( time != null && time.getEffortInMin() > 0 )
        {
            updateTicketSumTime( ticket, time.getEffortInMin() );
        }
        if( action.isSetUnreadForEnduser() )
        {
            addUnread( ticket, Tickets.ATTRIBUTE_UNREAD_ENDUSER, step.getReaStepId() );
        }
        if( action.isSetUnreadForSupporter() )
        {
            addUnread( ticket, Tickets.ATTRIBUTE_UNREAD_SUPPORTER, step.getReaStepId() );
        }
    }

    /**
     * Closes a ticket with the close action.
     * @param permissionInfo the permissions of the current user for the ticket
     * @param ticket the ticket
     * @param text the text of the close step, can be null
     * @param extensionArgs further arguments
     * @param model the operation
     */
    public void closeTicket( TicketPermissionContext permissionInfo, OperationChangedTicket ticket, @Nullable ReaStepTextVO text,
                             ExtensionArguments extensionArgs, TicketOperationModel model )
    {
        ActionVO close = ActionManager.getInstance().get( Actions.AKTION_BEENDEN );
        if( close == null )
        {
            throw new IllegalStateException( "The close action does not exist" );
        }
        applyAction( permissionInfo, ticket, new MutableReaStepData(), text == null ? ReaStepTextVO.empty() : text, close, extensionArgs );
    }

    /**
     * Changes the fields of a ticket after checking the mandatory fields, and logs the changes in field change
     * steps.
     * @param ticket the ticket
     * @param ticketData the new values
     * @param writeToDB whether the update extensions run as for a stored change
     */
    public void updateTicketData_withChecks( OperationChangedTicket ticket, MutableTicketData ticketData, boolean writeToDB )
    {
        subOperations.updateTicketDataWithChecks( ticket, ticketData, writeToDB );
    }

    /**
     * Changes the fields of a ticket and logs the changes in field change steps.
     * @param ticket the ticket
     * @param ticketData the new values
     * @param additionalReaStepData further data of the field change steps, can be null
     */
    private void updateTicketData( OperationChangedTicket ticket, MutableTicketData ticketData, @Nullable MutableReaStepData additionalReaStepData )
    {
        for( UpdateTicketDataExtension extension : sortedByPriority( ServerPluginManager.getInstance().get( UpdateTicketDataExtension.class ),
                                                                     UpdateTicketDataExtension::getExecutionPriority ) )
        {
            extension.beforeWriteTicketData( ticket, subOperations, ticketData, additionalReaStepData == null );
        }
        ticket.getNewTicketData().putAll( ticketData );
        if( !ticket.isNew() )
        {
            ticket.createFieldChangeReaStepsIfNeeded( additionalReaStepData );
            ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_LAST_CHANGED, System.currentTimeMillis() );
        }
    }

    /**
     * Adds an effort to the sum of the efforts of a ticket.
     * @param ticket the ticket
     * @param minutes the effort in minutes, negative to subtract
     */
    public void updateTicketSumTime( OperationChangedTicket ticket, long minutes )
    {
        Integer sum = ticket.getAttributeValue( Tickets.ATTRIBUTE_SUM_TIME );
        long newSum = (sum == null ? 0 : sum.longValue()) + minutes;
        ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_SUM_TIME, (int)Math.max( 0, Math.min( Integer.MAX_VALUE, newSum ) ) );
    }

    /**
     * Marks all steps of a ticket as read for the current user's role.
     * @param ticket the ticket
     * @param permissionInfo the permissions of the current user for the ticket
     */
    public void setTicketToRead( OperationChangedTicket ticket, TicketPermissionContext permissionInfo )
    {
        if( permissionInfo.hasSupporterAccessToTicket() )
        {
            ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_UNREAD_SUPPORTER, new HashSet<>() );
        }
        if( permissionInfo.hasEnduserAccessToTicket() )
        {
            ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_UNREAD_ENDUSER, new HashSet<>() );
        }
    }

    /**
     * Marks the last step of a ticket as unread for the current user's role.
     * @param ticket the ticket
     * @param permissionInfo the permissions of the current user for the ticket
     */
    public void setTicketToUnread( OperationChangedTicket ticket, TicketPermissionContext permissionInfo )
    {
        List<ReaStepVO> steps = readDAO.getReaStepsForTicket( ticket.getTicketId() );
        if( steps.isEmpty() )
        {
            return;
        }
        int lastStep = steps.stream().mapToInt( ReaStepVO::getID ).max().getAsInt();
        if( permissionInfo.hasSupporterAccessToTicket() )
        {
            addUnread( ticket, Tickets.ATTRIBUTE_UNREAD_SUPPORTER, lastStep );
        }
        if( permissionInfo.hasEnduserAccessToTicket() )
        {
            addUnread( ticket, Tickets.ATTRIBUTE_UNREAD_ENDUSER, lastStep );
        }
    }

    /**
     * Marks a step and the steps before it as read, for supporters and end users.
     * @param ticket the ticket
     * @param reaStepId the ID of the step
     */
    public void markReaStepAsRead( OperationChangedTicket ticket, int reaStepId )
    {
        for( com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeUnread attribute : unreadAttributes() )
        {
            Set<Integer> unread = ticket.getAttributeValue( attribute );
            if( unread != null && unread.stream().anyMatch( id -> id <= reaStepId ) )
            {
                Set<Integer> remaining = new HashSet<>( unread );
                remaining.removeIf( id -> id <= reaStepId );
                ticket.getNewTicketAttributes().put( attribute, remaining );
            }
        }
    }

    /**
     * Marks a step as unread, for supporters and end users.
     * @param ticket the ticket
     * @param reaStepId the ID of the step
     */
    public void markReaStepAsUnread( OperationChangedTicket ticket, int reaStepId )
    {
        for( com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeUnread attribute : unreadAttributes() )
        {
            addUnread( ticket, attribute, reaStepId );
        }
    }

    private static List<com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeUnread> unreadAttributes()
    {
        return List.of( Tickets.ATTRIBUTE_UNREAD_SUPPORTER, Tickets.ATTRIBUTE_UNREAD_ENDUSER );
    }

    private static void addUnread( OperationChangedTicket ticket, com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeUnread attribute,
                                   int reaStepId )
    {
        Set<Integer> unread = ticket.getAttributeValue( attribute );
        Set<Integer> changed = unread == null ? new HashSet<>() : new HashSet<>( unread );
        if( changed.add( reaStepId ) )
        {
            ticket.getNewTicketAttributes().put( attribute, changed );
        }
    }

    /**
     * Bundles tickets into a master ticket with the bundle action.
     * @param masterTicket the master ticket
     * @param slaveTicketIDs the IDs of the tickets to bundle into it
     * @param permissionInfo the permissions of the current user for the master ticket
     * @param model the operation
     */
    public void bundleTickets( OperationChangedTicket masterTicket, List<Integer> slaveTicketIDs, TicketPermissionContext permissionInfo,
                               TicketOperationModel model )
    {
        Map<Integer, List<Integer>> slaveToBundled = new HashMap<>();
        for( int slaveID : slaveTicketIDs )
        {
            List<Integer> bundled = new ArrayList<>( readDAO.getTicketIDsForBundleID( slaveID ) );
            bundled.remove( Integer.valueOf( slaveID ) );
            if( !bundled.isEmpty() )
            {
                slaveToBundled.put( slaveID, bundled );
            }
        }
        ExtensionArguments args = ExtensionArguments.create();
        args.put( ExtensionArguments.EXTARG_BUNDLE_TICKETS, new ExtensionArguments.BundleTicketActionExtensionData( slaveTicketIDs, slaveToBundled ) );
        applyAction( permissionInfo, masterTicket, new MutableReaStepData(), ReaStepTextVO.empty(), actionOrThrow( Actions.AKTION_BUENDELN ), args );
    }

    /**
     * Takes tickets out of a bundle with the unbundle action.
     * @param masterTicket the master ticket of the bundle
     * @param idsOfTicketsToUnbundle the IDs of the tickets to take out
     * @param permissionInfo the permissions of the current user for the master ticket
     * @param model the operation
     */
    public void unbundleTickets( OperationChangedTicket masterTicket, List<Integer> idsOfTicketsToUnbundle, TicketPermissionContext permissionInfo,
                                 TicketOperationModel model )
    {
        ExtensionArguments args = ExtensionArguments.create();
        args.put( UnbundleTicketActionExtensionFactory.EXTARG_UNBUNDLE_TICKETS,
                  new UnbundleTicketActionExtensionFactory.UnbundleTicketActionExtensionData( idsOfTicketsToUnbundle, true ) );
        applyAction( permissionInfo, masterTicket, new MutableReaStepData(), ReaStepTextVO.empty(), actionOrThrow( Actions.AKTION_ENTBUENDELN ), args );
    }

    private static ActionVO actionOrThrow( int actionID )
    {
        ActionVO action = ActionManager.getInstance().get( actionID );
        if( action == null )
        {
            throw new IllegalStateException( "The action does not exist: " + actionID );
        }
        return action;
    }

    private static <T> List<T> sortedByPriority( List<T> list, java.util.function.ToIntFunction<T> priority )
    {
        List<T> sorted = new ArrayList<>( list );
        // ascending: the factories with a negative priority run first, those with 0 after them (TicketActionExtensionFactory)
        sorted.sort( Comparator.comparingInt( priority ) );
        return sorted;
    }

    /**
     * The operations that extensions can run inside a ticket operation.
     */
    public class TicketInnerOperationsImpl implements TicketSubOperations
    {
        @Override
        public List<ReaStepVO> getReaStepsForTicket( int ticketId, BundleStepsFilter bundleStepsFilter )
        {
            List<ReaStepVO> steps = new ArrayList<>( readDAO.getReaStepsForTicket( ticketId ) );
            if( bundleStepsFilter == BundleStepsFilter.WITH_BUNDLE_STEPS )
            {
                for( TicketVOSingle slave : readDAO.getTicketsInBundle( ticketId, false ) )
                {
                    if( slave.getID() != ticketId )
                    {
                        steps.addAll( readDAO.getReaStepsForTicket( slave.getID() ) );
                    }
                }
            }
            steps.sort( Comparator.comparingInt( ReaStepVO::getID ) );
            return steps;
        }

        @Override
        public OperationNewReaStep applyAction( OperationChangedTicket changedTicket, MutableReaStepData newRea, ReaStepTextVO newReaText,
                                                ActionVO subAction, @Nullable ExtensionArguments arguments )
        {
            return TicketManipulatorInternal.this.applyAction( TicketPermissionContext.artificialFullAccess( changedTicket.createIntermediateTicketVO().isInquiry() ),
                                                               changedTicket, newRea, newReaText, subAction, arguments );
        }

        @Override
        public void applyActionWithChecks( OperationChangedTicket changedTicket, MutableReaStepData newRea, ReaStepTextVO reaStepText,
                                           ActionVO subAction, ExtensionArguments arguments, boolean dontCheckAllowed )
        {
            if( dontCheckAllowed )
            {
                TicketPermissionContext permissionInfo = getPermissionInfo( changedTicket );
                TicketActionValidator.validate( changedTicket, subAction, newRea, reaStepText, arguments, permissionInfo );
                TicketManipulatorInternal.this.applyAction( permissionInfo, changedTicket, newRea, reaStepText, subAction, arguments );
            }
            else
            {
                applyAction_withChecks( changedTicket, subAction, newRea, reaStepText, arguments );
            }
        }

        @Override
        public void applyActionEditReaStepText( OperationChangedTicket changedTicket, ExtensionArguments arguments )
        {
            applyAction( changedTicket, new MutableReaStepData(), ReaStepTextVO.empty(), actionOrThrow( Actions.AKTION_EDIT_REASTEP_TEXT ), arguments );
        }

        @Override
        public void updateDeadlineExFlagInDatabase( int ticketID, boolean isDeadlineExceeded )
        {
            writeDAO.updateDeadlineExFlag( ticketID, isDeadlineExceeded );
        }

        @Override
        public void indexTicketTagDeadlineFailed( int ticketID )
        {
            searchDataCache.indexTicketTagDeadlineFailed( ticketID );
        }

        @Override
        public void updateTicketDataWithChecks( OperationChangedTicket newTicket, MutableTicketData newData, boolean writeToDB )
        {
            if( !newTicket.isNew() )
            {
                TicketVO current = newTicket.createIntermediateTicketVO();
                ActionCheckError error = actionChecker.checkAktionUpdateTicketData( current, newData );
                if( error != null )
                {
                    throw HDErrors.createExceptionForCode( error );
                }
                MandatoryFieldsManagerImpl.getInstance().checkMandatoryFieldsForUpdateTicketData( current, newData, ExtensionArguments.create() );
            }
            updateTicketData( newTicket, newData, writeToDB );
        }

        @Override
        public void updateTicketData( OperationChangedTicket newTicket, MutableTicketData newData, boolean writeToDB )
        {
            TicketManipulatorInternal.this.updateTicketData( newTicket, newData, null );
        }

        @Override
        public OperationChangedTicket createTicket( MutableTicketData newMutableTicketData, ReaStepTextVO reaStepText,
                                                    @Nullable ExtensionArguments arguments, TicketOperationModel context )
        {
            return createTicket( newMutableTicketData, newMutableTicketData, reaStepText, arguments, context );
        }

        /**
         * Creates a new ticket; the extensions of the creation see the fields as the caller gave them, before the
         * default values were filled in.
         */
        OperationChangedTicket createTicket( MutableTicketData newMutableTicketData, MutableTicketData givenFields, ReaStepTextVO reaStepText,
                                             @Nullable ExtensionArguments arguments, TicketOperationModel context )
        {
            ExtensionArguments args = arguments == null ? ExtensionArguments.create() : arguments;
            MutableTicketData data = newMutableTicketData.copy();
            ReaStepTextVO text = reaStepText == null ? ReaStepTextVO.empty() : reaStepText;
            data.put( Tickets.FIELD_SUBJECT, createSubjectIfMissing( data.get( Tickets.FIELD_SUBJECT ), text.getText(), text.hasHtmlContent() ) );

            long now = System.currentTimeMillis();
            MutableTicketAttributes attributes = new MutableTicketAttributes();
            attributes.put( Tickets.ATTRIBUTE_STATUS_ID, Status.ANFRAGE );
            attributes.put( Tickets.ATTRIBUTE_INQUIRY_DATE, now );
            attributes.put( Tickets.ATTRIBUTE_LAST_CHANGED, now );
            attributes.put( Tickets.ATTRIBUTE_SUM_TIME, 0 );
            attributes.put( Tickets.ATTRIBUTE_ATTACHMENTS, Boolean.FALSE );
            attributes.put( Tickets.ATTRIBUTE_AUTOESCALATED, Boolean.FALSE );
            attributes.put( Tickets.ATTRIBUTE_TICKET_GUID, GUID.generateNew() );
            OperationChangedTicket newTicket = context.createNewTicket( data, attributes );

            MutableReaStepData stepData = new MutableReaStepData();
            stepData.put( ReaStepVO.FIELD_DESC, "" );
            stepData.put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of( now ) );
            MutableReaStepAttributes stepAttributes = new MutableReaStepAttributes();
            stepAttributes.put( ReaStepVO.ATTRIBUTE_ACTION_ID, Actions.AKTION_ANFRAGEN );
            stepAttributes.put( ReaStepVO.ATTRIBUTE_HAS_TEXT, !text.getText().isEmpty() );
            stepAttributes.put( ReaStepVO.ATTRIBUTE_LUMP_SUM, 0d );
            stepAttributes.put( ReaStepVO.ATTRIBUTE_HOURLY_RATE, 0d );
            OperationNewReaStep inquiryStep = newTicket.addReaStep( stepAttributes, stepData, MutableReaStepText.of( text ) );
            newTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID, inquiryStep.getReaStepId() );
            GUID userID = inquiryStep.getAttributes().get( ReaStepVO.ATTRIBUTE_USER_ID );
            if( userID != null )
            {
                newTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID, userID );
            }
            addUnread( newTicket, Tickets.ATTRIBUTE_UNREAD_SUPPORTER, inquiryStep.getReaStepId() );

            ExtensionArguments.DispatchNow dispatchNow = args.get( ExtensionArguments.EXTARG_DISPATCH_NOW );
            if( dispatchNow == ExtensionArguments.DispatchNow.ALWAYS
                || (dispatchNow == ExtensionArguments.DispatchNow.IF_RESOURCE_AVAILABLE && data.get( Tickets.FIELD_RESOURCE_GUID ) != null) )
            {
                newTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID, inquiryStep.getReaStepId() );
            }

            for( CreateTicketExtensionFactory factory : sortedByPriority( ServerPluginManager.getInstance().get( CreateTicketExtensionFactory.class ),
                                                                          CreateTicketExtensionFactory::getExecutionPriority ) )
            {
                CreateTicketExtension extension = factory.createIfApplicable( newTicket, args, givenFields );
                if( extension != null )
                {
                    extension.beforeCreate( newTicket, inquiryStep, this );
                }
            }
            // the automatic mails of the inquiry step (to the dispatchers, as the mail settings say), once the ticket is stored
            MailNotification mails = args.get( ExtensionArguments.EXTARG_AUTO_MAIL );
            int mailType = AutoMailSender.getMailType( mails == null ? MailNotification.SERVERSETTING : mails, Actions.AKTION_ANFRAGEN, false, false );
            UserAccount producer = UserManager.getInstance().getCurrentUserAccount();
            newTicket.getAfterWriteOperations().add( () -> AutoMailSender.sendAutoMailAndNotifyResourceIfNeeded( newTicket.getTicketId(), mailType, producer ) );
            return newTicket;
        }

        /**
         * Removes the tickets of a bundle from the cache
         * @param bundleID the ID of the bundle
         */
        public void clearCachedBundleTickets( int bundleID )
        {
            writeDAO.getCacheCleaner().clearListOfTicketsInBundle( bundleID );
        }

        /**
         * Sets the attachment flag of a ticket from its stored attachments
         * @param ticketID the ID of the ticket
         */
        public void updateAttachmentFlagForTicket( int ticketID )
        {
            writeDAO.updateAttachmentFlagForTicketAndClearCache( ticketID );
        }

        /**
         * Hides the steps of a ticket that is no longer a bundle from the bundle view
         * @param ticketID the ID of the ticket
         */
        public void onUnbundleClearBundleVisibleForTicket( int ticketID )
        {
            writeDAO.onUnbundleClearBundleVisibleForTicket( ticketID );
        }
    }
}
