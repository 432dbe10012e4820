/*
 * Immutable model of a ticket process: a named set of activities with one start activity, plus
 * parallel tickets that carry their own activities. Every getter except the two flag getters first
 * runs a lazy, once-only pass. That pass finds the start activity and lets each activity and
 * parallel ticket resolve its references against this process. Validation runs the process
 * analyser and caches either success or the failure. Equality and hashing use only the stored
 * data, not the resolved start or the validation cache.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.api.model;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.validation.ProcessAnalyser;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.modules.importexport.ExportableWidget;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@JsonData
@Immutable
public class TicketProcess implements ExportableWidget
{

    /**
     * Access levels held in autoResourceAccess; NONE is the default when no value is set.
     */
    public enum AdditionalResourceAccess
    {
        NONE,
        READ,
        WRITE;
    }

    private GUID id;

    private String name;

    private String description;

    private AdditionalResourceAccess autoResourceAccess = AdditionalResourceAccess.NONE;

    private boolean canBeChangedWhenActive = false;

    private List<Activity> activities;

    /**
     * Resolved start activity; it stays null until restoreReferencesLazy finishes, and it is
     * volatile so the unsynchronized null check there sees a fully resolved process.
     */
    private transient volatile Activity start;

    private GUID startActivityId;

    private List<ParallelTicket> parallelTickets;

    /**
     * True while restoreReferencesLazy runs on this instance; because the lock is reentrant, this
     * flag stops nested calls from the same thread from restarting the pass.
     */
    private transient boolean restoring = false;

    /**
     * Validation cache: noErrors records a passed check and validationException a failed one;
     * neither takes part in equals or hashCode.
     */
    private transient boolean noErrors = false;

    private transient IllegalArgumentException validationException;

    /**
     * An instance made by this constructor has start null, so the first getter call resolves the
     * references.
     */
    private TicketProcess()
    {

    }

    /**
     * @param id
     * @param name
     * @param description
     * @param activities
     * @param startActivityId
     * @param parallelTickets
     * @param autoResourceAccess
     * @param canBeChangedWhenActive
     */
    public TicketProcess( GUID id,
                          String name,
                          String description,
                          List<Activity> activities,
                          GUID startActivityId,
                          List<ParallelTicket> parallelTickets,
                          AdditionalResourceAccess autoResourceAccess,
                          boolean canBeChangedWhenActive )
    {
        // Checks run in this order: a null id fails with NullPointerException, an empty name or a
        // missing start id fails with a localized IllegalArgumentException, and null lists or a
        // null access level fail with NullPointerException.
        Objects.requireNonNull( id, "id cannot be null" );
        if( StringFunctions.isEmpty( name ) )
            throw new IllegalArgumentException( TicketProcessManager.MSG.getMsg( "validation.process.nameIsEmpty" ) );

        if( startActivityId == null )
            throw new IllegalArgumentException( TicketProcessManager.MSG.getMsg( "validation.process.noStartActivity" ) );
        Objects.requireNonNull( activities, "activities cannot be null or empty" );
        Objects.requireNonNull( parallelTickets, "Parallel tickets cannot be null or empty" );
        Objects.requireNonNull( autoResourceAccess );
        this.id = id;
        this.name = name;
        this.description = description;
        // The lists are stored as read-only views of the caller's lists, not copies, so later
        // changes the caller makes to them show through here.
        this.activities = Collections.unmodifiableList( activities );
        this.startActivityId = startActivityId;
        this.parallelTickets = Collections.unmodifiableList( parallelTickets );
        this.autoResourceAccess = autoResourceAccess;
        this.canBeChangedWhenActive = canBeChangedWhenActive;
        // Resolving here means a start id that is not among the activities fails construction with
        // IllegalStateException.
        restoreReferencesLazy();
    }

    /**
     * @return the name
     */
    public String getName()
    {
        restoreReferencesLazy();
        return name;
    }

    /**
     * @return the description
     */
    public @Nullable
    String getDescription()
    {
        restoreReferencesLazy();
        return description;
    }

    /**
     * @return immutable List of activities
     */
    public List<Activity> getActivities()
    {
        restoreReferencesLazy();
        return Collections.unmodifiableList( activities );
    }

    /**
     * @return Activity with corresponding id or null, if no such id
     */
    public Activity getActivity( GUID id )
    {
        restoreReferencesLazy();
        // Top-level activities are searched first, then each parallel ticket's activities in list
        // order; the first match wins, and no match gives null.
        for( Activity a : activities )
        {
            if( a.getId().equals( id ) )
                return a;
        }
        for( ParallelTicket pt : parallelTickets )
        {
            for( Activity a : pt.getActivities() )
                if( a.getId().equals( id ) )
                    return a;
        }
        return null;
    }

    /**
     * @return the start
     */
    public Activity getStart()
    {
        restoreReferencesLazy();
        return start;
    }

    /**
     * @return unmodifieable list of {@link ParallelTicket}
     */
    public List<ParallelTicket> getParallelTickets()
    {
        restoreReferencesLazy();
        return Collections.unmodifiableList( parallelTickets );
    }

    /**
     * @return ParallelTicket with corresponding id
     * @throws IllegalStateException if unknown id
     */
    public ParallelTicket getParallelTicket( GUID id )
    {
        restoreReferencesLazy();
        // Unlike getActivity, an unknown id throws instead of returning null; if ids are
        // duplicated, the first in list order wins.
        return parallelTickets.stream().filter( pt -> pt.getId().equals( id ) ).findFirst()
                .orElseThrow( () -> new IllegalStateException( "no parallel ticket with id = " + id ) );
    }

    /**
     * Validates the Process (can get called successfully more than once!)
     *
     * @throws IllegalArgumentException if invalid
     */
    public void validate()
    {
        restoreReferencesLazy();
        // This check runs on every call, even when a result is cached, and it throws
        // IllegalStateException.
        if( !activities.stream().anyMatch( a -> a.getId().equals( startActivityId ) ) )
            throw new IllegalStateException( "activities must contain start activity" );
        // A cached success returns at once, and a cached failure is rethrown as a new
        // IllegalArgumentException with the same message and the first exception as its cause. So
        // the analyser is not run again once it has passed or thrown an IllegalArgumentException.
        if( noErrors )
            return;
        if( validationException != null )
            throw new IllegalArgumentException( validationException.getMessage(), validationException );
        try
        {
            ProcessAnalyser.validate( this );
            noErrors = true;
        }
        catch( IllegalArgumentException ex )
        {
            this.validationException = ex;
            throw ex;
        }
    }

    /**
     * @return the id
     */
    public GUID getId()
    {
        restoreReferencesLazy();
        return id;
    }

    /**
     * @return the autoResourceAccess
     */
    public AdditionalResourceAccess getAutoResourceAccess()
    {
        return autoResourceAccess;
    }

    public boolean canBeChangedWhenActive()
    {
        return canBeChangedWhenActive;
    }

    /**
     * Resolves the start activity and the references of the activities and parallel tickets once.
     */
    private void restoreReferencesLazy()
    {
        // Double-checked locking: the unsynchronized check skips the lock once start is set, and
        // the second check inside the lock stops two threads from both resolving.
        if( start == null )
        {
            synchronized( this )
            {
                if( start == null && !restoring )
                {
                    restoring = true;
                    try
                    {
                        Activity startActivity = null;
                        for( Activity a : activities )
                        {
                            if( a.getId().equals( startActivityId ) )
                                startActivity = a;

                            // Every activity resolves against the full list and this process, so
                            // the loop goes on past the start match.
                            a.restoreReferences( activities, this );
                        }
                        // If no start is found, start stays null and the finally block clears
                        // restoring, so each later getter call repeats the pass and throws again.
                        if( startActivity == null )
                            throw new IllegalStateException( "activities must contain start activity" );
                        // The public constructor rejects null, so null here means the instance was
                        // not built by it; the null is then replaced by an empty list.
                        if( parallelTickets != null )
                        {
                            for( ParallelTicket p : parallelTickets )
                                p.restoreReferences( this );
                        }
                        else
                            parallelTickets = Collections.emptyList();
                        // start is written last, so a thread that sees it non-null also sees every
                        // reference already resolved.
                        start = startActivity;
                    }
                    finally
                    {
                        restoring = false;
                    }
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
        // Hashes the same eight stored fields that equals compares; the resolved start and the
        // validation cache are left out.
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( activities == null ) ? 0 : activities.hashCode() );
        result = prime * result + ( ( autoResourceAccess == null ) ? 0 : autoResourceAccess.hashCode() );
        result = prime * result + ( canBeChangedWhenActive ? 1231 : 1237 );
        result = prime * result + ( ( description == null ) ? 0 : description.hashCode() );
        result = prime * result + ( ( id == null ) ? 0 : id.hashCode() );
        result = prime * result + ( ( name == null ) ? 0 : name.hashCode() );
        result = prime * result + ( ( parallelTickets == null ) ? 0 : parallelTickets.hashCode() );
        result = prime * result + ( ( startActivityId == null ) ? 0 : startActivityId.hashCode() );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        // An exact class match is required, so a subclass instance never equals a TicketProcess.
        if( getClass() != obj.getClass() )
            return false;
        TicketProcess other = (TicketProcess)obj;
        if( activities == null )
        {
            if( other.activities != null )
                return false;
        }
        else if( !activities.equals( other.activities ) )
            return false;
        if( autoResourceAccess != other.autoResourceAccess )
            return false;
        if( canBeChangedWhenActive != other.canBeChangedWhenActive )
            return false;
        if( description == null )
        {
            if( other.description != null )
                return false;
        }
        else if( !description.equals( other.description ) )
            return false;
        if( id == null )
        {
            if( other.id != null )
                return false;
        }
        else if( !id.equals( other.id ) )
            return false;
        if( name == null )
        {
            if( other.name != null )
                return false;
        }
        else if( !name.equals( other.name ) )
            return false;
        if( parallelTickets == null )
        {
            if( other.parallelTickets != null )
                return false;
        }
        else if( !parallelTickets.equals( other.parallelTickets ) )
            return false;
        if( startActivityId == null )
        {
            if( other.startActivityId != null )
                return false;
        }
        else if( !startActivityId.equals( other.startActivityId ) )
            return false;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "TicketProcess [id=" + id + ", name=" + name + ", description=" + description + ", activities="
            + activities + ", startActivityId=" + startActivityId + "]";
    }

    public ActiveProcess toActiveProcessWithoutModifications()
    {
        // Pairs this process with settings built from an empty map, so no parallel ticket has a
        // latest start entry.
        return new ActiveProcess( this, new TicketProcessSettings( Collections.emptyMap() ) );
    }
}
