/*
 * Singleton that, for each registered listener and its ticket, subscribes to the field managers,
 * field settings, users and user groups, and turns their changes into TicketRelatedChangeEvents
 * tagged with a type string such as "ticketField" or "userHistory". As a TicketEventListener it
 * also compares incoming ticket changes with each listener's cached linked tickets, owner and
 * owner location. The cache in ListenerData is filled by addListener and refreshed whenever the
 * watched ticket itself changes. Every event is queued on one EventDispatcher, so a listener
 * receives them in firing order. removeChangeListener undoes all subscriptions made by addListener
 * for the same listener object.
 */
package com.inet.helpdesk.core.ticketmanager.event;

import com.inet.fieldsettings.api.FieldSettingsChangeListener;
import com.inet.fieldsettings.user.UserFieldSettingsManager;
import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketRelatedChangeEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketRelatedChangeListener;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.EventDispatcher;
import com.inet.usersandgroups.api.groups.UserGroupEventAdapter;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Dispatcher to queue events on the dispatcher thread.
 */
public class TicketRelatedChangeEventDispatcher implements TicketEventListener 
{
	
	/**
	 * Created eagerly at class load; getInstance returns this one object.
	 */
	private static TicketRelatedChangeEventDispatcher INSTANCE = new TicketRelatedChangeEventDispatcher();


    /**
     * Per-listener state: the subscriptions needed to unregister later plus the cached ticket data
     * that handleEvent matches against.
     */
    private class ListenerData
    {
        private int ticketId;
        /**
         * IDs of tickets linked, bundled or ITIL-related to the watched ticket; a change to any of
         * them yields a "ticketLink" event.
         */
        private Set<Integer> linkedTickets;
        /**
         * Compared with user account IDs in the user listener and with ticket owners in
         * handleEvent; stays null until addListener finishes, so earlier user events cannot match
         * it.
         */
        private GUID ownerId;
        private GUID lastEditorId;
		private GenericFieldsManager.DataChangeListener genericFieldChangeListener_ticket;
		private GenericFieldsManager.DataChangeListener genericFieldChangeListener_user;
		private GenericFieldsManager.DataChangeListener genericFieldChangeListener_user_and_history;
		private GenericFieldsManager.DataChangeListener genericFieldChangeListener_actions;
		private UserEventListener userListstener;
		private UserGroupEventListener userGroupListstener;
		private FieldSettingsChangeListener ticketFieldsListener;
		private FieldSettingsChangeListener userFieldsListener;
    }

    /**
     * Synchronized map; the blocks that lock on it use the map's own mutex, so iteration in
     * handleEvent and removal in removeChangeListener exclude each other.
     */
    private Map<TicketRelatedChangeListener, ListenerData> listeners = Collections.synchronizedMap( new HashMap<>() );

    /**
     * Single thread task queue for firing client events (ensures order)
     */
    private EventDispatcher<Void> eventDispatcher = new EventDispatcher<>();

