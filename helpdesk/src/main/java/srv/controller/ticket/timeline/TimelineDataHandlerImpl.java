/*
 * Tracks deadline and escalation timelines for dispatched bundle tickets whose status is between
 * 100 and 299, and queues Job objects with TimelineJobExecuter to fire warnings, mails and actions
 * when a moment comes due. Three inputs feed the two maps deadlineTickets and escalationsData:
 * ticket events through handleEvent, priority and resource changes through cacheUpdated and
 * groupDataUpdated, and periodic database scans through checkDeadlineDataForExecutions and
 * checkEscalationDataForExecutions. Every put and remove on these maps also sends a
 * generated-attribute event for the deadline or escalation light. Each timeline holds a target
 * time and two thresholds, computed by ResourceTimelineManager from resource working hours and
 * priority escalation timeouts. A moment that falls inside the next ten-minute cycle counts as
 * critical and becomes a Job. init must run before anything else, because it creates the maps and
 * caches and registers the listeners.
 */
package srv.controller.ticket.timeline;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.TicketAccessInfo;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.resource.ResourceManager;
import com.inet.helpdesk.core.ticketmanager.fields.resource.ResourceVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.tickets.GeneratedTicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeDeadlineLight;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeEscalationLight;
import com.inet.helpdesk.core.ticketmanager.timeline.PeriodOfTime;
import com.inet.helpdesk.core.ticketmanager.timeline.TicketWarningListener;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.controller.ticket.timeline.TimelineUtilities.ExecutionType;
import srv.mail.AutoMailSender;
import srv.mail.Mail;

