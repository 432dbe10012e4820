// Stand-in for the platform's task planner field value type, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.field;

/**
 * The kind of value of a date field.
 */
public enum FieldType {
    DATE, DATE_TIME, TIME
}
