package com.inet.helpdesk.plugins.quickticket.api;

import com.inet.field.Field;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.helpdesk.plugins.quickticket.swing.shared.ConstrainedQuickTicketVO;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * <p>
 * A <b>"Quick Ticket" value object</b> is defined by:
 * </p>
 * <ul>
 * <li><u>Quick ticket's name</u>: A name that identifies this quick ticket.</li>
 * <li><u>Ticket data</u>: Values for a set of ticket attributes. The provided set of attributes is checked for
 * correctness on creation with
 * {@link #create(GUID, String, MutableTicketData, ExtensionArguments, List) QuickTicketVO.create(...)}.</li>
 * <li><u>List of actions data</u>: Data for actions of the quick ticket.
 * The provided list of actions data is checked for correctness on creation with
 * {@link #create(GUID, String, MutableTicketData, ExtensionArguments, List) QuickTicketVO.create(...)}.</li>
 * </ul>
 *
 */
public class QuickTicketVO
{
    /**
     * Besides the required list position of the edit-step-text entry, this index is also the
     * position reported in exceptions raised for that entry.
     */
    private static final int EDIT_REASTEP_TEXT_INDEX = 0;

    /**
     * These fields are accepted in a constrained quick ticket only when it is checked for
     * application purposes; they are allowed there but never required.
     */
    public static final Set<TicketField<?>> OPTIONAL_FIELDS_FOR_APPLICATION_PURPOSES_OF_CONSTRAINED_QT =
            Collections.unmodifiableSet( new HashSet<TicketField<?>>(
                Arrays.asList( Tickets.FIELD_OWNER_GUID, Tickets.FIELD_DEADLINE, Tickets.FIELD_TARGET_TIME ) ) );

    private final GUID quickTicketID;

    private final String quickTicketName;

    private final MutableTicketData ticketData;

    private final ExtensionArguments extArgs;

    private final List<ApplicableActionDataVO> actionsData;

    private final boolean needsRepair;

    /**
     * Creates an immutable VO object for a specific quick ticket.
     *
     * @param quickTicketID internal ID of the quick ticket.
     * @param quickTicketName name of the quick ticket.
     * @param ticketData data for ticket attributes of quick ticket.
     * @param extArgs extension arguments for other active plugins.
     * @param actionsData list with (transient) data for actions of quick ticket.
     */
    protected QuickTicketVO( GUID quickTicketID, String quickTicketName, MutableTicketData ticketData,
                             ExtensionArguments extArgs, List<? extends ApplicableActionData> actionsData )
    {
        this( quickTicketID, quickTicketName, ticketData, extArgs, actionsData, false );
    }

    /**
     * Creates an immutable VO object for a specific quick ticket.
     *
     * @param quickTicketID internal ID of the quick ticket.
     * @param quickTicketName name of the quick ticket.
     * @param ticketData data for ticket attributes of quick ticket.
     * @param extArgs extension arguments for other active plugins.
     * @param actionsData list with (transient) data for actions of quick ticket.
     * @param needsRepair flag for data with potential deletions detected during deserialization process.
     */
    private QuickTicketVO( GUID quickTicketID, String quickTicketName, MutableTicketData ticketData,
                           ExtensionArguments extArgs, List<? extends ApplicableActionData> actionsData,
                           boolean needsRepair )
    {
        this.quickTicketID = quickTicketID;
        this.quickTicketName = quickTicketName;
        // The caller's ticket data, extension arguments and action list are not stored themselves;
        // the results of copy(), copyOf and toImmutable are kept instead, and the getters below
        // hand out the same kind of results.
        this.ticketData = ticketData.copy();
        this.extArgs = ExtensionArguments.copyOf( extArgs );
        // Each entry is turned into an ApplicableActionDataVO through toImmutable, and the list
        // built here is never exposed directly.
        this.actionsData = actionsData.stream()
                                      .map( ApplicableActionData::toImmutable )
                                      .collect( Collectors.toList() );
        this.needsRepair = needsRepair;
    }

    /**
     * Creates a new (immutable) {@link QuickTicketVO} object for a specific quick ticket.
     *
     * @param quickTicketID internal ID of the quick ticket.
     * @param quickTicketName name of the quick ticket. Note, its length is limited to 100 characters.
     * @param ticketData data for ticket attributes of quick ticket.
     * @param extArgs extension arguments for other active plugins.
     * @param actionsData list with (transient) data for actions of quick ticket.
     * @return a reference to the new {@link QuickTicketVO} instance.
     *
     * @throws QuickTicketException if any of the provided parameters is invalid, e.g. quick ticket's name is invalid.
     */
    @Nonnull
    public static QuickTicketVO create( GUID quickTicketID, String quickTicketName, MutableTicketData ticketData,
                                        ExtensionArguments extArgs, List<? extends ApplicableActionData> actionsData )
    {
        return create( quickTicketID, quickTicketName, ticketData, extArgs, actionsData, false );
    }

    /**
     * Creates a new (immutable) {@link QuickTicketVO} object for a specific quick ticket as part of the process of
     * deserializing entities from the repository.
     *
     * @param quickTicketID internal ID of the quick ticket.
     * @param quickTicketName name of the quick ticket. Note, its length is limited to 100 characters.
     * @param ticketData data for ticket attributes of quick ticket.
     * @param extArgs extension arguments for other active plugins.
     * @param actionsData list with (transient) data for actions of quick ticket.
     * @param needsRepair flag for data with potential deletions detected during deserialization process.
     * @return a reference to the new {@link QuickTicketVO} instance.
     *
     * @throws QuickTicketException if any of the provided parameters is invalid, e.g. quick ticket's name is invalid.
     */
    @Nonnull
    public static QuickTicketVO createFromPersistence( GUID quickTicketID, String quickTicketName,
                                                       MutableTicketData ticketData, ExtensionArguments extArgs,
                                                       List<? extends ApplicableActionData> actionsData,
                                                       boolean needsRepair )
    {
        return create( quickTicketID, quickTicketName, ticketData, extArgs, actionsData, needsRepair );
    }

    /**
     * Creates a new (immutable) {@link QuickTicketVO} object for a specific quick ticket.
     *
     * @param quickTicketID internal ID of the quick ticket.
     * @param quickTicketName name of the quick ticket. Note, its length is limited to 100 characters.
     * @param ticketData data for ticket attributes of quick ticket.
     * @param extArgs extension arguments for other active plugins.
     * @param actionsData list with (transient) data for actions of quick ticket.
     * @param needsRepair flag for data with potential deletions detected during deserialization process.
     * @return a reference to the new {@link QuickTicketVO} instance.
     *
     * @throws QuickTicketException if any of the provided parameters is invalid, e.g. quick ticket's name is invalid.
     */
    @Nonnull
    private static QuickTicketVO create( GUID quickTicketID, String quickTicketName, MutableTicketData ticketData,
                                         ExtensionArguments extArgs, List<? extends ApplicableActionData> actionsData,
                                         boolean needsRepair )
    {
        // The order matters: the ticket/actions check rejects a null list and null entries before
        // the next two checks walk the list and call methods on each entry, which would otherwise
        // fail with a NullPointerException instead of a QuickTicketException.
        throwIfIdIsInvalid( quickTicketID );
        throwIfExtArgsAreNull( extArgs );
        throwIfNameIsInvalid( quickTicketName );
        throwIfTicketOrActionsDataIsInvalid( ticketData, actionsData );
        throwIfContainsNonRelativeProcessingTime( actionsData );
        throwIfContainsSendMailActionsWithoutExtData( actionsData );
        // Only reached when every check above passed, so a public create never yields an instance
        // with a null ID, null extension arguments or an invalid name.
        return new QuickTicketVO( quickTicketID, quickTicketName,
                                  ticketData, extArgs, actionsData, needsRepair );
    }

    /**
     * Creates a new (immutable) constrained quick ticket: one whose data has the fixed form of the desktop client's
     * quick tickets (see {@link #throwIfTicketOrActionsDataIsInvalidForConstrainedQuickTicket(MutableTicketData, List,
     * boolean)}) and that carries the numeric ID the desktop client knows it by.
     *
     * @param quickTicketID internal ID of the quick ticket.
     * @param quickTicketName name of the quick ticket. Note, its length is limited to 100 characters.
     * @param ticketData data for ticket attributes of quick ticket.
     * @param actionsData list with (transient) data for actions of quick ticket.
     * @param idint the numeric ID of the quick ticket.
     * @param extArgs extension arguments for other active plugins.
     * @return a reference to the new {@link ConstrainedQuickTicketVO} instance.
     *
     * @throws QuickTicketException if any of the provided parameters is invalid or the data is not constrained.
     */
    @Nonnull
    public static QuickTicketVO createConstrained( GUID quickTicketID, String quickTicketName, MutableTicketData ticketData,
                                                   List<? extends ApplicableActionData> actionsData, int idint,
                                                   ExtensionArguments extArgs )
    {
        throwIfIdIsInvalid( quickTicketID );
        throwIfExtArgsAreNull( extArgs );
        throwIfNameIsInvalid( quickTicketName );
        throwIfTicketOrActionsDataIsInvalidForConstrainedQuickTicket( ticketData, actionsData, false );
        throwIfContainsNonRelativeProcessingTime( actionsData );
        return new ConstrainedQuickTicketVO( quickTicketID, quickTicketName, ticketData, extArgs, actionsData, idint );
    }

    /**
     * Creates a new (immutable) {@link QuickTicketVO} object as a replacement for a quick ticket that has no data.
     *
     * @param quickTicketID internal ID of the quick ticket.
     * @param quickTicketName name of the quick ticket. Note, its length is limited to 100 characters.
     * @param extArgs extension arguments for other active plugins.
     * @return a reference to the new {@link QuickTicketVO} instance.
     *
     * @throws QuickTicketException if the quick ticket's ID or name is invalid.
     */
    @Nonnull
    public static QuickTicketVO createReplacementForQtWithNoData( GUID quickTicketID, String quickTicketName,
                                                                  ExtensionArguments extArgs )
    {
        return createReplacementForQtWithNoData( quickTicketID, quickTicketName, extArgs, false );
    }

    /**
     * Creates a new (immutable) {@link QuickTicketVO} object as a replacement for a quick ticket that has no data as
     * part of the process of deserializing entities from the repository. The created entity is flagged as needing
     * repair.
     *
     * @param quickTicketID internal ID of the quick ticket.
     * @param quickTicketName name of the quick ticket. Note, its length is limited to 100 characters.
     * @param extArgs extension arguments for other active plugins.
     * @return a reference to the new {@link QuickTicketVO} instance.
     *
     * @throws QuickTicketException if the quick ticket's ID or name is invalid.
     * @see #createReplacementForQtWithNoData(GUID, String, ExtensionArguments)
     */
    @Nonnull
    public static QuickTicketVO createReplacementForQtWithNoDataFromPersistence( GUID quickTicketID,
                                                                                 String quickTicketName,
                                                                                 ExtensionArguments extArgs )
    {
        return createReplacementForQtWithNoData( quickTicketID, quickTicketName, extArgs, true );
    }

    /**
     * Creates a new (immutable) {@link QuickTicketVO} object as a replacement for a quick ticket that has no data.
     *
     * @param quickTicketID internal ID of the quick ticket.
     * @param quickTicketName name of the quick ticket. Note, its length is limited to 100 characters.
     * @param extArgs extension arguments for other active plugins.
     * @param needsRepair flag for data with potential deletions detected during deserialization process.
     * @return a reference to the new {@link QuickTicketVO} instance.
     *
     * @throws QuickTicketException if the quick ticket's ID or name is invalid.
     */
    @Nonnull
    private static QuickTicketVO createReplacementForQtWithNoData( GUID quickTicketID, String quickTicketName,
                                                                   ExtensionArguments extArgs, boolean needsRepair )
    {
        throwIfIdIsInvalid( quickTicketID );
        throwIfNameIsInvalid( quickTicketName );
        // Unlike create, this path runs no data checks: the empty ticket data and empty action
        // list would fail the "both empty" rule, and extArgs goes to the constructor without the
        // null check.
        return new QuickTicketVO( quickTicketID, quickTicketName,
                                  new MutableTicketData(), extArgs, new ArrayList<>(), needsRepair );
    }

    public GUID getID()
    {
        return quickTicketID;
    }

    public String getQuickTicketName()
    {
        return quickTicketName;
    }

    public MutableTicketData getTicketData()
    {
        return ticketData.copy();
    }

    public ExtensionArguments getExtensionArguments()
    {
        return ExtensionArguments.copyOf( extArgs ); // create copy
    }

    public List<ApplicableActionDataVO> getActionsData()
    {
        // The wrapper rejects add and remove calls, so callers cannot change which actions this
        // quick ticket holds.
        return Collections.unmodifiableList( actionsData );
    }

    /**
     * Flag to identify quick ticket entities with potential deletions detected during deserialization process.
     *
     * @return boolean to identify whether entity needs to be rewritten.
     */
    public boolean needsRepair()
    {
        return needsRepair;
    }

    /**
     *
     * @return an ApplicableQuickTicketVO object, which is used for an actual application of quick ticket on a ticket.
     */
    public ApplicableQuickTicketVO toApplicable()
    {
        // The applicable form is built from this instance by ApplicableQuickTicketVO.createFrom.
        return ApplicableQuickTicketVO.createFrom( this );
    }

    @Override
    public int hashCode()
    {
        // Uses the same five fields as equals; needsRepair is in neither, so two instances that
        // differ only in that flag are equal and share a hash code.
        return Objects.hash( actionsData, extArgs, quickTicketID, quickTicketName, ticketData );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        // Comparing exact classes rather than using instanceof means an instance of a subclass is
        // never equal to a plain QuickTicketVO.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        QuickTicketVO other = (QuickTicketVO)obj;
        return Objects.equals( actionsData, other.actionsData ) && Objects.equals( extArgs, other.extArgs )
            && Objects.equals( quickTicketID, other.quickTicketID )
            && Objects.equals( quickTicketName, other.quickTicketName )
            && Objects.equals( ticketData, other.ticketData );
    }

    @Override
    public String toString()
    {
        return "QuickTicketVO [quickTicketID=" + quickTicketID + ", quickTicketName=" + quickTicketName + ", ticketData="
            + ticketData + ", actionsData=" + actionsData + ", ExtArgs=" + extArgs.toString() + "]";
    }

    /**
     * Throws {@link QuickTicketException} if QTs ID is <code>null</code>.
     *
     * @param quickTicketID internal ID of the quick ticket.
     *
     * @throws QuickTicketException if quick ticket's ID is <code>null</code>.
     */
    public static void throwIfIdIsInvalid( GUID quickTicketID )
    {
        if( quickTicketID == null )
        {
            throw QuickTicketException.forIAE( "quick-ticket's ID must not be null" );
        }
    }

    /**
     * Throws {@link QuickTicketException} if extension arguments are <code>null</code>.
     *
     * @param extArgs extension arguments for other active plugins.
     *
     * @throws QuickTicketException if extension arguments are <code>null</code>.
     */
    public static void throwIfExtArgsAreNull( ExtensionArguments extArgs )
    {
        if( extArgs == null )
        {
            throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.createQuickTicket.missingExtensionArguments" ) );
        }
    }

    /**
     * Throws {@link QuickTicketException} if QTs name is <code>null</code>, empty after trim or exceeds limit of 100
     * characters in length.
     *
     * @param quickTicketName name of the quick ticket.
     *
     * @throws QuickTicketException if quick ticket's name is <code>null</code>, empty after trim or exceeds limit of
     *             100 characters in length.
     */
    public static void throwIfNameIsInvalid( String quickTicketName )
    {
        if( quickTicketName == null )
        {
            throw QuickTicketException.forIAE( "quick-ticket's name must not be null" );
        }
        // A name of spaces only is rejected, but the length below is measured on the untrimmed
        // name: 98 characters plus 3 trailing spaces give 101 and fail.
        if( quickTicketName.trim().isEmpty() )
        {
            throw QuickTicketException.forIAE( "quick-ticket's name must not be empty after trim" );
        }
        if( quickTicketName.length() > 100 )
        {
            throw QuickTicketException.forIAE( "quick-ticket's name must not exceed length limit of 100 characters" );
        }
    }

    /**
     * Throws {@link QuickTicketException} if ticket or actions data is <code>null</code> or both are empty.
     * <p>
     * If provided actions data includes an entry for the edit-step-text action, also verifies that it is the only one
     * and placed on the first position (index=0).
     * </p>
     *
     * @param ticketData data for ticket attributes of quick ticket.
     * @param actionsData list with (transient) data for actions of quick ticket.
     *
     * @throws QuickTicketException if ticket or actions data is <code>null</code> or both are empty or if data of the
     *             edit step action are invalid.
     */
    public static void throwIfTicketOrActionsDataIsInvalid( MutableTicketData ticketData,
                                                            List<? extends ApplicableActionData> actionsData )
    {
        if( ticketData == null )
        {
            throw QuickTicketException.forIAE( "ticket data must not be null" );
        }
        if( actionsData == null )
        {
            throw QuickTicketException.forIAE( "actions data must not be null" );
        }
        // Rejecting null entries here is what lets the loops in the other checks call methods on
        // every entry.
        if( actionsData.contains( null ) )
        {
            throw QuickTicketException.forIAE( "actions data must not contain null" );
        }
        // One of the two may be empty, but not both: a quick ticket must set at least one field or
        // run at least one action.
        if( ticketData.isEmpty() && actionsData.isEmpty() )
        {
            throw QuickTicketException.forIAE( "ticket and actions data must not be both empty" );
        }

        // The ActionManager lookup for -22 is only made when there is at least one action entry.
        if( !actionsData.isEmpty() )
        {
            final String editStepTextUniqueActionID =
                    ActionManager.getInstance().get( Actions.AKTION_EDIT_REASTEP_TEXT ).getUniqueID();
            long countOfEditStepTextActionEntries = actionsData.stream()
                                                               .filter( e -> Objects.equals( e.getUniqueActionID(),
                                                                            editStepTextUniqueActionID ) )
                                                               .count();
            // More than one entry matching the edit-step-text ID is rejected outright; exactly one
            // must sit at index 0; none is allowed.
            if( countOfEditStepTextActionEntries > 1 )
            {
                throw QuickTicketException.forIAE( "actions data must contain no more than one element that"
                    + " represents action EDIT_REASTEP_TEXT" );
            }
            else if( countOfEditStepTextActionEntries == 1 )
            {
                ApplicableActionData firstActionData = actionsData.get( 0 );
                if( !Objects.equals( firstActionData.getUniqueActionID(), editStepTextUniqueActionID ) )
                {
                    throw QuickTicketException.forIAE( "actions data must contain element that represents"
                        + " action EDIT_REASTEP_TEXT on first position in the list" );
                }
                // Passing false checks only that the rea-step data container is empty; step text
                // and extension arguments are not checked for a normal quick ticket.
                throwIfEditTextActionDataIsInvalid( firstActionData, false );
            }
        }

        // The resource is validated only when the key is present with a non-null value; a null
        // resource is accepted here, unlike for constrained quick tickets.
        if( ticketData.containsKey( Tickets.FIELD_RESOURCE_GUID ) )
        {
            GUID resID = ticketData.get( Tickets.FIELD_RESOURCE_GUID );
            if( resID != null )
            {
                throwIfResourceIdIsInvalid( resID );
            }
        }

    }

    /**
     * Throws {@link QuickTicketException}, if...
     * <ul>
     * <li>... the ticket data is null, empty or does not include the required fields.</li>
     * <li>... provided actions data is null, empty, has no two items or does not have two different entries with the
     * edit-step-text action on the first position.</li>
     * <li>... the action data of the edit-step-text action is invalid.</li>
     * </ul>
     *
     * @param ticketData data for ticket attributes of quick ticket.
     * @param actionsData list with (transient) data for actions of quick ticket.
     * @param checkForApplicationPurposes check for application purposes.
     *
     * @throws QuickTicketException if <code>ticketData</code> is <code>null</code>, does not include values for
     *             required fields or includes additional fields, or if <code>actionsData</code> is invalid. Checks only
     *             target <b>constrained quick tickets</b>.
     */
    public static void throwIfTicketOrActionsDataIsInvalidForConstrainedQuickTicket( MutableTicketData ticketData,
                                                                                     List<? extends ApplicableActionData> actionsData,
                                                                                     boolean checkForApplicationPurposes )
    {
        // Ticket data is checked before the actions, so a quick ticket invalid in both reports the
        // ticket data problem.
        throwIfTicketDataIsInvalidForConstrainedQuickTicket( ticketData, checkForApplicationPurposes );

        // ensure structure of list with actions' data
        if( actionsData == null )
        {
            throw QuickTicketException.forIAE( "actions data must not be null" );
        }
        if( actionsData.contains( null ) )
        {
            throw QuickTicketException.forIAE( "actions data must not contain null" );
        }
        if( actionsData.isEmpty() )
        {
            throw QuickTicketException.forIAE( "actions data must not be empty" );
        }
        // Exactly two entries are required; the empty case above only gives a more specific
        // message.
        if( actionsData.size() != 2 )
        {
            throw QuickTicketException.forIAE( "actions data must contain two elements" );
        }
        // Collecting into a set collapses duplicate IDs: two entries for the same action give a
        // set of size 1 and are rejected.
        Set<String> uniqueActionIDs = actionsData.stream()
                                                 .map( ApplicableActionData::getUniqueActionID )
                                                 .collect( Collectors.toSet() );
        if( uniqueActionIDs.size() != 2 )
        {
            throw QuickTicketException.forIAE( "actions data must contain elements that represent two different actions" );
        }

        // ensure actions data includes edit-step-text action on first position + verify its data
        final String editStepTextUniqueActionID =
                ActionManager.getInstance().get( Actions.AKTION_EDIT_REASTEP_TEXT ).getUniqueID();
        // With two distinct entries and this one fixed at index 0, the second entry is always some
        // action other than the edit-step-text one.
        ApplicableActionData editTextActionData = actionsData.get( EDIT_REASTEP_TEXT_INDEX );
        if( !Objects.equals( editTextActionData.getUniqueActionID(), editStepTextUniqueActionID ) )
        {
            throw QuickTicketException.forIAE( "actions data must contain element that represents"
                + " action EDIT_REASTEP_TEXT on first position in the list" );
        }
        // Passing true additionally requires a non-null, non-empty step text and no extension
        // arguments on this entry.
        throwIfEditTextActionDataIsInvalid( editTextActionData, true );
    }

    /**
     * Throws {@link QuickTicketException}, if...
     * <ul>
     * <li>... the ticket data is null, empty or does not include the required fields.</li>
     * <li>... the ticket data includes fields beyond the required ones (and, if
     * <code>checkForApplicationPurposes = true</code>, beyond the optional fields for application purposes).</li>
     * <li>... included attributes are invalid (subject empty after trim or ID of resource included in ticket data
     * does not match an existing resource)</li>
     * </ul>
     *
     * @param ticketData data for ticket attributes of quick ticket.
     * @param checkForApplicationPurposes check for application purposes.
     *
     * @throws QuickTicketException if <code>ticketData</code> is <code>null</code>, does not include values for
     *             required fields or includes additional fields. Checks only target <b>constrained quick tickets</b>.
     */
    private static void throwIfTicketDataIsInvalidForConstrainedQuickTicket( MutableTicketData ticketData,
                                                                             boolean checkForApplicationPurposes )
    {
        if( ticketData == null )
        {
            throw QuickTicketException.forIAE( "ticket data must not be null" );
        }
        if( ticketData.isEmpty() )
        {
            throw QuickTicketException.forIAE( "ticket data must not be empty" );
        }
        // ensure given ticket data includes a value for each of these fields
        List<TicketField<?>> constrainedQuickTicketFields =
                new ArrayList<>( Arrays.asList( Tickets.FIELD_SUBJECT, Tickets.FIELD_RESOURCE_GUID,
                                                Tickets.FIELD_PRIORITY_ID, Tickets.FIELD_CATEGORY_ID,
                                                Tickets.getFieldByKey( "custom1" ), Tickets.getFieldByKey( "custom2" ),
                                                Tickets.getFieldByKey( "custom3" ), Tickets.getFieldByKey( "custom4" ),
                                                Tickets.FIELD_IDENTIFIER, Tickets.FIELD_ITIL_ID,
                                                Tickets.FIELD_CLASSIFICATION_ID ) );
        // Throws on the first missing field in list order, so only one missing key is reported per
        // call.
        constrainedQuickTicketFields.stream().forEach( field -> {
            // containsKey accepts a key whose value is null, which is why the resource value gets
            // its own null check further down.
            if( !ticketData.containsKey( field ) )
            {
                throw QuickTicketException.forIAE( "ticket data must contain value for field with key=\""
                    + field.getKey() + "\"" );
            }
        } );

        // check context, if optional attributes can be included
        if( checkForApplicationPurposes )
        {
            // The optional fields are added only after the required-field check, so they widen
            // what is allowed without being required.
            constrainedQuickTicketFields.addAll( OPTIONAL_FIELDS_FOR_APPLICATION_PURPOSES_OF_CONSTRAINED_QT );
        }
        // prevent further additions to ticket data
        Set<TicketField<Object>> unwantedFields = ticketData.getIncludedFields();
        // Whatever remains after removing the allowed fields is an extra field; with application
        // purposes off, e.g. an owner value alone makes the data invalid.
        unwantedFields.removeAll( constrainedQuickTicketFields );
        if( !unwantedFields.isEmpty() )
        {
            List<String> unwantedFieldKeys = unwantedFields.stream()
                                                           .map( Field::getKey )
                                                           .collect( Collectors.toList() );
            throw QuickTicketException.forIAE( "ticket data must not contain values for fields with keys: "
                + unwantedFieldKeys );
        }

        // ensure included attributes are valid
        if( ticketData.get( Tickets.FIELD_SUBJECT ).trim().isEmpty() )
        {
            throw QuickTicketException.forIAE( "ticket data must contain value for field with key=\""
                + Tickets.FIELD_SUBJECT.getKey() + "\", which is empty after trim" );
        }
        GUID resID = ticketData.get( Tickets.FIELD_RESOURCE_GUID );
        if( resID == null )
        {
            String msg = "ticket data must not contain NULL as value for field with key=\""
                + Tickets.FIELD_RESOURCE_GUID.getKey() + "\"";
            throw QuickTicketException.forIAE( msg );
        }
        throwIfResourceIdIsInvalid( resID );
    }

    /**
     * Throws {@link QuickTicketException}, if <code>resID</code> does not match an existing resource.
     *
     * @param resID internal ID of the resource.
     *
     * @throws QuickTicketException if <code>resID</code> does not match an existing resource.
     */
    private static void throwIfResourceIdIsInvalid( GUID resID )
    {
        // The ID must resolve to a group whose type is HDUsersAndGroups.RESOURCE; an existing
        // group of another type is rejected the same way as an unknown ID.
        UserGroupInfo res = UserGroupManager.getRecoveryEnabledInstance().getGroup( resID );
        if( res == null || !Objects.equals( res.getType(), HDUsersAndGroups.RESOURCE ) )
        {
            String msg = "value for field with key=\"" + Tickets.FIELD_RESOURCE_GUID.getKey()
                + "\", which is included in ticket data, must match existing resource: "
                + resID.toString();
            throw QuickTicketException.forIAE( msg );
        }
    }

    /**
     *
     * @param editTextActionData data for <b>EDIT_REASTEP_TEXT</b> - the caller <b>MUST ENSURE NON-NULL</b>.
     * @param checkForConstrainedQT check for constrained QT.
     *
     * @throws QuickTicketException if constrained QT does not include non-empty, non-null value through the action data
     *             of <b>EDIT_REASTEP_TEXT</b>. Also generally ensures that there is no content for rea-step data, and
     *             for constrained QTs none for extension arguments.
     */
    private static void throwIfEditTextActionDataIsInvalid( @Nonnull ApplicableActionData editTextActionData,
                                                            boolean checkForConstrainedQT )
    {
        // The consumer always throws, so accept never returns normally and each failed check below
        // ends the method.
        Consumer<String> throwQTAE = msg -> {
            final String actionDisplayName = ActionManager.getInstance()
                                                                 .get( Actions.AKTION_EDIT_REASTEP_TEXT )
                                                                 .getDisplayValue();
            throw QuickTicketException.forIAE( msg, EDIT_REASTEP_TEXT_INDEX, actionDisplayName );
        };

        // Applies to every quick ticket, constrained or not: the edit-step-text entry may not
        // carry rea-step data.
        if( !editTextActionData.getReaStepData().isEmpty() )
        {
            throwQTAE.accept( "data of action EDIT_REASTEP_TEXT must include empty container for rea-step data" );
        }
        // This null check must stay ahead of the isEmpty check below, which would otherwise call a
        // method on a null step text.
        if( checkForConstrainedQT && editTextActionData.getReaStepText() == null )
        {
            throwQTAE.accept( "data of action EDIT_REASTEP_TEXT must include step-text, which is not undefined (null)" );
        }
        if( checkForConstrainedQT && editTextActionData.getReaStepText().isEmpty() )
        {
            throwQTAE.accept( "data of action EDIT_REASTEP_TEXT must include step-text, which is non-empty after trim" );
        }
        // Only constrained quick tickets forbid extension arguments on the edit-step-text entry.
        if( checkForConstrainedQT && !editTextActionData.getExtensionArguments().getIncludedExtArgs().isEmpty() )
        {
            throwQTAE.accept( "data of action EDIT_REASTEP_TEXT must include empty container for extension arguments" );
        }
    }

    /**
     * Throws a {@link QuickTicketException} if any action data comprises a <b>non-relative</b> processing time,
     * determined by
     * {@link QuickTicketProcessingTime#isRelativeProcessingTime(ProcessingTime)
     * QuickTicketProcessingTime.isRelativeProcessingTime(...)}.
     *
     * @param actionsData list with (transient) data for actions of quick ticket.
     *
     * @throws QuickTicketException if any action data comprises a <b>non-relative</b> processing time.
     */
    public static void throwIfContainsNonRelativeProcessingTime( List<? extends ApplicableActionData> actionsData )
    {
        // The loop index is passed to the exception so the failing entry can be identified by its
        // position in the list.
        for( int index = 0; index < actionsData.size(); index++ )
        {
            ApplicableActionData data = actionsData.get( index );
            // Entries without a processing time pass; only a present value that is not relative is
            // rejected.
            ProcessingTime processingTime = data.getReaStepData().get( ReaStepVO.FIELD_PROCESSING_TIME );
            if( processingTime != null && !QuickTicketProcessingTime.isRelativeProcessingTime( processingTime ) )
            {
                String msg = "actions data must not contain non-relative processing time";
                // The action is looked up only to name it in the exception; when no action is
                // found the display name falls back to an empty string.
                ActionVO action = TicketManager.getTicketActionChecker()
                                               .getActionByUniqueID( data.getUniqueActionID(), -1 );
                String actionDisplayName = action == null ? "" : action.getDisplayValue();
                throw QuickTicketException.forIAE( msg, index, actionDisplayName );
            }
        }
    }

    /**
     * Throws a {@link QuickTicketException} if any action data comprises at least one <b>sendMail</b> entry, but lacks
     * {@link QuickTicketServerPlugin#EXTARG_SEND_MAIL_FROM_QT_DATA sendMail's extension data}.
     *
     * @param actionsData list with (transient) data for actions of quick ticket.
     *
     * @throws QuickTicketException if any action data comprises at least one <b>sendMail</b> entry, but lacks
     *             {@link QuickTicketServerPlugin#EXTARG_SEND_MAIL_FROM_QT_DATA sendMail's extension data}.
     */
    public static void throwIfContainsSendMailActionsWithoutExtData( List<? extends ApplicableActionData> actionsData )
    {
        // The action is resolved once before the loop, and its display name is reused in the
        // exception for any failing entry.
        final ActionVO actionSendMail = ActionManager.getInstance()
                                                               .get( Actions.AKTION_EMAIL_SENDEN );
        final String sendMailActionUniqueID = actionSendMail.getUniqueID();

        for( int i = 0; i < actionsData.size(); i++ )
        {
            ApplicableActionData data = actionsData.get( i );
            // Entries for other actions are never checked; a matching entry fails at the first one
            // lacking the extension data, reporting its index.
            if( Objects.equals( sendMailActionUniqueID, data.getUniqueActionID() )
                && !data.getExtensionArguments()
                        .containsExtArg( QuickTicketServerPlugin.EXTARG_SEND_MAIL_FROM_QT_DATA ) )
            {
                String msg = "data of action sendMail must include sendMail's extension data";
                throw QuickTicketException.forIAE( msg, i, actionSendMail.getDisplayValue() );
            }
        }
    }

}
