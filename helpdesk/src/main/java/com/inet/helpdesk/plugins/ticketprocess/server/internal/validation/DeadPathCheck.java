package com.inet.helpdesk.plugins.ticketprocess.server.internal.validation;

import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ProcessValidationException;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessValueReference;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessErrorCodes;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ConditionType;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessCondition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessProgressingConditionValue;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessTickets;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.TicketFieldHasValue_Value;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Main algorithm to consider checking for dead ends.
 */
public class DeadPathCheck {

    private TicketProcess process;

    private Set<TicketBranch> allPaths;

    private TicketBranch mainPath;

    private ProcessAnalyser analyser;

    /**
     * Create a new check from the given ProcessAnalyser object.
     *
     * @param analyser to get the branches from.
     */
    public DeadPathCheck( ProcessAnalyser analyser )
    {
        this.analyser = analyser;
        allPaths = analyser.allPaths;
        mainPath = analyser.mainPath;
        process = analyser.process;
    }

    /**
     * Leaves analyser, allPaths and mainPath null. Such an instance is only used for the walk,
     * which does not read them.
     */
    private DeadPathCheck( TicketProcess process )
    {
        this.process = process;
    }

    /**
     * Class to query future states of different conditions.
     *
     */
    static class FutureMap
    {
        // Future for every condition key that is used in a condition
        private HashMap<GUID, CompletableFuture<Boolean>> futures = new HashMap<>();

        // Contains all condition keys that are used in a ParallelTicket.
        private Map<GUID, String> requestedKeys_parallel = new HashMap<>();

        // Contains all used ParallelTicket for each condition key used in a ParallelTicket
        private Map<GUID, ParallelTicket> requestedKeys_parallel_Tickets = new HashMap<>();

        // Contains all condition keys that are used in automatic transitions.
        private Map<GUID, String> requestedKeys_auto = new HashMap<>();

        // Contains the activity for each condition key used in an automatic transition.
        private Map<GUID, Activity> requestedKeys_auto_Activity = new HashMap<>();

        // All condition keys that were accessed
        private Set<GUID> accessedKeys = new HashSet<>();

        /**
         * @param id to check
         * @return true if the id was accessed.
         */
        public boolean wasAccessed( GUID id )
        {
            return accessedKeys.contains( id );
        }

        /**
         * Returns the future of the given key without marking the key as accessed.
         *
         * @param key to check for.
         * @return a future of the query.
         */
        public CompletableFuture<Boolean> query( GUID key )
        {
            return get_( key );
        }

        /**
         * Returns the future of the given key and marks the key as accessed.
         *
         * @param key to get the future from.
         * @return a future of the query.
         */
        public CompletableFuture<Boolean> accessCondition( GUID key )
        {
            accessedKeys.add( key );
            return get_( key );
        }

        /**
         * Creates the future on first use, so the side waiting on a key and the side completing it
         * share one future whichever comes first. A future that is never completed means that key
         * is never reached.
         */
        private CompletableFuture<Boolean> get_( GUID key )
        {
            CompletableFuture<Boolean> val = futures.get( key );
            if( val == null )
            {
                val = new CompletableFuture<>();
                futures.put( key, val );
            }
            return val;
        }

        /**
         * A condition is used in the given condition data
         *
         * @param data the condition value
         * @param whereItIsUsed a user understandable string of what is making use out of this condition data.
         * @param usedInParallelTicketsCondition in case it is used
         * @param activity in case it is used
         * @return future which value is unknown at time.
         */
        public CompletableFuture<Boolean> wasUsedIn( ProcessProgressingConditionValue data, String whereItIsUsed,
                ParallelTicket usedInParallelTicketsCondition, Activity activity )
        {
            // A key used in several places keeps only the last message and owner. Uses in parallel
            // tickets and in transitions are stored apart.
            if( usedInParallelTicketsCondition != null )
            {
                requestedKeys_parallel.put( data.getItemId(), whereItIsUsed );
                requestedKeys_parallel_Tickets.put( data.getItemId(), usedInParallelTicketsCondition );
            }
            else
            {
                requestedKeys_auto.put( data.getItemId(), whereItIsUsed );
                requestedKeys_auto_Activity.put( data.getItemId(), activity );
            }
            return get_( data.getItemId() );
        }

        /**
         * A condition is used in the given condition data
         *
         * @param data the condition value for a ticket
         * @param whereItIsUsed a user understandable string of what is making use out of this condition data.
         * @param usedInParallelTicketsCondition in case it is used
         * @param activity in case it is used
         * @return future which value is unknown at time.
         */
        public CompletableFuture<Boolean> wasUsedIn( TicketFieldHasValue_Value data, String whereItIsUsed,
                ParallelTicket usedInParallelTicketsCondition, Activity activity )
        {
            if( usedInParallelTicketsCondition != null )
            {
                requestedKeys_parallel.put( data.getReferencedTicket(), whereItIsUsed );
                requestedKeys_parallel_Tickets.put( data.getReferencedTicket(), usedInParallelTicketsCondition );
            }
            else
            {
                requestedKeys_auto.put( data.getReferencedTicket(), whereItIsUsed );
                requestedKeys_auto_Activity.put( data.getReferencedTicket(), activity );
            }
            return get_( data.getReferencedTicket() );
        }

