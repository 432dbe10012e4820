// Stand-in for the platform's filter of the users and groups list, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.filter;

import java.util.Iterator;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.ui.Type;

/**
 * A filter that the users and groups manager offers; plugins register it.
 */
public interface UserOrGroupFilter extends NamedExtension {

    /**
     * @return the order among the filters
     */
    int getPriority();

    /**
     * @return the prefix of the search token that selects the filter
     */
    String getSearchPrefix();

    /**
     * @return the name to show
     */
    String getDisplayName();

    /**
     * @return whether it filters users or groups
     */
    Type getFilterType();

    /**
     * @return whether it is offered to the current user
     */
    default boolean isApplicable() {
        return true;
    }

    /**
     * Removes the entries that do not pass.
     * @param iterator the entries
     * @param type user or group
     */
    void filterEntries( Iterator<SearchResultEntry<GUID>> iterator, Type type );
}
