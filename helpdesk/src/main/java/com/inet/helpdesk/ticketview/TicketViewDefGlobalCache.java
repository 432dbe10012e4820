/*
 * Loads the global custom ticket views once, in the static initializer, and keeps them in a shared
 * list. The views come from a JSON value stored on the all-users group, or from a built-in default
 * set when that value is empty. The same initializer builds a fixed visibility list that is never
 * rebuilt after class load. addViewsForGroups turns the cached definitions into factories for the
 * groups it is given. putView and removeView check permissions, change the shared list and write
 * the whole list back through save.
 */
package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketfieldsettings.fields.CustomTicketField;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.TicketViewVisibility;
import com.inet.helpdesk.ticketview.subview.ResourceSubViewGrouping;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * Caches CustomTicketViewDefinition when they are read from the UserGroup "/" object.
 */
class TicketViewDefGlobalCache
{

  /**
   * Used both as the ID of the default closed-tickets view and in the list of views visible from
   * the start, which keeps the two linked.
   */
  private static final String CLOSED_TICKETS_VIEW_ID = "closedtickets";

  /**
   * Shared and mutable; copy-on-write lets addViewsForGroups iterate without locking while the
   * synchronized putView and removeView change it.
   */
  @Nonnull
  private static final CopyOnWriteArrayList<CustomTicketViewDefinition> TICKET_VIEWS_VALUE;

  /**
   * Computed once during class initialization and wrapped as unmodifiable.
   */
  @Nonnull
  private static final List<TicketViewVisibility> VIEW_VISIBILITITY_VALUE;

  /**
   * Any exception while parsing or building defaults is logged, so class initialization still
   * completes.
   */
  static
  {
    UserGroupInfo allUsers = UserGroupManager.getInstance().getGroup(UsersAndGroups.GROUPID_ALLUSERS);
    String value = allUsers.getValue(TicketViewManager.GLOBAL_TICKET_VIEW);
    List<CustomTicketViewDefinition> views = null;
    List<CustomTicketViewDefinition> defaultCustomViews = null;
    try
    {
      // An empty value means nothing has been stored yet; the defaults built here are not saved
      // until a later putView or removeView calls save.
      if (!StringFunctions.isEmpty(value))
      {
        // The element type is passed explicitly because the generic type of the list is erased at
        // runtime.
        views = new Json() //
                                                  .fromJson(value, new JsonParameterizedType(ArrayList.class, new Type[] {CustomTicketViewDefinition.class}));
      }
      else
      {
        // add the default global views
        List<@Nonnull GUID> forAllUsers = Collections.singletonList(UsersAndGroups.GROUPID_ALLUSERS);
        List<GUID> forSupporters = Collections.singletonList(HDUsersAndGroups.GROUPID_SUPPORTERS);
        // Both variables point to the same list, so a non-null defaultCustomViews later shows that
        // defaults were built and lets their IDs get visibility entries.
        views = defaultCustomViews = new ArrayList<>();
        views.add(CustomTicketViewDefinition.createGlobalView("lastchanged:7d", null, forSupporters));
        views.add(CustomTicketViewDefinition.createGlobalView("terminvereinbarungdate:>1d", null, forSupporters));
        views.add(CustomTicketViewDefinition.createGlobalView("statusid:\"150\"", null, forSupporters));
        views.add(CustomTicketViewDefinition.createGlobalView("opentickets|lastchanged:<1m", null, forSupporters));
        views.add(CustomTicketViewDefinition.createGlobalView("opentickets|inquirydate:<1m", null, forAllUsers));
        views.add(CustomTicketViewDefinition.createGlobalView("statusid:>=\"300\" closeddate:14d", null, forAllUsers, CLOSED_TICKETS_VIEW_ID));
        views.add(CustomTicketViewDefinition.createGlobalView("opentickets|tickettags:\"0\"", null, forSupporters));
        views.add(CustomTicketViewDefinition.createGlobalView("opentickets|tickettags:\"2\"", null, forSupporters));
        views.add(CustomTicketViewDefinition.createGlobalView("opentickets|tickettags:\"3\"", null, forSupporters));
        views.add(CustomTicketViewDefinition.createGlobalView("opentickets|sumtime:>300", null, forSupporters));
        // add views for each subviewgrouping:
        for( SubViewGroupingDefinition group : DynamicExtensionManager.getInstance().get(SubViewGroupingDefinition.class) )
        {
          String key = group.getKey();
          // A continue inside this switch continues the enclosing for loop, so the listed keys get
          // no default view.
          switch (key)
          {
            case "supervisor":
            case "custom1":
            case "custom2":
            case "custom3":
            case "custom4":
            case "custom5":
            case "custom6":
            case "custom7":
            case "myresourceid": // JavaScript subviewgroups that have no filter
              continue;
          }

          TicketField<Object> field = Tickets.getFieldByKey(group.getKey());
          // check for hierarchic field or need of settings:
          if (field != null && field instanceof CustomTicketField)
          {
            // User need to configure these groups (or remove them because group is not proper configured)
            continue;
          }


          String phrase = group.getPreconfiguredDefaultSearchPhrase();
          // A grouping without a preconfigured phrase falls back to the "opentickets|" prefix also
          // used by several fixed defaults.
          if (phrase == null)
          {
            phrase = "opentickets|";
          }
          // and add a extra view for the group
          views.add(CustomTicketViewDefinition.createGlobalView(phrase, group, forAllUsers, null, group.getPreconfiguredDefaultViewName()));
        }
      }
    }
    catch (Exception ex)
    {
      // If a failure happens part way through building defaults, the views already added are kept,
      // because views already refers to that list.
      HDLogger.error(ex);
    }
    // Still null only when the stored value was non-empty but parsing threw or returned nothing.
    if (views == null)
    {
      views = Collections.emptyList();
    }
    // Copying also makes the list mutable for putView, even when the source is the immutable empty
    // list.
    TICKET_VIEWS_VALUE = new CopyOnWriteArrayList<>(views);

    HashSet<String> knownIDs = new HashSet<>();
    List<TicketViewVisibility> visibility = new ArrayList<>();
    // All of these start visible; the sixth ID is derived from a resource sub-view global view so
    // it equals the ID such a view gets.
    String[] activeIDs = new String[] {"newtickets", "opentickets", "lasteditor", CLOSED_TICKETS_VIEW_ID, "mytickets", //
                                         CustomTicketViewDefinition.createGlobalView("opentickets|", ResourceSubViewGrouping.INSTANCE, Collections.emptyList()).getID(), //
                                         "supervisor"};

    for (String id : activeIDs)
    {
      knownIDs.add(id);
      visibility.add(new TicketViewVisibility(id, true));
    }
    // knownIDs keeps only the first entry for an ID: a plugin factory whose ID is, for example,
    // "opentickets" keeps the visible entry added above instead of getting a hidden one.
    for (TicketViewFactory viewFactory : ServerPluginManager.getInstance().get(TicketViewFactory.class))
    {
      String id = viewFactory.getID();
      if (!knownIDs.contains(id))
      {
        knownIDs.add(id);
        visibility.add(new TicketViewVisibility(id, false));
      }
    }

    // Views read from stored JSON get no visibility entry here; only the built defaults do.
    if (defaultCustomViews != null)
    {
      // add custom view if not already set
      for (CustomTicketViewDefinition view : defaultCustomViews)
      {
        String id = view.getID();
        if (!knownIDs.contains(id))
        {
          knownIDs.add(id);
          visibility.add(new TicketViewVisibility(id, false));
        }
      }
    }

    VIEW_VISIBILITITY_VALUE = Collections.unmodifiableList(visibility);

  }


