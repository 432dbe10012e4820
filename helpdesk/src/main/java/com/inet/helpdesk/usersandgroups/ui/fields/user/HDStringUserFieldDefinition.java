package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.StringUserFieldDefinition;

/**
 * Implement HD specific mechanisms for StringUserFieldDefinition.
 *
 * @see HDUsersAndGroups
 */
public class HDStringUserFieldDefinition extends StringUserFieldDefinition implements HDUserFieldDefinition {

    /**
     * Constructor to creating Field Definitions which are shown in the standart group
     * 
     * @param groupKey the id/key of the group
     * @param prio     the priority / sort order
     * @param field    the field
     */
    public HDStringUserFieldDefinition(String groupKey, int prio, UserField<String> field) {
        // Arguments are passed on in the order the super constructor expects.
        super(groupKey, prio, field);
    }

    /**
     * Constructor for creating Fields Definitions with an custom Field Panel Defintion.
     * 
     * @param fieldPanelKey the id of the {@link FieldGroupDefinition}
     * @param field         the field
     * @param fieldtype     the Fieldtype, this must be a multilineType e.g. 'string-multiline' or 'textarea'
     * @param prio          the priority / sort position
     */
    public HDStringUserFieldDefinition(String fieldPanelKey, UserField<String> field, String fieldtype, int prio) {
        // The super constructor takes (panel key, field type, prio, field), so the arguments are
        // reordered here.
        super(fieldPanelKey, fieldtype, prio, field);
    }

}
