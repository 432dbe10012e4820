package com.inet.helpdesk.core.ticketmanager.model;

/**
 * Whether the steps of a ticket that is the master of a bundle include the steps of its slave tickets.
 */
public enum BundleStepsFilter
{
    /** the steps of the ticket and of the tickets bundled into it */
    WITH_BUNDLE_STEPS,
    /** only the ticket's own steps */
    WITHOUT_BUNDLE_STEPS
}
