// Stand-in for the platform's user search index veto, written from the program's calls; not the maker's code.
package com.inet.search.veto;

import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;

/**
 * The step of the start in which the search index of the users is filled. The users stand-in searches its accounts
 * directly, so there is nothing to wait for: the step ends at once, and those waiting for it are told.
 */
public class UserSearchIndexVetoPower implements VetoPower {

    /** The veto type of filling the user search index. */
    public static final VetoType TYPE = new VetoType( "usersearchindex", 300 );

    @Override
    public VetoSemaphore checkForVeto() {
        return null;
    }

    @Override
    public VetoType getType() {
        return TYPE;
    }
}
