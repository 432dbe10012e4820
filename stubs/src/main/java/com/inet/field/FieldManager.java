// Stand-in for the platform's manager of entries with fields, written from the program's calls; not the maker's code.
package com.inet.field;

import com.inet.search.index.IndexSearchEngine;

/**
 * A manager of entries (tickets, assets) whose values are fields, with the search over them.
 * @param <ID> the type of the entries' IDs
 */
public interface FieldManager<ID> {

    /** @return the search engine over the entries */
    IndexSearchEngine<ID> getSearchEngine();
}
