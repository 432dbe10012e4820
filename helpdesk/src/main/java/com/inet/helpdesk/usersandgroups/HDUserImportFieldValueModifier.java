/*
 * Locks the fields that a user import fills. For an account that carries an import name, it looks
 * up that import's configuration and disables each field value whose key appears in the import's
 * user field mapping. Any missing piece ends the call without change: a null account, an empty
 * name, no config map, an unknown import or no mapping. Group fields are never touched.
 */
package com.inet.helpdesk.usersandgroups;

import java.util.Map;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.usersandgroups.api.FieldValueModifier;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Disables the fields of an imported user that its user import fills: the import would overwrite a change.
 */
public class HDUserImportFieldValueModifier implements FieldValueModifier {

    /**
     * Read through get() on each call rather than cached in the modifier.
     */
    private static final ConfigValue<UserImportConfigInfoMap> USER_IMPORT_CONFIGS = new ConfigValue<>( HDConfigKeys.USER_IMPORT_CONFIGS );

    @Override
    public void modifyUserFieldValues( UserAccount info, Map<String, FieldValue> fieldValues ) {
        if( info == null ) {
            return;
        }
        String importName = info.getValue( HDUsersAndGroups.FIELD_IMPORT_NAME );
        UserImportConfigInfoMap imports = USER_IMPORT_CONFIGS.get();
        if( importName == null || importName.isEmpty() || imports == null ) {
            return;
        }
        UserImportConfigInfo importConfig = imports.get( importName );
        if( importConfig == null || importConfig.getUserFieldMapping() == null ) {
            return;
        }
        // Mapping keys with no matching entry in fieldValues are skipped; this loop only disables
        // fields and never re-enables them.
        for( String fieldKey : importConfig.getUserFieldMapping().keySet() ) {
            FieldValue value = fieldValues.get( fieldKey );
            if( value != null ) {
                value.setEnabled( false );
            }
        }
    }

    @Override
    public void modifyGroupFieldValues( UserGroupInfo group, Map<String, FieldValue> fieldValues ) {
        // groups are not imported
    }
}
