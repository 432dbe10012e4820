/*
 * Holds the in-memory state of one ticket: its status, version, attribute objects, subject,
 * deadline and escalation timelines, and a singly linked chain of references to other tickets.
 * check() compares freshly read values with the held ones, stores the changed ones, and raises the
 * version through setVersion, which wipes the controller's cache and can push the version to the
 * resource buffer. It then applies the status through setStatus, which notifies workflow
 * references and may fire the status trigger. The static triggerStatus array, filled by
 * readStatus, is shared by every instance. While inProgress is set, version changes are
 * suppressed.
 */
package srv.controller.ticket;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.annotation.Nullable;

import srv.ServerUtilities;
import srv.automatic.trigger.Trigger;
import srv.automatic.trigger.TriggerHandler;
import srv.controller.OpenOrderController;
import srv.controller.ticket.attributes.AuftragsAttribut;
import srv.controller.ticket.attributes.Category;
import srv.controller.ticket.attributes.Classification;
import srv.controller.ticket.attributes.Customer;
import srv.controller.ticket.attributes.Itil;
import srv.controller.ticket.attributes.LastEditor;
import srv.controller.ticket.attributes.Priority;
import srv.controller.ticket.attributes.Resource;
import srv.controller.ticket.attributes.User;
import srv.controller.ticket.attributes.UserDefined;
import srv.controller.ticket.attributes.Usergroup;
import srv.controller.ticket.timeline.TimelineDataHandler;

/**
 * Einzelner Auftrag.
 */
public class Auftrag {
	
	/**
	 * Bit flags stored in a reference's type and tested with a bitwise AND, so a type of 3 counts
	 * as both a sub-order and a workflow reference.
	 */
	public final static int SUBAUFTRAG_REFERENZ = 1;
	public final static int WORKFLOW_REFERENZ = 2;


    /**
     * Maps each ticket attribute to its key column, its display-name column and whether the key is
     * numeric; findField resolves a column name to one of these values.
     */
    public static enum Field {
        
        STATUS("Status", "StatusBezeichnung", true)
        ,RESOURCE("ResID", "ResBezeichnung", true)
        ,PRIORITAET("PriID", "PriBezeichnung", true)
        ,KLASSIFIZIERUNG("KlaID", "KlassenName", true)
        ,KATEGORIE("BetID", "Betreff", false)
        ,ORT("GebID", "GebBezeichnung", true)
        ,BENUTZERGRUPPE("BgrID", "GroupName", true)
        ,ITIL("ItiID", "ItilBezeichnung", true)
        ,FREI(null, null, false)
        ,USER("UsrID", "Username", true)
        ,LASTEDITOR("Bearbeiter", "Men7", false)
        ,PREDEFINED_TICKETFIELD1("BunFeld1", null, false)
        ,PREDEFINED_TICKETFIELD2("BunFeld2", null, false)
        ,PREDEFINED_TICKETFIELD3("BunFeld3", null, false);
        
        /**
         * Keyed by the upper-cased key column; FREI has no key column, so it is stored under the
         * null key, which HashMap permits.
         */
        private final static Map<String, Field> FIELDS_MAP = new HashMap<String, Field>();
        
        static {
            for(Field field: values()) {
                String key = field.getKeyColumn() != null ? field.getKeyColumn().toUpperCase(Locale.GERMANY) : null;
                FIELDS_MAP.put(key, field);
            }
            // Extra alias, so a lookup by the name column "Betreff" resolves to KATEGORIE just as
            // the key column "BetID" does.
            FIELDS_MAP.put("Betreff".toUpperCase(Locale.GERMANY), KATEGORIE);
        }
        
        
        private final String keyColumn;
        
        private final String nameColumn;
        
        private final boolean numeric;
        
        private Field(String keyColumn, String nameColumn, boolean numeric) {
            this.keyColumn = keyColumn;
            this.nameColumn = nameColumn;
            this.numeric = numeric;
        }

        /**
         * @return den Wert {@link #keyColumn}
         */
        public String getKeyColumn() {
            return keyColumn;
        }

        /**
         * @return den Wert {@link #nameColumn}
         */
        public String getNameColumn() {
            return nameColumn;
        }