        /**
         * If a condition is used in an automatic activity, the string is returned. Otherwise no such
         * condition is known.
         *
         * @param key to check
         * @return null or string
         */
        public String wasUsedInAutoTransition( GUID key )
        {
            return requestedKeys_auto.get( key );
        }

        /**
         * If a condition is used in an parallel ticket, the string is returned. Otherwise no such
         * condition is known.
         *
         * @param key to check
         * @return null or string
         */
        public String wasUsedInParallelTicket( GUID key )
        {
            return requestedKeys_parallel.get( key );
        }

        /**
         * @param key to check
         * @return the ParallelTicket that is using the given key.
         */
        public ParallelTicket getParallelTicketWhereUsed( GUID key )
        {
            return requestedKeys_parallel_Tickets.get( key );
        }

        /**
         * @param key to check
         * @return the Activity that is using the given key.
         */
        public Activity getActivityWhereUsed( GUID key )
        {
            return requestedKeys_auto_Activity.get( key );
        }
    }

    /**
     * Results of one walk. Futures still incomplete when the walk ends mark unreachable
     * conditions, and completableActivityStatus holds one entry per reached state.
     */
    static class FutureMaps
    {
        private FutureMap visitedActivites;

        private FutureMap finishedActivites;

        private FutureMap finishedTickets;

        private FutureMap ticketHasValue;

        private Map<ActivityStatus, CompletableFuture<Boolean>> completableActivityStatus;

        private List<String> unFulfillableALL_TICKETS_FINISHED = new ArrayList<>();
    }


    /**
     * Key for one walked state, made of activity, status and dispatch flag. equals and hashCode
     * cover all three, so one activity in different statuses is walked separately, while identical
     * states are walked once.
     */
    private static class ActivityStatus
    {

        private Activity activity;

        /**
         * Either taken from the resulting status or
         * the start status of a ParallelTicket or -9123 for any open status.
         */
        int status;

        /**
         * 1 == no dispatching yet
         * 2 == surely dispatched
         * 3 == dispatching on unknown status (can be both)
         */
        int isDispatched;

        /**
         * Create a new ActivityStatus.
         *
         * @param activity
         * @param status
         * @param isDispatched
         */
        public ActivityStatus( Activity activity, int status, int isDispatched )
        {
            super();
            this.activity = activity;
            this.status = status;
            this.isDispatched = isDispatched;
        }

        /**
         * Create a new ActivityStatus based on a parallel ticket.
         *
         * @param pt
         */
        public ActivityStatus( ParallelTicket pt )
        {
            // A start resource that is set, or not yet concrete, counts as assigned and gives
            // status 100, surely dispatched. Otherwise the ticket starts at status 0, not
            // dispatched.
            this.activity = pt.getStart();
            ProcessValueReference<GUID, Object> resource = pt.getStart().getIncomingTicketData().get(
                    Tickets.FIELD_RESOURCE_GUID );
            if( resource != null && ( resource.hasConcreteValue() == false || resource.getValue() != null ) )
            {
                // ParallelTicket status and assigned to somebody.
                this.status = Status.AUTORISIERT;
                this.isDispatched = 2;
            }
            else
            {
                // ParallelTicket status and open.
                this.status = Status.ANFRAGE;
                this.isDispatched = 1;
            }
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ( ( activity == null ) ? 0 : activity.hashCode() );
            result = prime * result + isDispatched;
            result = prime * result + status;
            return result;
        }

        @Override
        public boolean equals( Object obj )
        {
            if( this == obj )
                return true;
            if( obj == null )
                return false;
            if( getClass() != obj.getClass() )
                return false;
            ActivityStatus other = (ActivityStatus)obj;
            if( activity == null )
            {
                if( other.activity != null )
                    return false;
            }
            else if( !activity.equals( other.activity ) )
                return false;
            if( isDispatched != other.isDispatched )
                return false;
            if( status != other.status )
                return false;
            return true;
        }
    }

    /**
     * Object of when unreachable conditions should be accepted and when not.
     */
    private static class UnreachableCheck
    {

        ConditionType<ProcessProgressingConditionValue> type;

        ProcessProgressingConditionValue conditionValue;

        /**
         * Check if the given condition uses the same information,
         * and thus is the same using the given one.
         *
         * @param pc the condition to compare
         * @return true if type and value are equal
         */
        public boolean equalsCondition( ProcessCondition<ProcessProgressingConditionValue> pc )
        {
            // Compares the condition's type identifier and value with the condition being tested.
            return pc.getType().equals( type.getTypeIdentifier() ) && pc.getValue().equals( conditionValue );
        }

    }