public class TimelineDataHandlerImpl implements TicketEventListener, GenericFieldsManager.DataChangeListener, TimelineDataHandler,
															UserGroupEventListener
{
	/**
	 * Grace period used in Job.stillValid: a deadline job whose execution time passed less than
	 * one minute ago is still accepted.
	 */
	private static final long MILLIS_PER_MINUTE = 60 * 1000l;
	/**
	 * Ten minutes (600000 ms). It is the look-ahead window of isCritical and the step added to the
	 * scan start time to get nextEscalationCheck. Job.stillValid also uses it as the oldest
	 * execution time a deadline job may have.
	 */
	protected static final long MILLIS_PER_CYCLE = 10 * 60 * 1000l;

	//Indices for cutoff and cutoff times
	private static final int EXECUTION = 0;
	/**
	 * Indices into the ExecutionType arrays (DEADLINE_TYPES, ESCALATION_TYPES) passed to
	 * checkForExecuteableJob. Slot 0 is the final execution, slot 1 the red warning and slot 2 the
	 * yellow warning.
	 */
	private static final int RED = 1;
	private static final int YELLOW = 2;
	private static final int NORMAL = 3;

	/**
	 * Last action ID returned by getEscalationWarningActionID, or -1. It is static, so all
	 * instances share it. When a scan finds a different value, checkEscalationDataForExecutions
	 * rebuilds every escalation timeline.
	 */
	private static int escalationWarningActionId = -1;


	/**
	 * Bundle ticket ID mapped to its deadline timeline. As a DeadlineMap, every put or remove also
	 * sends a deadline-light change event for that ticket.
	 */
	private Map<Integer, TicketTimelineInformations> deadlineTickets;
	/**
	 * Bundle ticket ID mapped to its escalation timeline. As an EscalationMap, every put or remove
	 * sends an escalation-light and escalation-time event. Several methods also use this map as
	 * their lock object.
	 */
	private Map<Integer,TicketTimelineInformations> escalationsData;
	/**
	 * Incremented each time a settings change or reset recalculated timelines. Comparing two
	 * values from getMetaDataChangeCount shows whether a recalculation happened between the calls.
	 */
	private int metaDataChangeCounter = 0;
	/**
	 * Set at the start of each escalation scan to scan time plus one cycle. A target earlier than
	 * this value is executed as ESCALATION in that scan rather than as a warning.
	 */
	private long nextEscalationCheck;
	/**
	 * Priority ID mapped to its escalation timeout, as filled by cacheUpdated. Deleted priorities
	 * are stored as 0.0.
	 */
	private HashMap<Integer, Double> priorityEskalationSettings;
	/**
	 * Resource ID mapped to the escalation ID of that ResourceVO. groupDataUpdated reads the
	 * previous value here before cacheUpdated overwrites it.
	 */
	private HashMap<Integer, Integer> resourceEskalationSettings;
	/**
	 * Resource ID mapped to its attendance periods. An entry is replaced only when
	 * TimelineUtilities.compareWorkingHours reports a difference, and that resource is then
	 * recalculated.
	 */
	private HashMap<Integer, ArrayList<PeriodOfTime>> resourceAttendanceTimes;


	public static final Logger LOGGER = LogManager.getLogger( "HelpDesk Timing" );


	/**
	 * The maps must exist before cacheUpdated runs, because it iterates both timeline maps; at
	 * this point they are empty, so only the settings caches get filled. Listeners are registered
	 * last, so no callback can arrive before the state is set up.
	 */
	public void init()
	{
		deadlineTickets = new DeadlineMap();
		escalationsData = new EscalationMap();
		priorityEskalationSettings = new HashMap<>();
		resourceEskalationSettings = new HashMap<>();
		resourceAttendanceTimes = new HashMap<>();
		cacheUpdated();

        UserGroupManager.getInstance().registerListener( this );
        PriorityManager.getInstance().addDataChangeListener( this );
	}



    /**
     * Returns true when either ticket is null (creation or deletion). Otherwise it returns true
     * only if status, resource ID, priority, dispatched flag or deadline differ. Example: an event
     * that changes only the subject of an unchanged ticket returns false, and handleEvent skips
     * it.
     */
    private boolean relevantChange( TicketVO newTicket, TicketVO oldTicket )
	{
		if(newTicket != null && oldTicket != null)
		{
		boolean sameStatus = oldTicket.getStatusID() == newTicket.getStatusID();
		boolean sameRessource = Objects.equals( getResourceIdFromTicket( oldTicket ), getResourceIdFromTicket( newTicket ) );
		boolean samePriority = oldTicket.getPriorityID() == newTicket.getPriorityID();
		boolean sameDispatched = oldTicket.isDispatched() == newTicket.isDispatched();
		// Two missing deadlines count as equal. Otherwise the boxed values are compared with
		// equals, so a deadline moving from null to a value counts as a change.
		boolean sameDeadline = (oldTicket.getDeadline() == null && newTicket.getDeadline() == null ) || (oldTicket.getDeadline() != null && oldTicket.getDeadline().equals(newTicket.getDeadline()));

		if (sameStatus && sameRessource && samePriority && sameDispatched && sameDeadline)
		{
			LOGGER.debug("NO CHANGES " + newTicket.getID() + " " + oldTicket.getDeadline()+ " " + newTicket.getDeadline());
			return false;
		}
        LOGGER.debug("CHANGES " + newTicket.getID() + " - " + sameStatus + " - " + sameRessource + " - " + samePriority + " - "  + sameDispatched + " - " + sameDeadline);

		}
		return true;
	}




	/**
	 * Accepts a non-null ticket that is dispatched, has a status in [100, 300), and is its own
	 * bundle (ID equals bundle ID). Example: a child ticket with bundle ID 40 and ID 41 is
	 * rejected, and so is a bundle at status 300.
	 */
	private boolean isOfInterest( TicketVO ticket )
	{
		if(ticket != null && ticket.isDispatched() && ticket.getStatusID() < 300 && ticket.getStatusID() >= 100 && ticket.getID() == ticket.getBundleID() )
		{
			return true;
		}
		return false;
	}


	/**
	 * Deadline relevant events:
	 *  - Deadline change
	 *  - Resource change
	 *  - Status change
	 *  - Deadline create
	 *  - Deadline + Status Create
	 *  - Resource + Status Create
     *  not relevant: Prio Change
	 */
	@Override
	public void handleEvent( TicketEvent event )
	{
		// Each changed ticket of the event is handled on its own. A ticket can leave one map and
		// stay in the other.
		for(ChangedTicketVO changed : event.getChangedTickets())
		{
			TicketVO newTicket = changed.getNewTicket();
			TicketVO oldTicket = changed.getOldTicket();

			// A ticket that is no longer of interest (closed, undispatched, or now inside another
			// bundle) is dropped from both maps. Removing it through the custom maps also sends
			// the light events.
			if(!isOfInterest( newTicket )) //only bundle tickets
			{
			if(escalationsData.get(changed.getTicketID()) != null)
			{
				escalationsData.remove(Integer.valueOf(changed.getTicketID()));
				LOGGER.debug("REMOVE " + changed.getTicketID() + " FROM ESCALATION OBSERVATION");
			}
			if(deadlineTickets.get(changed.getTicketID()) != null)
			{
				deadlineTickets.remove(Integer.valueOf(changed.getTicketID()));
				LOGGER.debug("REMOVE " + changed.getTicketID() + " FROM DEADLINE OBSERVATION");
			}
			continue;
			}

			// Changes that touch none of status, resource, priority, dispatch or deadline leave
			// both timelines as they are.
			if(relevantChange( newTicket, oldTicket ))
			{
			int status = newTicket.getStatusID();
		    LOGGER.debug("EVENT " + newTicket.getID() + " Status " + status);
			//check deadline informations
			if(oldTicket == null || oldTicket.getStatusID() == status || status != 102)
			{
				// The deadline branch is skipped only when the status has just changed to 102. New
				// tickets, unchanged statuses and any other status reach it. A deadline that is
				// already in the past matches neither branch, so an existing timeline stays as it
				// is.
				if(newTicket.getDeadline() == null && deadlineTickets.get(newTicket.getID()) != null) //deadline removed
				{
					deadlineTickets.remove(Integer.valueOf(newTicket.getID()));
					LOGGER.debug("REMOVE " + newTicket.getID() + " FROM DEADLINE OBSERVATION(Date removed)");
				}
				else if (newTicket.getDeadline() != null && newTicket.getDeadline() > System.currentTimeMillis())
				{

					LOGGER.debug("EVENT DEADLINE " + newTicket.getID() + " CHECK" );
					Timestamp dl = new Timestamp( newTicket.getDeadline() );
					TicketTimelineInformations data = deadlineTickets.get(newTicket.getID());

					// The expired flag of an existing timeline is carried over, so a recalculation
					// does not reset it.
					checkDeadlineData( newTicket.getID(), getResourceIdFromTicket( newTicket ), dl, data == null ? false : data.isExpired() );
				}
			}

			//check escalation informations
			if(!isEscalationCheckedState(status) || isEscalatableStatus( status ))
			{
				// The escalation check runs while the status has not yet been recorded as checked,
				// or when it is in the escalatable list. A status marked checked but not
				// escalatable removes the timeline instead.
				checkForEscalation(newTicket );
			}
			else
			{
				if(escalationsData.get(newTicket.getID()) != null)
				{
					escalationsData.remove(Integer.valueOf(newTicket.getID()));
					LOGGER.debug("REMOVE " + changed.getTicketID() + " FROM ESCALATION OBSERVATION " + newTicket.getStatusID() );
				}
			}
			}
		}
	}

	/**
	 * If a timeline exists with the same deadline and resource, its thresholds are kept and only a
	 * due job is queued. Passing a clone as the previous data makes the threshold-crossing test in
	 * checkForExecuteableJob false, so only critical moments fire. A changed deadline or resource
	 * builds a fresh timeline that replaces the old one.
	 */
	private void checkDeadlineData( int ticketID, int resID, Timestamp deadline, boolean expired  )
	{
		TicketTimelineInformations deadlineData = deadlineTickets.get(ticketID);
		if (deadlineData != null)
		{

			if(deadline.equals( deadlineData.getReferenceTime() ) && resID == deadlineData.getCalculationResource())
			{
				// The job check runs only when the target or one of the two thresholds lies within
				// the next cycle.
				if(isCritical( deadlineData.getTargetTime() , System.currentTimeMillis() ) || isCritical( deadlineData.getSecondThreshold() , System.currentTimeMillis() ) || isCritical( deadlineData.getFirstThreshold() , System.currentTimeMillis() ))
				{
					TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketID);
					Job job = checkForExecuteableJob(ticket, deadlineData, deadlineData.clone() , System.currentTimeMillis(),  TimelineUtilities.DEADLINE_TYPES);
					if(job != null)
					{
						LOGGER.info( "NEW DEADLINE JOB: " + job );
						TimelineJobExecuter.getInstance().addJob(job);
					}
				}
				return;
			}
			deadlineData = new TicketTimelineInformations( ticketID, deadline, TicketTimelineInformations.TimelineType.DEADLINE );
		}
		else
		{
			deadlineData = new TicketTimelineInformations( ticketID, deadline, TicketTimelineInformations.TimelineType.DEADLINE );
		}
		deadlineData.setExpired( expired );
		// Recalculation stores the new timeline in deadlineTickets and may queue a job.
		calculateDeadlineThresholdsForTicket(ticketID,resID, deadlineData);
	}




	@Override
	public void groupCreated( UserGroupInfo groupInfo )
	{
	}

	@Override
	public void groupRenamed( String previousGroupName, UserGroupInfo groupInfo )
	{
	}

	@Override
	public void groupParentChanged( UserGroupInfo groupInfo )
	{
	}

	@Override
	public void groupDataUpdated( UserGroupInfo groupInfo )
	{
        // Only resource groups matter. Other group types are ignored, including the trailing
        // cacheUpdated call.
        if(groupInfo.getType() == HDUsersAndGroups.RESOURCE)
        {
        	Integer escaResourceId = groupInfo.getValue( HDUsersAndGroups.RES_FIELD_ESC_RES_ID );
        	Integer resourceId = groupInfo.getValue( HDUsersAndGroups.RES_FIELD_ID );
        	Integer previous = resourceEskalationSettings.get( resourceId );
        	// The resource's escalation target was removed after being non-zero, while no warning
        	// action is active. Every escalation timeline of a ticket on this resource is dropped,
        	// and the counter is incremented if anything was removed.
        	if(escaResourceId == null && previous != null && previous != 0 && escalationWarningActionId < 0)
        	{
        		boolean dataRemoved = false;
        		for(int ticketId : escalationsData.keySet())
        		{
        			TicketVO ticket =  TicketManager.getReaderForSystem().getTicket( ticketId );
        			if(ticket != null && Objects.equals( resourceId, getResourceIdFromTicket( ticket ) ))
        			{
        				escalationsData.remove( ticketId );
        				dataRemoved = true;
        			}
        		}
        		if(dataRemoved)
        		{
        			LOGGER.info("Tickets of ressource " + resourceId + " are no longer escalatable!");
        			metaDataChangeCounter++;
        		}
        	}
        	else
        	if(escaResourceId != null && previous != null && previous == 0)
        	{
        		int countBefore = escalationsData.size();

       			ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
				try(Connection con = factory.getConnection())
				{
        		  checkEscalationDataForExecutions( con);
				}
        		catch(Exception ex)
        		{
        			LOGGER.error(ex);
        		}
        		if(escalationsData.size() > countBefore)
        		{
        			LOGGER.info("New escalatable tickets for ressource " + resourceId);
        			metaDataChangeCounter++;
        		}
        	}
        	// The resource cache is refreshed afterwards, so the next call of this method compares
        	// against the current escalation ID.
        	cacheUpdated();
        }
	}

    @Override
    public void groupMembersUpdated( @Nonnull UserGroupInfo groupInfo, @Nonnull Map<GUID, Set<MembershipType>> addedMemberships,
                                     @Nonnull Map<GUID, Set<MembershipType>> removedMemberships )
    {
    }

	@Override
	public void groupDeleted( UserGroupInfo groupInfo )
	{
	}

	@Override
	public void groupDeactivated( UserGroupInfo groupInfo )
	{
	}

	@Override
	public void groupReactivated( @Nonnull UserGroupInfo groupInfo )
	{
	}


	@Override
	public void cacheUpdated()
	{
		// Two passes: first refresh the resource and priority caches and collect the IDs that
		// changed, then recalculate only the timelines that depend on them.
		Set<Integer> changedResources = new HashSet<>();
		List<ResourceVO> resources = ResourceManager.getInstance().getAll(false);
		for(ResourceVO resource : resources)
		{
			// The escalation ID is stored on every call, whether or not it changed.
			resourceEskalationSettings.put( resource.getId(), resource.getEscalationID() );
			ArrayList<PeriodOfTime> currentAttendanceTimes = TimelineUtilities.getResourceAttendanceTimes(resource.getId());
			ArrayList<PeriodOfTime> previousAttendanceTimes = resourceAttendanceTimes.get( resource.getId() );
			if( !TimelineUtilities.compareWorkingHours(currentAttendanceTimes,previousAttendanceTimes))
			{
				resourceAttendanceTimes.put( resource.getId(), currentAttendanceTimes );
				changedResources.add(resource.getId());
				if(LOGGER.isDebug())
				{
					LOGGER.debug( "Time line cache changed resource " + resource.getDisplayValue() + " working periods " + currentAttendanceTimes.size() );
				}
			}
		}

		Set<Integer> changedPriorities = new HashSet<Integer>();
		List<PriorityVO> priorities = PriorityManager.getInstance().getAll( false );
		for(PriorityVO priority : priorities)
		{
			// A deleted priority is cached as 0.0. On the first call the previous value is null
			// and equals returns false, so every priority counts as changed; during init no
			// timelines exist yet, so nothing is recalculated.
			Double currentEscalationPeriod = priority.isDeleted() ? 0.0 :priority.getEscalationTimeout();
			Integer id = priority.getId();
			Double previousEscalationPeriod = priorityEskalationSettings.get(id);
			if(!currentEscalationPeriod.equals(previousEscalationPeriod))
			{
				priorityEskalationSettings.put(id, currentEscalationPeriod);
				changedPriorities.add(id);
				if(LOGGER.isDebug())
				{
					LOGGER.debug( "Time line cache changed priority " + priority.getDisplayValue() + " escalation time " + currentEscalationPeriod );
				}
			}
		}

		if(changedPriorities.size() > 0)
		{
			int affectedTickets = 0;
			// The ConcurrentHashMap key view allows removal during iteration. Tickets the reader
			// no longer returns are dropped, and tickets with a changed priority get new
			// escalation times.
			for(int ticketId : escalationsData.keySet())
			{
	        	TicketVO ticket =  TicketManager.getReaderForSystem().getTicket( ticketId );
	        	if(ticket == null)
	        	{
	        		escalationsData.remove( ticketId );
	        		continue;
	        	}
	        	if(changedPriorities.contains( ticket.getPriorityID() ))
	        	{
	        		checkEscalationForTicket(ticket, escalationsData.get(ticketId));
	        		affectedTickets++;
	        	}
			}
			if(affectedTickets > 0)
			{
				LOGGER.info("New escalation times for " + changedPriorities.size() + " priorities. Affected tickets: " + affectedTickets);
				metaDataChangeCounter++;
			}
		}
		if(changedResources.size() > 0)
		{
			int affectedCalculations = 0;
			// A change in a resource's working hours moves both its deadline thresholds and its
			// escalation times, so both maps are scanned. Missing tickets are removed in each
			// scan.
			for(int ticketId : deadlineTickets.keySet())
			{
	        	TicketVO ticket =  TicketManager.getReaderForSystem().getTicket(ticketId);
	        	if(ticket != null)
	        	{
	        		int resID = getResourceIdFromTicket( ticket );
	        		if(changedResources.contains( resID ))
	        		{
	        			calculateDeadlineThresholdsForTicket(ticketId, resID, deadlineTickets.get(ticketId));
	        			affectedCalculations++;
	        		}
	        	}
	        	else
	        	{
	        		LOGGER.debug("REMOVE(TicketVO null) " + ticketId);
	        		deadlineTickets.remove( ticketId );
	        	}
			}
			for(int ticketId : escalationsData.keySet())
			{
	        	TicketVO ticket =  TicketManager.getReaderForSystem().getTicket(ticketId);
	        	if(ticket != null)
	        	{
	        		int resID = getResourceIdFromTicket( ticket );
	        		if(changedResources.contains( resID ))
	        		{
	        			checkEscalationForTicket(ticket, escalationsData.get(ticketId));
	        			affectedCalculations++;
	        		}
	        	}
	        	else
	        	{
	        		LOGGER.debug("REMOVE(TicketVO null) " + ticketId);
	        		escalationsData.remove( ticketId );
	        	}
			}
			if(affectedCalculations > 0)
			{
				LOGGER.info("New attendance times for " + changedResources.size() + " resources. Affected time lines: " + affectedCalculations);
				metaDataChangeCounter++;
			}
		}
	}


	@Override
	public double getPriorityEscalationTime( Integer priorityId )
	{
		// Reads the value cached by cacheUpdated. Deleted priorities return 0.0.
		return priorityEskalationSettings.get(priorityId);
	}


	@Override
	public ArrayList<PeriodOfTime> getResourceAttendanceTimes( Integer resourceId )
	{
		// A resource without cached periods gets the default working periods from
		// TimelineUtilities instead of null.
		ArrayList<PeriodOfTime> times = resourceAttendanceTimes.get(resourceId);
		if(times == null)
		{
			return TimelineUtilities.createDefaultWorkingPeriods();
		}
		return times;
	}

	@Override
	public void resetEscalationData()
	{
		// Every timeline is recalculated under the escalationsData lock. An error for one ticket
		// is logged and the loop goes on with the next.
		synchronized(escalationsData)
		{
			for(int id : escalationsData.keySet())
			{
				try
				{
					TicketVO ticket = TicketManager.getReaderForSystem().getTicket( id );
					checkEscalationForTicket(ticket, escalationsData.get(id));
				}
				catch(Exception ex)
				{
				  LOGGER.error( ex );
				}
			}
		}
		metaDataChangeCounter ++;
		LOGGER.info("Recalculation of all escalations" );
	}

	@Override
	public int getMetaDataChangeCount()
	{
		return metaDataChangeCounter;
	}

	@Override
	public void resetDeadlineData()
	{
		// Same pattern for deadlines. The resource is looked up again by ticket ID for each entry,
		// so a resource change is picked up.
		synchronized(deadlineTickets)
		{
			for(int id : deadlineTickets.keySet())
			{
				try
				{
					TicketTimelineInformations tl = deadlineTickets.get( id );
					calculateDeadlineThresholdsForTicket(id, getResourceIdFromTicket( id ), tl);
				}
				catch(Exception ex)
				{
				  LOGGER.error( ex );
				}
			}
		}
		metaDataChangeCounter ++;
		LOGGER.info("Recalculation of all deadline warnings" );
	}


	@Override
	public TicketTimelineInformations getDeadlineData(int ticketId)
	{
		// Returns null when the ticket has no deadline timeline.
		TicketTimelineInformations tl = deadlineTickets.get(ticketId);
		if(tl == null)
		{
			return null;
		}
		return tl;
	}



	@Override
	public TicketTimelineInformations getEscalationData(int ticketId)
	{
		return escalationsData.get(ticketId);
	}


	@Override
	public ArrayList<TicketTimelineInformations> getTimelinesFor(int[] ticketIds)
	{
		ArrayList<TicketTimelineInformations> list = new ArrayList<>();
		// Each ID can add up to two entries, with the deadline before the escalation. IDs without
		// timelines add nothing, and an empty array gives an empty list.
		for(int ticketId : ticketIds)
		{
			TicketTimelineInformations dead = getDeadlineData(ticketId);
			if(dead != null)
			{
				list.add(dead);
			}
			TicketTimelineInformations esca = getEscalationData(ticketId);
			if(esca != null)
			{
				list.add(esca);
			}
		}
		return list;
	}




	/**
	 * Returns null when the target is not positive. A target already past, or within the next
	 * cycle, gives an EXECUTION-slot job. Otherwise red wins over yellow: a threshold fires when
	 * it is critical, or when the recalculation moved it from the future (prevData) into the past.
	 * Example at compareTime T: target T+60min and second threshold T+5min gives red; second
	 * T+20min and first T+3min gives yellow; target T+8min gives execution.
	 */
	protected Job checkForExecuteableJob(TicketVO ticket, TicketTimelineInformations currentData, TicketTimelineInformations prevData, long compareTime, TimelineUtilities.ExecutionType[] execTypes)
	{
		Job job = null;
		if(currentData.getTargetTime() > 0)
		{
			if(currentData.getTargetTime() >= compareTime && !isCritical( currentData.getTargetTime(), compareTime ))
			{
				if(currentData.getSecondThreshold() > 0 && (isCritical( currentData.getSecondThreshold() , compareTime )
						|| prevData.getSecondThreshold() > 0 && prevData.getSecondThreshold() > compareTime &&  currentData.getSecondThreshold() < compareTime ))
				{
					job = new Job(ticket, execTypes[RED]);
				}
				else
				if(currentData.getFirstThreshold() > 0 && (isCritical( currentData.getFirstThreshold(), compareTime )
						|| prevData.getFirstThreshold() > 0 && prevData.getFirstThreshold() > compareTime &&  currentData.getFirstThreshold() < compareTime ))
				{
					job = new Job(ticket, execTypes[YELLOW]);
				}
			}
			else
			{
				job = new Job(ticket, execTypes[EXECUTION]);
			}
			// A job that already fails stillValid(false) is discarded rather than queued.
			if (job != null && !job.stillValid( false ))
			{
				LOGGER.debug("NO JOB CREATION " + job );
				job = null;
			}
		}
		return job;
	}


	/**
	 * The timeline is removed when it is null, or when there is no red warning period and the
	 * ticket has no resource ID. Otherwise target and thresholds come from calculateEscalation
	 * starting at the reference time. The values are stored even when the result is marked
	 * invalid, which is only logged.
	 */
	private void checkEscalationForTicket(TicketVO ticket, TicketTimelineInformations ticketEscalationData)
 {
	synchronized(escalationsData)
	{
	 LOGGER.info("ESCALATION CALCULATION FOR TICKET: " + ticket.getID());
	 double redThreshold = TimelineUtilities.getThresholdPeriodFor(ExecutionType.ESCALATION_WARNING_RED);
	 Integer resourceId = getResourceIdFromTicket(ticket);
	 if (ticketEscalationData == null || (redThreshold <= 0 && (resourceId == null || resourceId == 0)))
	 {
		LOGGER.debug("ESCALATION REMOVE TICKET: " + ticket.getID());
		escalationsData.remove(Integer.valueOf(ticket.getID()));
		return;
	 }

	 ResourceTimelineManager rtm = ResourceTimelineManager.getInstance();
	 long currentTime = System.currentTimeMillis();
	 // The clone keeps the pre-calculation thresholds, so checkForExecuteableJob can detect a
	 // threshold that the recalculation moved into the past.
	 TicketTimelineInformations copy = ticketEscalationData.clone();

	 //calculation of escalation times
	 Timestamp startOfEscalation = ticketEscalationData.getReferenceTime();
	 // resourceId can be null here when a red warning period exists.
	 SpecificThresholdValues stv = rtm.calculateEscalation(resourceId, ticket.getPriorityID(), startOfEscalation);
	 if (!stv.isValidValue())
	 {
		LOGGER.info("Can not calculate escalation time " + startOfEscalation + " for ticket " + ticket.getBundleID());
	 }
	 ticketEscalationData.setTargetTime(stv.getTarget().getTime());
	 ticketEscalationData.setSecondThreshold(stv.getCriticalThreshold().getTime());
	 ticketEscalationData.setFirstThreshold(stv.getRelevantThreshold().getTime());
	 ticketEscalationData.setCalculationResource(resourceId);
	 LOGGER.debug("ESCALATION ADD TICKET: " + ticket.getID());
	 LOGGER.debug("ESCALATION Data: " + ticketEscalationData);
	 escalationsData.put(ticket.getID(), ticketEscalationData);

	 Job job = checkForExecuteableJob(ticket, ticketEscalationData, copy , currentTime,  TimelineUtilities.ESCALATION_TYPES);
	 if(job != null)
	 {
		// The job is handed to TimelineJobExecuter on a separate thread, so addJob does not run
		// while this thread holds the escalationsData lock.
		new Thread(() -> { LOGGER.info("NEW ESCALATION JOB: " + job); TimelineJobExecuter.getInstance().addJob(job); }).start();
	 }
	}
}






