// Stand-in for the platform's helpers for the tree of groups, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.groups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.inet.id.GUID;

/**
 * Finds groups below a group in the tree of groups (by parent ID).
 */
public class UserGroupTreeUtils {

    private UserGroupTreeUtils() {
    }

    /**
     * A group with all groups below it.
     */
    public static class DescendantGroups {

        private final UserGroupInfo group;

        private final List<UserGroupInfo> descendants;

        DescendantGroups( UserGroupInfo group, List<UserGroupInfo> descendants ) {
            this.group = group;
            this.descendants = descendants;
        }

        /**
         * @return the group at the top
         */
        public UserGroupInfo getGroup() {
            return group;
        }

        /**
         * @return the groups below it, each once, parents before children
         */
        public List<UserGroupInfo> getDescendantGroups() {
            return descendants;
        }
    }

    /**
     * @param group the group at the top
     * @param allGroups all groups
     * @return the group with the groups below it
     */
    public static DescendantGroups findDescendantGroups( UserGroupInfo group, Collection<UserGroupInfo> allGroups ) {
        List<UserGroupInfo> result = new ArrayList<>();
        Set<GUID> seen = new LinkedHashSet<>();
        seen.add( group.getID() );
        List<GUID> level = new ArrayList<>();
        level.add( group.getID() );
        while( !level.isEmpty() ) {
            List<GUID> next = new ArrayList<>();
            for( UserGroupInfo candidate : allGroups ) {
                if( candidate.getParentID() != null && level.contains( candidate.getParentID() ) && seen.add( candidate.getID() ) ) {
                    result.add( candidate );
                    next.add( candidate.getID() );
                }
            }
            level = next;
        }
        return new DescendantGroups( group, result );
    }

    /**
     * @param groups the groups at the top
     * @param allGroups all groups
     * @param includeDescendantsOfOtherRoots false: a group that is itself below another given group gets no entry of
     *            its own; true: each given group gets an entry
     * @return an entry for each group with the groups below it
     */
    public static Set<DescendantGroups> findDescendantGroups( Collection<UserGroupInfo> groups, Collection<UserGroupInfo> allGroups, boolean includeDescendantsOfOtherRoots ) {
        Set<DescendantGroups> result = new LinkedHashSet<>();
        Set<GUID> below = new LinkedHashSet<>();
        List<DescendantGroups> all = new ArrayList<>();
        for( UserGroupInfo group : groups ) {
            DescendantGroups descendants = findDescendantGroups( group, allGroups );
            all.add( descendants );
            descendants.getDescendantGroups().forEach( g -> below.add( g.getID() ) );
        }
        for( DescendantGroups descendants : all ) {
            if( includeDescendantsOfOtherRoots || !below.contains( descendants.getGroup().getID() ) ) {
                result.add( descendants );
            }
        }
        return result;
    }
}
