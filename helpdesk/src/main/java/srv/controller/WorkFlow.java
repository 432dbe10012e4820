/*
 * Tracks one workflow: a main order plus its step orders, each linked through a type-2 order
 * reference from OpenOrderController so that a reference can lead back to this object. Callers
 * build it with the constructor and addRow, then feed updates through setData or checkRowChanges.
 * checkRowChanges runs check when a status crosses the closed threshold of 300. check authorizes
 * (100) or resets (-217) steps from their predecessors and deadlines, closes open steps once the
 * main order is closed, and closes the main order once no step is open. It writes database rows
 * and log entries, then unlinks everything with destroy; the inCheck flag turns setData and nested
 * check calls into no-ops meanwhile.
 */
package srv.controller;

import com.inet.helpdesk.core.HDLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import srv.ServerUtilities;
import srv.controller.ticket.AuftragsReferenz;
import srv.controller.ticket.attributes.AuftragsAttribut;
import srv.controller.ticket.attributes.Resource;

public class WorkFlow {
	/**
	 * Shared boxed zero used as the filler value in several getData slots.
	 */
	private static final Integer	    nichts		= new Integer( 0 );
	private static final String			wfName		= "wf.-";

	private int							hauptAuftrag, hauptStatus, hauptRes;
	private String						bezeichnung;

	/**
	 * Backing array of steps; only the first stepCount entries are valid, and it starts with room
	 * for two.
	 */
	private WorkFlowStep[]				mySteps;
	private int							stepCount	= 0;
	private int							version;

	private AuftragsReferenz			mainReferenz;
	/**
	 * Row array cached by getData and reused on every call.
	 */
	private Object[]					data		= null;

	/**
	 * Set while check runs, so re-entrant check calls and setData updates return at once.
	 */
	private boolean						inCheck		= false;

	public WorkFlow (int id, String name, int statH, int resH, int vers) {
		bezeichnung = name;
		hauptAuftrag = id;
		hauptStatus = statH;
		hauptRes = resH;
		mySteps = new WorkFlowStep[2];
		version = vers;
		// Registers the main order's reference so that getWfAufID and checkRowChanges can reach
		// this workflow from it.
		mainReferenz = OpenOrderController.getReferenzObject (hauptAuftrag, 2);
		mainReferenz.setWorkflow (this);
		mainReferenz.setRefObj (this);
	}


	/**
	 * Unlinks each step reference and then the main one, leaving the main order id as the
	 * reference object so getWfAufID still yields it, and removes each reference from
	 * OpenOrderController.
	 */
	public void destroy () {
		for (int i = 0; i < stepCount; i++) {
			mySteps[i].ref.setWorkflow (null);
			mySteps[i].ref.setRefObj (new Integer (hauptAuftrag));
			OpenOrderController.removeReferenz (mySteps[i].aufNr, 2);
		}
		mainReferenz.setWorkflow (null);
		mainReferenz.setRefObj (new Integer (hauptAuftrag));
		OpenOrderController.removeReferenz (hauptAuftrag, 2);
		stepCount = 0;
		mySteps = null;
	}

	/**
	 * An id equal to the main order updates the main status and resource; an id matching no step
	 * is ignored.
	 */
	protected synchronized void setData (int step, int resID, int status, long defaultAuth, int vers) {
		if (inCheck) {
			return;
		}
		version = vers;
		if (step == hauptAuftrag) {
			hauptStatus = status;
			hauptRes = resID;
			return;
		}
		WorkFlowStep row = getRow (step);
		if (row == null) {
			return;
		}
		row.latest = defaultAuth;
		row.status = status;
		row.resID = resID;
	}

	/**
	 * Slots 0 to 5 are filled only on the first call, so slot 4 keeps the step count from that
	 * moment; slot 6 takes the current version on every call.
	 */
	protected Object[] getData () {
		if (data == null) {
			data = new Object[8];
			data[0] = wfName;
			data[1] = "#" + hauptAuftrag + "  " + this.bezeichnung;
			data[2] = nichts;
			data[3] = new Integer (hauptAuftrag);
			data[4] = new Integer (stepCount);
			data[5] = nichts;
		}
		data[6] = new Integer (version);
		data[7] = nichts;

		return data;
	}

