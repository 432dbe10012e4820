// Stand-in for the platform's task planner category names, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.common;

/**
 * Gives the display name of a category of task planner parts.
 */
public interface CategoryMessageProvider {

    /**
     * @param id the key of the category
     * @return the display name or null if not known by this provider
     */
    String getCategory( String id );
}