  /**
   * For each cached view, adds at most one factory if any of its group IDs matches the string ID
   * of one of the given groups. Views with null groups are skipped. The factories are created
   * inside a scope for the tree's account.
   */
  static void addViewsForGroups( Set<UserGroupInfo> groups, List<TicketViewFactory> result, TicketViewTree tree )
  {
    try (UserAccountScope scope = UserAccountScope.create(tree.getAccountID()))
    {
      HashSet<String> groupIDs = new HashSet<>();
      for (UserGroupInfo group : groups)
      {
        groupIDs.add(group.getID().toString());
      }

      // Iterating a copy-on-write list works on a snapshot, so a concurrent putView does not
      // disturb this loop.
      List<CustomTicketViewDefinition> list = TICKET_VIEWS_VALUE;
      for (CustomTicketViewDefinition view : list)
      {
        List<String> neededGroups = view.getUserGroups();
        if (neededGroups == null)
        {
          continue;
        }
        for (String groupID : neededGroups)
        {
          if (groupIDs.contains(groupID))
          {
            CustomTicketViewFactory factory = new CustomTicketViewFactory(view, tree);
            String subViewGroupingKey = view.getSubViewGroupingKey();
            // A view that needs a grouping the factory could not resolve is dropped, and break
            // stops it from being tried for the remaining groups.
            if (subViewGroupingKey != null && factory.getSubViewGrouping() == null)
            {
              // maybe the permissions was not set, we should not add this view
              break;
            }
            result.add(factory);
            // Stops after the first matching group, so a view that matches several groups is still
            // added only once.
            break;
          }
        }
      }
    }
  }

  /**
   * Read-only wrapper over the live list, not a copy, so later puts and removes show through it.
   */
  static List<CustomTicketViewDefinition> getViews()
  {
    return Collections.unmodifiableList(TICKET_VIEWS_VALUE);
  }

