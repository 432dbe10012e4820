// Stand-in for the platform's task planner time trigger repeat, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.trigger.time;

/**
 * How a time trigger repeats (property "repeat.select").
 */
public enum RepeatInterval {
    NONE, DAILY, WORKDAYS, WEEKLY, TWOWEEKS, MONTHLY, QUARTERLY, YEARLY, CUSTOM
}
