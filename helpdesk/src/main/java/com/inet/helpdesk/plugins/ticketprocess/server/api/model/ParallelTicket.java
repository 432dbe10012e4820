package com.inet.helpdesk.plugins.ticketprocess.server.api.model;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ConditionType;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessCondition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessProgressingConditionValue;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Data class containing all values for parallel process tickets.
 */
@JsonData
@Immutable
public class ParallelTicket
{

    /**
     * Identity of this ticket. Copies made by ProcessCopySupport get a freshly generated value.
     */
    private GUID id;

    private String name;

    private List<Activity> activities;

    /**
     * Not serialized and not set by any constructor. Only restoreReferences assigns it, so it
     * stays null until that has run. equals and hashCode leave it out.
     */
    private transient Activity start;

    private GUID startActivityId;

    private List<ProcessCondition<?>> startCondition;

    private boolean deactivated;

    private Long relativeLatestStart;


    /**
     * Null means no action was configured. getActionOnMainTicketEnd turns null into 2, while
     * getConfiguredActionOnMainTicketEnd returns it unchanged.
     */
    private Integer actionOnMainTicketEnd;

    /**
     * Instances created through this constructor skip all checks of the public constructor, so any
     * field may be null here.
     */
    @SuppressWarnings("unused")
    private ParallelTicket()
    {
        // needed for JSON serialization
    }

    /**
     * Creates a new ParallelTicket object
     *
     * @param id the id of this ticket
     * @param name the human-readable and configurable name of this parallel ticket
     * @param activities a list containing all {@link Activity}s contained in this parallel ticket
     *            process. Must always specify an activity with the id of {@link #startActivityId}
     * @param startActivityId the activity id when the process should start
     * @param startCondition the condition(s) specifying when and whether the sub-process should be
     *            started
     * @param deactivated whether the process creation is deactivated.
     * @param latestStartRelative the relative latest start of the parallel ticket; may be {@code null}
     * @param actionOnMainTicketEnd what action to perform if the main ticket has finished and the parallel ticket is not yet closed; may be {@code null}
     * @throws IllegalArgumentException if the name is empty or the start activity id is {@code null}
     * @throws NullPointerException if id, activities or startCondition is {@code null}
     */
    public ParallelTicket( GUID id, String name, List<Activity> activities, GUID startActivityId,
                           List<ProcessCondition<?>> startCondition, boolean deactivated, @Nullable Long latestStartRelative,
                           @Nullable Integer actionOnMainTicketEnd )
    {
        // The checks run in this order, so which exception is thrown depends on it. A null id
        // gives NullPointerException even when the name is also empty.
        Objects.requireNonNull( id );
        if( StringFunctions.isEmpty( name ) )
        {
            throw new IllegalArgumentException( TicketProcessManager.MSG.getMsg( "validation.parallel.nameIsEmpty" ) );
        }
        if( startActivityId == null )
        {
            throw new IllegalArgumentException( TicketProcessManager.MSG.getMsg( "validation.parallel.noStartActivity",
                                                                                 name ) );
        }
        Objects.requireNonNull( activities );
        Objects.requireNonNull( startCondition );
        this.name = name;
        this.id = id;
        // Both lists are copied so that later changes to the caller's lists do not reach this
        // object. The copy is shallow, so the Activity and ProcessCondition elements are shared.
        this.activities = new ArrayList<>( activities );
        this.startActivityId = startActivityId;
        this.startCondition = new ArrayList<>( startCondition );
        this.deactivated = deactivated;
        this.relativeLatestStart = latestStartRelative;
        this.actionOnMainTicketEnd = actionOnMainTicketEnd;
    }

    /**
     * {@code ParallelTicket}'s {@link GUID}
     *
     * @return the {@code GUID}
     */
    public GUID getId()
    {
        return id;
    }

    /**
     * Returns a list with all activity objects
     *
     * @return an unmodifiable list with all activities; never {@code null}
     */
    public List<Activity> getActivities()
    {
        // This is a read-only view, not a copy. Nothing in this class changes the list after
        // construction.
        return Collections.unmodifiableList( activities );
    }

    /**
     * Returns the start {@link Activity}
     *
     * @return the activity; {@code null} until the references are restored
     */
    public Activity getStart()
    {
        return start;
    }

    /**
     * Returns the {@link GUID} of the start activity
     *
     * @return the {@code GUID}, never {@code null}
     */
    public GUID getStartActivityId()
    {
        return startActivityId;
    }

    /**
     * Returns the list of {@link ProcessCondition}s specifying when this parallel process ticket should be started.
     *
     * @return an unmodifiable list with all {@link ProcessCondition}s; never {@code null}
     */
    public List<ProcessCondition<?>> getStartCondition()
    {
        return Collections.unmodifiableList( startCondition );
    }

    /**
     * Returns the parallel ticket's name.
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * whether the process creation is deactivated.
     *
     * @return {@code true} if deactivated automatic process creation
     */
    public boolean isDeactivated()
    {
        return deactivated;
    }

    /**
     * Returns the time limit after which the parallel ticket must be created.
     *
     * @return the time limit, may be null
     */
    public Long getRelativeLatestStart()
    {
        return relativeLatestStart;
    }

    /**
     * Returns the action on the main ticket end; 2 if no action was configured.
     * @return the action, never null
     */
    public int getActionOnMainTicketEnd()
    {
        // An unconfigured action and an explicitly configured 2 give the same result here. They
        // also count as equal in equals and hashCode.
        return actionOnMainTicketEnd == null ? 2 : actionOnMainTicketEnd.intValue();
    }

