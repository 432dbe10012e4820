// Stand-in for the platform's group manager factory, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api;

import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.groups.UserGroupManager;

/**
 * Creates the group manager; a plugin registers one.
 */
public interface UserGroupManagerFactory {

    /**
     * @param useOriginalInRecoveryMode whether the manager works on the original data in recovery mode
     * @param searchIndexVeto the veto for the indexing
     * @return the new, initialized manager
     */
    UserGroupManager createManager( boolean useOriginalInRecoveryMode, SearchIndexVeto searchIndexVeto );
}
