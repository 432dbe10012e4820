/*
 * Carries a ticket view's summary for a client: its id, whether it is global, its owner, its
 * conditions, title and description maps, and two cached ticket counts. The public constructor
 * rejects null collections and stores every argument as given, and the getters return those same
 * references. The private no-argument constructor serves serialization, so such instances can hold
 * null collections, and equals and hashCode handle that case. Equality and hashing cover all eight
 * fields, so two infos differing only in a count are not equal.
 */
package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;

import java.util.List;
import java.util.Map;

/**
 * Based on a {@link TicketView} this minimal information about a ticket view can be send to a client. Then a client can
 * select a certain {@link TicketView} and show only that.
 *
 */
@JsonData
public class TicketViewInfo {

    private int ticketViewId;
    private boolean isGlobal;
    private int ownerUserId;
    /**
     * Stored by reference, not copied, so later changes to the caller's list show up here and
     * alter equals and hashCode.
     */
    private List<TicketViewCondition> conditions;
    private Map<String, String> titles;
    private Map<String, String> descriptions;
    /**
     * Both counts are kept exactly as passed; nothing here recomputes them from the conditions.
     */
    private int lastKnownNumberOfTickets;
    private int lastKnownNumberOfUnreadTickets;

    /**
     * Only for serialization
     */
    @SuppressWarnings("unused")
    private TicketViewInfo() {
    }

    public TicketViewInfo(int ticketViewId, boolean isGlobal, int ownerUserId, List<TicketViewCondition> conditions,
            Map<String, String> titles, Map<String, String> descriptions, int lastKnownNumberOfTickets,
            int lastKnownNumberOfUnreadTickets) {
        // Only the three reference arguments are checked; the ints are taken as they are, so zero
        // or negative ids and counts are accepted.
        if( conditions == null ) {
            throw new IllegalArgumentException( "list of conditions must not be null" ); //$NON-NLS$
        }
        if (titles == null) {
            throw new IllegalArgumentException("titles must not be null"); //$NON-NLS$
        }
        if (descriptions == null) {
            throw new IllegalArgumentException("descriptions must not be null"); //$NON-NLS$
        }

        this.ticketViewId = ticketViewId;
        this.isGlobal = isGlobal;
        this.ownerUserId = ownerUserId;
        this.conditions = conditions;
        this.titles = titles;
        this.descriptions = descriptions;
        this.lastKnownNumberOfTickets = lastKnownNumberOfTickets;
        this.lastKnownNumberOfUnreadTickets = lastKnownNumberOfUnreadTickets;
    }

    public int getTicketViewId() {
        return ticketViewId;
    }

    public boolean isGlobal() {
        return isGlobal;
    }

    public int getOwnerUserId() {
        return ownerUserId;
    }

    /**
     * Returns the stored list itself; changing it changes this object's hash code, which breaks
     * lookups if the object is already a key in a hash-based collection.
     */
    public List<TicketViewCondition> getConditions() {
        return conditions;
    }

    public Map<String, String> getTitles() {
        return titles;
    }

    public Map<String, String> getDescriptions() {
        return descriptions;
    }

    public int getLastKnownNumberOfTickets() {
        return lastKnownNumberOfTickets;
    }

    public int getLastKnownNumberOfUnreadTickets() {
        return lastKnownNumberOfUnreadTickets;
    }

    @Override
    public int hashCode() {
        // Each step multiplies the running result by 31 and adds one field's hash; int overflow
        // simply wraps, which is harmless for hashing.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((conditions == null) ? 0 : conditions.hashCode());
        result = prime * result + ((descriptions == null) ? 0 : descriptions.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (isGlobal ? 1231 : 1237);
        result = prime * result + lastKnownNumberOfTickets;
        result = prime * result + lastKnownNumberOfUnreadTickets;
        result = prime * result + ownerUserId;
        result = prime * result + ticketViewId;
        result = prime * result + ((titles == null) ? 0 : titles.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // getClass rather than instanceof means a subclass instance never equals a plain
        // TicketViewInfo, even with identical fields.
        if (getClass() != obj.getClass())
            return false;
        TicketViewInfo other = (TicketViewInfo)obj;
        if (conditions == null) {
            if (other.conditions != null)
                return false;
        } else if (!conditions.equals(other.conditions))
            return false;
        if (descriptions == null) {
            if (other.descriptions != null)
                return false;
        } else if (!descriptions.equals(other.descriptions))
            return false;
        if (isGlobal != other.isGlobal)
            return false;
        if (lastKnownNumberOfTickets != other.lastKnownNumberOfTickets)
            return false;
        if (lastKnownNumberOfUnreadTickets != other.lastKnownNumberOfUnreadTickets)
            return false;
        if (ownerUserId != other.ownerUserId)
            return false;
        if (ticketViewId != other.ticketViewId)
            return false;
        if (titles == null) {
            if (other.titles != null)
                return false;
        } else if (!titles.equals(other.titles))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        // Conditions are printed through TicketViewCondition.toString, which shows each field,
        // operator and operand.
        return "TicketViewInfo" + " [ticketViewId=" + ticketViewId //$NON-NLS$
                + ", isGlobal=" + isGlobal //$NON-NLS$
                + ", ownerUserId=" + ownerUserId //$NON-NLS$
                + ", conditions=" + conditions //$NON-NLS$
                + ", titles=" + titles //$NON-NLS$
                + ", descriptions=" + descriptions //$NON-NLS$
                + ", lastKnownNumberOfTickets=" + lastKnownNumberOfTickets //$NON-NLS$
                + ", lastKnownNumberOfUnreadTickets=" + lastKnownNumberOfUnreadTickets //$NON-NLS$
                + "]"; //$NON-NLS$
    }
}
