package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class with helper methods
 */
public class HDTaskPlannerUtils {

  /**
   * Returns first element of toThrow as TaskExecutionException, with a message combining all messages of the
   * exceptions in the parameter list.
   *
   * @param toThrow the list of exceptions for which to combine its information - must not be empty
   * @return see above
   * @throws IllegalArgumentException if the list is empty
   */
  public static TaskExecutionException combinedException(@Nonnull List<Exception> toThrow) {
    // An empty list is rejected because the first exception becomes the cause.
    if (toThrow.size() == 0) {
      throw new IllegalArgumentException("need at least one exception");
    }
    StringBuilder combinedMessage = new StringBuilder();
    for (Exception e : toThrow) {
      // Each message ends with a newline, and a null message appears as "null". Example: "a" and
      // "b" give "a\nb\n".
      combinedMessage.append(e.getMessage()).append("\n");
    }
    return new TaskExecutionException(TaskPlannerCodes.GenericExecutionError, toThrow.get(0), combinedMessage.toString());
  }

  /**
   * Resolves the Resource ID from the following input: a numeric resource ID, the display name, the full display
   * name or the GUID of the resource group
   *
   * @param resourceValue the resource value in any of the above forms
   * @return the resource ID, null if none was found
   */
  public static @Nullable GUID resolveResourceID(@Nullable String resourceValue) {
    // Null or blank input yields null without consulting the group manager.
    if (resourceValue == null || resourceValue.isBlank()) {
      return null;
    } else if (resourceValue.matches("\\d+")) {
      // All digits means a numeric resource ID. Digit strings beyond int range throw
      // NumberFormatException.
      return HDUsersAndGroups.getResourceGroupUUID(Integer.parseInt(resourceValue));
    } else { // by name or ID
      UserGroupManager groupManager = UserGroupManager.getRecoveryEnabledInstance();
      Set<UserGroupInfo> resources = groupManager.getGroups(HDUsersAndGroups.RESOURCE);
      // Lookup order: exact display name, then full display name, then GUID. With duplicate names
      // the first in set iteration order wins.
      Optional<UserGroupInfo> resource = resources.stream().filter(r -> resourceValue.equals(r.getDisplayName())).findFirst();
      if (resource.isEmpty()) {
        // check complete match against the full display name
        String fullName = resourceValue.replace('\\', '/');
        // Both sides use slashes, so "A\B" matches a full name "A/B".
        resource = resources.stream().filter(r -> fullName.equals(groupManager.getFullDisplayName(r).replace('\\', '/'))).findFirst();
      }
      if (resource.isEmpty() && resourceValue.matches("[0-9a-z]+")) {
        // check last if its ID
        GUID guid = GUID.valueOf(resourceValue);
        // Only reached for lowercase letters and digits. All-digit input has already returned
        // above.
        resource = resources.stream().filter(r -> guid.equals(r.getID())).findFirst();
      }
      return resource.map(UserGroupInfo::getID).orElse(null);
    }
  }

}