        /**
         * @return den Wert {@link #numeric}
         */
        public boolean isNumeric() {
            return numeric;
        }
        
        
        /**
         * Drops any table prefix up to the last dot before the lookup, e.g. "t.PriID" becomes
         * "PRIID" and yields PRIORITAET; a null or unknown name yields FREI. A dot at index 0 is
         * not stripped, because only index > 0 counts.
         */
        public static Field findField(String keyName) {
            if(keyName == null) 
                return FREI;
            int index = keyName.lastIndexOf('.');
            if(index > 0) {
                keyName = keyName.substring(index + 1);
            }
            Field field = FIELDS_MAP.get(keyName.toUpperCase());
            return field != null ? field : FREI;
        }
        
    }
    
    /**
     * Message filter flavours; BOTH_FLAG holds 3, the sum of the beep and systray values.
     */
    public final static Integer NO_FLAG = new Integer(0);
    public final static Integer BEEP_FLAG = new Integer(1);
    public final static Integer SYSTRAY_FLAG = new Integer(2);
    public final static Integer BOTH_FLAG = new Integer(3);
    
    /**
     * Length that setSubject cuts the subject to for cutedSubject.
     */
    public final static int MAX_SUBJECT_LENGTH = 30;
    
	private OpenOrderController theChief; // das Zentrale OOC
	private User responsible;
	/**
	 * Static and shared by all tickets; it stays empty, so no status trigger fires, until
	 * readStatus has run.
	 */
	private static int[] triggerStatus = new int[0]; // Status, bei denen der Trigger ausgeführt wird
	private String subject; //  Betreff/Ticketbez.
	private String cutedSubject; // Betreffzeile gek鏊zt auf 30 zeichen
    private String inAccount; // Account der Person die das Ticket angenommen hat
	private Timestamp lastChange; //  Datum wann der Auftrag letzt ge鋘dert wurde
	/**
	 * Escalation timeline, null while there is no base time; a resource change in check() drops
	 * it.
	 */
	private TicketTimelineInformations ecalationData;
	private TicketTimelineInformations deadlineData;
	private boolean deadlineExpired;
	private Resource resource; //	Beauftragte stelle
	/**
	 * When true, the next setStatus treats the call as a status change even if the value is the
	 * same.
	 */
	private boolean noticeChanges = false;
	/**
	 * While true, setVersion returns at once and leaves version and caches untouched.
	 */
	private boolean inProgress = false;
	private int version; //		  Aktuelle version des Auftrages.
	private int status; // aktueller status des Auftrages
	private LastEditor lastProcessor; // Letzter Bearbeiter
	private Integer aufNr; // The Order ID
	private Integer msgFlag = NO_FLAG; // the messagefilterflag to distinguishe different message flavors
	private Priority prioritaet; // prioritaet
	private Classification klassifizierung; // the classification
	private Category kategorie;
	private Itil itil;
	private UserDefined freiauswahl;
	private User user;
	private AuftragsReferenz firstReferenz; // Referenzen auf andere Tikets sprich Subtickets

	/**
	 * Stores the loaded values. Unlike check(), it builds the deadline timeline only for an open
	 * status.
	 */
	public Auftrag(OpenOrderController controlleti, int id, int stat, User usr, Resource res, Priority pri,
			Category kat, Classification kla, Itil iti, UserDefined frei, 
			int currentVersion, String subj, LastEditor lastProcessor, 
			Timestamp lastChange, Timestamp deadline, String inAccount, boolean deadlineEx) {
		theChief 			= controlleti;

		aufNr 			= new Integer(id);

		status 				= stat;
		user 				= usr;
		resource 			= res;
		prioritaet 			= pri;
		kategorie 			= kat;
		klassifizierung 	= kla;
		itil 				= iti;
		freiauswahl 		= frei;
		this.lastProcessor 	= lastProcessor;
		this.lastChange		= lastChange;
		
		deadlineExpired = deadlineEx;
		
		// do we have a deadline time base
		if(deadline != null && status >= 100 && status < 300) {
			// The deadline timeline is built only for status 100 to 299, e.g. status 200 with a
			// deadline gets thresholds calculated, while status 300 gets none.
			deadlineData = new TicketTimelineInformations(aufNr, deadline, TicketTimelineInformations.TimelineType.DEADLINE);
			deadlineData.setExpired(deadlineExpired);
			TimelineDataHandler.getInstance().calculateDeadlineThresholdsForTicket(this, deadlineData);
		}
		// An absent account is stored as an empty string, so getInAccount never returns null.
		this.inAccount		= inAccount != null ? inAccount : "";

		// Goes through setSubject so the cut subject is computed along with the full one.
		setSubject(subj);
		// setVersion calls theChief.wipeCacheFor, so without a controller the given version is
		// stored as is, without the +1.
		if(controlleti != null) {
			setVersion(currentVersion, true);
		} else {
			version = currentVersion;
		}
	}

