package com.inet.helpdesk.usersandgroups.groups.model;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.MemberToTypeCardinality;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupMembership;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Wraps the original {@link UserGroupInfo} object to ensure that special members are added to help desk specific groups.<br>
 * The other methods are relayed to the wrapped object to provide all values.
 */
public class HelpDeskWrappedUserGroupInfo extends UserGroupInfo
{

  private UserGroupInfo originalInfo;

  private UserGroupMembership memberShip;

  private HelpDeskWrappedUserGroupInfo( UserGroupInfo originalInfo, UserGroupMembership memberShip )
  {
    // The base class gets an empty MutableUserGroupData, so its own field values stay empty;
    // getValue, getIncludedFields and the other field getters read from originalInfo instead. The
    // membership handed to the base class is the same object kept in memberShip.
    super( originalInfo.getParentID(), originalInfo.getID(), originalInfo.getName(), originalInfo.getType(),
           originalInfo.getLastModified(),
           memberShip, new MutableUserGroupData(), originalInfo.getPermissions(),
           originalInfo.isActive() );
    this.originalInfo = originalInfo;
    this.memberShip = memberShip;
  }

  /**
   * Provide a wrapper around a given original {@link UserGroupInfo} and ensures that every supporter is a member of the
   * created info object.
   *
   * @param original is the group info object that should be wrapped.
   * @return a new info object, that comprises all supporter as members.
   */
  public static HelpDeskWrappedUserGroupInfo createForSupporterGroup( UserGroupInfo original )
  {
    if( !original.getID().equals( HDUsersAndGroups.GROUPID_SUPPORTERS ) )
    {
      throw new IllegalArgumentException( "Given Info must be for the supporter group" );
    }
    // The supporter searches are not run here; they run the first time the membership is read.
    // Creating the wrapper stays cheap.
    return new HelpDeskWrappedUserGroupInfo( original, new LazyLoadingUserGroupMembership( HelpDeskWrappedUserGroupInfo::getAllSupporters ) );
  }

  /**
   * Provide a wrapper around a given original {@link UserGroupInfo} and ensures that every normal user is a member of
   * the created info object and no supporter.
   *
   * @param original is the group info object that should be wrapped.
   * @return a new info object, that comprises all enduser as members.
   */
  public static HelpDeskWrappedUserGroupInfo createForEnduserGroup( UserGroupInfo original )
  {
    if( !original.getID().equals( HDUsersAndGroups.GROUPID_ENDUSER ) )
    {
      throw new IllegalArgumentException( "Given Info must be for the enduser group" );
    }
    // The group ID check happens before any lookup, so a wrong group fails at once rather than on
    // first member access.
    return new HelpDeskWrappedUserGroupInfo( original, new LazyLoadingUserGroupMembership( () -> {
      Set<GUID> supporters = getAllSupporters();

      // Every user whose account type is not Temp, minus all supporters. Example: users A, B, C
      // and D, with D temporary and B a supporter, gives A and C.
      Set<GUID> allUsers = UserManager.getInstance().getSearchEngine().simpleSearch( new SearchCommand( "useraccounttype",
                                                                        SearchCondition.SearchTermOperator.Unequals, UserAccountType.Temp.name() ) );
      allUsers.removeAll( supporters );
      return allUsers;
    } ) );
  }

  /**
   * Collects all supporter IDs.
   *
   * @return a set with all supporter IDs
   */
  private static Set<GUID> getAllSupporters()
  {
    // A union of three sources. The HashSet keeps a user only once, even if found by permission,
    // by group and by resource.
    Set<GUID> memberIDs = new HashSet<>();
    memberIDs.addAll( findUsersWithSupporterPermissions() );
    memberIDs.addAll( findUsersOfGroupsWithSupporterPermission() );
    memberIDs.addAll( findResourceMembers() );
    return memberIDs;
  }

