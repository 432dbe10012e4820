/*
 * Offers a paged, searchable list of resource groups as targets for moving tickets. getOptions
 * reads all groups and drops the edited group and its descendants. It builds a GroupInfo for each
 * remaining resource group, sorts them by hierarchical path, and emits one window of options. The
 * window may be preceded by a "do not move" entry and a "move tickets to" heading.
 * includeSkipMoveOption decides whether the "do not move" entry exists, and subclasses override
 * it. No current value is read or saved here.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.group;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.group.SelectGroupFieldDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Defines group fields for groups of type {@link HDUsersAndGroups#RESOURCE}. Offers the resource groups of
 * this tree as options.
 */
public class OtherResourcesGroupFieldDefinition extends SelectGroupFieldDefinition<String> {

  /**
   * Defines a new Field that uses resource groups as options.
   */
  public OtherResourcesGroupFieldDefinition() {
    // Default key for this field. The subclass passes its own key through the protected
    // constructor.
    this("otherresources");
  }

  protected OtherResourcesGroupFieldDefinition(final String key) {
    super("resource", key, 0);
  }


  /**
   * When true, the list reserves its first slot for an entry with an empty value meaning tickets
   * stay put. Returning false makes choosing a target group mandatory.
   */
  protected boolean includeSkipMoveOption() {
    return true;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel() {
    return null;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public SelectOptionResult getOptions( UserGroupInfo userGroup, String query, int offset, int limit ) {
    Set<UserGroupInfo> allGroups = UserGroupManager.getRecoveryEnabledInstance().getAllGroups();
    // userGroup must not be null: the removeIf below dereferences it.
    List<UserGroupInfo> descendantGroups = UserGroupTreeUtils.findDescendantGroups( userGroup, allGroups ).getDescendantGroups();

    int count = 0;
    // The query is lowercased once so the contains check below matches lowercased display names
    // case-insensitively.
    if (!StringFunctions.isEmpty( query )) {
      query = query.toLowerCase();
    }
    // Keyed by path, which embeds each GUID, so groups with equal names do not overwrite each
    // other. Options come out sorted by path, ignoring case.
    TreeMap<String, GroupInfo> groupInfos = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
    // Removing descendants and the group itself keeps a group from choosing its own subtree as the
    // target.
    allGroups.removeAll( descendantGroups );
    // the edited group itself is no option
    allGroups.removeIf( ugi -> userGroup.getID().equals( ugi.getID() ) );
    allGroups.forEach(g -> {
      if(g.getType() != HDUsersAndGroups.RESOURCE) {
         return;
      }
      GroupInfo gi = new GroupInfo(g);
      groupInfos.put(gi.path, gi);
    });
    List<SelectOption> options = new ArrayList<>();
    boolean addMoveOption = includeSkipMoveOption();
    // The "do not move" entry appears only on the first page, and only if its text starts with a
    // non-blank query.
    boolean addDeleteOption = addMoveOption && offset == 0;
    if (addMoveOption)
    {
      String deleteOption = HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.groupFieldDefinition.resource.otherresources.donotmovetickets" );
      if ( !StringFunctions.isEmpty( query ) && query.trim().length() > 0 && !deleteOption.toLowerCase().startsWith( query.toLowerCase() ) )
        addDeleteOption = false;

      if ( addDeleteOption )
        options.add( new SelectOption( "", deleteOption ) );

      // count advances even when the entry is hidden, so the slot stays reserved in the total.
      count++;
    }

    for ( Map.Entry<String, GroupInfo> entry : groupInfos.entrySet() )
    {
      GroupInfo group = entry.getValue();
      if ( !StringFunctions.isEmpty( query ) )
      {
        String label = group.displayName.toLowerCase();
        if ( !label.contains( query ) )
          continue;

      }

      // Before the first matching group on page one, a heading with a null value is inserted. With
      // the skip option present, count is 1 at that point; for example, limit 10 yields the skip
      // entry, the heading, and then groups at count 2 to 9.
      if(offset == 0 && count == (addMoveOption ? 1 : 0))
      {
        if ( addDeleteOption || !addMoveOption ) {
          String optionText = HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.groupFieldDefinition.resource.otherresources.moveticketsto" );
          options.add( new SelectOption( null, optionText ) );
          count++;
        }
      }

      // Matches outside [offset, offset + limit) are still counted, so the returned count is the
      // total for paging.
      if(count<offset || count >= offset + limit) {
        count++;
        continue;
      }

      options.add( new SelectOption( group.guid.toString(), group.displayName ) );
      count++;
    }
    return new SelectOptionResult( count, options );
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public SelectOption getValue( UserGroupInfo userGroupInfo ) {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value ) {
    // do nothing
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( Object optionKey ) throws ClientMessageException {
    //nothing to validate
  }

  @Override
  public String convertFromString(String value) {
    return null;
  }

  /**
   * Holds a readable display name like "Root \ Team \ Leaf" and a sort path made of name and GUID
   * pairs, built by walking up the parents.
   */
  private class GroupInfo
  {
    private String displayName = "";
    private String path = "";
    private GUID guid;

    public GroupInfo(UserGroupInfo g)
    {
      getKeyPath( g);
      guid = g.getID();
    }

    /**
     * Each call prepends the current group to both strings and then recurses into the parent. For
     * example, Leaf under Team under Root ends as "Root \ Team \ Leaf".
     */
    private void getKeyPath( UserGroupInfo g )
    {
      if(displayName.length() > 0)
        displayName = " \\ " + displayName;
      displayName = g.getDisplayName() + displayName;
      if(path.length() > 0)
        path = "\\" + path;
      path = g.getDisplayName() + "\\" + g.getID().toString() + path;
      GUID parentID = g.getParentID();
      // A group whose parent ID is its own ID is treated as the root. A null or unknown parent
      // also ends the walk.
      if ( g.getID().equals( parentID ) ) {
        // root reached
        return;
      }

      if ( parentID != null )
      {
        UserGroupInfo parent =  UserGroupManager.getRecoveryEnabledInstance().getGroup( parentID );
        if(parent != null)
        {
          getKeyPath( parent );
        }
      }
    }
  }
}
