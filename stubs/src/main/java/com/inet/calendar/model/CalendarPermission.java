package com.inet.calendar.model;

// Stand-in for the platform's calendar permission, written from the program's calls; not the maker's code.

/**
 * What a user may do with a shared calendar.
 */
public enum CalendarPermission {
    READ, WRITE, OWNER
}
