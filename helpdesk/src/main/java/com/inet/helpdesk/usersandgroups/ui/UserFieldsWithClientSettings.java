package com.inet.helpdesk.usersandgroups.ui;

import java.util.List;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;

/**
 * Names the user fields in which a plugin keeps settings of the client, e.g. the layout of the ticket list. Their
 * values can be set as defaults for all users.
 */
public interface UserFieldsWithClientSettings {

    /**
     * The field of the group of all users that holds the default values of these user fields, as JSON object by
     * field key.
     */
    UserGroupField<String> USER_FIELDS_WITH_CLIENT_SETTINGS = new UserGroupField<>( "userfieldswithclientsettings", null,
                                                                                    FieldTypeFactory.auto().withoutSearchTag() );

    /**
     * @return the user fields with client settings
     */
    List<UserField<String>> getUserFieldsWithClientSettings();
}
