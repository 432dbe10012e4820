package com.inet.helpdesk.plugins.ticketprocess.server.api;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.model.general.RelativeOrAbsoluteDate;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessTicketData;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessValueReference;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessTickets;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.extensions.SetAttributesDirectlyExtension;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.FieldValidationException;

import java.io.NotActiveException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Helper class for ticket processes
 */
@InternalApi
public class ProcessTools {

	/**
	 * Write a process and activity to a ticket without notifying listeners for this ticket.
	 *
	 * @param ticketId the assciatd ticket id
	 * @param ticketProcess the ticket process the the ticket is working on
	 * @param activityId the curent activity to wch the ticket belongs
	 */
	public static void setProcessAndActivityOfTicket(int ticketId, TicketProcess ticketProcess, GUID activityId) {
		// Attributes are written without notifying listeners.
		MutableTicketAttributes attributes = new MutableTicketAttributes();
		attributes.put(TicketProcessManager.ATTRIBUTE_ACTIVITY, activityId);
		attributes.put(TicketProcessManager.ATTRIBUTE_PROCESS, ticketProcess);
		// setting the not shown attribute "visited activites" as path from the start to the current activity
		List<GUID> visitedActivities = findPathToCurrentActivity(ticketProcess.getStart(), activityId, new ArrayList<>(), new HashSet<>());
		// If the activity cannot be reached from the start, the search returns null and an empty
		// list is stored instead, so the attribute is never null.
		attributes.put(TicketProcessManager.ATTRIBUTE_VISITED_ACTIVITIES,
				visitedActivities == null ? Collections.emptyList() : visitedActivities);
		SetAttributesDirectlyExtension.silentlySetAttributesOfTicket(ticketId, attributes);
	}

	/**
	 * Search for the first parallel ticket, which containes the given activity
	 *
	 * @param activity the requested activity
	 * @param ticketProcess the process of the desired activity
	 * @return the ticket or null, if the activity is not located on any parallel ticket
	 */
	public static ParallelTicket parallelTicketHoldingActivity(GUID activity, TicketProcess ticketProcess) {
		// Only parallel tickets are searched; an activity of the main ticket yields null.
		for (ParallelTicket pt : ticketProcess.getParallelTickets()) {
			List<Activity> activities = pt.getActivities();
			if (activities.stream().anyMatch(a -> a.getId().equals(activity))) {
				return pt;
			}
		}
		return null;
	}

	/**
	 * Search for the start activity of the main ticket or parallel ticket, which contains the given activity
	 *
	 * @param activity the requested activity
	 * @param ticketProcess the process of the desired activity
	 * @return the start activity of the branch or null, if the activity is not located in the process
	 */
	public static Activity startActivityOfBranchHoldingActivity(GUID activity, TicketProcess ticketProcess) {
		// The main ticket is checked before the parallel tickets, so the first match wins; null if
		// no branch holds the activity.
		if (ticketProcess.getActivities().stream().anyMatch(a -> a.getId().equals(activity))) {
			return ticketProcess.getStart();
		}
		for (ParallelTicket pt : ticketProcess.getParallelTickets()) {
			List<Activity> activities = pt.getActivities();
			if (activities.stream().anyMatch(a -> a.getId().equals(activity))) {
				return pt.getStart();
			}
		}
		return null;
	}

	/**
	 * Find the path of the current activity over all transition
	 *
	 * @param a the current activity
	 * @param activeActivityId wich should be reached by iterating through the workflow from start activity a
	 * @return the full list of activities as path to the current activity or <code>null</code>, if no path was found,
	 *         i.e. the activity end in a self-contained loop;
	 */
	public static List<GUID> findPathToCurrentActivity(Activity a, GUID activeActivityId) {
	    return findPathToCurrentActivity(a, activeActivityId, new ArrayList<>(), new HashSet<>());
    }

    /**
     * Depth-first search returning the path with both ends included. For example, S→A→B with B
     * active gives [S, A, B]. visited is shared across all branches, so each activity is expanded
     * at most once and cycles end.
     */
    private static List<GUID> findPathToCurrentActivity(Activity a, GUID activeActivityId, List<GUID> set, Set<GUID> visited) {
        // The target check comes before the visited check, so a target is accepted even if it was
        // seen before; a start that is itself the target gives [S].
        if (a.getId().equals(activeActivityId)) {
            set.add(a.getId());
            return set;
        }
        if (visited.contains(a.getId())) {
            return null;
        }
        visited.add(a.getId());
        set = new ArrayList<>(set); // prevent modifying the path of the previous transition
        set.add(a.getId());
        for (ActivityTransition tra : a.getFollowUpActivities()) {
            List<GUID> r = findPathToCurrentActivity(tra.getNextActivity(), activeActivityId, set, visited);
            if(r != null) { return r; }
        }
        return null;
    }

