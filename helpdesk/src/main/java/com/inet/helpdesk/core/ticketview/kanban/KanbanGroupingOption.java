package com.inet.helpdesk.core.ticketview.kanban;

import com.inet.annotations.JsonData;

/**
 * Describe the option key and name for the user of grouping tickets in kanban columns.
 *
 * @param typeKey key of type provider
 * @param key key of option
 * @param displayName displayed name in front end an users
 * @param description the description of this option
 */
@JsonData
public record KanbanGroupingOption(String typeKey, String key, String displayName, String description)
{
}
