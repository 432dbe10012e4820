package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.user.LoginsUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * The logins of a help desk user. The logins of an imported user come from its user import, so they are shown
 * but not edited.
 */
public class HDLoginsUserFieldDefinition extends LoginsUserFieldDefinition {

    /**
     * @param groupKey the key of the panel of the field
     * @param fieldKey the key of the field
     * @param priority the position of the field
     */
    public HDLoginsUserFieldDefinition( String groupKey, String fieldKey, int priority ) {
        super( groupKey, fieldKey, priority );
    }

    @Override
    public FieldValue getFieldValue( UserAccount userAccount ) {
        FieldValue value = super.getFieldValue( userAccount );
        String importName = userAccount == null ? null : userAccount.getValue( HDUsersAndGroups.FIELD_IMPORT_NAME );
        if( importName != null && !importName.isEmpty() ) {
            value.setEnabled( false );
        }
        return value;
    }
}