	/**
	 * Applies a fresh read of the ticket. Attribute changes are stored first and raise the
	 * version, then the status is applied, and finally the change time and deadline are refreshed.
	 */
	public void check(int stat, User usr, Resource res, Priority pri,
			Category kat, Classification kla, Itil iti, 
			UserDefined frei, int currentVersion, boolean countUp, 
			LastEditor lastProcessor, Timestamp lastChange, Timestamp deadline, 
			boolean deadlineEx) {

		boolean resourceChange = false;
		boolean prioChange = false;
		boolean catChange = false;
		boolean claChange = false;
		boolean itilChange = false;
		boolean userViewChange = false;
		boolean lastProcessorChange = false;

		// A user change is handled on its own and raises the version without pushing it to the
		// resource buffer.
		setUser(usr, currentVersion);

		// Resource, priority, classification, ITIL and last editor are compared by reference, the
		// category through compareTo, so kategorie must not be null here.
		if (resource != res) {
			resourceChange = true;
		}
		if (prioritaet != pri) {
			prioChange = true;
		}

		if (kategorie.compareTo(kat) != 0) {
			catChange = true;
		}
		if (klassifizierung != kla) {
			claChange = true;
		}
		if (itil != iti) {
			itilChange = true;
		}
		// The free-choice value is tracked on the ticket only when the controller does not read it
		// from the user; otherwise getAttribut takes it from the user.
		if (!theChief.isUserViewField() && freiauswahl != frei) {
			userViewChange = true;
		}
		if (this.lastProcessor != lastProcessor) {
			lastProcessorChange = true;
		}

		boolean valueChanged = resourceChange || prioChange
				|| catChange || claChange || itilChange
				|| userViewChange || lastProcessorChange;

		if (valueChanged) {
			// The resource buffer receives the new version only when the resource itself changed.
			setVersion(currentVersion, resourceChange);
			if (resourceChange) {
				// The old resource is told to realize changes before it is replaced. Then the
				// whole reference chain is notified, and the escalation timeline is dropped until
				// setEscalationBaseTime sets it again.
				resource.realizeChanges(theChief);
				resource = res;
				if(firstReferenz != null)
					postWfChangeMessage(firstReferenz, currentVersion, true);
				ecalationData = null;
			}

			// Priority, classification and last editor are assigned unconditionally here; for
			// unchanged fields this rewrites the same reference.
			prioritaet = pri;
			if (catChange) {
				kategorie = kat;
			}
			klassifizierung = kla;
			if (itilChange) {
				itil = iti;
				// Trigger type 3 fires on a status change and type 5 on an ITIL change; the
				// trigger data is built from the values already stored.
				executeTrigger(5);
			}
			if (userViewChange) {
				freiauswahl = frei;
			}
			this.lastProcessor = lastProcessor;

			theChief.wipeCacheFor(this);
		}

		// Runs after the attributes are stored, so the status trigger and the workflow
		// notifications see the new values.
		setStatus(stat, countUp, currentVersion);

		// Pushes a version raised by any earlier step, e.g. currentVersion 10 and a user-only
		// change that set version 11 without a push; here the resource buffer receives 11.
		if (version > currentVersion) {
			resource.setBufferVersion(version);
		}

		this.lastChange = lastChange;
		deadlineExpired = deadlineEx;
		if(deadline != null) {
			// The deadline timeline is rebuilt only when the deadline time differs from the stored
			// one; unlike the constructor, there is no status range check.
			if(deadlineData == null || !deadline.equals(deadlineData.getReferenceTime())) {
				deadlineData = new TicketTimelineInformations(aufNr, deadline, TicketTimelineInformations.TimelineType.DEADLINE);
				deadlineData.setExpired(deadlineExpired);
				TimelineDataHandler.getInstance().calculateDeadlineThresholdsForTicket(this, deadlineData);
			}
		} else if(deadlineData != null) {
			// A removed deadline clears the timeline and informs the handler with null.
			deadlineData = null;
			TimelineDataHandler.getInstance().calculateDeadlineThresholdsForTicket(this, null);
		}
}

