/*
 * Builds the key/display-name lists that configuration fields offer as choices: resources, user
 * groups, priorities and categories. Groups and resources are read from UserGroupManager, and
 * nested groups are shown as a full path through getGroupDisplayName. Priorities are queried from
 * the database through the given connection factory, and categories are only listed for a
 * logged-in user. Where an icon is used, its path is built from a type number and the entry id,
 * with a "/deleted" suffix for inactive resources.
 */
package com.inet.helpdesk.config;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.LocalizedKeyWithIcon;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Generator of different static lists for the config server implementation.
 *
 */
public class LocalizedKeyListFactory
{

  /**
   * Type for the {@link LocalizedKeyWithIcon}
   */
  public static final int TYPE_DELETABLE_RESOURCE = 47123;

  /**
   * Get the available resources that can be actively used (not deleted)
   * 
   * @return the resources
   */
  public static List<LocalizedKey> getResources()
  {
    // Same as getResources(false): deactivated resources are left out.
    return getResources( false );
  }

  /**
   * Get the available resources.
   * 
   * @param includeDeleted if true all resources will be returned. Otherwise only active
   *          resources will be returned.
   * @return the resources
   */
  public static List<LocalizedKey> getResources( boolean includeDeleted )
  {
    // Every resource in the set is indexed by id so getGroupDisplayName can resolve parent names
    // without further lookups.
    Set<UserGroupInfo> resources = includeDeleted
                                                  ? UserGroupManager.getRecoveryEnabledInstance().getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE )
                                                  : UserGroupManager.getRecoveryEnabledInstance().getGroups( HDUsersAndGroups.RESOURCE );
    Map<GUID, UserGroupInfo> idToResource = new HashMap<>();
    resources.forEach( ugi -> idToResource.put( ugi.getID(), ugi ) );
    return resources.stream() //
                    .map( ugi -> {
                      String displayName = getGroupDisplayName( ugi, idToResource );
                      boolean isDeleted = !ugi.isActive();
                      // The key is the numeric resource id rather than the GUID, unlike
                      // getUserGroups, which keys by GUID string.
                      int resourceId = HDUsersAndGroups.getResourceId( ugi.getID() );
                      String iconPath = "images/data/" + TYPE_DELETABLE_RESOURCE + "/" + resourceId;
                      if( isDeleted )
                      {
                        iconPath += "/deleted";
                      }
                      return new LocalizedKeyWithIcon( "" + resourceId, displayName, iconPath );
                    } ) //
                    .sorted( ( o1, o2 ) -> o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() ) ) //
                    .collect( Collectors.toList() );
  }

  /**
   * Get all defined {@link UserGroupInfo}, sorted by {@link GroupType} priority and display name.
   * 
   * @param includeDeleted if true then deleted groups will be included
   * @param onlyGroupsOfThisType optional filter, that will only return groups of this type
   * @return a list of all groups
   */
  public static List<LocalizedKey> getUserGroups( boolean includeDeleted, @Nullable GroupType onlyGroupsOfThisType )
  {
    // The two flags choose one of four lookups: with or without deactivated groups, and all types
    // or one type.
    Set<UserGroupInfo> resources;
    if( includeDeleted )
    {
      if( onlyGroupsOfThisType == null )
      {
        resources = UserGroupManager.getRecoveryEnabledInstance().getAllGroupsIncludingDeactivated();
      }
      else
      {
        resources = UserGroupManager.getRecoveryEnabledInstance().getGroupsIncludingDeactivated( onlyGroupsOfThisType );
      }
    }
    else
    {
      if( onlyGroupsOfThisType == null )
      {
        resources = UserGroupManager.getRecoveryEnabledInstance().getAllGroups();
      }
      else
      {
        resources = UserGroupManager.getRecoveryEnabledInstance().getGroups( onlyGroupsOfThisType );
      }
    }
    // Maps each group type to the definition a plugin registered for it, so the sort can read its
    // priority. Collectors.toMap throws if two definitions report the same group type.
    Map<GroupType, GroupTypeDef> groupTypes = ServerPluginManager.getInstance()//
                                                                     .get( GroupTypeDef.class )
                                                                     .stream()
                                                                     .collect( Collectors.toMap( GroupTypeDef::getGroupType,
                                                                                                 Function.identity() ) );

    Map<GUID, UserGroupInfo> idToResource = new HashMap<>();
    resources.forEach( ugi -> idToResource.put( ugi.getID(), ugi ) );
    return resources.stream() //
                    .sorted( ( g1, g2 ) -> {
                      // Groups are ordered first by the priority of their type, lower value first,
                      // then by full path name ignoring case.
                      int compareTo = Integer.compare( groupTypes.get( g1.getType() ).getPriority(),
                                                       groupTypes.get( g2.getType() ).getPriority() );

                      if( compareTo != 0 )
                      {
                        return compareTo;
                      }

                      String d1 = getGroupDisplayName( g1, idToResource );
                      String d2 = getGroupDisplayName( g2, idToResource );
                      return d1.compareToIgnoreCase( d2 );
                    } )
                    .map( ugi -> {
                      String displayName = getGroupDisplayName( ugi, idToResource );
                      boolean isDeleted = !ugi.isActive();
                      String iconPath = null;
                      // Only resource groups get an icon path; other groups keep a null icon.
                      if( ugi.getType() == HDUsersAndGroups.RESOURCE )
                      {
                        int resourceId = HDUsersAndGroups.getResourceId( ugi.getID() );
                        iconPath = "images/data/" + TYPE_DELETABLE_RESOURCE + "/" + resourceId;
                        if( isDeleted )
                        {
                          iconPath += "/deleted";
                        }
                      }
                      return new LocalizedKeyWithIcon( ugi.getID().toString(), displayName, iconPath );
                    } )
                    .collect( Collectors.toList() );
  }

  /**
   * Builds a slash-separated path by walking the parent chain up to a group without parent.
   * Example: Support under IT under Company gives "Company/IT/Support". Every ancestor is expected
   * to be a key of idToResource.
   */
  private static String getGroupDisplayName( UserGroupInfo ugi, Map<GUID, UserGroupInfo> idToResource )
  {
    String displayName = ugi.getDisplayName();
    GUID parent = ugi.getParentID();
    while( parent != null )
    {
      UserGroupInfo parentRes = idToResource.get( parent );
      displayName = parentRes.getDisplayName() + "/" + displayName;
      parent = parentRes.getParentID();
    }
    return displayName;
  }

  /**
   * Get all priorities
   * 
   * @param connectionFactory the server connection factory
   * @return the priorities
   */
  public static List<LocalizedKey> getPriorities( ConnectionFactory connectionFactory )
  {
    // get priorities from db
    List<LocalizedKey> priorities = new ArrayList<LocalizedKey>();
    // Try-with-resources closes the connection, statement and result set even when reading fails.
    try (Connection con = connectionFactory.getConnection())
    {
      // A missing connection gives an empty list instead of an error.
      if( con == null )
      {
        return priorities;
      }

      // Only rows whose geloescht is 0 are read, highest PriID first; the id becomes the key and
      // PriBezeichnung the displayed text.
      try (PreparedStatement st = con.prepareStatement( "select PriID, PriBezeichnung from tblPrioritaeten "
                                                        + "WHERE geloescht = 0 ORDER BY PriID DESC" ); ResultSet rs = st
 .executeQuery())
      {
        while( rs.next() )
        {
          int priID = rs.getInt( 1 );
          String bez = rs.getString( 2 );
          priorities.add( new LocalizedKey( "" + priID, bez ) );
        }
      }
    }
    catch( SQLException e )
    {
      HDLogger.error( e );
    }
    return priorities;
  }

  /**
   * Get all categories, but only if a user is logged in. Else return an empty list.
   * 
   * @param svc the {@link ServerValuesConnector}
   * @return the categories
   */
  public static List<LocalizedKey> getCategories( ServerValuesConnector svc )
  {
    List<LocalizedKey> result = new ArrayList<>();
    // Without a current user account no categories are offered.
    if( UserManager.getRecoveryEnabledInstance().getCurrentUserAccount() == null )
    {
      return result;
    }
    List<CategoryVO> cats = CategoryManager.getInstance().getAll( true );
    // Uses the natural order of CategoryVO. The category path is both key and display name, so two
    // categories with the same path cannot be told apart.
    return cats.stream() //
               .sorted() //
               .map( c -> new LocalizedKeyWithIcon( c.getPath(), c.getPath(), //
                                                    "images/data/4/" + c.getId() ) ) //
               .collect( Collectors.toList() );
  }

}