/**
 * A null timeline removes the ticket. With no red warning period, or with a deadline already
 * passed, all three moments equal the deadline. Otherwise ResourceTimelineManager derives the two
 * thresholds from the resource's working hours. Any exception is logged and swallowed, so callers
 * that loop over many tickets continue.
 */
private void calculateDeadlineThresholdsForTicket(int ticket, int resID, TicketTimelineInformations ticketDeadlineData)
{
 try
 {
	LOGGER.debug("Deadline CHECK FOR TICKET: " + ticket);
	if(ticketDeadlineData == null)
	{
		LOGGER.debug("REMOVE(TimeLine null) " + ticket);
		deadlineTickets.remove(Integer.valueOf(ticket));
		return;
	}
	 TicketTimelineInformations copy = ticketDeadlineData.clone();
	 //calculation of deadline times
	 long deadlineValue = ticketDeadlineData.getReferenceTime().getTime();
	 // Expiry is measured against the time of this call, not against the flag stored on the
	 // timeline.
	 boolean expired = deadlineValue < System.currentTimeMillis();
	 double redThreshold = TimelineUtilities.getThresholdPeriodFor(ExecutionType.DEADLINE_WARNING_RED);

	 if (redThreshold <= 0)
	 {
		//without a red warning period (redThreshold <= 0)
		//deadline is used for all thresholds
		ticketDeadlineData.setTargetTime(deadlineValue);
		ticketDeadlineData.setFirstThreshold(deadlineValue);
		ticketDeadlineData.setSecondThreshold(deadlineValue);
	 }
	 else
	 {
		ticketDeadlineData.setTargetTime(deadlineValue);
		LOGGER.debug("DEADLINE " + new Date(deadlineValue));
		// For a deadline that has already passed, all thresholds collapse to the deadline.
		if(expired) //time already expired
		{
			ticketDeadlineData.setFirstThreshold(deadlineValue);
			ticketDeadlineData.setSecondThreshold(deadlineValue);
			LOGGER.debug("water under the bridge");
		}
		else
		{
			 Timestamp deadline = ticketDeadlineData.getReferenceTime();
			 SpecificThresholdValues stv = ResourceTimelineManager.getInstance().calculateDeadlineThresholdValues(resID,deadline);
			 if (!stv.isValidValue())
			 {
				LOGGER.info("Can not calculate deadline time " + deadline + " for ticket "
						+ ticket);
			 }
			 ticketDeadlineData.setFirstThreshold(stv.getRelevantThreshold().getTime());
			 ticketDeadlineData.setSecondThreshold(stv.getCriticalThreshold().getTime());
		}
		if(LOGGER.isDebug())
		{
			LOGGER.debug("DEADLINE Values: " + new Date(ticketDeadlineData.getTargetTime()) + " " + new Date(ticketDeadlineData.getSecondThreshold()) + new Date(ticketDeadlineData.getFirstThreshold()));
		}
	 }
	 ticketDeadlineData.setCalculationResource(resID);
	 // The put overwrites any previous timeline and sends the deadline-light event.
	 deadlineTickets.put(Integer.valueOf(ticket), ticketDeadlineData);
	 LOGGER.info("PUT TO DEADLINE TICKET: " + ticket);

	 // A deadline that has already passed makes no job: checkDeadlineDataForExecutions runs it, once.
	 Job job = expired ? null : checkForExecuteableJob(TicketManager.getReaderForSystem().getTicket(ticket), ticketDeadlineData, copy , System.currentTimeMillis(),  TimelineUtilities.DEADLINE_TYPES);
	 if(job != null)
	 {
		LOGGER.info("NEW DEADLINE JOB: " + job);
		TimelineJobExecuter.getInstance().addJob(job);
	 }
 }
 catch(Exception ex)
 {
	LOGGER.error(ex);
 }
}

