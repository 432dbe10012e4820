package com.inet.helpdesk.config.stopwatch;

/**
 * The possible types of conditions for stop watch rules.
 */
public enum ConditionType
{
    /**
     * The names are parsed back with valueOf and form translation key suffixes, so renaming one
     * breaks stored rules.
     */
    TicketIsInquiry,
    TicketIsInResource,
    UserIsInGroup
}