    /**
     * Registers a listener for changes related to the given ticket.
     */
    public void addListener(int ticketId, TicketRelatedChangeListener listener )
    {
		// An unknown ticket ID registers nothing, and no error is reported to the caller.
		TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketId);
		if (ticket == null) 
		{
			return;
		}
		ListenerData listenerData = new ListenerData();
		// Listen to changes affecting ticket fields
		listenerData.genericFieldChangeListener_ticket = () -> sendTicketRelatedChangeEvent(listener, "ticketField");
		// One lambda instance per kind, so the same object can be passed to several managers and
		// removed from each again.
		listenerData.genericFieldChangeListener_user = () -> sendTicketRelatedChangeEvent(listener, "userField");
		// Location data also affects the user history view, so one change fires both "userField"
		// and "userHistory".
		listenerData.genericFieldChangeListener_user_and_history = () -> {sendTicketRelatedChangeEvent(listener, "userField"); sendTicketRelatedChangeEvent(listener, "userHistory");};
		listenerData.genericFieldChangeListener_actions = () -> sendTicketRelatedChangeEvent(listener, "reaSteps");
		PriorityManager.getInstance().addDataChangeListener(listenerData.genericFieldChangeListener_ticket);
		CategoryManager.getInstance().addDataChangeListener(listenerData.genericFieldChangeListener_ticket);
		StatusManager.getInstance().addDataChangeListener(listenerData.genericFieldChangeListener_ticket);
		ClassificationManager.getInstance().addDataChangeListener(listenerData.genericFieldChangeListener_ticket);
		ItilManager.getInstance().addDataChangeListener(listenerData.genericFieldChangeListener_ticket);
		LocationManager.getInstance().addDataChangeListener(listenerData.genericFieldChangeListener_user_and_history);
		UserClassManager.getInstance().addDataChangeListener(listenerData.genericFieldChangeListener_user);
		ActionManager.getInstance().addDataChangeListener(listenerData.genericFieldChangeListener_actions);
        listenerData.ticketFieldsListener = new FieldSettingsChangeListener() 
		{
		
			@Override
			public void fieldSettingChanged(String fieldKey, boolean onlyPrioWasChanged) 
			{
                // Changes that only reorder priorities are ignored; every other field setting
                // change fires "ticketField".
                if (!onlyPrioWasChanged) 
				{
                    sendTicketRelatedChangeEvent(listener, "ticketField");
                }
			}
		};
		TicketFieldSettingsManager.getInstance().addChangeListener(listenerData.ticketFieldsListener);
		listenerData.userFieldsListener = new FieldSettingsChangeListener() 
		{
		
			@Override
			public void fieldSettingChanged(String fieldKey, boolean onlyPrioWasChanged) 
			{
                if (!onlyPrioWasChanged) 
				{
                    sendTicketRelatedChangeEvent(listener, "userField");
                }
			}
		};
		UserFieldSettingsManager.getInstance().addChangeListener(listenerData.userFieldsListener);
		// Listen to changes to the user
		UserEventListener userListener = new UserEventAdapter() 
		{
			@Override
			public void userAccountUpdated(@Nonnull UserAccount userAccountBefore, @Nonnull UserAccount userAccountAfter) 
			{
				// Only updates to the cached owner or last editor matter; other accounts are
				// ignored.
				if (userAccountAfter.getID().equals(listenerData.ownerId))
				{
					sendTicketRelatedChangeEvent(listener, "ticketOwner");
					// A moved owner changes which location-based history applies, so a differing
					// location ID adds a "userHistory" event.
					if (!Objects.equals(userAccountBefore.getValue(HDUsersAndGroups.FIELD_LOCATION_ID), userAccountAfter.getValue(HDUsersAndGroups.FIELD_LOCATION_ID)))
					{
						sendTicketRelatedChangeEvent(listener, "userHistory");
					}
				}
				// Checked independently, so a user who is both owner and last editor gets
				// "ticketOwner" and "lastEditor".
				if (userAccountAfter.getID().equals(listenerData.lastEditorId)) 
				{
					sendTicketRelatedChangeEvent(listener, "lastEditor");
				}
			}
		};
		UserManager.getInstance().registerListener(userListener);
		listenerData.userListstener = userListener;
		// Listen to changes to the user groups
		UserGroupEventListener userGroupListener = new UserGroupEventAdapter(){
		
			@Override
			public void groupDataUpdated(@Nonnull UserGroupInfo groupInfo) 
			{
				// Only groups of the RESOURCE type feed ticket fields; other group updates are
				// dropped.
				if (groupInfo.getType().equals(HDUsersAndGroups.RESOURCE)) 
				{
					sendTicketRelatedChangeEvent(listener, "ticketField");
				}
			}

			@Override
			public void groupRenamed(@Nonnull String previousGroupName, @Nonnull UserGroupInfo groupInfo) 
			{
				// A rename is handled exactly like a data update of the group.
				groupDataUpdated(groupInfo);
			}
		};
		UserGroupManager.getInstance().registerListener(userGroupListener);
		listenerData.userGroupListstener = userGroupListener;
		// Listen to bundle and itil
		listenerData.linkedTickets = getAllLinkedTicketsOf(ticket);
		listenerData.ownerId = ticket.getOwnerID();
		listenerData.lastEditorId = ticket.getLastEditorID();
		listenerData.ticketId = ticket.getID();
		// Stored last; handleEvent only sees the listener from this point on.
		listeners.put(listener, listenerData);
    }

	/**
	 * Queues rather than calls, so the listener runs on the dispatcher thread in order, not on the
	 * thread that raised the change.
	 */
	private void sendTicketRelatedChangeEvent(TicketRelatedChangeListener listener, String type) 
	{
		TicketRelatedChangeEvent event = new TicketRelatedChangeEvent(type);
		eventDispatcher.dispatchEvent( ()-> listener.tickedRelatedChange(event) );
	}


	public void removeChangeListener(TicketRelatedChangeListener listener) 
	{
		// A listener that was never added or is already removed leaves this method without effect.
		ListenerData data = listeners.get(listener);
		if (data != null) 
		{
			// Every subscription made in addListener is removed here; adding a new one there needs
			// a matching removal here.
			synchronized (listeners)
			{
				PriorityManager.getInstance().removeDataChangeListener(data.genericFieldChangeListener_ticket);
				CategoryManager.getInstance().removeDataChangeListener(data.genericFieldChangeListener_ticket);
				ClassificationManager.getInstance().removeDataChangeListener(data.genericFieldChangeListener_ticket );
				ItilManager.getInstance().removeDataChangeListener(data.genericFieldChangeListener_ticket);
				StatusManager.getInstance().removeDataChangeListener(data.genericFieldChangeListener_ticket);
				LocationManager.getInstance().removeDataChangeListener(data.genericFieldChangeListener_user_and_history);
				UserClassManager.getInstance().removeDataChangeListener(data.genericFieldChangeListener_user);
				ActionManager.getInstance().removeDataChangeListener(data.genericFieldChangeListener_actions);
				TicketFieldSettingsManager.getInstance().removeChangeListener(data.ticketFieldsListener);
				UserFieldSettingsManager.getInstance().removeChangeListener(data.userFieldsListener);
				UserManager.getInstance().unregisterListener(data.userListstener);
				UserGroupManager.getInstance().unregisterListener(data.userGroupListstener);
				listeners.remove(listener);
			}
		}
	}

   
	/**
     * Notifies the registered listeners about changes of related tickets
     */
    @Override
    public void handleEvent(TicketEvent event) 
	{
		// IDs of all tickets in this event, used for both the link check and the refresh of the
		// watched ticket.
		Set<Integer> affectedTickets = event.getChangedTickets().stream().map(t-> t.getTicketID()).collect(Collectors.toSet());
		synchronized (listeners)
		{
			for (Map.Entry<TicketRelatedChangeListener, ListenerData> entry : listeners.entrySet())
			{
				// A link hit takes precedence; the owner checks below only run when no linked
				// ticket changed.
				if (entry.getValue().linkedTickets.stream().anyMatch(id -> affectedTickets.contains(id))) 
				{
					sendTicketRelatedChangeEvent(entry.getKey(), "ticketLink");
				} 
				else
				{
					GUID owner = entry.getValue().ownerId;
					// A changed ticket now owned by the cached owner affects that owner's history,
					// e.g. a ticket reassigned to them.
					if (event.getChangedTickets().stream().filter(t-> t.getNewTicket() != null).anyMatch(t-> Objects.equals(t.getNewTicket().getOwnerID(), owner))) 
					{
						sendTicketRelatedChangeEvent(entry.getKey(), "userHistory");
					}
					else if (event.getChangedTickets().stream().filter(t-> t.getNewTicket()  != null && t.getOldTicket() != null).anyMatch(t-> !Objects.equals(t.getNewTicket().getOwnerID(), owner) && Objects.equals(t.getOldTicket().getOwnerID(), owner))) 
					{
						sendTicketRelatedChangeEvent(entry.getKey(), "userHistory");
					}
					else if (owner != null)
					{
						Integer loc = (Integer) UserManager.getInstance().getUserAccount(owner).getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
						if (event.getChangedTickets().stream().filter(t-> t.getNewTicket() != null).anyMatch(t-> 
						{
							GUID tOwner = t.getNewTicket().getOwnerID();
							// Unowned tickets never share a location with the cached owner.
							if (tOwner == null)
							{
								return false;
							}
							return Objects.equals(loc, UserManager.getInstance().getUserAccount(tOwner).getValue(HDUsersAndGroups.FIELD_LOCATION_ID));
						})) 
						{
							sendTicketRelatedChangeEvent(entry.getKey(), "userHistory");
						}
					}
				}
				// Runs whether or not an event was sent, so the cache follows the watched ticket's
				// latest state.
				int ticketId = entry.getValue().ticketId;
				if (affectedTickets.contains(Integer.valueOf(ticketId))) 
				{
					// Update linked tickets and relation
					ListenerData data = entry.getValue();
					// The ID came from this same list of changes, so findFirst always finds an
					// entry here.
					TicketVO ticketVO = event.getChangedTickets().stream().filter(item-> item.getTicketID() == ticketId).findFirst().get().getNewTicket();
					// A null new ticket keeps the previous cache unchanged.
					if (ticketVO == null)
					{
						continue;
					}
					// Relinking, a new owner or a new last editor must be cached, or later checks
					// would compare against stale data.
					data.linkedTickets = getAllLinkedTicketsOf(ticketVO);
					data.ownerId = ticketVO.getOwnerID();
					data.lastEditorId = ticketVO.getLastEditorID();
				}
			}
		}
    }

	/**
	 * Builds the set handleEvent checks for "ticketLink": direct links, bundle partners and the
	 * ITIL master or slaves of the ticket.
	 */
	private @Nonnull Set<Integer> getAllLinkedTicketsOf(TicketVO ticketVO) 
	{
		Set<Integer> linkedTickets = new HashSet<Integer>(ticketVO.getLinkedTickets());
		// Add tickets in the same bundle
		if (ticketVO.isSlaveInBundle()) 
		{
			linkedTickets.add(Integer.valueOf(ticketVO.getBundleID()));
		}
		// A bundle master watches every ticket in its bundle.
		if (ticketVO.isMasterInBundle()) 
		{
			TicketManager.getReaderForSystem().getTicketsInBundle(ticketVO.getBundleID(), false).forEach(t -> linkedTickets.add(Integer.valueOf(t.getID())));
		}
		// Add itil master/slave
		Integer attribute = ticketVO.getAttribute(Tickets.ATTRIBUTE_ITIL_COUNT);
		// The ITIL lookup is skipped unless the ticket's ITIL count attribute is present and above
		// zero.
		if (attribute != null && attribute.intValue() > 0) 
		{
			ItilLinkManager itilManager = ServerPluginManager.getInstance().getSingleInstance(ItilLinkManager.class);
			Integer masterOf = itilManager.getItilMasterOf(ticketVO.getID());
			// A ticket that has an ITIL master adds only that master; otherwise it is treated as a
			// master and adds its slaves.
			if (masterOf != null) 
			{
				linkedTickets.add(masterOf);
			} 
			else 
			{
				linkedTickets.addAll(itilManager.getItilSlavesLinkedTo(ticketVO.getID()));
			}
		}
		return linkedTickets;
	}

	/**
	 * Returns the shared dispatcher, so listeners added and removed through it share one map and
	 * one event queue.
	 */
	public static TicketRelatedChangeEventDispatcher getInstance() 
	{
		return INSTANCE;	
	}

}
