package srv.controller;

import com.inet.helpdesk.core.data.TicketAccessInformations;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Properties;

import srv.ListResultSet;
import srv.ServerUtilities;
import srv.controller.ticket.Auftrag;

/**
 * Die Klasse TicketAccessController verwaltet jene Tickets, die in einer Client Session geoeffnet wurden.
 */
public class TicketAccessController implements TicketAccessInformationsProvider
{
	
	/**
	 * Maps each ticket number to its bundle of occupying sessions; bundles with no occupants are
	 * removed by buendelRemoves.
	 */
	private TypespecificIntMap<OpenedBuendel> theOpenedTickets = new TypespecificIntMap<OpenedBuendel>();
	
	/**
	 * Der Aufruf setzt die vom Client zurueckgemeldeten Tickets als offen, entfernt die Session aus nicht mehr
	 * gemeldeten Tickets und uebertraegt die Informationen ueber die geoeffneten Tickets.
	 * @param theSession Session des Users
	 * @param opendOrders Die vom User offen gehaltenen Auftragsnummern
	 * @param daten nimmt die Informationen je Auftragsnummer auf, oder null
	 */
	public void handleOpendOrders(UserSession theSession, int[] opendOrders, Properties daten)
	{
		// Skips all work when the session reported no open tickets last time and reports none now,
		// since there is nothing to remove or add.
		if(theSession.getCountOfOpenOrders() > 0 || opendOrders != null)
		{
			//1.Betrachte die bereits geoeffneten Buendel
			synchronized(this)
			{
				// Removal runs before adding, so tickets no longer reported and closed sessions
				// leave their bundles before ownership is settled for the reported ones.
				buendelRemoves(theSession, opendOrders);
				//hinzufuegen
				if(opendOrders != null)
				{
					for(int id: opendOrders)
					{
						buendelAccess(theSession, id);
					}
					//Informationen sammeln
					if(daten != null)
					{
						for(int opendOrder : opendOrders)
						{
							daten.setProperty(String.valueOf(opendOrder), getMessageInfomation(theSession, opendOrder));
						}
					}
				}
				// Stored so that a later call with null and a zero count can take the early exit.
				theSession.setCountOfOpenOrders(opendOrders != null ? opendOrders.length : 0);
			}
		}
	}
	
	/**
	 * Liefert die zu vermeldenden Informationen ueber ein mit seiner Session geoeffnetes Ticket.
	 * @param userSession Session dieses Users!
	 * @param orderID zu beobachtendes Ticket
	 * @return Informationen
	 */
	private String getMessageInfomation(UserSession userSession, int orderID)
	{
		boolean writeAccess = false;
		int aufVersion = -1;
		StringBuffer buf = new StringBuffer();
		OpenedBuendel ob = theOpenedTickets.get(orderID);
		if(ob != null)
		{
			// The caller counts as first in line if it owns the bundle, or if there is no owner
			// and it is the earliest of the other sessions.
			boolean firstInTheRow = userSession != null && (userSession.equals(ob.ownerSession) || (ob.ownerSession == null && ob.existsInBundle(userSession) == 1));
			// Once the ticket is loaded, write access is reported only while the caller is the
			// sole occupant.
			writeAccess = firstInTheRow && (ob.referenz == null || ob.occupantsCount() == 1);
			for(int i = 0; i < ob.occupantsCount(); i++)
			{
				if(i > 0)
				{
					buf.append('\n');
				}
				UserSession someSession = ob.getSession(i);
				if(someSession != null)
				{
					if(userSession != null && userSession.equals(someSession))
					{
						// The caller's version is set only if it is among the occupants: 0 when no
						// ticket is loaded, otherwise -1 is kept.
						aufVersion = ob.referenz != null ? ob.referenz.getVersion() : 0;
						buf.append("<b>").append(someSession.getOwner().getDisplayName()).append("</b>");
					}
					else
					{
						buf.append(someSession.getOwner().getDisplayName());
					}
				}
			}
		}
		// The prefixes are inserted at position 0 in reverse order, so the result reads
		// version;write;count;names. Example: "-1;false;0;" for an unopened ticket, or
		// "3;true;1;<b>name</b>" for a sole owner.
		buf.insert(0, String.valueOf(ob != null ? ob.occupantsCount() : 0) + ';');
		buf.insert(0, String.valueOf(writeAccess) + ';');
		buf.insert(0, String.valueOf(aufVersion) + ';');
		return buf.toString();
	}
	