@Override
public void checkDeadlineDataForExecutions( Connection con )
{
	// A snapshot of the current keys. Every bundle row found below is removed from it, and
	// whatever is left at the end no longer qualifies and is dropped from the map.
	Set<Integer> currentDeadLines = new HashSet<>();
	for(int currentDeadTicket : deadlineTickets.keySet())
	{
		currentDeadLines.add(Integer.valueOf(currentDeadTicket));
	}

	ResultSet rs = null;
	PreparedStatement writeStatus = null;
	try(Statement st = con.createStatement();)
	{
		// The query joins tblBuendel twice: once on BunID, for the status range [100, 300), and
		// once on AufID, for the DeadLine column of the ticket's own row. Only rows with both
		// DeadlineZeit and AutorisierenReaID set are returned.
		rs = st.executeQuery("SELECT tblBuendel_1.DeadLine, tblAuftraege.AufID, tblAuftraege.BunID, tblAuftraege.ResID, tblAuftraege.DeadlineZeit FROM "
									+ "tblAuftraege INNER JOIN tblBuendel ON tblAuftraege.BunID = tblBuendel.BunID "
									+ "INNER JOIN tblBuendel tblBuendel_1 ON tblAuftraege.AufID = tblBuendel_1.BunID WHERE "
									+ "tblAuftraege.DeadlineZeit IS NOT NULL AND tblAuftraege.AutorisierenReaID IS NOT NULL "
									+ "AND tblBuendel.Status >= 100 AND tblBuendel.Status < 300");
		while(rs.next())
		{
			int bunId = rs.getInt("BunID");
			int aufId = rs.getInt("AufID");
			int resId = rs.getInt("ResID");
			Timestamp dl = rs.getTimestamp("DeadlineZeit");
			boolean expired = dl.getTime() < System.currentTimeMillis();
			boolean active = rs.getInt("DeadLine") == 0;
			// Runs for every row, child tickets included, whenever DeadLine is 0 and the deadline
			// has passed. executeDeadlineFailed applies the deadline action and the mail.
			if(active && expired) //deadline already expired, apply the deadline-failed action
			{
				LOGGER.info("DEADLINE ALREADY EXPIRED FOR TICKET bundle " + bunId + " ticket-id " + aufId);
				executeDeadlineFailed( aufId );
			}
			// Only bundle rows build timelines, matching isOfInterest.
			if(aufId == bunId) //check only the bundle!
			{
				checkDeadlineData(aufId, resId, dl, expired);
				currentDeadLines.remove(Integer.valueOf(aufId));
			}
		};
	}
	catch(SQLException er)
	{
		LOGGER.error(er);
		// On an SQL error the method returns before the leftover cleanup, so the map keeps all its
		// entries.
		return;
	}
	finally
	{
		if(writeStatus != null)
		{
			try
			{
				writeStatus.close();
			}
			catch(Throwable e)
			{
				// ignore
			}
		}
	}

	for(Iterator<Integer> iterator = currentDeadLines.iterator(); iterator.hasNext();)
	{
	  Integer id = iterator.next();
	  LOGGER.info("REMOVE LEFTOVER " + id);
	  deadlineTickets.remove(id);
	}
}