	/**
	 * Holt die erste Referenz auf ein anderes Ticket.
	 */
	public AuftragsReferenz getFirstReferenz() {
		return firstReferenz;
	}

	public void removeReferenz() {
		firstReferenz = null;
	}

	/**
	 * Returns null when there are no references at all, but an empty list when references exist
	 * and none has the sub-order bit.
	 */
	public ArrayList<AuftragsReferenz> getSubOrderReferences() {
		ArrayList<AuftragsReferenz> subOrderRefs = null;
		AuftragsReferenz ref = firstReferenz;
		while(ref != null) {
			if(subOrderRefs == null) {
				subOrderRefs = new ArrayList<AuftragsReferenz>();
			}
			if((ref.getType() & Auftrag.SUBAUFTRAG_REFERENZ) > 0) {
				subOrderRefs.add(ref);
			}
			ref = ref.getNextRef();
		}
		return subOrderRefs;
	}

	// eine referenz auf ein anderes Ticket anlegen
	public void addReferenz(AuftragsReferenz ref, int currentVersion) throws SQLException {
		// Adding a reference this ticket already owns does nothing; one owned by another ticket is
		// first unlinked from that ticket.
		if (ref.getAuf() != this) {
			// F鴐t erst eine Kollision ab!
			if (ref.getAuf() != null) {
				ref.getAuf().removeReferenz(ref, currentVersion);
			}

			//
			// F鴐t die Referenz ein
			//
			AuftragsReferenz testRef;

			if (firstReferenz == null) {
				// Es gibt noch keine
				// auf Zikularit鋞 testen
				testRef = ref;
				while (testRef != null) {
					if (testRef == firstReferenz) {
						throw new SQLException("Zikular Referenz " + aufNr + " <-> " + ref.getRefObj());
					} 
					testRef = testRef.getNextRef();
				}

				// The passed reference, with any chain already hanging off it, becomes the whole
				// list.
				firstReferenz = ref;
			} else {
				// Es gibt schon eine oder sogar mehrere?

				testRef = firstReferenz;
				// Returns without change if the reference is already in the list; the inner walk
				// throws if a node appears again after itself, which means the chain loops.
				while (testRef != null)	{					
					// tats鋍hliche Zirkularit鋞 testen
					if (testRef == ref) {
						return;
					} else {
						AuftragsReferenz testRef2 = testRef.getNextRef();
						
						while (testRef2 != null) {
							if (testRef2 == testRef) {
								throw new SQLException("Zikular Referenz " + aufNr + " <-> " + ref.getRefObj());
							} 
							testRef2 = testRef2.getNextRef();
						}					
					}
					testRef = testRef.getNextRef();
				}

				// Ganz ans Ende drangeh鋘gt
				testRef = firstReferenz;
				// Appends at the tail, so the added reference brings its own successors along.
				while (testRef.getNextRef() != null) {
					testRef = testRef.getNextRef();
				}
				testRef.setNextRef(ref);
			}

			// reference noch dem Chef mitteilen
			testRef = ref;
			// Each reference in the appended chain gets this ticket as owner, and each workflow
			// reference notifies its workflow on its own (following is false).
			while (testRef != null) {
				testRef.setAuf(this);
				if((testRef.getType() & Auftrag.WORKFLOW_REFERENZ) > 0) {
					postWfChangeMessage(testRef, currentVersion, false);
				}
				testRef = testRef.getNextRef();
			}
		}
	}