	/**
	 * Liefert die Liste der User, die das angegebene Ticket geoeffnet haben.
	 * 
	 * @param orderID
	 *            zu beobachtendes Ticket
	 * @return Liste der User, die sich das Ticket anschauen
	 */
	public ArrayList<UserAccount> getUsersInTicket(int orderID)
	{
		ArrayList<UserAccount> result = new ArrayList<>();
		OpenedBuendel ob = theOpenedTickets.get(orderID);
		if(ob != null)
		{
			for(int i = 0; i < ob.occupantsCount(); i++)
			{
				UserSession someSession = ob.getSession(i);
				if(someSession != null)
				{
					result.add(someSession.getOwner());
				}
			}
		}
		return result;
	}
	
	/**
	 * Sind, die durch den User betreffenden Session nicht neuerlich in der Liste aufgefuehrten Tickets geoffnet, so werden sie eliminiert.
	 * Veraltete Sessions werden ebenfalls eliminiert.
	 * @param session Session einen Users
	 * @param aufnrs Liste der durch die Session aktay geoffneten Tickets
	 */
	private void buendelRemoves(UserSession session, int[] aufnrs)
	{
		boolean found;
		// The keys are taken into an array first because bundles are removed from the map inside
		// the loop.
		int[] allTickets = theOpenedTickets.getAllKeys();
		for(int ticket: allTickets)
		{
			OpenedBuendel ob = theOpenedTickets.get(ticket);
			if(ob != null)
			{
				// This clears closed sessions of every user from every bundle, not only from the
				// calling session's bundles.
				ob.checkSessions();
				found = false;
				if(aufnrs != null)
				{
					for(int aufnr: aufnrs)
					{
						if(ob.auftragsNr == aufnr)
						{
							found = true;
							break;
						}
					}
				}
				if(!found)
				{
					ob.removeSession(session);
				}
				// An empty bundle is dropped, so its next access creates a new one with no owner
				// and no ticket reference.
				if(ob.occupantsCount() == 0)
				{
					theOpenedTickets.remove(ticket);
				}
			}
		}
	}
	
	public synchronized int[] getOpenedTicketsOfSession(UserSession session)
	{
		ArrayList<OpenedBuendel> tickets = new ArrayList<OpenedBuendel>();
		int[] allTickets = theOpenedTickets.getAllKeys();
		for(int allTicket : allTickets)
		{
			OpenedBuendel ob = theOpenedTickets.get(allTicket);
			if(ob.existsInBundle(session) > -1)
			{
				tickets.add(ob);
			}
		}
		int[] ids = new int[tickets.size()];
		for(int i = 0; i < tickets.size(); i++)
		{
			ids[i] = tickets.get(i).auftragsNr;
		}
		return ids;
	}
	
	/**
	 * Fuegt ein geoeffnetes Ticket der Liste der als allgemein offen zu betrachtenden Tickets hinzu und fuegt diesem die Session als neueste hinzu.
	 * @param session Session eines Users
	 * @param orderID Ticket, welches in der Session des Users geoeffnet ist
	 */
	private void buendelAccess(UserSession session, int orderID)
	{
		OpenedBuendel ob = theOpenedTickets.get(orderID);
		if(ob == null)
		{
			ob = new OpenedBuendel(orderID);
			theOpenedTickets.put(orderID, ob);
		}
		// Opening the ticket clears any pending message flag on the loaded ticket.
		if(ob.referenz != null && ob.referenz.getMsgFlag() != Auftrag.NO_FLAG)
		{
			ob.referenz.setMsgFlag(Auftrag.NO_FLAG);
		}
		Auftrag auf = ServerUtilities.getOpenOrderController().getAuftrag(orderID);
		// The first access after the ticket becomes loadable takes ownership directly, without the
		// write check in addSession.
		if(ob.referenz == null && auf != null)
		{
			ob.setOwnerSession(session);
		}
		// The reference is refreshed on every access with the currently loaded ticket, or with
		// null.
		ob.referenz = auf;
		ob.addSession(session);
	}
	