    /**
     * Get the value of a ticket field from a process ticket data object.
     * @param <FIELDTYPE> the generic type of the used field
     * @param f the process ticket field
     * @param ticketData the ticket data providing the information to get the value
     * @param processTickets a {@link Supplier} of current Process tickets to get the field value from if needed
     * @return the data for the concrete field of the process ticket data
     * @throws NotActiveException if a referenced ticket is not active
     */
    @SuppressWarnings("unchecked")
    public static <FIELDTYPE> FIELDTYPE getValueFromProcessTicketData(TicketField<FIELDTYPE> f, ProcessTicketData ticketData,
            Supplier<ProcessTickets> processTickets) throws NotActiveException {

        // A date value is converted to an absolute long and returned at once, whatever the
        // reference type. Other concrete values become the suffix.
        ProcessValueReference<FIELDTYPE, ?> value = ticketData.get(f);
        FIELDTYPE valueSuffix = null;
        if (value.hasConcreteValue()) {
            Object value2 = value.getValue();
            if (value2 instanceof RelativeOrAbsoluteDate) {
                return (FIELDTYPE)Long.valueOf(((RelativeOrAbsoluteDate)value2).toAbsoluteDate());
            } else {
                valueSuffix = (FIELDTYPE)value2;
            }
        }

        FIELDTYPE resolvedValue = null;
        // The supplier is called only for reference values, and a null parallel ticket id means
        // the main ticket. A referenced sub ticket missing from the current process tickets throws
        // NotActiveException, even for reference type 1.
        if (value.hasReferenceValue()) {
            GUID targetTicket = value.getParallelTicketId();
            ProcessTickets processTickets2 = processTickets.get();
            if(targetTicket == null){
                resolvedValue = processTickets2.getMainTicket().getValue(f);
            } else {
                TicketVO ticketVO = processTickets2.getSubTickets().get(targetTicket);
                if (ticketVO == null) {
                    throw new NotActiveException();
                }
                resolvedValue = ticketVO.getValue(f);
            }
        }

        // Type 1 returns only the concrete value and type 2 only the referenced one. Type 3 joins
        // the referenced value, a space and the concrete value. Any other type throws.
        switch (value.getReferenceType()) {
        case ProcessValueReference.TYPE_CONCRETE:
            return valueSuffix;
        case ProcessValueReference.TYPE_REFERENCE:
            return resolvedValue;
        case ProcessValueReference.TYPE_REFERENCE_WITH_SUFFIX:
            String suffix = valueSuffix == null ? "" : valueSuffix.toString();
            String valueStr = resolvedValue == null ? "" : resolvedValue.toString();

            // With both parts empty the result is a single space.
            String newSubject = valueStr + ' ' + suffix;
            try {
                f.validate((FIELDTYPE)newSubject);
            } catch (FieldValidationException ex) {
                // shorten the referenced value so that the combined value fits into 255 characters
                if (suffix.length() == 255) {
                    newSubject = suffix;
                } else {
                    // With a 10-character suffix and a 300-character referenced value, 244
                    // characters are kept; adding the space and the suffix gives 255. A suffix of
                    // exactly 255 replaces the whole value.
                    newSubject = valueStr.substring(0, Math.min(254 - suffix.length(), valueStr.length())) + ' ' + suffix;
                }
            }
            // The combined value is returned as a String whatever FIELDTYPE is.
            return (FIELDTYPE)newSubject;
        default:
            throw new UnsupportedOperationException("ProcessValueReference.Type=" + value.getReferenceType());
        }
    }

    /**
     * Create a {@link MutableTicketData} object with data of a {@link ProcessTicketData} object.
     * @param ticketData the process ticket data object
     * @param processTickets a {@link Supplier} of current Process tickets to get the field value from if needed
     * @return the {@link MutableTicketData}
     */
    @SuppressWarnings("unchecked")
    public static MutableTicketData processDataToMutableTicketData(ProcessTicketData ticketData, Supplier<ProcessTickets> processTickets) {
        MutableTicketData result = new MutableTicketData();
        // Fields whose referenced ticket is not active are left out of the result instead of
        // failing the whole conversion.
        for (TicketField f : ticketData.getIncludedFields()) {
            try {
                result.put(f, ProcessTools.getValueFromProcessTicketData(f, ticketData, processTickets));
            } catch (NotActiveException e) {
                // no target ticket found if not active at the moment, skip
            }
        }
        return result;
    }
}