	/**
	 * Notifies the workflow before unlinking and clears the owner even if the reference is not
	 * found in the list.
	 */
	public void removeReferenz(AuftragsReferenz ref, int currentVersion) {
		if((ref.getType() & Auftrag.WORKFLOW_REFERENZ) > 0) {
			postWfChangeMessage(ref, currentVersion, false);
		}
		ref.setAuf(null);

		if (ref == firstReferenz) {
			// When the head is removed, only the head pointer advances; the removed node keeps its
			// nextRef.
			firstReferenz = firstReferenz.getNextRef();
		}
		else {
			AuftragsReferenz testRef = firstReferenz;

			while ((testRef != null) && (testRef.getNextRef() != ref)) {
				testRef = testRef.getNextRef();
			}

			// The predecessor is relinked past ref, and ref is detached, only when ref was found
			// in the list.
			if ((testRef != null) && (testRef.getNextRef() == ref)) {
				testRef.setNextRef(ref.getNextRef());
				ref.setNextRef(null);
			}
		}
	}
	
	
	/**
	 * With following false, only start is handled; with true, every reference from start to the
	 * end of the chain is checked.
	 */
	private static void postWfChangeMessage(AuftragsReferenz start, int currentVersion, boolean following) {
		while (start != null) {
			if ((start.getType() & Auftrag.WORKFLOW_REFERENZ) > 0 && start.getWorkflow() != null) {
				start.getWorkflow().checkRowChanges(start, currentVersion);
			}
			if(!following) {
				return;
			}
			start = start.getNextRef();
		}
	}

	/**
	 * Statung鋘derungen bewirken:
	 * 
	 * -- Flagging und Trigger wenn n鰐ig. -- R黇kgabe ober Unterstatus
	 * gewechselt wurde.
	 * 
	 * @return ob es mindestens ein wirklich unterer Status ist, der belegt
	 *         wird.
	 * 
	 */
	public boolean setStatus(int stat, boolean countup, int currentVersion) {
		// Taken on a real status change or when noticeChanges forced one; any message flag is
		// reset.
		if (status != stat || noticeChanges) {
			if (msgFlag != NO_FLAG) {
				msgFlag = NO_FLAG;
			}

			status = stat;
			// A status change always raises the version and pushes it to the resource buffer.
			setVersion(currentVersion, true);
			
			// wenn mit dem letzten aktuallisieren etwas ge鋘dert wurde, m黱en alle verbundenen Workflowtabellen benachrichtigt werden
			if(firstReferenz != null) {
				postWfChangeMessage(firstReferenz, currentVersion, true);
			}
			
			// executed on certain status changes
			if(triggerStatus.length > 0) {
				// Fires trigger type 3 at most once, e.g. with triggerStatus {200, 300} and new
				// status 300.
				for(int i = 0; i < triggerStatus.length; i++) {
					if(status == triggerStatus[i]) {
						executeTrigger(3);
						break;
					}
				}
			}

			// Status gr鉧er 299 und nicht 400 bedeutet, 
			// es gibt einen neuen unteren status
			if (status > 299 && status != 400) {
				// E.g. status 300 returns the ITIL setting for closing sub-orders; 400 and
				// anything below 300 fall through to false.
				return itil.isCloseSubOrders();
			}

		} else {
			// For an unchanged status the version is raised only when countup asks for it.
			if (countup) {
				setVersion(currentVersion, true);
			}
		}
		// Cleared on every path that reaches here; the early return above skips this line.
		noticeChanges = false;
		return false;
	}

	/**
	 * Veraltet den Puffer f黵 das Auftragsticket.
	 */

	public void setVersion(int currentVersion, boolean triggerResourceVersion) {
		// Keeps the version fixed while inProgress is set.
		if (inProgress) {
			return;
		}
		// The cache is wiped only when the version would rise. Version is still set to
		// currentVersion + 1, e.g. version 15 and currentVersion 10 give 11.
		if(currentVersion + 1 > version) {
			theChief.wipeCacheFor(this);
		}
		
		version = currentVersion + 1;
		
		if (triggerResourceVersion) {
			resource.setBufferVersion(version);
		}
	}

	/**
	 * Bei der Einstellung inProgress, wird die Version des Auftrages nicht
	 * ver鋘dert.
	 */
	public void setInProgress(boolean aFlag) {
		inProgress = aFlag;
	}

	/**
	 * Setzt das Local Flag noticeChanges.
	 * <p>
	 * Wenn dieses Flag gesetzt ist, gilt der nächste Aufruf von setStatus
	 * als Statuswechsel, auch wenn der Status gleich bleibt.
	 */
	public void noticeChanges(boolean b) {
		noticeChanges = b;
	}

