// Stand-in for the platform's link of group fields to a group type, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.inet.usersandgroups.api.groups.GroupType;

/**
 * Says which group fields the groups of a type have; plugins register it.
 */
public class FieldAndGroupTypeAssociation {

    private final GroupType groupType;

    private final Set<String> fieldKeys;

    /**
     * @param groupType the group type
     * @param fieldKeys the keys of the group fields
     */
    public FieldAndGroupTypeAssociation( GroupType groupType, Set<String> fieldKeys ) {
        this.groupType = groupType;
        this.fieldKeys = Collections.unmodifiableSet( new LinkedHashSet<>( fieldKeys ) );
    }

    /**
     * @param groupType the group type
     * @param fieldKeys the keys of the group fields
     */
    public FieldAndGroupTypeAssociation( GroupType groupType, String... fieldKeys ) {
        this( groupType, new LinkedHashSet<>( Arrays.asList( fieldKeys ) ) );
    }

    /**
     * @return the group type
     */
    public GroupType getGroupType() {
        return groupType;
    }

    /**
     * @return the keys of the group fields
     */
    public Set<String> getFieldKeys() {
        return fieldKeys;
    }
}