private void executeDeadlineFailed(int aufId)
{
	// The action is applied with privileged rights and a fixed description. The mail is sent after
	// the scope closes.
	try (UserAccountScope scope = UserAccountScope.createPrivileged())
	{
		ActionVO action = ActionManager.getInstance().get(-5);
		MutableReaStepData reaStepData = new MutableReaStepData();
		reaStepData.put(ReaStepVO.FIELD_DESC, "Deadline!!");
		TicketManager.getManipulator().applyAction(aufId, reaStepData, ReaStepTextVO.empty(), action, ExtensionArguments.create());
	}
	AutoMailSender.sendIfNeeded(aufId, Mail.AUTO_MAHNUNG, (String)null);
}


/**
 * A ticket without a resource returns at once and keeps any existing timeline. Otherwise a check
 * is needed only if the resource has an ID and either an escalation target or a configured warning
 * action. A qryEscalation row for the bundle makes its status escalatable via
 * checkEscalationStates. With no row, the ticket's status is recorded as checked, so later events
 * in a non-escalatable status skip this method.
 */
@SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Internal statement with no user values" )
private void checkForEscalation(TicketVO ticket)
{
	GUID resID = ticket.getResourceID();
	if(resID == null) //no resource, no escalation
	{
		return;
	}

    UserGroupInfo resource = UserGroupManager.getInstance().getGroup(resID);
	Integer resourceId = resource.getValue(HDUsersAndGroups.RES_FIELD_ID);
	Integer escaResourceId = resource.getValue(HDUsersAndGroups.RES_FIELD_ESC_RES_ID);
 	if(resourceId != null && resourceId !=  0 &&
 			((escaResourceId != null && escaResourceId != 0) ||
 			(TimelineUtilities.ESCALATION_WARNING_ACTION.get() > 0)) )
    {
	synchronized(escalationsData)
 	{
   	  ConnectionFactory cf = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
   	  ResultSet rs = null;
   	  try( Connection con = cf.getConnection("HDS");
   	     Statement st = con.createStatement() )
   	  {
   		 rs = st.executeQuery( "SELECT * FROM qryEscalation WHERE BunID = " + ticket.getID());
   		 if(rs.next())
   		 {
   		   checkEscalationStates(rs.getInt("Status"));
   		   TicketTimelineInformations escaTl = getEscalationData( ticket.getID() );
		   // If no start time can be found, the method returns and leaves any existing timeline
		   // unchanged.
		   Timestamp baseTime = findLastAccess(con, ticket.getID()); //no valid start time !!!
		   if(baseTime == null)
		   {
			   LOGGER.error("In inconsistent data " + ticket.getID());
			   return;
		   }
		   // An existing timeline is reused only when its reference time still equals the last
		   // escalatable moment. Otherwise a new one starts from baseTime.
		   if(escaTl == null || !escaTl.getReferenceTime().equals( baseTime ))
		   {
			   escaTl = new TicketTimelineInformations( ticket.getID(), baseTime, TicketTimelineInformations.TimelineType.ESCALATION);
		   }
		   checkEscalationForTicket(ticket, escaTl);
   		 }
   		 else //no data found
   		 {
   			setEscalationCheckedState(ticket.getStatusID()); //this status has been checked, ignore in the future
   			escalationsData.remove(Integer.valueOf(ticket.getID()));
   		 }
   		 LOGGER.debug("ESCALATION DATA CHECKED " + ticket.getID());
   	  }
   	  catch(SQLException er)
   	  {
   		 LOGGER.error(er);
   	  }
 	}
    }
    else
    {
      LOGGER.debug("NO ESCALATION CHECK NEEDED FOR TICKET " + ticket.getID());
      escalationsData.remove( ticket.getID() );
    }
}


/**
 * Returns -1 unless a warning action is configured with a positive ID and tblAktionen holds it
 * with a status in (100, 300) and intern = 0. An SQL error also yields -1.
 */
@SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Internal statement with no user values" )
private int getEscalationWarningActionID( Connection con )
{
	ResultSet rs = null;
	int resultId = -1;
    if(TimelineUtilities.ESCALATION_WARNING_ACTION.get() > 0)
    {
	try (Statement st = con.createStatement();)
	{
    	rs = st.executeQuery( "SELECT AktID FROM tblAktionen INNER JOIN tblStatus ON tblAktionen.Status = tblStatus.Status WHERE "
    			+ "tblStatus.Status > 100 AND tblStatus.Status < 300 AND tblStatus.intern = 0 AND AktID = " + TimelineUtilities.ESCALATION_WARNING_ACTION.get());
    	if(rs.next())
    	{
    		resultId = TimelineUtilities.ESCALATION_WARNING_ACTION.get(); //escalation action still valid
    	}
	}
	catch(SQLException er)
	{
		LOGGER.error(er);
	}
	finally
	{
		if(rs != null)
		{
			try
			{
				rs.close();
			}
			catch(Throwable e)
			{
				// ignore
			}
		}
	}
    }
    return resultId;
}

/**
 * A full pass over qryEscalation. Each row either builds a new timeline, executes an overdue
 * escalation, queues a due job, or just stays tracked. The snapshot in currentEscaTickets records
 * which tracked tickets appeared, and tickets missing from the view are removed afterwards.
 * Example at T: nextEscalationCheck is T+10min; a target at T+4min queues ESCALATION, and a target
 * at T+2h with the second threshold at T+7min queues a red warning.
 */
