package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.annotations.JsonData;
import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinitionImpl;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;

/**
 * TaskTemplateDefinition implementation for templates of help desk objects, that sets the isAvailable function according
 * to the current user being a support or not
 */
@JsonData
public class HDTaskTemplateDefinition extends TaskTemplateDefinitionImpl {

  /**
   * Constructor. All paremeter arguments equal to super class TaskTemplateDefinitionImpl's constructor
   * @param key
   * @param MSG
   * @param title
   * @param description
   * @param taskDefinition
   * @param keysNeedingLocalization
   */
  public HDTaskTemplateDefinition( String key, I18nMessages MSG, String title, String description, TaskDefinition taskDefinition,
                                     List<String> keysNeedingLocalization ) {
    // All arguments are passed unchanged; this class only changes availability.
    super(key, MSG, title, description, taskDefinition, keysNeedingLocalization);
  }

  @Override
  public boolean isAvailable() {
    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
    // Without a current user, for example outside a user request, the template is unavailable.
    // Only supporters see it.
    return currentUserAccount != null && HDUsersAndGroups.isSupporter(currentUserAccount);
  }
}
