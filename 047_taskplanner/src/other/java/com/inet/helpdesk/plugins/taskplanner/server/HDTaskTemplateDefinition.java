/*
 * A task template that passes all its data to TaskTemplateDefinitionImpl and offers itself only to
 * users who hold the configuration system permission.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.classloader.I18nMessages;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinitionImpl;

import java.util.List;

public class HDTaskTemplateDefinition extends TaskTemplateDefinitionImpl {

    public HDTaskTemplateDefinition( String key, I18nMessages msg, String title, String description, TaskDefinition taskDefinition,
                              List<String> keysNeedingLocalization ) {
        super(key, msg, title, description, taskDefinition, keysNeedingLocalization);
    }

    /**
     * Template is only available to users with the configuration permission
     */
    @Override
    public boolean isAvailable() {
        // The permission is checked on each call, so availability follows the current user's
        // rights.
        return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
    }

}
