// Stand-in for the platform's tag index, written from the program's calls; not the maker's code.
package com.inet.search.index;

/**
 * Names what an iterator over the index of a tag returns.
 */
public class TagIndex {

    /** What an iterator returns. */
    public enum IteratorType {
        /** The ids of the entries, in the order of their values. */
        ID,
        /** The distinct values. */
        VALUES,
        /** Each distinct value with the ids that hold it. */
        ENTRIES
    }
}