  /**
   * Returns all members of HD resources
   *
   * @return a collection with all ids that are member of a resource group
   */
  private static Collection<? extends GUID> findResourceMembers()
  {
    Set<GUID> result = new HashSet<>();
    // Members of resource groups count as supporters whatever their own permissions are.
    Set<UserGroupInfo> resources = UserGroupManager.getInstance().getGroups( HDUsersAndGroups.RESOURCE );
    resources.forEach( ress -> {
      result.addAll( ress.getMemberIDs() );
    } );
    return result;
  }

  /**
   * Performs a search for all users containing one of the permissions given in
   * {@link HDUsersAndGroups#SUPPORTER_PERMISSIONS}.
   *
   * @return a collection with all users, that should be added to the supporter group.
   */
  private static Collection<? extends GUID> findUsersWithSupporterPermissions()
  {
    OrSearchExpression or = new OrSearchExpression();

    for( Permission permission : HDUsersAndGroups.SUPPORTER_PERMISSIONS )
    {
      or.add( new SearchCondition( "permissions", SearchCondition.SearchTermOperator.Equals, permission.getKey() ) );
    }
    // This is one more OR branch, so administrator accounts are matched even without any supporter
    // permission.
    or.add( new SearchCondition( "useraccounttype", SearchCondition.SearchTermOperator.Equals, UserAccountType.Administrator.name() ) );

    // A single OR expression means a user matches if any one permission, or the administrator
    // type, applies.
    return UserManager.getInstance().getSearchEngine().simpleSearch( new SearchCommand( new SearchExpression[]{ or } ) );
  }