    /**
     * Walks the process once and returns the resulting futures. Without processTickets, the main
     * ticket starts at the start activity in "any open status" with the given dispatch flag. With
     * processTickets, every ticket resumes from its current activity, status and dispatch state.
     */
    private FutureMaps _findUnreachableConditionsAndDeadPaths( int dispatched, @Nullable ProcessTickets processTickets,
            UnreachableCheck unreachableConditionCheck )
    {
        // start with the main activity.
        Map<GUID, ActivityStatus> parallelActivities = new HashMap<>();

        ActivityStatus mainActivity;
        if( processTickets == null )
        {
            mainActivity = new ActivityStatus( process.getStart(), -9123, dispatched );
        }
        else
        {
            mainActivity = new ActivityStatus( process.getActivity( processTickets.getMainTicket().getAttribute(
                    TicketProcessManager.ATTRIBUTE_ACTIVITY ) ), //
                    processTickets.getMainTicket().getStatusID(),
                    processTickets.getMainTicket().isDispatched() ? 2 : 1 );
            processTickets.getSubTickets().entrySet().stream().forEach( e -> {
                ActivityStatus subStart = new ActivityStatus( process.getActivity( e.getValue().getAttribute(
                        TicketProcessManager.ATTRIBUTE_ACTIVITY ) ), //
                        e.getValue().getStatusID(),
                        e.getValue().isDispatched() ? 2 : 1 );
                parallelActivities.put( e.getKey(), subStart );
            } );
        }

        // Objects that tell for each id if it is finished/becomes finished if the given condition id is unreachable,
        // and which other ids are used in that.
        // So in the end: When we reach the result of the overall process, we check if we did reach that
        // feature or not.
        FutureMap finishFuturePerTicket = new FutureMap();
        FutureMap finishedFuturePerActivity = new FutureMap();
        FutureMap visitedFuturePerActivity = new FutureMap();
        FutureMaps futureMaps = new FutureMaps();
        futureMaps.finishedActivites = finishedFuturePerActivity;
        futureMaps.finishedTickets = finishFuturePerTicket;
        futureMaps.visitedActivites = visitedFuturePerActivity;
        futureMaps.ticketHasValue = new FutureMap();

        futureMaps.completableActivityStatus = new HashMap<>();
        // Parallel tickets are set up before the main ticket is walked. Their start conditions
        // become waiting callbacks that run synchronously as soon as the main walk completes the
        // futures they wait on.
        process.getParallelTickets().forEach( pt -> {

            // in case it is deactivated, the condition of the ParallelTicket may be
            // used somewhere but then can't be resolved.
            if( pt.isDeactivated() )
                return;

            // A ticket that already exists resumes from where it is, whatever its start condition
            // says.
            ActivityStatus startActivityId = parallelActivities.get( pt.getId() );
            if( startActivityId != null )
            {
                // a resumed process.
                resolveActivities( startActivityId, finishFuturePerTicket.accessCondition( pt.getId() ), futureMaps,
                        unreachableConditionCheck );
                return;
            }

            ActivityStatus start = new ActivityStatus( pt );

            if( pt.getStartCondition().isEmpty() )
            {
                // always a start.
                resolveActivities( start, finishFuturePerTicket.accessCondition( pt.getId() ), futureMaps,
                        unreachableConditionCheck );
            }
            else
            {

                String message = TicketProcessManager.MSG.getMsg( "validation.condition.usedInParalelTicket", //
                        pt.getName() );

                CompletableFuture<Void> whenConditionsDone = createFutureResolvingWhenAllConditionsAreCompleted(
                        pt.getStartCondition(), futureMaps,
                        message, pt, null, unreachableConditionCheck );
                // Runs only after every start condition has completed; otherwise the ticket's
                // activities are never walked. The ticket's ticketHasValue key also completes only
                // once the ticket has started.
                whenConditionsDone.whenComplete( ( r, e ) -> {
                    // start resolving the activites when all conditions are done
                    resolveActivities( start, finishFuturePerTicket.accessCondition( pt.getId() ), futureMaps,
                            unreachableConditionCheck );
                    futureMaps.ticketHasValue.accessCondition( pt.getId() ).complete( true );
                } );
            }

        } );

        // start from the main activity.
        resolveActivities( mainActivity, null, futureMaps, unreachableConditionCheck );

        return futureMaps;
    }

    /**
     * Derives the state reached by performing an action. The listed action ids, and the resulting
     * statuses 150 and 260, make the ticket surely dispatched; otherwise the dispatch flag carries
     * over. An action status of -100 keeps the current status, so status 0 stays 0.
     */
    private ActivityStatus statusAfterAction( ActivityStatus currentStatus, ActionVO actionVO, Activity targetActivity )
    {
        int isDispatched = currentStatus.isDispatched;

        switch( actionVO.getId() )
        {
            case Actions.AKTION_WIEDERVORLEGEN:
            case Actions.AKTION_BEARBEITEN:
            case Actions.AKTION_AUTORISIEREN:
            case Actions.AKTION_MANUELL_ESKALIEREN:
            case Actions.AKTION_UEBERNEHMEN:
            case Actions.AKTION_TERMIN_VEREINBAREN:
                isDispatched = 2;
                break;

            default:
                break;
        }

        if( actionVO.getStatusID() == Status.WIEDERVORLAGE
                || actionVO.getStatusID() == Status.TERMINVEREINBART )
        {
            isDispatched = 2;
        }

        return new ActivityStatus( targetActivity, //
                actionVO.getStatusID() == Status.UNVERAENDERT ? currentStatus.status : actionVO.getStatusID(), isDispatched );
    }

