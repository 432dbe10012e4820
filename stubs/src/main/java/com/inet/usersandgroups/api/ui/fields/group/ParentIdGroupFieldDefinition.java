// Stand-in for the platform's parent form field of a group, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * The parent of a group in the tree of groups.
 */
public class ParentIdGroupFieldDefinition extends GroupFieldDefinition<GUID> {

    private final GroupType groupType;

    private final int maxTreeLevel;

    /**
     * @param groupKey the key of the panel
     * @param fieldKey the key of the field
     * @param priority the order in the panel
     * @param groupType the group type
     * @param maxTreeLevel the maximum depth of the tree
     */
    public ParentIdGroupFieldDefinition( String groupKey, String fieldKey, int priority, GroupType groupType, int maxTreeLevel ) {
        super( groupKey, fieldKey, "fieldtype_parentid", priority );
        this.groupType = groupType;
        this.maxTreeLevel = maxTreeLevel;
    }

    @Override
    public FieldValue getFieldValue( UserGroupInfo group ) {
        return new FieldValue( group == null || group.getParentID() == null ? "" : group.getParentID().toString() );
    }

    @Override
    public void validate( Object value ) {
        if( value != null && !value.toString().isEmpty() ) {
            GUID.checkID( value.toString() );
        }
    }

    @Override
    public void save( UserGroupInfo group, UserGroupUpdateData data, Object value ) {
        if( group != null ) {
            GUID parentID = value == null || value.toString().isEmpty() ? null : GUID.valueOf( value.toString() );
            UserGroupManager.getInstance().setParentGroup( group.getID(), parentID );
        }
    }

    @Override
    public GUID convertFromString( String value ) {
        return value == null || value.isEmpty() ? null : GUID.valueOf( value );
    }
}