	/**
	 * Null resources means no filter. Otherwise the main resource must match, or any still-open
	 * step (status below 300) must use a listed resource; a workflow without steps never matches.
	 */
	protected boolean canGet (int[] resourcen) {
		if (stepCount == 0) {
			return false;
		}
		if (resourcen == null || checkID (resourcen, hauptRes)) {
			return true;
		}
		for (int i = 0; i < stepCount; i++) {
			if (mySteps[i].status < 300 && checkID (resourcen, mySteps[i].resID)) {
				return true;
			}
		}

		return false;
	}

	private boolean checkID (int[] resourcen, int idx) {
		for (int i = 0; i < resourcen.length; i++) {
			if (resourcen[i] == idx) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Grows the array right after the count reaches its length, so the next call always finds a
	 * free slot; the second add, for example, raises the capacity from 2 to 4.
	 */
	protected void addRow (int idx, int prev1, int prev2, long defaultAuth, int resID, int priID, int status) {
		mySteps[stepCount] = new WorkFlowStep (idx, prev1, prev2, defaultAuth, resID, priID, status);
		mySteps[stepCount].ref = OpenOrderController.getReferenzObject (idx, 2);
		mySteps[stepCount].ref.setRefObj (mySteps[stepCount]);
		mySteps[stepCount].ref.setWorkflow (this);
		stepCount++;
		if (stepCount == mySteps.length) {
			WorkFlowStep[] newSteps = new WorkFlowStep[mySteps.length * 2];
			System.arraycopy (mySteps, 0, newSteps, 0, mySteps.length);
			mySteps = newSteps;
		}
	}

	protected void check (Connection con) {
		if (inCheck) {
			return;
		}
		inCheck = true;
		Statement st = null;
		ResultSet rs = null;
		PreparedStatement pst = null;
		Timestamp zeitpunkt = null;
		try {
			boolean theEnd = false;
			// Main order closed: every open step is set to 300. Steps above 99 also go through
			// setBundelStatus so the resource buffer sees the new version.
			if (hauptStatus > 299) {
				theEnd = true;
				for (int i = 0; i < stepCount; i++) {
					if (mySteps[i].status < 300) {
						if (pst == null) {
							pst = con.prepareStatement ("UPDATE tblBuendel SET Status = 300, BearbeitungsDatum = ? WHERE BunID = ?");
							pst.setTimestamp (1, ServerUtilities.time ());
							st = con.createStatement (ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
							// The condition matches no row, so this result set carries only the
							// table's structure; it is passed to addRealisierung for every log
							// entry.
							rs = st.executeQuery ("SELECT * FROM tblRealisierung WHERE 1=0");
							zeitpunkt = ServerUtilities.time ();
						}
						pst.setInt (2, mySteps[i].aufNr);
						pst.execute ();
						if (mySteps[i].status > 99) {
							version = ServerUtilities.getOpenOrderController ().setBundelStatus (con, mySteps[i].aufNr, 300, 0, 0, -1, null);
							AuftragsAttribut attr = ServerUtilities.getOpenOrderController ().getResource (mySteps[i].resID);
							if (attr != null) {
								((Resource) attr).setBufferVersion (version);
							}
						}
						addRealisierung (rs, mySteps[i].aufNr, 2, "Beendet da Workflow-Hauptauftrag abgeschlossen.", zeitpunkt); //$NON-NLS-1$
					}
				}
			} else {
				int openOrderCount = 0;
				for (int i = 0; i < stepCount; i++) {
					int testStatus = 0; // 0 = unverändert
					// testStatus 0 means leave the step alone; getRow yields null for a missing
					// predecessor or an id below 1.
					WorkFlowStep step1 = getRow (mySteps[i].prev1);
					WorkFlowStep step2 = getRow (mySteps[i].prev2);
					if (step1 == null && step2 == null && mySteps[i].status != -217) { // Step ohne Vorgänger und nicht zurückgesetzt: bleibt unverändert
						;
					} else if (mySteps[i].latest < System.currentTimeMillis () && (mySteps[i].latest > 0 || (step1 == null && step2 == null))) {
						if (mySteps[i].status == -217) {
							testStatus = 100;
						}
					} else if (step1 != null || step2 != null) {
						if ((step1 != null && step1.status < 300) || (step2 != null && step2.status < 300)) {
							testStatus = -217;
						} else {
							testStatus = 100;
						}
					}
					// A change is applied only from negative to authorized or from positive to
					// reset; a step whose status is 0 is never touched here.
					if ((testStatus == 100 && mySteps[i].status < 0) || (testStatus == -217 && mySteps[i].status > 0)) {
						if (pst == null) {
							pst = con.prepareStatement ("UPDATE tblBuendel SET Status = ?, BearbeitungsDatum = ? WHERE BunID = " //$NON-NLS-1$
											+ "(Select BunID From tblAuftraege Where AufID = ?)"); //$NON-NLS-1$
							pst.setTimestamp (2, ServerUtilities.time ());
							st = con.createStatement (ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
							rs = st.executeQuery ("SELECT * FROM tblRealisierung WHERE 1=0");
							zeitpunkt = ServerUtilities.time ();
						}
						pst.setInt (1, testStatus);
						pst.setInt (3, mySteps[i].aufNr);
						pst.execute ();
						if (testStatus == 100) {
							addRealisierung (rs, mySteps[i].aufNr, 5, "Workflow-Teilauftrag autorisiert.", zeitpunkt); //$NON-NLS-1$
							String id = String.valueOf (mySteps[i].aufNr);
							ServerUtilities.setDeadline (con, String.valueOf (mySteps[i].resID), id, id, String.valueOf (mySteps[i].priID),
											ServerUtilities.now (), false);
						} else {
							addRealisierung (rs, mySteps[i].aufNr, -8, "Workflow-Teilauftrag zurück gesetzt.", zeitpunkt); //$NON-NLS-1$
						}
						version = ServerUtilities.getOpenOrderController ().setBundelStatus (con, mySteps[i].aufNr, testStatus, 0, testStatus == 100 ? 9 : 0,
										-1, null);
						// Raises the version returned by setBundelStatus by one before it is
						// pushed into the step's resource buffer.
						version++;
						AuftragsAttribut attr = ServerUtilities.getOpenOrderController ().getResource (mySteps[i].resID);
						if (attr != null) {
							((Resource) attr).setBufferVersion (version);
						}
						mySteps[i].status = testStatus;
					}
					if (mySteps[i].status < 300) {
						openOrderCount++;
					}
				}
				theEnd = openOrderCount == 0;
				if (theEnd) {
					// Without an earlier statement in this pass, the main order's own tblBuendel
					// row is closed here and the log result set is opened.
					if (st == null) {
						if (pst != null) {
							try {
								pst.close ();
							} catch (Throwable th) {
							}
						}
						pst = con.prepareStatement ("UPDATE tblBuendel SET Status = 300, BearbeitungsDatum = ? WHERE BunID = " + hauptAuftrag);
						pst.setTimestamp (1, ServerUtilities.time ());
						pst.execute ();
						st = con.createStatement (ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
						rs = st.executeQuery ("SELECT * FROM tblRealisierung WHERE 1=0");
						zeitpunkt = ServerUtilities.time ();
					}
					addRealisierung (rs, hauptAuftrag, 2, "Beendet da Workflow-Teilaufträge abgeschlossen.", zeitpunkt); //$NON-NLS-1$
					version = ServerUtilities.getOpenOrderController ().setBundelStatus (con, hauptAuftrag, 300, 0, 4, -1, null);
				}
			}
			// A finished workflow loses its active row in tblWFaktiv and is unlinked from every
			// reference.
			if (theEnd) {
				if (st == null) {
					st = con.createStatement ();
				}
				st.execute ("DELETE FROM tblWFaktiv WHERE HauptAuftrag = " + hauptAuftrag); //$NON-NLS-1$
				destroy ();
			}
		} catch (Throwable er) {
			HDLogger.error (er);
		} finally {
			if (pst != null) {
				try {
					pst.close ();
				} catch (Throwable th) {
				}
			}
			if (rs != null) {
				try {
					rs.close ();
				} catch (Throwable th) {
				}
			}
			if (st != null) {
				try {
					st.close ();
				} catch (Throwable th) {
				}
			}
		}
		// Runs after the statements are closed, whether or not check failed, and before inCheck is
		// cleared.
		ServerUtilities.getOpenOrderController ().realizeAllChanges ();
		inCheck = false;
	}

	/**
	 * Linear search by order id; ids below 1 mark a missing predecessor.
	 */
	private WorkFlowStep getRow (int idx) {
		if (idx < 1) {
			return null;
		}
		for (int i = 0; i < stepCount; i++) {
			if (mySteps[i].aufNr == idx) {
				return mySteps[i];
			}
		}
		return null;
	}

	/**
	 * Returns the main order id from a linked workflow, or from the Integer that destroy leaves
	 * behind, and -1 otherwise.
	 */
	public static int getWfAufID (AuftragsReferenz ref) {
		if (ref.getWorkflow () != null) {
			return ref.getWorkflow ().hauptAuftrag;
		}
		if (ref.getRefObj () instanceof Number) {
			return ((Number) ref.getRefObj ()).intValue ();
		}
		return -1;
	}

	/**
	 * A step change counts as significant only when it crosses 300: 100 to 300 or 300 to 100
	 * triggers check, while 100 to -217 does not. The version is overwritten afterwards either
	 * way.
	 */
	public void checkRowChanges (AuftragsReferenz wfr, int newVersion) {
		if (stepCount == 0) {
			return;
		}
		boolean significantChange = false;
		if (wfr == mainReferenz) {
			hauptRes = wfr.getAuf ().getResource ().getKey ();
			hauptStatus = wfr.getAuf ().getStatus ();
			significantChange = hauptStatus > 299;
		} else {
			WorkFlowStep row = (WorkFlowStep) wfr.getRefObj ();
			row.resID = wfr.getAuf ().getResource ().getKey ();
			significantChange = (row.status < 300 && wfr.getAuf ().getStatus () > 299) || (row.status > 299 && wfr.getAuf ().getStatus () < 300);
			row.status = wfr.getAuf ().getStatus ();
		}
		if (significantChange) {
			Connection con = null;
			try {
				// A failure to get or use the connection is logged, and closing is attempted in
				// finally.
				con = ServerUtilities.getJJServer ().getConnection ("HDS"); //$NON-NLS-1$
				check (con);
			} catch (Throwable er) {
				HDLogger.error (er);
			} finally {
				try {
					con.close ();
				} catch (Throwable th) {
				}
			}
		}
		version = newVersion;
	}

	/**
	 * Writes one log entry under the system user name, with the order id as both id arguments.
	 */
	private void addRealisierung (ResultSet rs, int id, int aktion, String wasText, Timestamp zeitpunkt) throws SQLException {
		ServerUtilities.addRealisierung (null, rs, id, id, aktion, zeitpunkt, ServerUtilities.NULL_AS_USER_ID, "HelpDesk", null, null, null, null, 0, null, //$NON-NLS-1$
						0, wasText);
	}

	/**
	 * Objekt mit allen wichtigen Daten für einen einzelnen Auftrag eines Work-Flows
	 */
	class WorkFlowStep {
		/**
		 * prev1 and prev2 hold the order ids of up to two predecessor steps; status 300 or above
		 * counts as closed, and -217 marks a reset step.
		 */
		private int						aufNr, resID, priID, prev1, prev2, status;
		/**
		 * Authorization deadline in epoch milliseconds; 0 or below means none.
		 */
		private long					latest;

		private AuftragsReferenz		ref;

		WorkFlowStep (int myID, int prev1, int prev2, long defaultAuth, int resID, int priID, int status) {
			aufNr = myID;
			this.prev1 = prev1;
			this.prev2 = prev2;
			latest = defaultAuth;
			this.status = status;
			this.resID = resID;
			this.priID = priID;
		}
	}


	public void setStepCount (int stepCount) {
		this.stepCount = stepCount;
	}
}
