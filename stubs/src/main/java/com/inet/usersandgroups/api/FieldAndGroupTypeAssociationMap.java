// Stand-in for the platform's group fields by group type, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.GroupType;

/**
 * Looks up the group fields that the groups of a type have, from the registered associations and group fields.
 */
public class FieldAndGroupTypeAssociationMap {

    private FieldAndGroupTypeAssociationMap() {
    }

    /**
     * @param groupType a group type
     * @return the registered group fields that are associated with the type
     */
    @SuppressWarnings( "unchecked" )
    public static List<UserGroupField<Object>> getFieldsFor( GroupType groupType ) {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        Set<String> keys = new LinkedHashSet<>();
        for( FieldAndGroupTypeAssociation association : spm.get( FieldAndGroupTypeAssociation.class ) ) {
            if( association.getGroupType().equals( groupType ) ) {
                keys.addAll( association.getFieldKeys() );
            }
        }
        List<UserGroupField<Object>> fields = new ArrayList<>();
        for( UserGroupField<?> field : spm.get( UserGroupField.class ) ) {
            if( keys.contains( field.getKey() ) && !fields.contains( field ) ) {
                fields.add( (UserGroupField<Object>)field );
            }
        }
        return fields;
    }
}
