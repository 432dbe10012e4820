package com.inet.helpdesk.core.ticketmanager.timeline;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

/**
 * Listener that is notified when the warning level of a ticket changes.
 */
public interface TicketWarningListener {

	/**
	 * All possible types of warnings
	 */
	public enum WarningType {
		/**
		 * Deadline warning type
		 */
		Deadline,
		/**
		 * Autoescalation warning type
		 */
		Autoescalation
	};

	/**
	 * All possible levels of warnings
	 */
	public enum WarningLevel {
	  /** Attention dot will not be shown. Used by the client to check whether the dot needs to be shown */
	  none,
	  /** Attention dot shown in green */
	  green,
	  /** Attention dot shown in yellow */
	  yellow,
	  /** Attention dot shown in red */
	  red,
	  /** Attention dot is shown. Not applicable on deadlines */
	  attention
	}

	/**
	 * Called with the ticket, the kind of warning, and its new level. Level none means the dot is
	 * hidden; attention is not used for Deadline.
	 */
	public void warningChanged( TicketVO ticket, WarningType type, WarningLevel level );

}
