// Stand-in for the platform's search data type, written from the program's calls; not the maker's code.
package com.inet.search;

/**
 * The kind of values a search tag holds.
 */
public enum SearchDataType {
    /** Text values. */
    String,
    /** Whole numbers. */
    Integer,
    /** Dates as milliseconds. */
    Date,
    /** Identifiers (for example GUIDs), matched as a whole. */
    ID,
    /** Keys of a map of string keys to display names. */
    StringMap,
    /** Keys of a map of integer keys to display names. */
    IntegerMap
}