@Override
public synchronized void checkEscalationDataForExecutions( Connection con )
{
      long time = System.currentTimeMillis();
      nextEscalationCheck = time + MILLIS_PER_CYCLE;
      ResultSet rs = null;
      int[] currentEscaTickets = null;
      int newEscalationWarningActionId = getEscalationWarningActionID(con);
      // A changed warning action rebuilds every timeline, because findLastAccess and the
      // thresholds depend on it.
      boolean evalAll = escalationWarningActionId != newEscalationWarningActionId;
      escalationWarningActionId = newEscalationWarningActionId;

      currentEscaTickets = escalationsData.keySet().stream()
									  .mapToInt(Integer::intValue).toArray();

      try (Statement st = con.createStatement();)
      {
  	      rs = st.executeQuery( "SELECT * FROM qryEscalation");
			while(rs.next())
			{
				int ticketID = rs.getInt("BunID");
				checkEscalationStates(rs.getInt("Status"));
				int escaResID = rs.getInt("Eskalation");
				TicketTimelineInformations escalationData = getEscalationData( ticketID );
				if(evalAll || escalationData == null)
				{
					// Rows with neither an escalation resource nor a warning action get no start
					// time. Rows skipped here are not marked in use, so a timeline they had is
					// removed at the end.
					Timestamp baseTime = (escaResID <= 0 && escalationWarningActionId <= 0 ) ? null : findLastAccess(con, ticketID); //no valid start time !!!
					if(baseTime == null)
					{
					 continue;
					}
					// A start time in the future is rejected, and the row again stays unmarked.
					if(baseTime.after( new Timestamp(time)))
					{
						LOGGER.warn("Invalid escalation start time " + baseTime );
						continue;
					}
					TicketVO ticket =  TicketManager.getReaderForSystem().getTicket(ticketID);
					LOGGER.debug("Escalation " + ticketID + " start of calculation " + baseTime );

					escalationData = new TicketTimelineInformations( ticket.getID(), baseTime, TicketTimelineInformations.TimelineType.ESCALATION);
					checkEscalationForTicket(ticket, escalationData);
					addOrMarkAsInUse( ticketID, currentEscaTickets, escalationData );
					continue;
				}

				// An overdue row is not marked in use. If executeTicketEscalation leaves the
				// timeline in place, the cleanup loop removes it, and the next scan rebuilds it as
				// a new entry.
				if(escalationData.getTargetTime() < time) //tickets are overdue
				{
					LOGGER.info("Escalation for ticket is overdue " + ticketID);
					executeTicketEscalation(con, TicketManager.getReaderForSystem().getTicket(ticketID), escaResID);
					continue;
				}
				// In the branch choice the target takes precedence, then the second threshold, and
				// the first threshold only as the last case.
				if(escalationData.getTargetTime() < nextEscalationCheck || isCritical( escalationData.getFirstThreshold(), time ) || isCritical( escalationData.getSecondThreshold(), time ))
				{
					ExecutionType type;
					if(escalationData.getTargetTime() < nextEscalationCheck)
					{
						type = ExecutionType.ESCALATION;
					}
					 else
					 if (isCritical( escalationData.getSecondThreshold(), time ))
					 {
						type = ExecutionType.ESCALATION_WARNING_RED;	 // warning
					 }
					 else
					 {
						 type = ExecutionType.ESCALATION_WARNING_YELLOW;	// info
					 }
					Job toExceute = new Job(TicketManager.getReaderForSystem().getTicket(ticketID), type);
					if(toExceute.stillValid( false ))
				    {
					  TimelineJobExecuter.getInstance().addJob(toExceute);
				    }
				}
				addOrMarkAsInUse( ticketID, currentEscaTickets, escalationData );
			};
			// Entries still holding a ticket ID never matched a row. Slots set to -1 were matched
			// and are kept.
			for(int key : currentEscaTickets)
			{
				if(key != -1)
				{
				  LOGGER.info("ESCALATION REMOVE TICKET (NOT IN VIEW): " + key);
				  escalationsData.remove( Integer.valueOf( key ) );
				}
			}
      }
		catch(SQLException er)
		{
			LOGGER.error(er);
		}
		finally
        {
        	if(rs != null)
        	{
        		try
				{
					rs.close();
				}
				catch(Throwable e)
				{
					// ignore
				}
        	}
        }

    LOGGER.info("Escalations checked for " + escalationsData.size() + " tickets in " + (System.currentTimeMillis() - time) + "ms");
}

/**
 * A ticket missing from the snapshot is newly tracked and gets put. A known ticket has its
 * snapshot slot overwritten with -1, so the cleanup loop keeps it.
 */
private void addOrMarkAsInUse( int ticketID, int[] currentEscaTickets, TicketTimelineInformations escalationData )
{
	int currentTicketPos = isOnPosition(ticketID,currentEscaTickets);
	if(currentTicketPos == -1)
	{
	  LOGGER.debug("ESCALATION ADD NEW TICKET: " + ticketID);
	  escalationsData.put( Integer.valueOf( ticketID ), escalationData );
	}
	else
	{
	  currentEscaTickets[currentTicketPos] = -1;
	}
}

/**
 * Linear search that returns the first index holding key, or -1.
 */
private int isOnPosition( int key, int[] values )
{
	for(int i=0;i<values.length;i++)
	{
		if(values[i] == key)
			return i;
	}
	return -1;
}



/**
 * Skipped while a supporter holds the ticket's write session. With targetResource -1 (the Job
 * path), the row is reread and the escalation is aborted if the last escalatable moment no longer
 * matches the timeline. If the row is gone, the timeline is removed. A non-positive target applies
 * the warning action, and a positive one applies action 6 with the new resource. Both successful
 * paths remove the timeline.
 */
@SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Internal statement with no user values" )
private void executeTicketEscalation(Connection connection, TicketVO ticket, int targetResource) throws SQLException
{
	if(ticketIsBeingEditedBySupporter(ticket.getID()))
	{
		LOGGER.warn("No escalation of ticket " + ticket.getID() + " because ticket is being modified.");
		return;
	}

	if(targetResource == -1)
	{
		ResultSet rs = null;
		try (Statement st = connection.createStatement();)
		{
			rs = st.executeQuery( "SELECT * FROM qryEscalation WHERE BunID = " + ticket.getID());
			if(rs.next())
			{
				targetResource = rs.getInt("Eskalation");
				Timestamp letzterZugriff = findLastAccess(connection, ticket.getID());
				TicketTimelineInformations escaData = getEscalationData( ticket.getID() );
				if(escaData == null || !escaData.getReferenceTime().equals( letzterZugriff))
				{
					LOGGER.error("Timeline data changed for ticket " + ticket.getID());
					return;
				}
			}
			else // Ticket data changed in-between
			{
				escalationsData.remove(Integer.valueOf(ticket.getID()));
				return;
			}
		}
		catch(Exception er)
		{
			LOGGER.error(er);
			return;
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Throwable e)
				{
					// ignore
				}
			}
		}
	}

	final Timestamp now = new Timestamp(System.currentTimeMillis());
	if(targetResource <= 0)
	{
		// There is nothing to apply when the row holds -1 or when no warning action is active.
		if(targetResource == -1 || escalationWarningActionId == -1)
		{
			return;
		}
		try
		{
			ActionVO escalationAction = ActionManager.getInstance().get( escalationWarningActionId );
			int resettingStatus = escalationAction.getStatusID();
			// The warning action is applied only when it leads to a status strictly between 102
			// and 300.
			if(resettingStatus <= 102 || resettingStatus >= 300)
			{
				return;
			}
		}
		catch( RuntimeException e )
		{
			LOGGER.error( e );
			return;
		}

        try (UserAccountScope scope = UserAccountScope.createPrivileged())
		{
			MutableReaStepData reaStepData = new MutableReaStepData();
			ReaStepTextVO reaStepText = ReaStepTextVO.empty();
			ActionVO actionVO = ActionManager.getInstance().get(escalationWarningActionId);
			TicketManager.getManipulator().applyAction(ticket.getID(), reaStepData, reaStepText, actionVO, null);
		}
		LOGGER.debug("ESCALATION REMOVE TICKET (warning status): " + ticket.getID());
		escalationsData.remove(Integer.valueOf(ticket.getID()));
		return;
	}

    try (UserAccountScope scope = UserAccountScope.createPrivileged())
	{
		UserGroupInfo newResource = HDUsersAndGroups.getResource(targetResource);
		ExtensionArguments extensionArgs = ExtensionArguments.create();
		// The extension data tells action 6 which resource to move the ticket to.
		ExtensionArguments.ResourceActionExtensionData resActionExtData = ExtensionArguments.ResourceActionExtensionData.forEscalationOfActiveTicket(
				newResource.getID(), true);
		extensionArgs.put(ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA, resActionExtData);
		TicketManager.getManipulator().applyAction(ticket.getID(), new MutableReaStepData(), ReaStepTextVO.empty(),
				ActionManager.getInstance().get(6), extensionArgs);
	}

	LOGGER.debug("ESCALATION REMOVE TICKET (escalation): " + ticket.getID());
	escalationsData.remove( Integer.valueOf( ticket.getID() ) );
}


/**
 * Walks the ticket's tblRealisierung rows from newest to oldest. Before an AktID -1 row is met,
 * every row counts; after it, only rows whose OrgBunID equals bunid count. A counted row with a
 * status below 100 (except -100), or above 100 and not escalatable, stops the walk. An escalatable
 * row sets the result to its EndZeit. Example: statuses 101 (t3), 100 (t2), 200 give t2. Returns
 * null when no escalatable row precedes a stop.
 */
@SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Internal statement with no user values" )
private Timestamp findLastAccess(Connection con, int bunid)
{
	ResultSet rs = null;
	Timestamp result = null;
	String sql = "SELECT tblAktionen.AktID, tblAktionen.Status, tblRealisierung.EndZeit, tblRealisierung.OrgBunID FROM tblAktionen INNER JOIN tblRealisierung ON tblAktionen.AktID = tblRealisierung.AktID WHERE BunID = " + bunid
			+ " ORDER BY ReaID DESC";
	try (Statement st = con.createStatement();)
	{
	  rs = st.executeQuery( sql );
	  boolean beforeBundleTicket = false;
	  while (rs.next())
	  {
		int status = rs.getInt("Status");
		int aktID = rs.getInt("AktID");
		int realBunID = rs.getInt("OrgBunID");

		if(!beforeBundleTicket || bunid == realBunID)
		{
			if ((status < 100 && status != -100) || (status > 100 && !isEscalatableStatus(status)))
			{
				if(LOGGER.isDebug())
				{
					LOGGER.debug("findLastAccess break " + status + " " + isEscalatableStatus(status) + " " + result );
				}
				break;
			}

			if (isEscalatableStatus(status))
			{
				result = rs.getTimestamp("EndZeit");
			}
		}
		if(LOGGER.isDebug())
		{
			LOGGER.debug("findLastAccess " + status + " " + isEscalatableStatus(status) + " " + result );
		}

		// The AktID list stops the walk after the current row has already been able to set the
		// result, so a row with AktID 6 and status 101 is the last one used.
		if(aktID == -1)
		{
			beforeBundleTicket = true;
		}
		else
		if((!beforeBundleTicket || bunid == realBunID) && (aktID == 5 || aktID == -24  || aktID == 6 || aktID == 8 || aktID == -11))
		{
		  break;
		}

	  }
	}
	catch (SQLException er)
	{
	  LOGGER.error(er);
	}
	return result;
}


/**
 * True only when threshold lies strictly after compareTime and strictly before compareTime plus
 * ten minutes. Example with compareTime 12:00: 12:09:59 is critical, while 12:00:00 and 12:10:00
 * are not.
 */
private boolean isCritical(long threshold, long compareTime)
{
	return threshold > compareTime && threshold < (compareTime + MILLIS_PER_CYCLE);
}


 /**
  * Reads the ticket and delegates to the TicketVO overload.
  */
 private static Integer getResourceIdFromTicket(int ticketID)
 {
	return getResourceIdFromTicket(TicketManager.getReaderForSystem().getTicket(ticketID));
 }


 /**
  * Returns null for a null ticket or a ticket without a resource GUID. Otherwise it returns the
  * resource group's RES_FIELD_ID value.
  */
 private static Integer getResourceIdFromTicket(TicketVO ticket)
 {
	if(ticket != null)
	{
		GUID resID = ticket.getResourceID();
		if(resID == null)
		{
			return null;
		}
		UserGroupInfo resource = UserGroupManager.getInstance().getGroup(resID);
		return resource.getValue(HDUsersAndGroups.RES_FIELD_ID);
	}
	return null;
 }


@Override
public void validateNonWorkingPeriods()
{
	// the resource of any observed ticket is used for the check
	int testTicketID = -1;
	// The deadline map is preferred. Nothing is checked when both maps are empty.
	if(deadlineTickets.size() > 0)
	{
		testTicketID = deadlineTickets.keySet().iterator().next();
	}
	else
	if(escalationsData.size() > 0)
	{
		testTicketID = escalationsData.keySet().iterator().next();
	}
	if(testTicketID > -1)
	{
		Integer resID = getResourceIdFromTicket( testTicketID );
		ResourceTimelineManager.getInstance().isResourceAccessibleNow(resID);
	}
}


/**
 * One pending action for one ticket and ExecutionType. The ticket's lastChanged value and both
 * light values are captured at creation. The execution time is read live from the current
 * timeline, so a recalculation moves it.
 */
public class Job implements TimelineJob
{

	private TicketVO ticket;
	private final TicketAttributeEscalationLight.Value escalationLight;
	private final TicketAttributeDeadlineLight.Value deadlineLight;
	private final ExecutionType type;
	private long lastChanged;


	/**
	 * The captured light values are passed as old values to the attribute events sent in execute.
	 */
	private Job(TicketVO ticket, ExecutionType type)
	{
		LOGGER.debug("New timeline job for ticket " + ticket.getID()+ " Type: " + type);
		this.ticket = ticket;
		this.type = type;
		this.lastChanged = ticket.getLastChanged();
		this.escalationLight = ticket.getAttribute( Tickets.ATTRIBUTE_ESCALATION_LIGHT );
		this.deadlineLight = ticket.getAttribute( Tickets.ATTRIBUTE_DEADLINE_LIGHT );
	}


	/**
	 * With reload the ticket is reread, and a ticket that no longer exists makes the job invalid.
	 * An escalation job needs an escalatable status, an existing timeline and an unchanged
	 * lastChanged. A deadline job needs a status below 300, a deadline, and an execution time no
	 * more than one minute in the past. Example at 12:00: 11:59:30 is valid, 11:58:00 is not.
	 */
	@Override
	public boolean stillValid(boolean reload)
	{
		if(reload)
		{
			int id = ticket.getID();
			TicketVO newTicket = TicketManager.getReaderForSystem().getTicket(id);
			if(newTicket == null)
			{
				LOGGER.error("INVALID JOB ticket not available " + id);
				return false;
			}
	        ticket = newTicket;
		}
		boolean valid = false;
		if(isEscalatableStatus(ticket.getStatusID()) && (type == ExecutionType.ESCALATION || type == ExecutionType.ESCALATION_WARNING_RED || type == ExecutionType.ESCALATION_WARNING_YELLOW))
		{
			TicketTimelineInformations timeline = getEscalationData(ticket.getID());
			if(timeline != null && lastChanged == ticket.getLastChanged())
			{
				valid = true;
			}
			else
			{
				LOGGER.debug("INVALID JOB status " + timeline + " " + type + " " + (lastChanged == ticket.getLastChanged()));
			}
		}
		else
		if(ticket.getStatusID() < 300  && (type == ExecutionType.DEADLINE || type == ExecutionType.DEADLINE_WARNING_RED || type == ExecutionType.DEADLINE_WARNING_YELLOW))
		{
		  valid = ticket.getDeadline() != null && (getExecutionTime() + MILLIS_PER_MINUTE) > System.currentTimeMillis() && getExecutionTime() > System.currentTimeMillis()-MILLIS_PER_CYCLE;
		  if(!valid)
		  {
		    LOGGER.debug("INVALID JOB deadline " + ticket.getDeadline() + " " + ((getExecutionTime() + MILLIS_PER_MINUTE) > System.currentTimeMillis()) + " " + (getExecutionTime() > System.currentTimeMillis()-MILLIS_PER_CYCLE) + " " + new Date(getExecutionTime()));
		  }
		}
		else
		{
			LOGGER.debug("INVALID JOB status " + ticket.getStatusID() + " " + type);
		}
		return valid;
	}


	protected ExecutionType getExecutionType()
	{
		return type;
	}


	@Override
	public long getExecutionTime()
	{
		// Returns -1 when the timeline is gone, which makes a deadline job fail stillValid.
		TicketTimelineInformations tl = getTimeline();
		if(tl != null)
		{
			if(type == ExecutionType.ESCALATION || type == ExecutionType.DEADLINE)
			{
			  return tl.getTargetTime();
			}
			if(type == ExecutionType.ESCALATION_WARNING_RED || type == ExecutionType.DEADLINE_WARNING_RED)
			{
			  return tl.getSecondThreshold();
			}
			if(type == ExecutionType.ESCALATION_WARNING_YELLOW || type == ExecutionType.DEADLINE_WARNING_YELLOW)
			{
			  return tl.getFirstThreshold();
			}
		}
		return -1;
	}


	private TicketTimelineInformations getTimeline()
	{
		// Picks the map by the family of the type. The three escalation types share
		// escalationsData, and the three deadline types share deadlineTickets.
		switch(type)
		{
			case ESCALATION:
			case ESCALATION_WARNING_RED:
			case ESCALATION_WARNING_YELLOW:
				return getEscalationData(ticket.getID());
			case DEADLINE:
			case DEADLINE_WARNING_RED:
			case DEADLINE_WARNING_YELLOW:
				return getDeadlineData(ticket.getID());
			default:
				return null;
		}
	}



	@Override
	public boolean equals( Object obj )
	{
		if(obj instanceof Job)
		{
			Job compare = (Job)obj;
			// Equality uses only ticket ID and type. Light snapshots and lastChanged are ignored.
			return this.ticket.getID() == compare.ticket.getID()  && this.type == compare.type;
		}
		return false;
	}