  /**
   * Requires template definition first, then users-and-groups manager; the first one missing
   * decides the exception.
   */
  private static void checkGlobalPermmission() throws AccessDeniedException
  {
    if (!SystemPermissionChecker.checkAccess(HdPermissions.TEMPLATE_DEFINITION))
    {
      throw new AccessDeniedException(HdPermissions.TEMPLATE_DEFINITION);
    }
    if (!SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER))
    {
      throw new AccessDeniedException(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER);
    }
  }

  private static void checkTemplateDefPermmission() throws AccessDeniedException
  {
    if (!SystemPermissionChecker.checkAccess(HdPermissions.TEMPLATE_DEFINITION))
    {
      throw new AccessDeniedException(HdPermissions.TEMPLATE_DEFINITION);
    }
  }

  /**
   * Add or update a view.
   */
  static synchronized void putView( CustomTicketViewDefinition view )
  {
    // Template definition permission is always required; the stricter global check follows only
    // when the view is new or its groups change.
    checkTemplateDefPermmission();
    List<CustomTicketViewDefinition> list = TICKET_VIEWS_VALUE;
    String id = view.getID();
    boolean checkGlobal = true;
    CustomTicketViewDefinition replacedView = null;
    for (CustomTicketViewDefinition oldView : list)
    {
      if (!Objects.equals(oldView.getID(), id))
      {
        continue;
      }
      // Computes the symmetric difference of the old and new group lists: old [A,B] and new [B,C]
      // leave [C,A], size 2, so the global check runs; old [A] and new [A] leave an empty list, so
      // it is skipped.
      ArrayList<String> userGroupsOld = new ArrayList<>(oldView.getUserGroups());
      ArrayList<String> userGroups = new ArrayList<>(view.getUserGroups());
      // hmm, if old and new are the same, do not alter anything, otherwise we remove a permmission to store
      for (String entry : userGroupsOld)
      {
        if (userGroups.contains(entry))
        {
          userGroups.remove(entry);
        }
        else
        {
          userGroups.add(entry);
        }
      }
      // If no view has this ID, the loop never reaches here and checkGlobal stays true, so adding
      // a new view always needs global permission.
      checkGlobal = userGroups.size() > 0;
      replacedView = oldView;
      break;
    }
    if (checkGlobal)
    {
      checkGlobalPermmission();
    }
    // The old view is removed only after the permission check, so a refused change leaves the list
    // as it was.
    if (replacedView != null)
    {
      list.remove(replacedView);
    }
    // The view is appended, so an updated view moves to the end of the list order.
    list.add(view);
    // The whole list is written, not just the changed view.
    save(list);
  }

  /**
   * Remove a view
   *
   * @param id for the view to remove
   * @return true if the view was removed
   */
  static synchronized boolean removeView( String id )
  {
    // The checks can be passed as Runnable lambdas only because AccessDeniedException is
    // unchecked.
    List<CustomTicketViewDefinition> list = TICKET_VIEWS_VALUE;
    // A refused permission check throws before any removal, so save is reached only after a real
    // removal.
    if (removeFromList(list, id, () -> checkGlobalPermmission(), () -> checkTemplateDefPermmission()))
    {
      save(list);
      return true;
    }
    return false;
  }

  /**
   * Finds the first view with the given ID. If the current user is its original creator, only the
   * template check runs; otherwise the global check runs. Returns false with no permission check
   * when no ID matches.
   */
  static boolean removeFromList( List<CustomTicketViewDefinition> list, String id, Runnable checkPermission, Runnable checkTemplateDefPermmission )
  {
    for (Iterator<CustomTicketViewDefinition> it = list.iterator(); it.hasNext();)
    {
      CustomTicketViewDefinition view = it.next();
      if (Objects.equals(view.getID(), id))
      {
        if (view.getOriginalCreator() != null && view.getOriginalCreator().equals(UserManager.getInstance().getCurrentUserAccountID()))
        {
          //removed own template, do not check for global def
          checkTemplateDefPermmission.run();
          // Returns straight after removing, so the iterator is never advanced over the changed
          // list.
          list.remove(view);
          return true;
        }
        checkPermission.run();
        list.remove(view);
        return true;
      }
    }
    return false;
  }

  private static void save( @Nonnull List<CustomTicketViewDefinition> data )
  {
    // Serializes the complete list; requireNonNull fails fast instead of storing a null value.
    String str = new Json().toJson(Objects.requireNonNull(data));
    MutableUserGroupData groupData = new MutableUserGroupData();
    groupData.put(TicketViewManager.GLOBAL_TICKET_VIEW, str);
    // Writes under the same group and key that the static initializer reads on the next class
    // load.
    UserGroupManager.getInstance().updateGroupData(UsersAndGroups.GROUPID_ALLUSERS, groupData);
  }

  static List<TicketViewVisibility> getViewVisibilities()
  {
    // Returns the same unmodifiable list on every call.
    return VIEW_VISIBILITITY_VALUE;
  }

}
