// Stand-in for the platform's user search index veto type, written from the program's calls; not the maker's code.
package com.inet.search.veto;

import com.inet.plugin.veto.VetoType;

/**
 * Names the step of the start in which the search index of the users is filled.
 */
public class UserSearchIndexVetoPower {

    /** The veto type of filling the user search index. */
    public static final VetoType TYPE = new VetoType( "usersearchindex", 300 );
}
