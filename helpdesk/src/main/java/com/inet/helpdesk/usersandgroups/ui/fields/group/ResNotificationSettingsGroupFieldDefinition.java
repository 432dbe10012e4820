package com.inet.helpdesk.usersandgroups.ui.fields.group;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldNotificationSettings;

/**
 * A check box for one bit of the notification settings of a resource ({@link HDUsersAndGroups#RES_FIELD_NOTIF_SETTINGS}).
 */
public class ResNotificationSettingsGroupFieldDefinition extends ResSettingsGroupFieldDefinition {

    /**
     * @param groupKey the key of the panel of the field
     * @param priority the position of the field
     * @param bit the bit of the field, e.g. {@link ResourceFieldNotificationSettings}
     */
    public ResNotificationSettingsGroupFieldDefinition( String groupKey, int priority, int bit ) {
        super( groupKey, priority, bit, HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS );
    }
}
