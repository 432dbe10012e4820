// Stand-in for the platform's source of authentication group members, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.user;

import java.util.Set;

import com.inet.id.GUID;

/**
 * Knows which accounts belong to an authentication group (a group that a login source reports).
 */
public interface AuthGroupMembersProvider {

    /**
     * @param accountGroupName the name of the authentication group
     * @return the IDs of the member accounts
     */
    Set<GUID> getAuthGroupMemberIDs( String accountGroupName );
}
