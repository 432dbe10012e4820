// Stand-in for the platform's task planner time trigger day of month, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.trigger.time;

/**
 * Which day of a month a monthly time trigger uses: the day of the start date, or the first to fourth or last
 * occurrence of a weekday or day.
 */
public enum MonthlyDay {
    INITIAL, FIRST, SECOND, THIRD, FOURTH, LAST
}