	/**
	 * Passes the current ticket values to the configured trigger under lowercase keys. The user is
	 * re-checked first so that a deleted account yields empty user fields, and any Throwable is
	 * logged rather than thrown.
	 */
	private void executeTrigger(int triggerType) {
		try {
			Trigger tr = TriggerHandler.getTrigger(triggerType);
			if (tr != null) {
				checkUserStillExists();
				// Trigger vorhanden
				Hashtable <String, String> ht = new Hashtable <String, String> ();
				ht.put("aufid", aufNr.toString());
				ht.put("priid", "" + prioritaet.getKey());
				ht.put("pribezeichnung", prioritaet.getDisplayValue());
				ht.put("status", "" + status);
				ht.put("betreff", kategorie.getDisplayValue());
				ht.put("resbezeichnung", resource.getDisplayValue());
				if(resource.getParentResource() != null && resource.getParentResource().isValid())
					ht.put("parent_resbezeichnung", resource.getParentResource().getDisplayValue());
				ht.put("klassifizierung", klassifizierung.getDisplayValue());
				ht.put("itilbezeichnung", itil.getDisplayValue());
				ht.put("gebbezeichnung", user == null ? "" : user.getGebaeude().getDisplayValue());
				ht.put("benutzergruppe", user == null ? "" : user.getBenutzergruppe().getDisplayValue());
				ht.put("username", user == null ? "" : user.getUsername());
				ht.put("useremail", user == null ? "" : user.getEmail());
				ht.put("sprid", user == null ? "" : user.getSprache());
				ht.put("e-mail empfaenger", "");
				if (responsible != null)
					ht.put("stepproducer", responsible.getUsername());
				tr.checkData(ht, true);
			}
		} catch (Throwable trErr) {
			HDLogger.error(trErr);
		}
	}

	public void setUser(User usr, int currentVersion) {
		// Counts as changed when exactly one of old and new is null or the user IDs differ; the
		// version is raised without a resource push.
		if (((user == null) && (usr != null))
				|| ((user != null) && (usr == null))
				|| ((user != null) && (user.getUsrID() != usr.getUsrID()))) {
			user = usr;

			setVersion(currentVersion, false);
		}
	}

	/**
	 * Liefert das Attribut von dem Typ.
	 */
	public AuftragsAttribut getAttribut(Field typ) {
		// The account check may clear user, in which case ORT, BENUTZERGRUPPE and user-based FREI
		// return placeholders with id -1.
		checkUserStillExists();
		switch (typ) {
        case RESOURCE:
			return resource;

        case PRIORITAET:
			return prioritaet;

        case KLASSIFIZIERUNG:
			return klassifizierung;

        case KATEGORIE:
			return kategorie;

        case ORT:
			return user == null ? new Customer(-1, "") : user.getGebaeude();

        case BENUTZERGRUPPE:
			return user == null ? new Usergroup(-1, "") : user.getBenutzergruppe();

        case ITIL:
			return itil;

        case FREI:
			if (theChief != null && theChief.isUserViewField()) {
				return user == null ? new UserDefined(-1, "") : user.getFreiauswahl();
			} else {
				return freiauswahl;
			}
        case LASTEDITOR:
			return lastProcessor;

        // STATUS, USER and the predefined ticket fields have no attribute object here and yield
        // null.
        default:
			return null;
		}
	}

    /**
     * Clears the user when UserManager no longer knows an account for its UUID.
     */
    private void checkUserStillExists() {
        if(user != null) {
            UserManager um = UserManager.getInstance();
            UserAccount account = um.getUserAccount(user.getUserUUID());
            if(account == null) {
                user = null;
            }
        }
    }

	public void setResponsible(User responsible) {
		this.responsible = responsible;
	}

	/**
	 * ERzeug die Struktur zur Statuserkennung.
	 */
	public static boolean readStatus(String statusList) {
		// Sizes the array as commas plus one, e.g. "200,300" gives {200, 300}. A non-numeric token
		// throws NumberFormatException, and the method otherwise always returns true.
		int count = 1;

		for(int i = 0; i < statusList.length(); i++) {
			if(statusList.charAt(i) == ',') {
				count++;
			}
		}
		triggerStatus = new int[count];
		count = 0;
		StringTokenizer stok = new StringTokenizer(statusList, ",");
		while(stok.hasMoreTokens()) {
			String value = stok.nextToken();
			triggerStatus[count++] = Integer.parseInt(value);
		}

		// Statuskriterium: 100-399
		for (int i = 0; i < triggerStatus.length; i++) {
			// Values outside 100 to 399 are replaced by 0 instead of being removed, e.g. "50,200"
			// gives {0, 200}.
			if ((triggerStatus[i] < 100) || (triggerStatus[i] > 399)) {
				triggerStatus[i] = 0;
			}
		}
		return true;
	}
	// ---------------------------------------------------------------------------
	// Wichtige Benutzer interne Schnittstelle.
	// ---------------------------------------------------------------------------

