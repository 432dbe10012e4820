// Stand-in for the platform's user manager factory, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api;

import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Creates the user manager; a plugin registers one.
 */
public interface UserManagerFactory {

    /**
     * @param useOriginalInRecoveryMode whether the manager works on the original data in recovery mode
     * @param searchIndexVeto the veto for the indexing
     * @return the new, initialized manager
     */
    UserManager createManager( boolean useOriginalInRecoveryMode, SearchIndexVeto searchIndexVeto );
}
