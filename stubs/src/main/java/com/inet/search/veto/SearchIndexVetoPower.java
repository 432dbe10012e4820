// Stand-in for the platform's search index veto type, written from the program's calls; not the maker's code.
package com.inet.search.veto;

import com.inet.plugin.veto.VetoType;

/**
 * Names the step of the start in which the search indexes are filled.
 */
public class SearchIndexVetoPower {

    /** The veto type of filling the search indexes. */
    public static final VetoType TYPE = new VetoType( "searchindex", 500 );
}