	/**
	 * Setzt den neuen Betreff.
	 */
	public void setSubject(String subj) {
		// The cut form is computed once here, so getCutedSubject does no work.
		cutedSubject = ServerUtilities.getCutedString(subj, MAX_SUBJECT_LENGTH);
		subject = subj;
	}

	// GETTER

	/**
	 * Holt den Betreff des Auftrages.
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * Holt den Betreff des Auftrages gek鏊zt auf 30 Zeichen.
	 */
	public String getCutedSubject() {
		return cutedSubject;
	}

	/**
	 * Liefert den letzten Bearbeiter des Tickets
	 */
	public LastEditor getLastProcessor() {
		return lastProcessor;
	}

	/**
	 * Liefert die Zeit der letzten Änderung.
	 */
	public Timestamp getLastChanged() {
		return lastChange;
	}

	/**
	 * @return Liefert up to now: ob das Zeitlimit dieses Tickets 黚erzogen wurde
	 */
	public boolean isDeadlineExpired() {
		return deadlineExpired;
	}

	public TicketTimelineInformations getDeadline() {
		return deadlineData;
	}

	/**
	 * Setzt einen neuen Zeitstempel.
	 */
	public void setLastChanged(Timestamp lc) {
		lastChange = lc;
	}

	/**
	 * Holt die AuftragsNr.
	 */
	public int getOrderID() {
		// Unboxes aufNr, which the constructor set from the int id.
		return aufNr.intValue();
	}

	/**
	 * Es wird der Benutzer als Objekt vom verbundenen Auftrag zur黆kgegeben.
	 * 
	 * @return Benutzer <code>null</code>, wenn es keinen gibt.
	 */
	public @Nullable User getUser() {
		return user;
	}
	
	public TicketTimelineInformations getEscalationTimeline() {
		return ecalationData;
	}

	/**
	 * Setzt die Basiszeit der Eskalierung dieses Tickets. <code>null</code> Wert: r黵kstellen der Eskalationswerte
	 */
	public void setEscalationBaseTime(Timestamp escalationBaseTime) {
		// Rebuilds the escalation timeline only for a different base time; null clears it and
		// informs the handler with null.
		if(escalationBaseTime != null) {
			if(ecalationData == null || !escalationBaseTime.equals(ecalationData.getReferenceTime())) {
				ecalationData = new TicketTimelineInformations(aufNr, escalationBaseTime, TicketTimelineInformations.TimelineType.ESCALATION);
				TimelineDataHandler.getInstance().checkEscalationForTicket(this, ecalationData);
			}
		} else if(ecalationData != null) {
			ecalationData = null;
			TimelineDataHandler.getInstance().checkEscalationForTicket(this, null);
		}
	}
	
	/**
	 * Liefert die Statusnummer des Auftrages.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Liefert die Ressource des Auftrages.
	 */
	public Resource getResource() {
		return resource;
	}
	

	/**
	 * Liefert den User welcher das Ticket beim betreten der 
	 * Ressource angenommen hat
	 * 
	 * @return the user
	 */
	public String getInAccount() {
		return inAccount;
	}

	/**
	 * Hilfsfunktion um die Version des Auftrages zur黖k zu liefern.
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * Holt das Prioritäts-Objekt zurück.
	 */
	public AuftragsAttribut getPriority() {
		return prioritaet;
	}

	/**
	 * Holt das Kategorie Objekt(Betreff) zur黖k
	 */
	public AuftragsAttribut getCategory() {
		return kategorie;
	}

	/**
	 * Liefert die Auftragsnummer.
	 */
	public Integer getTicketID() {
		return aufNr;
	}

	/**
	 * setStatus resets this to NO_FLAG on a status change.
	 */
	public void setMsgFlag(Integer msgFlag) {
		this.msgFlag = msgFlag;
	}

	public Integer getMsgFlag() {		
		return msgFlag;
	}
}
