/*
 * Converts between a map from entry type to GUID sets and a JSON-serialisable list of display
 * entries for users and groups. getValue resolves each GUID through the user and group managers
 * into a TargetEntry. It attaches descendant and ancestor groups to each group entry, then wraps
 * the list together with the names of all registered group types. getReceivers goes the other way:
 * it parses JSON when given a string and splits the non-dummy entries back into user and group
 * GUID sets.
 */
package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
import com.inet.usersandgroups.api.ui.TargetChild;
import com.inet.usersandgroups.api.ui.TargetEntry;
import com.inet.usersandgroups.api.ui.TargetParent;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@JsonData
public class TargetValue {
  /**
   * Entries in the order getValue built them: all resolved users first, then all resolved groups.
   */
  private List<TargetEntry> targets;

  /**
   * Names of the group types of every GroupTypeDef registered when the public constructor ran.
   */
  private List<String> groupTypeKeys;

  private TargetValue() {
    super();
  }

  public TargetValue(List<TargetEntry> targets) {
    this.targets = targets;
    this.groupTypeKeys = getAllGroupTypeKeys();
  }

  /**
   * Asks the plugin manager for every GroupTypeDef and collects its group type's name; returns an
   * empty list when none is registered.
   */
  private static List<String> getAllGroupTypeKeys() {
    List<String> groupTypeKeys = new ArrayList<>();
    ServerPluginManager spm = ServerPluginManager.getInstance();
    List<GroupTypeDef> list = new ArrayList<>(spm.get(GroupTypeDef.class));
    for (GroupTypeDef typeDefinition : list) {
      groupTypeKeys.add(typeDefinition.getGroupType().getName());
    }
    return groupTypeKeys;
  }

  public List<TargetEntry> getTargets() {
    return targets;
  }

  /**
   * Either key may be absent, and a missing set just yields no entries of that kind. GUIDs that no
   * longer resolve, and groups that are inactive, are dropped silently, so the result can be
   * shorter than the input.
   */
  public static TargetValue getValue(Map<Type, Set<GUID>> value) {
    List<TargetEntry> targets = new ArrayList<>();
    Set<GUID> users = value.get(com.inet.usersandgroups.api.ui.Type.user);
    Set<GUID> groups = value.get(com.inet.usersandgroups.api.ui.Type.group);
    if (users != null) {
      UserManager userManager = UserManager.getInstance();
      for (GUID guid : users) {
        UserAccount account = userManager.getUserAccount(guid);
        // Unknown accounts are skipped rather than failing the whole conversion.
        if (account == null) {
          continue;
        }
        TargetEntry entry = new TargetEntry(guid,
                                            com.inet.usersandgroups.api.ui.Type.user,
                                            account.getAccountType().name(),
                                            account.getDisplayName());
        targets.add(entry);
      }
    }

    if (groups != null) {
      UserGroupManager groupsManager = UserGroupManager.getInstance();
      // Fetched once before the loop and reused to find the descendants of every selected group.
      Set<UserGroupInfo> allGroups = groupsManager.getAllGroups();
      for (GUID guid : groups) {
        UserGroupInfo groupInfo = groupsManager.getGroup(guid);
        
        if( groupInfo != null && groupInfo.isActive() ) {
          TargetEntry entry = new TargetEntry(guid,
                                              com.inet.usersandgroups.api.ui.Type.group,
                                              groupInfo.getType().getName(),
                                              groupInfo.getDisplayName());
  
          // children aka sub groups
          UserGroupTreeUtils.DescendantGroups descendantGroups = UserGroupTreeUtils.findDescendantGroups(groupInfo, allGroups);
  
          ArrayList<TargetChild> children = new ArrayList<>();
          for (UserGroupInfo descendantGroupInfo : descendantGroups.getDescendantGroups()) {
            children.add(new TargetChild(descendantGroupInfo.getID(), descendantGroupInfo.getDisplayName()));
          }
          entry.setChildren(children);
  
          // parents aka super groups
          ArrayList<TargetParent> parents = new ArrayList<>();
          // Walks upward starting from the group itself, so the list begins with the direct parent
          // and ends with the root; a group without a parent gets an empty list.
          UserGroupInfo parentGroup = groupInfo;
          while( parentGroup.hasParent() ) {
            parentGroup = groupsManager.getGroup(parentGroup.getParentID());
            parents.add(new TargetParent(parentGroup.getID(), parentGroup.getDisplayName()));
          }
          entry.setParents(parents);
          
          targets.add(entry);
        }
      }
    }

    return new TargetValue(targets);
  }

  /**
   * Parses the JSON form of a TargetValue and delegates to the overload below.
   */
  public static Map<Type, Set<GUID>> getReceivers(String value) {
    TargetValue targetValue = new Json().fromJson(value, TargetValue.class);
    return getReceivers(targetValue);
  }

  /**
   * Both keys are always present, holding empty sets when no entry of that type exists; dummy
   * entries are ignored and repeated GUIDs collapse in the sets. E.g. targets [user A, group G,
   * user A] give {user: {A}, group: {G}}.
   */
  public static Map<Type, Set<GUID>> getReceivers(TargetValue targetValue) {
    Map<Type, Set<GUID>> map = new HashMap<>();
    Set<GUID> groups = new HashSet<>();
    Set<GUID> users = new HashSet<>();
    for (TargetEntry target : targetValue.getTargets()) {
      if (target.isDummy()) {
        continue;
      }
      if (Type.user == target.getEntryType()) {
        users.add(target.getGuid());
      }
      if (Type.group == target.getEntryType()) {
        groups.add(target.getGuid());
      }
    }
    map.put(Type.group, groups);
    map.put(Type.user, users);
    return map;
  }
}