	/**
	 * Liefert falls moeglich die Informationen ueber die Sessions, welche das Ticket geoeffnet haben, sonst null.
	 * @param aufnr Auftragsnummer
	 * @return RS mit den Informationen ueber die Besetzung des Tickets
	 */
	public ResultSet getBuendelOccupant(int aufnr)
	{
		ListResultSet theRS = ServerUtilities.getSingleStringResultSet();
		OpenedBuendel ob = theOpenedTickets.get(aufnr);
		if(ob != null && ob.ownerSession != null && !ob.ownerSession.isClosed())
		{
			// A null session means no name is bolded, the version stays -1 and write access is
			// false.
			return theRS.setSingleValue(getMessageInfomation(null, aufnr), true);
		}
		else
		{
			return theRS.setSingleValue(null, false);
		}
	}
	
	/**
	 * Ob das als Nummer uebergeben Ticket aktuell geoffnet ist.
	 * @param aufNr Auftragsnummer
	 * @return Die SessionID des Besitzers bzw. der ersten weiteren Session oder -1.
	 */
	public synchronized int isOrderOpend(int aufNr)
	{
		OpenedBuendel ob = theOpenedTickets.get(aufNr);
		if(ob != null)
		{
			if(ob.ownerSession != null)
			{
				// Returns the owner's id if there is one, otherwise the earliest other session's
				// id, and -1 if the ticket is not open.
				return ob.ownerSession.getSessionID();
			}
			else if(ob.otherSessions != null && ob.otherSessions.size() > 0)
			{
				return ob.otherSessions.get(0).getSessionID();
			}
		}
		return -1;
	}
	
	/**
	 * Prueft, ob das uebergebene User Objekt Schreibrecht auf das uebergebene Ticket besitzt.
	 * @param user ein User
	 * @param ticket das Ticket
	 * @return Ob der User das Ticket bearbeiten darf.
	 */
	private boolean checkWriteAccess(UserAccount user, Auftrag ticket)
	{
		if(ticket != null)
		{
			// The global read-write permission overrides the resource check; otherwise the user
			// must be a write member of the ticket resource's group. A null ticket always yields
			// false.
			boolean hasReadWrite = SystemPermissionChecker.hasAnyPermission(user, new Permission[]{HdPermissions.TICKET_RESOURCES_READ_WRITE});
			if(hasReadWrite)
				return true;
			int resID = ticket.getResource().getKey();
			
			UserGroupInfo resourceInfo = ((HelpDeskUserGroupManager)UserGroupManager.getInstance()).getUserGroupInfoForResourceId(resID);
			
			if(resourceInfo != null)
			{
				return resourceInfo.getMemberIDs(HDUsersAndGroups.RESOURCE_MEMBERSHIPTYPE_WRITE).contains(user.getID());
			}
		}
		return false;
	}
	
	/**
	 * Stellt eine Grundlage um ueber die Existienz eines geoeffneten Tickets zu informieren....
	 */
	private class OpenedBuendel implements TicketAccessInformations
	{
		private final int auftragsNr;
		private UserSession ownerSession;
		private ArrayList<UserSession> otherSessions;
		private Auftrag referenz;
		
		/**
		 * Erzeugt das Buendel fuer die uebergebene Auftragsnummer.
		 * @param aufnr Auftragsnummer
		 */
		private OpenedBuendel(int aufnr)
		{
			auftragsNr = aufnr;
		}
		
		/**
		 * Setzt oder entfernt eine Session als das Eigentum. Ist die uebergebene SEssion bereits in der Liste gelistet, wird diese eleminiert.
		 * @param userSession Session eines Users
		 */
		private void setOwnerSession(UserSession userSession)
		{
			if(userSession != null)
			{
				// A result above 0 means the session is in otherSessions, so the list is non-null
				// here. It is taken out so that it is not counted twice.
				boolean exists = existsInBundle(userSession) > 0;
				if(exists)
				{
					otherSessions.remove(userSession);
				}
			}
			// Passing null releases ownership without promoting another session.
			ownerSession = userSession;
		}
		