  /**
   * Performs a search for all user groups, that have one of the permissions given in
   * {@link HDUsersAndGroups#SUPPORTER_PERMISSIONS}.<br>
   * In the following step all found groups are loaded and all their members are retrieved and collected. This
   * information is returned withing a collection.
   *
   * @return a collection with all user ids, that are members of groups containing the supporter permission.
   */
  private static Collection<? extends GUID> findUsersOfGroupsWithSupporterPermission()
  {
    Set<GUID> result = new HashSet<>();

    OrSearchExpression or = new OrSearchExpression();

    for( Permission permission : HDUsersAndGroups.SUPPORTER_PERMISSIONS )
    {
      or.add( new SearchCondition( "permissions", SearchCondition.SearchTermOperator.Equals, permission.getKey() ) );
    }

    Set<GUID> groupIds = UserGroupManager.getInstance().getSearchEngine().simpleSearch( new SearchCommand( new SearchExpression[]{ or } ) );

    // add standard admin group as well
    groupIds.add( UsersAndGroups.GROUPID_ADMIN );
    // The enduser and supporters groups are dropped after the search. Their own member lists then
    // never feed into the supporter set, even if they carry a supporter permission. The admin
    // group is added above, so its members are always collected.
    groupIds.remove( HDUsersAndGroups.GROUPID_ENDUSER );
    groupIds.remove( HDUsersAndGroups.GROUPID_SUPPORTERS );

    for( GUID guid : groupIds )
    {
      result.addAll( UserGroupManager.getInstance().getGroup( guid ).getMemberIDs() );
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Only the membership and the wrapped info take part. Base class state is ignored, as it is in
    // equals.
    result = prime * result + ( ( memberShip == null ) ? 0 : memberShip.hashCode() );
    result = prime * result + ( ( originalInfo == null ) ? 0 : originalInfo.hashCode() );
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
      return true;
    if( obj == null )
      return false;
    if( getClass() != obj.getClass() )
      return false;
    HelpDeskWrappedUserGroupInfo other = (HelpDeskWrappedUserGroupInfo)obj;
    if( memberShip == null )
    {
      if( other.memberShip != null )
        return false;
    }
    else if( !memberShip.equals( other.memberShip ) )
      return false;
    if( originalInfo == null )
    {
      if( other.originalInfo != null )
        return false;
    }
    else if( !originalInfo.equals( other.originalInfo ) )
      return false;
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GUID getID()
  {
    return originalInfo.getID();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasParent()
  {
    return originalInfo.hasParent();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GUID getParentID()
  {
    return originalInfo.getParentID();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UserGroupKey getGroupKey()
  {
    return originalInfo.getGroupKey();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName()
  {
    return originalInfo.getName();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GroupType getType()
  {
    return originalInfo.getType();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAuthenticationGroup()
  {
    return originalInfo.isAuthenticationGroup();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getLastModified()
  {
    return originalInfo.getLastModified();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isActive()
  {
    return originalInfo.isActive();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<Permission> getPermissions()
  {
    return originalInfo.getPermissions();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<GUID> getMemberIDs()
  {
    return memberShip.getMemberIDs();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<GUID> getMemberIDs( MembershipType membershipType )
  {
    return memberShip.getMemberIDs( membershipType );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasMembers()
  {
    return !memberShip.isEmpty();
  }

  /**
   * {@inheritDoc}
   */
  public boolean hasMember( GUID userID )
  {
    return memberShip.contains( userID );
  }

  /**
   * {@inheritDoc}
   */
  public Set<MembershipType> getAllMembershipTypes()
  {
    // The lazy membership does not override this method, so calling it does not trigger member
    // loading.
    return memberShip.getAllMembershipTypes();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<MembershipType> getMembershipTypes( GUID userID )
  {
    return memberShip.getMembershipTypes( userID );
  }

  /**
   * {@inheritDoc}
   */
  public MemberToTypeCardinality getMemberToTypeCardinality()
  {
    return memberShip.getMemberToTypeCardinality();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <VALUE> VALUE getValue( UserGroupField<VALUE> field )
  {
    return originalInfo.getValue( field );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    return originalInfo.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<UserGroupField<Object>> getIncludedFields()
  {
    return originalInfo.getIncludedFields();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UserGroupInfo copyWith( UserGroupMembership membership )
  {
    // The copy comes from the wrapped info, so the result is a plain UserGroupInfo, not a wrapper.
    // It uses the given membership in place of the computed one.
    return originalInfo.copyWith( membership );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getKey()
  {
    return originalInfo.getKey();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName()
  {
    return originalInfo.getDisplayName();
  }

  /**
   * A lazy loading user group membership object that calculates its members on first access.
   */
  private static class LazyLoadingUserGroupMembership extends UserGroupMembership
  {

    private Supplier<Set<GUID>> lazyLoader;

    /**
     * Set once and never reset, so the supplier runs at most once per membership object.
     */
    private boolean initialized;

    public LazyLoadingUserGroupMembership( Supplier<Set<GUID>> lazyLoader )
    {
      // Starts with no members. The map is filled only on first access through initLazyLoader.
      super( Collections.emptySet() );
      this.lazyLoader = lazyLoader;
    }

    /**
     * In the first pass the supplier is initialized and calculates the members, that will be referenced.<br>
     * Within the next passes the original method is called to be able to work on the member set.
     */
    private synchronized void initLazyLoader()
    {
      if( initialized )
        return;

      // The flag is set before the supplier runs. If the supplier throws, no retry happens and the
      // member map keeps whatever was put into it up to that point.
      initialized = true;

      Set<GUID> memberIDs = lazyLoader.get();
      // Each member is stored with an empty set of membership types.
      memberIDs.forEach( id -> members.put( id, Collections.emptySet() ) );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String> validate()
    {
      // Every overridden read first forces loading, so the base class methods see the computed
      // members.
      initLazyLoader();
      return super.validate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<GUID> getMemberIDs()
    {
      initLazyLoader();
      return super.getMemberIDs();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains( GUID userID )
    {
      initLazyLoader();
      return super.contains( userID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty()
    {
      initLazyLoader();
      return super.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<MembershipType> getMembershipTypes( GUID userID )
    {
      initLazyLoader();
      return super.getMembershipTypes( userID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<GUID> getMemberIDs( MembershipType membershipType )
    {
      initLazyLoader();
      return super.getMemberIDs( membershipType );
    }

  }
}
