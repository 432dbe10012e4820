// Stand-in for the platform's token matcher, written from the program's calls; not the maker's code.
package com.inet.search.command;

/**
 * A named word of the search language ("name:value") that does not stand for a tag of the index.
 * @param <ID> the type of the ids of the engine
 */
public interface TokenMatcher<ID> {

    /**
     * @return the key of the matcher
     */
    String getTag();

    /**
     * @return the name that users type
     */
    default String getDisplayName() {
        return getTag();
    }

    /**
     * @return true if a search without a name uses this matcher too
     */
    default boolean isTextSearchEnabled() {
        return false;
    }
}