		/**
		 * Fuegt eine Session den Sessions hinzu, welche an diesem Ticket platz genommen haben.
		 * Falls der Besitz frei ist, und der User das Schreibrecht auf das Ticket erhaelt, wird die Session zum alleinigen Besitzer.
		 * @param userSession
		 */
		private void addSession(UserSession userSession)
		{
			// A free ownership goes to the new session only if it has write access; otherwise it
			// joins the other sessions once.
			if(ownerSession == null && checkWriteAccess(userSession.getOwner(), referenz))
			{
				setOwnerSession(userSession);
			}
			else if(existsInBundle(userSession) == -1)
			{
				if(otherSessions == null)
				{
					otherSessions = new ArrayList<UserSession>();
				}
				otherSessions.add(userSession);
			}
			// If ownership is still free, the other occupants are checked for write access.
			if(ownerSession == null && otherSessions != null)
			{
				for(int i = otherSessions.size() - 1; i >= 0; i--)
				{
					UserSession session = otherSessions.get(i);
					if(checkWriteAccess(session.getOwner(), referenz))
					{
						setOwnerSession(session);
						break;
					}
				}
			}
		}
		
		/**
		 * Ob die uebergebene Session sich die Liste der Sessions befindet, welche geoeffnete Tickets besitzen.
		 * @param userSession Session eines Users
		 * @return 0 bei Besitz, groesser 0 bei Position in der Liste der weiteren Sessions, -1 falls nicht vorhanden
		 */
		private int existsInBundle(UserSession userSession)
		{
			// Returns 0 for the owner, position plus 1 in otherSessions, or -1. The argument must
			// not be null.
			if(userSession.equals(ownerSession))
			{
				return 0;
			}
			if(otherSessions != null)
			{
				int index = otherSessions.indexOf(userSession);
				if(index > -1)
				{
					index++;
				}
				return index;
			}
			else
				return -1;
		}
		
		/**
		 * Eliminiert die uebergebene SEssion aus der Liste der Session, welches ein soeben freigegebenes Ticket besitzen.
		 * @param sessionToRemove Session eines Users
		 */
		private void removeSession(UserSession sessionToRemove)
		{
			if(sessionToRemove.equals(ownerSession))
			{
				setOwnerSession(null);
			}
			if(otherSessions != null)
			{
				otherSessions.remove(sessionToRemove);
			}
		}
		
		/**
		 * Entfernt alle geschlossenen Sessions.
		 */
		private void checkSessions()
		{
			if(ownerSession != null && ownerSession.isClosed())
			{
				setOwnerSession(null);
			}
			if(otherSessions != null)
			{
				// Walking backwards keeps removal by index from skipping entries.
				for(int i = otherSessions.size() - 1; i >= 0; i--)
				{
					if(otherSessions.get(i).isClosed())
					{
						otherSessions.remove(i);
					}
				}
			}
		}
		
		/**
		 * @param index Liefert zuerst den Besitzer, dann in zeitlicher Sequenz die weiteren Occupanten.
		 */
		private UserSession getSession(int index)
		{
			// Index 0 means the owner when there is one; an index beyond the list yields null.
			if(index == 0)
			{
				if(ownerSession != null)
				{
					return ownerSession;
				}
				else
				{
					index = 1;
				}
			}
			index--;
			if(otherSessions != null && otherSessions.size() > index)
			{
				return otherSessions.get(index);
			}
			else
			{
				return null;
			}
		}
		
		/**
		 * Erfragt die aktuelle Occupant - Anzahl.
		 * @return Aktuell mit dem Ticket beschaeftigte SEssions
		 */
		private int occupantsCount()
		{
			int count = (ownerSession != null ? 1 : 0);
			if(otherSessions != null)
			{
				count += otherSessions.size();
			}
			return count;
		}
		
		@Override
		public boolean isInTicket(int sessionId)
		{
			if(ownerSession != null && ownerSession.getSessionID() == sessionId)
				return true;
				
			if(otherSessions != null)
			{
				for(int i = 0; i < otherSessions.size(); i++)
				{
					if(otherSessions.get(i).getSessionID() == sessionId)
						return true;
				}
			}
			return false;
		}
		
		@Override
		public String getTicketOwnerName()
		{
			if(ownerSession != null)
				return ownerSession.getOwner().getDisplayName();
			// An empty string means no owner; a closed owner still counts here.
			return "";
		}
		
		@Override
		public int getTicketOwnerSessionId()
		{
			// Unlike the name, a closed owner yields 0 here, as does a missing one.
			if(ownerSession != null && !ownerSession.isClosed())
				return ownerSession.getSessionID();
			return 0;
		}
		
	}
	
	@Override
	public TicketAccessInformations getTicketAccessInformations(int ticketId)
	{
		// Null when no session has the ticket open.
		return theOpenedTickets.get(ticketId);
	}
	
}
