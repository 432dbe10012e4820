package srv.controller.ticket;

import srv.controller.WorkFlow;

/**
 * Klasse für eine Referenz auf einen anderen Auftrag (Ticket).
 */
public class AuftragsReferenz {

	/**
	 * The owning ticket. It is set by Auftrag.addReferenz for every chained entry and cleared by
	 * Auftrag.removeReferenz.
	 */
	private Auftrag auf;
	/**
	 * References form a singly linked list. Its head is Auftrag.firstReferenz.
	 */
	private AuftragsReferenz nextRef;
	private WorkFlow workflow;
	private Object refObj;
	private int referenzierterAuftrag;
	/**
	 * Bit flags from Auftrag.SUBAUFTRAG_REFERENZ and Auftrag.WORKFLOW_REFERENZ, tested with &.
	 */
	private int typ;

	/**
	 * Normale Referenz.
	 */
	public AuftragsReferenz(int id, int typ) {
		setReferencedTicketId(id);
		setType(typ);
	}

	/**
	 * Liefert den Auftrag, dem diese Referenz gehört.
	 */
	public Auftrag getAuf() {
		return auf;
	}

	/**
	 * Setzt den Auftrag, dem diese Referenz gehört.
	 */
	public void setAuf(Auftrag auf) {
		this.auf = auf;
	}

	/**
	 * Liefert die nächste Referenz innerhalb der Liste.
	 */
	public AuftragsReferenz getNextRef() {
		return nextRef;
	}

	/**
	 * Setzt einen neuen Referenz Nachfolger für die Liste.
	 */
	public void setNextRef(AuftragsReferenz nextRef) {
		this.nextRef = nextRef;
	}
	
	
	/**
	 * Only set for workflow references. A null workflow is skipped when changes are posted.
	 */
	public WorkFlow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(WorkFlow aWorkflow) {
		workflow = aWorkflow;
	}

	/**
	 * Liefert den Auftrag der Relation.
	 */
	public Object getRefObj() {
		return refObj;
	}

	/**
	 * Setzt den Auftrag der Relation.
	 */
	public void setRefObj(Object refObj) {	
		this.refObj = refObj;
	}

	/**
	 * Liefert die Auftragsnummer zurück.
	 * 
	 * @return Auftragsnummer;
	 */
	public int getReferencedTicketId() {
		return referenzierterAuftrag;
	}

	/**
	 * Interene Funktion um eine Auftragsnummer zu referenzieren.
	 */
	private void setReferencedTicketId(int subAuftrag) {
		referenzierterAuftrag = subAuftrag;
	}

	// typ		typ der Relation, z.B. Subticket
	public int getType() {
		return typ;
	}

	// typ		Typ der Relation, z.B: Subticket
	public void setType(int typ) {
		this.typ = typ;
	}
}