	@Override
	public void execute()
	{
		ServerPluginManager.getInstance().get( TicketWarningListener.class);
		String producerEmail = null;
		if(type == ExecutionType.ESCALATION)
		{
		  ConnectionFactory cf = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
		  try( Connection con = cf.getConnection("HDS"))
		  {
			// The -1 target makes executeTicketEscalation reread the row and check the reference
			// time again before acting.
			executeTicketEscalation(con, ticket, -1);
		  }
		  catch(SQLException er)
		  {
			LOGGER.error(er);
		  }
		}
		else
		if(type == ExecutionType.ESCALATION_WARNING_RED)
		{
		  // The supplier returns null and does nothing, so this call only sends the escalation
		  // attribute event against the captured light.
		  performActionAndSendEventForEscalation( ticket.getID(), escalationLight , () -> null );
		  AutoMailSender.sendIfNeeded(ticket.getID(), 22, producerEmail);
		}
		else
		if(type == ExecutionType.ESCALATION_WARNING_YELLOW)
		{
		  performActionAndSendEventForEscalation( ticket.getID(), escalationLight , () -> null );
		  AutoMailSender.sendIfNeeded(ticket.getID(), 21, producerEmail);
		}
		else
		if(type == ExecutionType.DEADLINE)
		{
			// A due deadline applies the deadline action and mail, then announces the light
			// change.
			executeDeadlineFailed( ticket.getID() );
			sendEventForDeadline( ticket.getID(), deadlineLight , () -> null );
		}
		else
		if(type == ExecutionType.DEADLINE_WARNING_RED)
		{
			AutoMailSender.sendIfNeeded(ticket.getID(), 24, producerEmail);
			sendEventForDeadline( ticket.getID(), deadlineLight , () -> null );
		}
		else
		if(type == ExecutionType.DEADLINE_WARNING_YELLOW)
		{
		  AutoMailSender.sendIfNeeded(ticket.getID(), 23, producerEmail);
		  sendEventForDeadline( ticket.getID(), deadlineLight, () -> null );
		}
	}


	@Override
	public String toString()
	{
		long time = getExecutionTime();
		// A time of 0 or less, including -1 for a missing timeline, prints as no time available.
		return ticket.getID() + " " + type + " " + (time > 0 ? new Date(time).toString() : "no time available");
	}

}

private boolean ticketIsBeingEditedBySupporter(int ticketId)
{
	TicketAccessInfo info = ServerPluginManager.getInstance()
			.getSingleInstance(TicketAccessInformationsProvider.class).getTicketAccessInfo(ticketId);
	// True only when some session holds the ticket for writing and that session's user is a
	// supporter.
	if (info != null && info.getWriteSession() != null
			&& HDUsersAndGroups.isSupporter(UserManager.getInstance().getUserAccount(info.getWriteSession().getUser())))
	{
		return true;
	}
	return false;
}

private <T>  T sendEventForDeadline( int ticketId, Supplier<T> task )
{
    return sendEventForDeadline(ticketId, null, task);
}

/**
 * The old light defaults to the ticket's current attribute, read before the task runs. The task
 * runs first and the event is sent after it. A ticket the reader cannot find runs the task without
 * any event.
 */
private <T>  T sendEventForDeadline( int ticketId, TicketAttributeDeadlineLight.Value oldLight, Supplier<T> task )
{
	TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketId);
	if(ticket == null)
	{
		return task.get();
	}
	if(oldLight == null)
	{
		oldLight = ticket.getAttribute( Tickets.ATTRIBUTE_DEADLINE_LIGHT );
	}
	T result = task.get();
	Map<GeneratedTicketAttribute, Object> oldValues = new HashMap<>();
	oldValues.put( Tickets.ATTRIBUTE_DEADLINE_LIGHT, oldLight );
	TicketManager.extending().getGeneratedAttributeEventSender().sendEventForGeneratedAttributeChanged(ticketId, oldValues);
	return result;
}

private <T>  T performActionAndSendEventForEscalation( int ticketId, Supplier<T> task )
{
   return performActionAndSendEventForEscalation(ticketId, null, task);
}

/**
 * Same order as sendEventForDeadline, but the escalation time is also captured as an old value and
 * sent with the event.
 */
private <T>  T performActionAndSendEventForEscalation( int ticketId, TicketAttributeEscalationLight.Value oldLight, Supplier<T> task )
{
	TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketId);
	if(ticket == null)
	{
		return task.get();
	}
	if(oldLight == null)
	{
		oldLight = ticket.getAttribute( Tickets.ATTRIBUTE_ESCALATION_LIGHT );
	}
	Long oldTime = ticket.getAttribute( Tickets.ATTRIBUTE_ESCALATION_TIME );
	T result = task.get();
	Map<GeneratedTicketAttribute, Object> oldValues = new HashMap<>();
	oldValues.put( Tickets.ATTRIBUTE_ESCALATION_LIGHT, oldLight );
	oldValues.put( Tickets.ATTRIBUTE_ESCALATION_TIME, oldTime );
	TicketManager.extending().getGeneratedAttributeEventSender().sendEventForGeneratedAttributeChanged(ticketId, oldValues);
	return result;
}

/**
 * put and remove run the map change first and then send the escalation attribute event for that
 * ticket.
 */
private class EscalationMap extends ConcurrentHashMap<Integer, TicketTimelineInformations>
{

	@Override
	public TicketTimelineInformations put( Integer key, TicketTimelineInformations value )
	{
		return performActionAndSendEventForEscalation( key, () -> {
			return super.put( key, value );
		} );
	}

	@Override
	public TicketTimelineInformations remove( Object key )
	{
		// The cast requires an Integer key. Callers pass boxed ticket IDs.
		final int ticketId = (int)key;
		return performActionAndSendEventForEscalation( ticketId, () -> {
			return super.remove( key );
		} );
	}

	//Not used, please implement it when using, sending event will be done here too.
	@Override
	public boolean remove( Object key, Object value )
	{
		throw new UnsupportedOperationException();
	}
}

/**
 * Deadline counterpart of EscalationMap. Each change is followed by a deadline-light event.
 */
private class DeadlineMap extends ConcurrentHashMap<Integer, TicketTimelineInformations>
{

	@Override
	public TicketTimelineInformations put( Integer key, TicketTimelineInformations value )
	{
		return sendEventForDeadline( key, () -> {
			return super.put( key, value );
		} );
	}

	@Override
	public TicketTimelineInformations remove( Object key )
	{
		final int ticketId = (int)key;
		return sendEventForDeadline( ticketId, () -> {
			return super.remove( key );
		} );
	}

	//Not used, please implement it when using, sending event will be done here too.
	@Override
	public boolean remove( Object key, Object value )
	{
		throw new UnsupportedOperationException();
	}
}

@Override
public Date calcMomentUsingResourceWorkingHours( Date begin, double timePeriodInHours, Integer resourceId )
{
	// Delegates to the resource's working-hour timeline to find the moment that lies the given
	// number of working hours after begin.
	WorkingHourTimeline rct = ResourceTimelineManager.getInstance().getTimelineForResource(resourceId, timePeriodInHours);
	return rct.calculatePeriodUp(begin, timePeriodInHours);
}

/**
 * Statuses for which the escalation question has been answered. It is static and shared by all
 * instances, and accessed only through class-synchronized methods.
 */
private static HashSet<Integer> escalationCheckedStatus = new HashSet<>();

public static synchronized void setEscalationCheckedState(int status)
{
	escalationCheckedStatus.add( Integer.valueOf(status) );
}

public static synchronized boolean isEscalationCheckedState(int status)
{
	return escalationCheckedStatus.contains(Integer.valueOf(status));
}

/**
 * Escalatable statuses, starting with 100 and 101. checkEscalationStates replaces the array with a
 * longer copy when it grows.
 */
private static int[] eskalationsStatus = {100,101};

public static synchronized boolean isEscalatableStatus(int status)
{
	for(int knownStatus : eskalationsStatus)
	{
		if(knownStatus == status)
		{
		  return true;
		}
	}
	return false;
}

/**
 * A status returned by qryEscalation that is not yet known is appended and also marked checked.
 * Example: status 110 gives {100, 101, 110}, and isEscalatableStatus(110) is true from then on.
 */
public static synchronized void checkEscalationStates(int status)
{
	for(int knownStatus : eskalationsStatus)
	{
		if(knownStatus == status)
		{
		  return;
		}
	}
	setEscalationCheckedState(status);
	int[] newEskalations = new int[eskalationsStatus.length + 1];
	System.arraycopy(eskalationsStatus, 0, newEskalations, 0, eskalationsStatus.length);
	newEskalations[eskalationsStatus.length] = status;
	eskalationsStatus = newEskalations;
	HDLogger.debug("New escalation status: " + status);
}



}