    /**
     * Returns the configured action on the main ticket end. May return null, when no action
     * was configured for this parallel ticket.
     *
     * @return the configured action or null
     */
    public @Nullable Integer getConfiguredActionOnMainTicketEnd()
    {
        return actionOnMainTicketEnd;
    }

    /**
     * Resolves the start activity and checks that all items referenced by the start conditions exist.
     *
     * @param process the process containing this parallel ticket
     * @throws IllegalStateException if the start activity or a referenced item is missing
     */
    /*package*/ void restoreReferences( TicketProcess process )
    {
        // The loop does not stop at the start activity, because every activity must have its
        // references restored. If several activities share the start id, the last one becomes the
        // start.
        for( Activity activity : activities )
        {
            if( activity.getId().equals( startActivityId ) )
            {
                start = activity;
            }
            activity.restoreReferences( activities, process );
        }

        // This is checked only after all activities have restored their own references.
        if( start == null )
        {
            throw new IllegalStateException( "activities must contain start activity" );
        }

        // An index loop is used so that error messages can report the condition's 1-based
        // position. For example, the third condition is reported as 3.
        for( int i = 0; i < startCondition.size(); i++ )
        {
            ProcessCondition pc = startCondition.get( i );
            if( pc.getType().equals( ConditionType.TICKET_FINISHED.getTypeIdentifier() ) )
            {
                ProcessProgressingConditionValue data = ConditionType.TICKET_FINISHED.convert( pc.getConditionData() );
                GUID itemId = data.getItemId();
                try
                {
                    // The return value is ignored. The call only serves to raise
                    // IllegalStateException for an unknown ticket id, which is then rethrown with
                    // a localized message that names this ticket.
                    process.getParallelTicket( itemId );
                }
                catch( IllegalStateException ee )
                {
                    String whereUsed = TicketProcessManager.MSG.getMsg( "validation.condition.usedInParalelTicket", name );
                    throw new IllegalStateException( TicketProcessManager.MSG.getMsg( "validation.condition.autoTransition.ticketNotFound",
                                                                                      whereUsed,
                                                                                      i + 1,
                                                                                      itemId ) );
                }
            }

            // Both condition types carry a ProcessProgressingConditionValue, so they are converted
            // and checked in the same way.
            if( pc.getType().equals( ConditionType.ACTIVITY_FINISHED.getTypeIdentifier() ) ||
                pc.getType().equals( ConditionType.ACTIVITY_VISITED.getTypeIdentifier() ) )
            {
                ProcessProgressingConditionValue data = ConditionType.ACTIVITY_FINISHED.convert( pc.getConditionData() );
                GUID itemId = data.getItemId();
                // The activity is looked up through the whole process, not only in this ticket's
                // own activity list.
                Activity activity = process.getActivity( itemId );
                if( activity == null )
                {
                    String whereUsed = TicketProcessManager.MSG.getMsg( "validation.condition.usedInParalelTicket", name );
                    throw new IllegalStateException( TicketProcessManager.MSG.getMsg( "validation.condition.autoTransition.activityNotFound",
                                                                                      whereUsed,
                                                                                      i + 1,
                                                                                      itemId ) );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( activities == null ) ? 0 : activities.hashCode() );
        result = prime * result + ( deactivated ? 1231 : 1237 );
        result = prime * result + ( ( id == null ) ? 0 : id.hashCode() );
        result = prime * result + ( ( name == null ) ? 0 : name.hashCode() );
        result = prime * result + ( ( relativeLatestStart == null ) ? 0 : relativeLatestStart.hashCode() );
        // The effective action is hashed, not the raw field, to stay consistent with equals, where
        // null and 2 are equal.
        result = prime * result + getActionOnMainTicketEnd();
        result = prime * result + ( ( startActivityId == null ) ? 0 : startActivityId.hashCode() );
        result = prime * result + ( ( startCondition == null ) ? 0 : startCondition.hashCode() );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "unchecked")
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
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        ParallelTicket other = (ParallelTicket) obj;
        if( activities == null )
        {
            if( other.activities != null )
            {
                return false;
            }
        }
        else if( !activities.equals( other.activities ) )
        {
            return false;
        }
        if( deactivated != other.deactivated )
        {
            return false;
        }
        if( id == null )
        {
            if( other.id != null )
            {
                return false;
            }
        }
        else if( !id.equals( other.id ) )
        {
            return false;
        }
        if( name == null )
        {
            if( other.name != null )
            {
                return false;
            }
        }
        else if( !name.equals( other.name ) )
        {
            return false;
        }
        if( relativeLatestStart == null )
        {
            if( other.relativeLatestStart != null )
            {
                return false;
            }
        }
        else if( !relativeLatestStart.equals( other.relativeLatestStart ) )
        {
            return false;
        }
        // Compares effective actions, so an unconfigured action equals a configured 2.
        if( getActionOnMainTicketEnd() != other.getActionOnMainTicketEnd() )
        {
            return false;
        }
        if( startActivityId == null )
        {
            if( other.startActivityId != null )
            {
                return false;
            }
        }
        else if( !startActivityId.equals( other.startActivityId ) )
        {
            return false;
        }
        if( startCondition == null )
        {
            if( other.startCondition != null )
            {
                return false;
            }
        }
        else if( !startCondition.equals( other.startCondition ) )
        {
            return false;
        }
        return true;
    }

}
