/*
 * Ties a fixed search tag to per-ticket values that subclasses supply through getValue(int), and
 * keeps a set of listeners that subclasses can notify when a ticket's value changes. Listeners can
 * only be added, and subclasses reach them through getValueChangeListeners.
 */
package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.search.SearchTag;

import java.util.HashSet;
import java.util.Set;

/**
 * A ticket search tag whose values are provided by a pluggable implementation.
 */
public abstract class PluggableTicketSearchTag<VALUE> {

    private final SearchTag searchTag;

    private Set<PluggableTicketSearchTagValueChangeListener<VALUE>> valueChangeListeners;

    public PluggableTicketSearchTag(SearchTag searchTag) {
        this.valueChangeListeners = new HashSet<>();
        if (searchTag == null) {
            throw new IllegalArgumentException("searchTag must not be null");
        }
        this.searchTag = searchTag;
    }

    /**
     * Backed by a HashSet, so adding the same listener twice keeps one entry; null is rejected.
     */
    public final void addValueChangeListener(PluggableTicketSearchTagValueChangeListener<VALUE> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("value change listener must not be null");
        }
        valueChangeListeners.add(listener);
    }

    public final SearchTag getSearchTag() {
        return searchTag;
    }

    /**
     * Returns an empty set while no listener has been added.
     */
    protected final Set<PluggableTicketSearchTagValueChangeListener<VALUE>> getValueChangeListeners() {
        // Returns the live set, not a copy.
        return valueChangeListeners;
    }

    public abstract VALUE getValue(int ticketID);

    /**
     * Looks the value up by ticket ID; a null ticket throws NullPointerException.
     */
    public VALUE getValue(TicketVO ticket) {
        return getValue(ticket.getID());
    }

    public static interface PluggableTicketSearchTagValueChangeListener<VALUE> {
        /**
         * Receives the ticket ID together with the value before and after the change.
         */
        public void valueChanged(int ticketID, VALUE oldValue, VALUE newValue);
    }
}
