// Stand-in for the platform's calendar permission, written from the program's calls; not the maker's code.
package com.inet.calendar.model;

/**
 * What a user may do with a shared calendar.
 */
public enum CalendarPermission {
    READ, WRITE, OWNER
}