    /**
     * Tells whether the action may be performed on the given state by running the real action
     * checker against a ticket built here. An unknown action id is never possible.
     */
    private boolean isActionPossibleOnStatus( int targetAction, ActivityStatus a )
    {
        ActionVO action = ActionManager.getInstance().get( targetAction );
        if( action == null )
            return false;

        int testWithStatus = a.status;
        // The "any open status" state is mapped to a concrete status to test: 0 when not
        // dispatched and 250 when dispatched. With unknown dispatching every action counts as
        // possible. Action -2 is never possible here, and action 5 only when the ticket is not
        // surely dispatched.
        if( a.status == -9123 )
        {
            if( targetAction == Actions.AKTION_REAKTIVIEREN )
                return false;
            if( targetAction == Actions.AKTION_AUTORISIEREN )
            {
                return a.isDispatched != 2;
            }

            if( a.isDispatched == 1 )
                testWithStatus = Status.ANFRAGE;
            else if( a.isDispatched == 2 )
            {
                testWithStatus = Status.UEBERNOMMEN;
            }
            else
                // that status could be both so it is possible!
                return true;
        }

        // we don't know if it is dispatched or not, but maybe the user
        // can do anything on that state but dispatching.
        if( a.isDispatched == 3 && targetAction == Actions.AKTION_AUTORISIEREN )
        {
            if( Status.isOpenStatus( testWithStatus ) )
                return true;
        }
        // always possible on an open status.
        if( targetAction == TicketProcessManager.ACTION_PROCESS_MOVE_TO_NEXT_ACTIVITY )
        {
            if( Status.isOpenStatus( testWithStatus ) )
                return true;
        }

        // The built ticket always has a bundle and an initial step. A dispatching step and a
        // supporter context are added only when the state is not "no dispatching yet", so rules
        // that depend on dispatching see the matching side.
        MutableTicketAttributes attributes = new MutableTicketAttributes();
        attributes.put( Tickets.ATTRIBUTE_BUNDLE_ID, 2333444 );
        attributes.put( Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID, 1234567 );
        attributes.put( Tickets.ATTRIBUTE_STATUS_ID, testWithStatus );

        TicketPermissionContext permissionInfo;

        if( a.isDispatched != 1 )
        {
            attributes.put( Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID, 4555668 );
            permissionInfo = TicketPermissionContext.artificialSupporterForDispatchedTicket();
        }
        else
        {
            permissionInfo = TicketPermissionContext.artificialDispatcherForInquiry();
        }
        MutableTicketData fields = new MutableTicketData();
        fields.put( Tickets.FIELD_ITIL_ID, Tickets.FIELD_ITIL_ID.getDefaultValue() );
        TicketVOSingle newTicketData = TicketVOSingle.create( 2333444, attributes, fields );

        // perform virtually allowed on every possible scope and user
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            // Runs under a privileged scope; a null error means the action is allowed.
            ActionCheckError checkAction = TicketManager.getTicketActionChecker().checkAction( action, newTicketData,
                    permissionInfo );
            if( checkAction == null )
                return true;
        }
        return false;
    }

    /**
     * Checks for dead paths and throws {@link ProcessValidationException}.
     *
     * Visits every activity and lets the tickets request other conditions first before the ticket is concluded.
     *
     * This means: If some condition wants to evaluate for a ticket that must progress before it can finish,
     * we only pass this for the given ticket. Any other tickets who were requested before the given
     * ticket are by default ignored until they are finished.
     * More complicated are responses or values that must resolve before others before later values
     * maybe resolve. Those cases are not supported and forbidden.
     *
     * However, processes with a conditional startup or with swimlanes limit their drop and close possibility
     * or they must dispatch to drop, and these cases add up a bit more complexity.
     *
     * Additionally, the process could just come at a point where it was started with a dispatcher but no
     * supporter set yet.
     *
     * @param dispatched
     * @param processTickets the current tickets of the process, can be null
     */
    void checkForDeadPathsAndThrow( int dispatched, @Nullable ProcessTickets processTickets )
    {
        // The walk always starts from the process start, not from processTickets. Those tickets
        // are only used by the state check further down.
        FutureMaps futureMaps = _findUnreachableConditionsAndDeadPaths( dispatched, null, null );
        // all unresolved should never be able to finish successful or where all open tickets are
        // finished (simple, because tickets never can go back to an activity).

        // throw in case any condition that can never be fulfilled is required.
        for( FutureMap map : new FutureMap[] { futureMaps.finishedTickets, futureMaps.finishedActivites,
                futureMaps.visitedActivites, futureMaps.ticketHasValue } )
        {
            for( GUID id : new ArrayList<>( map.futures.keySet() ) )
            {
                // A future that was never completed is a condition that can never be met. Uses in
                // transitions are reported before uses in parallel tickets. A use in a parallel
                // ticket is tolerated when that ticket is disconnected, since it then never
                // starts.
                if( map.query( id ).isDone() == false )
                {
                    String message = map.wasUsedInAutoTransition( id );
                    if( message != null )
                    {
                        throw new ProcessValidationException( message, process, map.getActivityWhereUsed( id ) );
                    }
                    // used in at least one ticket
                    message = map.wasUsedInParallelTicket( id );
                    if( message != null )
                    {
                        ParallelTicket pt = map.getParallelTicketWhereUsed( id );
                        if( isParallelTicketDisconnected( pt, futureMaps ) == false )
                        {
                            throw new ProcessValidationException( message, process, pt );
                        }
                    }
                }
            }
        }

        // Only the first recorded ALL_TICKETS_FINISHED failure is reported.
        Iterator<String> iterator = futureMaps.unFulfillableALL_TICKETS_FINISHED.iterator();
        if( iterator.hasNext() )
        {
            String msg = iterator.next();
            // can only finish the process with all tickets are finished. But one ticket is endless.
            throw new ProcessValidationException( msg, process );
        }

        // If no reached state has a way to an end, the process has no end at all.
        if( futureMaps.completableActivityStatus.values().stream().allMatch( f -> f.isDone() == false ) )
        {
            throw new ProcessValidationException( TicketProcessManager.MSG.getMsg( "validation.activity.noEndExists" ),
                    TicketProcessErrorCodes.DEAD_PATH, process, null );
        }
        else
        {
            // there are some reachable ends. Is there a way to reach them? As conditions could now
            // count that only one of the two possible ends is reachable and not the other end.
            for( Map.Entry<ActivityStatus, CompletableFuture<Boolean>> entry : futureMaps.completableActivityStatus
                    .entrySet() )
            {
                if( entry.getValue().isDone() == false )
                {
                    // The status lookup runs before the -9123 check, but its display value is only
                    // used for real statuses.
                    StatusVO statusVO = StatusManager.getInstance().get( entry.getKey().status );
                    String displayValue = entry.getKey().status == -9123 ? "<any open status>"
                            : statusVO.getDisplayValue();
                    // the status.
                    throw new ProcessValidationException( TicketProcessManager.MSG.getMsg(
                            "validation.activity.noWaytoEndTicketOrProcess", //
                            entry.getKey().activity.getName(), displayValue ), TicketProcessErrorCodes.DEAD_PATH,
                            process, entry.getKey().activity );
                }
            }
        }

        // Only when dispatching is unknown must every activity be reached in some state. When a
        // branch's conditional parallel ticket is disconnected, the rest of that branch's
        // activities are skipped.
        if( dispatched == 3 )
        {
            // check for each activity that it is never reachable
            for( TicketBranch ticket : allPaths )
            {
                for( Activity act : ticket.getActivities() )
                {
                    if( futureMaps.completableActivityStatus.keySet().stream().anyMatch( as -> as.activity == act ) == false )
                    {
                        if( ticket.getPt() != null && ticket.getPt().getStartCondition().isEmpty() == false )
                        {
                            boolean allAreDisconnected = isParallelTicketDisconnected( ticket.getPt(), futureMaps );
                            if( allAreDisconnected == true )
                                break;
                        }

                        throw new ProcessValidationException(
                                TicketProcessManager.MSG.getMsg( "validation.activity.notreachable.byallowedActions", //
                                        act.getName() ),
                                process, act );

                    }
                }
            }
        }

        if( processTickets != null )
        {
            // An existing ticket's current activity, status and dispatch state must still be a
            // reachable state. The exception is a status that can always appear on an activity
            // that is reached in some state. The "any open status, unknown dispatching" state also
            // matches.
            for( TicketVO ticket : processTickets.allTickets() )
            {
                int status = ticket.getStatusID();
                Activity activity = process.getActivity( ticket.getAttribute( TicketProcessManager.ATTRIBUTE_ACTIVITY ) );

                if( isStatusWhichCanAlwaysAppear( status ) == false
                        || futureMaps.completableActivityStatus.keySet().stream().anyMatch( as -> {

                            return as.activity.equals( activity );
                        } ) == false )
                {

                    CompletableFuture<Boolean> completableFuture = futureMaps.completableActivityStatus
                            .get( new ActivityStatus( activity, status, ticket.isDispatched() ? 2 : 1 ) );
                    if( completableFuture == null )
                    {
                        // check for "any status" + dispatched
                        completableFuture = futureMaps.completableActivityStatus
                                .get( new ActivityStatus( activity, -9123, 3 ) );

                        if( completableFuture == null )
                        {
                            String statusName = StatusManager.getInstance().get( status ).getDisplayValue();
                            String ticketName;
                            if( ticket == processTickets.getMainTicket() )
                                ticketName = TicketProcessManager.MSG.getMsg( "validation.mainTicket" );
                            else
                            {
                                // Finds the sub ticket's key by identity. The ticket comes from
                                // processTickets itself, so get() always finds it.
                                GUID parallelId = processTickets.getSubTickets().entrySet().stream() //
                                        .filter( e -> e.getValue() == ticket ).findFirst().get().getKey();
                                ticketName = TicketProcessManager.MSG.getMsg( "validation.parallelTicket", //
                                        processTickets.getProcess().getParallelTicket( parallelId ).getName() );
                            }
                            throw new ProcessValidationException( TicketProcessManager.MSG.getMsg( //
                                    "validation.activity.statuscombinationNoLongerExists", //
                                    activity.getName(), statusName, ticketName, ticket.getID() ), //
                                    process, activity );
                        }
                    }
                }
            }
        }

        // finally check for activities that can not be reached.
        UnreachableActivitiesCheck unreachableActivitiesCheck = new UnreachableActivitiesCheck( analyser, this );
        unreachableActivitiesCheck._checkForUnreachableActivities( futureMaps );
    }

    /**
     * Walks every ticket state reachable from the given one. Returns true when that state is
     * neither closed/deleted nor in a FinishProcess activity, which means the ticket is still
     * running there. Each state's future completes once some path from it reaches an end, and a
     * future that stays open marks a dead path.
     */
    private boolean resolveActivities( ActivityStatus activityStatus, CompletableFuture<Boolean> owningTicket,
            FutureMaps futureMaps, UnreachableCheck unreachableCheck )
    {
        boolean result = Status.isClosedOrDeletedStatus( activityStatus.status ) == false
                && activityStatus.activity.getType() != Activity.Type.FinishProcess;
        // A state already in the map has been walked or is being walked, so returning here stops
        // cycles between activities. This only works because the entry is put before any recursion
        // below.
        if( futureMaps.completableActivityStatus.containsKey( activityStatus ) )
            return result;
        CompletableFuture<Boolean> hasWayToFinishTicketOrProcess = new CompletableFuture<>();
        futureMaps.completableActivityStatus.put( activityStatus, hasWayToFinishTicketOrProcess );

        // An end completes its own future and that of the owning ticket, which is what
        // TICKET_FINISHED conditions wait on. The main ticket passes null as its owner.
        if( Status.isClosedOrDeletedStatus( activityStatus.status )
                || activityStatus.activity.getType() == Activity.Type.FinishProcess )
        {
            hasWayToFinishTicketOrProcess.complete( true );
            if( owningTicket != null )
                owningTicket.complete( true );
            // When a single condition is being tested, the walk stops at a closed state. Otherwise
            // closed states are walked on, so that actions leaving them, such as reactivation, are
            // still explored.
            if( unreachableCheck != null )
                return result;
        }

        if( activityStatus.activity.getType() == Activity.Type.FinishProcess )
            return result;

        // Registers the activity as a finish key without completing it. It completes only when a
        // follow-up leads into a state that is still running.
        futureMaps.finishedActivites.accessCondition( activityStatus.activity.getId() );
        // Being visited is all that ACTIVITY_VISITED needs, so this completes at once.
        futureMaps.visitedActivites.accessCondition( activityStatus.activity.getId() ).complete( true );

        Activity reactivationActivity = null;
        // Transitions are scanned before the possible actions so that the target of a -2
        // transition is already known when action -12 is handled below.
        for( ActivityTransition tra : activityStatus.activity.getFollowUpActivities() )
        {
            ActionVO action = ActionManager.getInstance().get( tra.getActionid() );
            if( action == null )
                continue;
            if( action.getId() == Actions.AKTION_REAKTIVIEREN )
                reactivationActivity = tra.getNextActivity();

            if( isActionPossibleOnStatus( action.getId(), activityStatus ) == false )
                continue;

            ActivityStatus statusAfterAction = statusAfterAction( activityStatus, action, tra.getNextActivity() );

            // Completion of the next state's future is chained back to this state, so an end found
            // later still reaches states walked earlier, even across cycles. The get never returns
            // null, because resolveActivities always registers the state it is given.
            Runnable resolveNextActivity = () -> {
                if( resolveActivities( statusAfterAction, owningTicket, futureMaps,
                        unreachableCheck ) )
                {
                    futureMaps.finishedActivites.accessCondition( activityStatus.activity.getId() ).complete( true );
                }

                futureMaps.completableActivityStatus.get( statusAfterAction )
                        .whenComplete( ( b, th ) -> hasWayToFinishTicketOrProcess.complete( b ) );
            };

            if( tra.getConditionsForAutoTransition().isEmpty() )
            {
                resolveNextActivity.run();
            }
            else
            {
                // unresolved conditions, list what we know and check for errors in lower nodes.
                List<ProcessCondition<?>> conditionsForAutoTransition = tra.getConditionsForAutoTransition();

                String message = TicketProcessManager.MSG.getMsg( "validation.condition.usedInTransition", //
                        activityStatus.activity.getName(), tra.getNextActivity().getName() );

                CompletableFuture<Void> whenConditionsDone = createFutureResolvingWhenAllConditionsAreCompleted(
                        conditionsForAutoTransition, futureMaps, message, null, activityStatus.activity,
                        unreachableCheck );
                // Runs only after every condition future has completed. A condition that never
                // completes keeps the target, and everything behind it, unwalked.
                whenConditionsDone.whenComplete( ( r, e ) -> {

                    resolveNextActivity.run();
                } );
            }

        }

        for( int action : activityStatus.activity.getPossibleActions() )
        {
            if( isActionPossibleOnStatus( action, activityStatus ) == false )
                continue;

            ActionVO actionVO = ActionManager.getInstance().get( action );
            // Actions -34 and -19 are never followed from the list of possible actions.
            if( action != TicketProcessManager.ACTION_FINISH_PROCESS && action != TicketProcessManager.ACTION_APPLY_PROCESS )
            {
                Activity targetActivity = activityStatus.activity;
                if( action == Actions.AKTION_KOMMENTAR && reactivationActivity != null )
                {
                    // this action can reactivate the ticket, so it continues at the reactivation activity.
                    targetActivity = reactivationActivity;
                }
                ActivityStatus statusAfterAction = statusAfterAction( activityStatus, actionVO, targetActivity );
                resolveActivities( statusAfterAction, owningTicket, futureMaps, unreachableCheck );

                futureMaps.completableActivityStatus.get( statusAfterAction )
                        .whenComplete( ( b, th ) -> hasWayToFinishTicketOrProcess.complete( b ) );
            }
        }

        return result;
    }

    /**
     * Conditions flagged to be ignored once no longer reachable count as fulfilled at once. The
     * only exception is the one condition being tested in an unreachable check.
     */
    private CompletableFuture<Boolean> conditionWasRequested( FutureMap map,
            ProcessCondition<ProcessProgressingConditionValue> pc, String message, ParallelTicket pt, Activity activity,
            UnreachableCheck unreachableCheck )
    {
        ProcessProgressingConditionValue value = pc.getValue();
        if( value.isIgnoreIfNoLongerReachable() && ( unreachableCheck == null || !unreachableCheck.equalsCondition( pc ) ) )
        {
            CompletableFuture<Boolean> result = new CompletableFuture<>();
            result.complete( true );
            return result;
        }

        return map.wasUsedIn( value, message, pt, activity );
    }

    /**
     * Tells whether a conditional parallel ticket can never start: every start condition must wait
     * on something unreached that itself only hangs on disconnected tickets. A null ticket or one
     * without a start condition is never disconnected.
     */
    boolean isParallelTicketDisconnected( ParallelTicket pt, FutureMaps futureMaps )
    {
        return isParallelTicketDisconnected( pt, futureMaps, new HashSet<>() );
    }

    private boolean isParallelTicketDisconnected( ParallelTicket pt, FutureMaps futureMaps,
            Set<ParallelTicket> accessedTickets )
    {
        // Records the tickets seen on this chain. Meeting one again counts as connected, which
        // ends mutual waits.
        accessedTickets.add( pt );

        if( pt != null && pt.getStartCondition().isEmpty() == false )
        {
            for( ProcessCondition<?> pc : pt.getStartCondition() )
            {
                FutureMap map = null;
                if( pc.getType().equals( ConditionType.TICKET_FINISHED.getTypeIdentifier() ) )
                    map = futureMaps.finishedTickets;
                if( pc.getType().equals( ConditionType.ACTIVITY_FINISHED.getTypeIdentifier() ) )
                    map = futureMaps.finishedActivites;
                if( pc.getType().equals( ConditionType.ACTIVITY_VISITED.getTypeIdentifier() ) )
                    map = futureMaps.visitedActivites;

                // Any other condition type counts as connected.
                if( map != null )
                {
                    // All three types are read through TICKET_FINISHED's conversion to get the
                    // item id.
                    ProcessProgressingConditionValue value = ConditionType.TICKET_FINISHED
                            .convert( pc.getConditionData() );
                    if( map.query( value.getItemId() ).isDone() == false )
                    {
                        ParallelTicket targetPT;
                        // cases:
                        // 1. Check on a parallel ticket. It must end.
                        // 2. Check on an activity. Its parallel ticket is checked.
                        if( pc.getType().equals( ConditionType.TICKET_FINISHED.getTypeIdentifier() ) )
                        {
                            targetPT = process.getParallelTicket( value.getItemId() );
                        }
                        else
                        {
                            if( map.wasAccessed( value.getItemId() ) )
                            {
                                // the activity was reached in another branch, so this condition was relevant when
                                // it was requested.
                                return false;
                            }

                            TicketBranch parent = analyser.findParentOfActivity( value.getItemId() );
                            // An activity with no known branch is skipped rather than treated as
                            // connected.
                            if( parent == null )
                                continue;
                            if( parent == mainPath )
                                return false;
                            targetPT = parent.getPt();
                        }

                        if( accessedTickets.contains( targetPT ) )
                            return false;
                        if( isParallelTicketDisconnected( targetPT, futureMaps, accessedTickets ) == false )
                        {
                            // there is another ticket that we wait for.
                            return false;
                        }
                    }
                    else
                        return false;
                }
                else
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Turns each condition into a future that completes when the condition is met. allOf over an
     * empty list completes at once.
     */
    @SuppressWarnings( "unchecked" )
    private CompletableFuture<Void> createFutureResolvingWhenAllConditionsAreCompleted(
            List<ProcessCondition<?>> conditions,
            FutureMaps futuremaps, String whereItIsUsed, ParallelTicket pt, Activity activity,
            UnreachableCheck unreachableCheck )
    {
        List<CompletableFuture<Boolean>> conditionFutures = conditions.stream().map( pc -> {

            String message = TicketProcessManager.MSG.getMsg( "validation.condition.notPossible", //
                    pc.getDisplayString( process ), whereItIsUsed );

            if( pc.getType().equals( ConditionType.TICKET_FINISHED.getTypeIdentifier() ) )
            {
                return conditionWasRequested( futuremaps.finishedTickets,
                        (ProcessCondition<ProcessProgressingConditionValue>)pc, message, pt, activity, unreachableCheck );
            }
            if( pc.getType().equals( ConditionType.ACTIVITY_FINISHED.getTypeIdentifier() ) )
            {
                return conditionWasRequested( futuremaps.finishedActivites,
                        (ProcessCondition<ProcessProgressingConditionValue>)pc, message, pt, activity,
                        unreachableCheck );
            }
            if( pc.getType().equals( ConditionType.ACTIVITY_VISITED.getTypeIdentifier() ) )
            {
                return conditionWasRequested( futuremaps.visitedActivites,
                        (ProcessCondition<ProcessProgressingConditionValue>)pc, message, pt, activity,
                        unreachableCheck );
            }

            if( pc.getType().equals( ConditionType.ALL_TICKETS_FINISHED.getTypeIdentifier() ) )
            {
                return evaluateAllTicketsFinishedCondition(
                        futuremaps, message );
            }
            if( pc.getType().equals( ConditionType.TICKET_HAS_VALUE.getTypeIdentifier() ) )
            {
                if( ( (TicketFieldHasValue_Value)pc.getValue() ).getReferencedTicket() != null )
                {
                    return futuremaps.ticketHasValue.wasUsedIn( (TicketFieldHasValue_Value)pc.getValue(),
                            message, pt, activity );
                }
            }

            // Unknown condition types, and TICKET_HAS_VALUE without a referenced ticket, never
            // block.
            CompletableFuture<Boolean> completableFuture = new CompletableFuture<>();
            completableFuture.complete( true );
            return completableFuture;

        } ).collect( Collectors.toList() );

        // resolves when all conditions are done
        CompletableFuture<Void> whenConditionsDone = CompletableFuture
                .allOf( conditionFutures.toArray( new CompletableFuture[conditionFutures.size()] ) );
        return whenConditionsDone;
    }

    /**
     * Evaluated once, at the moment the condition is met during the walk. It fails for good if a
     * parallel ticket has started but not finished by then. Tickets not started yet and
     * deactivated tickets are ignored. On failure the future is never completed and the message is
     * recorded.
     */
    private CompletableFuture<Boolean> evaluateAllTicketsFinishedCondition( FutureMaps futuremaps, String message )
    {

        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // check if all tickets that we found are finished.
        for( ParallelTicket pt : process.getParallelTickets() )
        {
            if( pt.isDeactivated() )
                continue;
            GUID id = pt.getId();
            if( futuremaps.finishedTickets.query( id ).isDone() == false
                    && futuremaps.finishedTickets.wasAccessed( id ) )
            {
                futuremaps.unFulfillableALL_TICKETS_FINISHED.add( message );
                return result;
            }
        }
        result.complete( true );
        return result;
    }

    /**
     * Checks if the given condition is still possible on the given {@link ProcessTickets}.
     *
     * @param process the underlying process.
     * @param tickets current status of the process
     * @param type type of the condition
     * @param conditionValue values of the condition
     * @return true if the condition is now ignorable, false otherwise.
     */
    public static boolean checkConditionIsNowUnreachable( TicketProcess process, ProcessTickets tickets,
            ConditionType<ProcessProgressingConditionValue> type,
            ProcessProgressingConditionValue conditionValue )
    {
        // Walks from the current tickets with only the given condition treated as strict, then
        // reports whether its key stayed incomplete. Only ACTIVITY_FINISHED, ACTIVITY_VISITED and
        // TICKET_FINISHED are supported; other types throw UnsupportedOperationException.
        UnreachableCheck unreachableCheck = new UnreachableCheck();
        unreachableCheck.conditionValue = conditionValue;
        unreachableCheck.type = type;

        FutureMaps futureMaps = new DeadPathCheck( process )//
                ._findUnreachableConditionsAndDeadPaths(
                        tickets.getMainTicket().isDispatched() ? 2 : 1,
                        tickets, unreachableCheck );

        FutureMap myMap;
        if( type == ConditionType.ACTIVITY_FINISHED )
        {
            myMap = futureMaps.finishedActivites;
        }
        else if( type == ConditionType.ACTIVITY_VISITED )
        {
            myMap = futureMaps.visitedActivites;
        }
        else if( type == ConditionType.TICKET_FINISHED )
        {
            myMap = futureMaps.finishedTickets;
        }
        else
            throw new UnsupportedOperationException();

        CompletableFuture<Boolean> completableFuture = myMap.query( conditionValue.getItemId() );
        return completableFuture.isDone() == false;
    }

    /**
     * Statuses 100, 102 and 109 always count, and so does the configured read follow-up status
     * when one is set.
     */
    private boolean isStatusWhichCanAlwaysAppear( int status )
    {
        switch( status )
        {
            case Status.AUTORISIERT:
            case Status.UEBERFAELLIG:
            case Status.EMAIL_NICHT_ZUSTELLBAR:
                return true;
            default :
                Integer readFollowUpStatus = HDConfigKeys.SET_READ_FOLLOW_UP_STATUS.getCurrent();
                if( readFollowUpStatus != null && readFollowUpStatus == status )
                    return true;
                return false;
        }
    }
}
