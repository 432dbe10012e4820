package com.inet.helpdesk.usersandgroups;

import com.inet.config.ConfigValue;
import com.inet.field.Field;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.groups.IHelpDeskUserGroupManager;
import com.inet.helpdesk.usersandgroups.groups.fields.GroupFieldAllowedActions;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldEmail;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldEscalationResourceID;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldHourlyRate;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldID;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldNotificationSettings;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldParentID;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldSettings;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldStatusText;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.helpdesk.usersandgroups.user.fields.FieldAllowedActions;
import com.inet.helpdesk.usersandgroups.user.fields.FieldClientDetails;
import com.inet.helpdesk.usersandgroups.user.fields.FieldComputerName;
import com.inet.helpdesk.usersandgroups.user.fields.FieldCostCentre;
import com.inet.helpdesk.usersandgroups.user.fields.FieldImportName;
import com.inet.helpdesk.usersandgroups.user.fields.FieldLanguage;
import com.inet.helpdesk.usersandgroups.user.fields.FieldLocationID;
import com.inet.helpdesk.usersandgroups.user.fields.FieldLumpSum;
import com.inet.helpdesk.usersandgroups.user.fields.FieldRoom;
import com.inet.helpdesk.usersandgroups.user.fields.FieldUserClassID;
import com.inet.helpdesk.usersandgroups.user.fields.FieldUserID;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.PermissionCheckScope;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.GroupAvatar;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MemberToTypeCardinality;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.user.UF_Visibility;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldAlertEndDate;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldAlertMsg;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldAlertStartDate;
import com.inet.helpdesk.usersandgroups.user.fields.FieldGroupID;
import com.inet.helpdesk.usersandgroups.user.fields.FieldTelephone;

/**
 * Hilfsklasse zu den Feldern eines Benutzers
 */
public class HDUsersAndGroups
{

  public static final FieldUserID FIELD_USER_ID = new FieldUserID();

  /**
   * Physical computer name for CI/ Asset ticket related issues
   */
  public static final FieldComputerName FIELD_COMPUTER_NAME = new FieldComputerName();

  public static final FieldCostCentre FIELD_COST_CENTRE = new FieldCostCentre();

  public static final String FIELD_DEPARTMENT = "department";

  public static final FieldImportName FIELD_IMPORT_NAME = new FieldImportName();

  public static final FieldLanguage FIELD_LANGUAGE = new FieldLanguage();

  public static final FieldRoom FIELD_ROOM = new FieldRoom();

  public static final FieldLumpSum FIELD_LUMP_SUM_1 = FieldLumpSum.createFirst();

  public static final FieldLumpSum FIELD_LUMP_SUM_2 = FieldLumpSum.createSecond();

  public static final FieldLumpSum FIELD_LUMP_SUM_3 = FieldLumpSum.createThird();

  public static final String FIELD_CUSTOM_1 = "custom1";

  public static final String FIELD_CUSTOM_2 = "custom2";

  public static final String FIELD_CUSTOM_3 = "custom3";

  public static final String FIELD_CUSTOM_4 = "custom4";

  public static final String FIELD_CUSTOM_5 = "custom5";

  public static final String FIELD_CUSTOM_6 = "custom6";

  public static final FieldUserClassID FIELD_CLASS_ID = new FieldUserClassID();

  public static final FieldLocationID FIELD_LOCATION_ID = new FieldLocationID();

  public static final FieldClientDetails FIELD_CLIENT_DETAILS = new FieldClientDetails();

  public static final FieldAllowedActions FIELD_ALLOWED_ACTIONS = new FieldAllowedActions();

  // --------------------------------------------------------------------------------------------
  //
  // Resource Group field definitions
  //
  public static final GroupType RESOURCE = GroupType.of("resource");

  public static final MembershipType RESOURCE_MEMBERSHIPTYPE_READ = new MembershipType(
                                                                                       "read",
                                                                                       () -> HDFieldDisplayNameProvider.MSG
                                                                                           .getMsg("resource.membershipType.readOnly"));

  public static final MembershipType RESOURCE_MEMBERSHIPTYPE_WRITE = new MembershipType(
                                                                                        "write",
                                                                                        () -> HDFieldDisplayNameProvider.MSG
                                                                                            .getMsg("resource.membershipType.write"));

  /**
   * Static fields are initialised in textual order. RESOURCE and both membership types must be
   * declared above this line, otherwise createResourceGroupTypeDef reads null. The same applies to
   * GROUPTYPE_SUPPORTERS and GROUPTYPE_ENDUSER, which must stay above their definitions and keys.
   */
  public static final GroupTypeDef GROUPTYPEDEF_RESOURCE = createResourceGroupTypeDef();

  public static final GroupType GROUPTYPE_SUPPORTERS = GroupType.of("supporters");

  public static final GroupTypeDef GROUPTYPEDEF_SUPPORTERS = createSupportersGroupTypeDef();

  public static final UserGroupKey GROUP_SUPPORTERS = UserGroupKey.of("supporters",
                                                                      GROUPTYPE_SUPPORTERS);

  /**
   * This fixed ID is registered for the predefined supporters group. Changing it would register a
   * different group ID.
   */
  public static final GUID GROUPID_SUPPORTERS = GUID.valueOf("sys09dlmeidonrthlu42m0jcc");

  public static final GroupType GROUPTYPE_ENDUSER = GroupType.of("endusers");

  public static final GroupTypeDef GROUPTYPEDEF_ENDUSER = createEndusersGroupTypeDef();

  public static final UserGroupKey GROUP_ENDUSER = UserGroupKey.of("endusers", GROUPTYPE_ENDUSER);

  /**
   * This fixed ID is registered for the predefined end users group.
   */
  public static final GUID GROUPID_ENDUSER = GUID.valueOf("sys10fee317ztmp0ztlgyy502");

  /**
   * resource- ID
   */
  public static final ResourceFieldID RES_FIELD_ID = new ResourceFieldID();

  public static final ResourceFieldParentID RES_FIELD_PARENT_ID = new ResourceFieldParentID();

  /**
   * resource- email
   */
  public static final ResourceFieldEmail RES_FIELD_EMAIL = new ResourceFieldEmail();

  /**
   * Reference to the escalation resource
   */
  public static final ResourceFieldEscalationResourceID RES_FIELD_ESC_RES_ID = new ResourceFieldEscalationResourceID();

  /**
   * Hourly rate of the resource (for the workflow to calculate the costs)
   */
  public static final ResourceFieldHourlyRate RES_FIELD_HOURLY_RATE = new ResourceFieldHourlyRate();

  /**
   * field with different settings for e.g. "new ticket notification email" on/off and
   * "ticket received or modified notification email" on/off
   */
  public static final ResourceFieldSettings RES_FIELD_SETTINGS = new ResourceFieldSettings();

  public static final ResourceFieldNotificationSettings RES_FIELD_NOTIF_SETTINGS = new ResourceFieldNotificationSettings();

  /**
   * field to restrict working hours for a resource
   */
  public static final ResourceFieldWorkingHours RES_FIELD_WORKING_HOURS = new ResourceFieldWorkingHours();

  public static final ResourceFieldStatusText RES_FIELD_STATUS_TEXT = new ResourceFieldStatusText();

  public static final GroupFieldAllowedActions GROUP_FIELD_ALLOWED_ACTIONS = new GroupFieldAllowedActions();

  private static final int CHECK_RESOURCE_READ = 1;

  private static final int CHECK_RESOURCE_WRITE = 2;

  /**
   * 1 | 2 = 3, which lets hasPermissionByParentResource accept either membership type.
   */
  private static final int CHECK_RESOURCE_READ_OR_WRITE = CHECK_RESOURCE_READ
                                                          | CHECK_RESOURCE_WRITE;

  /**
   * isSupporter(GUID) checks these permissions. isSupporter(GUID, Set) lists the same two
   * separately.
   */
  public static final Permission[] SUPPORTER_PERMISSIONS = {
                                                              HdPermissions.DISPATCHER,
                                                              HdPermissions.TICKET_RESOURCES_READ };

  public static final String PROP_SHOW_FIELD_FOR_NEW_USER = "showFieldForNewUser";

  /**
   * Visibility which shows a field only to supporters
   */
  public static final UF_Visibility VISIBILITY_FOR_SUPPORTER = new UF_Visibility( "ForSupporter" )
  {
    @Override
    public boolean isVisible()
    {
      // Evaluated on every call against the current user, so the result changes with whoever is
      // logged in.
      return HDUsersAndGroups.isSupporter();
    }

    @Override
    public String getLabel()
    {
      return HDFieldDisplayNameProvider.MSG.getMsg( "visibility.forSupporter" );
    }
  };

  public static final ConfigValue<Integer> CONFIG_MANDANTEN = new ConfigValue<>( HDConfigKeys.USER_ACCESS_FILTER );

  /**
   * @return the grouptypedef for the {@link #RESOURCE}
   */
  private static GroupTypeDef createResourceGroupTypeDef()
  {
    Set<MembershipType> membershipTypes = new HashSet<MembershipType>();
    membershipTypes.add(RESOURCE_MEMBERSHIPTYPE_READ);
    membershipTypes.add(RESOURCE_MEMBERSHIPTYPE_WRITE);

    return new GroupTypeDef(500,
                            RESOURCE,
                            membershipTypes,
                            MemberToTypeCardinality.One,
                            new GroupTypeDef.GroupTypeRestrictions[0])
    {
      @Override
      public String getDisplayName()
      {
        return HDFieldDisplayNameProvider.MSG.getMsg("grouptype.resources");
      }

      @Override
      public URL getIconURL( int size )
      {
        // Requested sizes up to 32 get the 32 pixel image. Anything larger gets the 96 pixel
        // image.
        if ( size <= 32 )
        {
          return this.getClass().getResource( "/com/inet/helpdesk/usersandgroups/images/resourcegroups_32.png" );
        }
        return this.getClass().getResource( "/com/inet/helpdesk/usersandgroups/images/resourcegroups_96.png" );
      }

      @Override
      public String getDescription()
      {
        return HDFieldDisplayNameProvider.MSG.getMsg("grouptype.resources.description");
      }

      @Override
      public String getCreateLabel()
      {
        return HDFieldDisplayNameProvider.MSG.getMsg("grouptype.resources.createlabel");
      }

      @Override
      public boolean allowsNonUniqueNames()
      {
        // Resource names may repeat, which is why lookups by name return only the first match.
        return true;
      }

      /**
       * Determine whether Groups of this Type inherit Members from their Parent Group or not.
       *
       * @return true if Members are inherited
       */
      @Override
      public boolean inheritsMembershipsFromParent()
      {
        // Child resources inherit memberships from their parent. hasPermissionByParentResource
        // applies this only to children without members of their own.
        return true;
      }

      /**
       * The maximum level a node of the tree may have, with level 0 being the root. A value of 0 disables the
       * hierarchy.
       *
       * @return Count of levels. No limit <= 0
       */
      @Override
      public int getMaxTreeLevel()
      {
        // Level 0 is the root, so resources can nest at most two levels below a top-level
        // resource.
        return 2;
      }
    };
  }

  private static GroupTypeDef createSupportersGroupTypeDef()
  {
    // Supporters is a system group type that cannot be created, deactivated, renamed, removed or
    // have its memberships edited through the UI. Its single group is registered in
    // getPredefinedUserGroupsForRegistration.
    return new GroupTypeDef(40,
                            GROUPTYPE_SUPPORTERS,
                            GroupTypeDef.GroupTypeRestrictions.PreventCreation,
                            GroupTypeDef.GroupTypeRestrictions.PreventDeactivation,
                            GroupTypeDef.GroupTypeRestrictions.PreventRenaming,
                            GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing,
                            GroupTypeDef.GroupTypeRestrictions.PreventRemoval )
    {
      @Override
      public String getDisplayName()
      {
        return HDFieldDisplayNameProvider.MSG.getMsg("grouptype.supporters");
      }

      @Override
      public String getDescription()
      {
        return HDFieldDisplayNameProvider.MSG.getMsg("grouptype.supporters.description");
      }

      @Override
      public URL getIconURL( int size )
      {
        if ( size <= 32 )
        {
          return this.getClass().getResource( "/com/inet/helpdesk/usersandgroups/images/supportergroup_32.png" );
        }
        return this.getClass().getResource( "/com/inet/helpdesk/usersandgroups/images/supportergroup_96.png" );
      }

      @Override
      public boolean isSystemGroup()
      {
        return true;
      }
    };

  }

  private static GroupTypeDef createEndusersGroupTypeDef()
  {
    // Same restrictions as the supporters type. Its single group is GROUP_ENDUSER with
    // GROUPID_ENDUSER.
    return new GroupTypeDef(40,
                            HDUsersAndGroups.GROUPTYPE_ENDUSER,
                            GroupTypeDef.GroupTypeRestrictions.PreventCreation,
                            GroupTypeDef.GroupTypeRestrictions.PreventDeactivation,
                            GroupTypeDef.GroupTypeRestrictions.PreventRenaming,
                            GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing,
                            GroupTypeDef.GroupTypeRestrictions.PreventRemoval )
    {
      @Override
      public String getDisplayName()
      {
        return HDFieldDisplayNameProvider.MSG.getMsg("grouptype.endusers");
      }

      @Override
      public String getDescription()
      {
        return HDFieldDisplayNameProvider.MSG.getMsg("grouptype.endusers.description");
      }

      @Override
      public URL getIconURL( int size )
      {
        if ( size <= 32 )
        {
          return this.getClass().getResource( "/com/inet/helpdesk/usersandgroups/images/usergroups_32.png" );
        }
        return this.getClass().getResource( "/com/inet/helpdesk/usersandgroups/images/usergroups_96.png" );
      }

      @Override
      public boolean isSystemGroup()
      {
        return true;
      }
    };
  }

  public static Set<GroupTypeDef> getGroupTypeDefinitionsForRegistration()
  {
    Set<GroupTypeDef> defs = new HashSet<>();
    defs.add(GROUPTYPEDEF_RESOURCE);
    defs.add(GROUPTYPEDEF_SUPPORTERS);
    defs.add(GROUPTYPEDEF_ENDUSER);
    return defs;
  }

  public static Set<PredefinedUserGroup> getPredefinedUserGroupsForRegistration()
  {
    Set<PredefinedUserGroup> groups = new HashSet<>();
    // Each predefined group pairs its key with its fixed ID and starts with empty group data.
    groups.add(new PredefinedUserGroup(GROUP_SUPPORTERS, GROUPID_SUPPORTERS, new MutableUserGroupData())
    {
      @Override
      public String getDisplayName()
      {
        return HDFieldDisplayNameProvider.MSG.getMsg("group.supporter");
      }
    });
    groups.add(new PredefinedUserGroup(GROUP_ENDUSER, GROUPID_ENDUSER, new MutableUserGroupData())
    {
      @Override
      public String getDisplayName()
      {
        return HDFieldDisplayNameProvider.MSG.getMsg("group.endusers");
      }
    });
    return groups;
  }

  /**
   * Get the user fields which must be registered
   * 
   * @return the fields.
   */
  public static @Nonnull List<UserField<?>> getUserFieldsForRegistration()
  {
    // Only fields defined here are registered. Department and the custom fields are looked up by
    // key elsewhere and are not part of this list.
    List<UserField<?>> fields = new ArrayList<>();
    fields.add(HDUsersAndGroups.FIELD_USER_ID);
    fields.add(HDUsersAndGroups.FIELD_COMPUTER_NAME);
    fields.add(HDUsersAndGroups.FIELD_COST_CENTRE);
    fields.add(HDUsersAndGroups.FIELD_IMPORT_NAME);
    fields.add(HDUsersAndGroups.FIELD_LANGUAGE);
    fields.add(HDUsersAndGroups.FIELD_ROOM);
    fields.add(HDUsersAndGroups.FIELD_LUMP_SUM_1);
    fields.add(HDUsersAndGroups.FIELD_LUMP_SUM_2);
    fields.add(HDUsersAndGroups.FIELD_LUMP_SUM_3);
    fields.add(HDUsersAndGroups.FIELD_CLASS_ID);
    fields.add(HDUsersAndGroups.FIELD_LOCATION_ID);
    fields.add(HDUsersAndGroups.FIELD_CLIENT_DETAILS);
    fields.add(HDUsersAndGroups.FIELD_ALLOWED_ACTIONS);
    return fields;
  }

  /**
   * Get the resource fields which must be registered for all resources
   * 
   * @return the fields
   */
  public static @Nonnull List<UserGroupField<?>> getGroupFieldsForRegistration()
  {
    // Arrays.asList returns a fixed-size list, so it is copied before adding. Calling add on it
    // directly would throw UnsupportedOperationException.
    List<UserGroupField<?>> result = new ArrayList<>( getResourceGroupFieldsWithValuesInTblRessourcen() );
    result.add(GROUP_FIELD_ALLOWED_ACTIONS);
    result.add(RES_FIELD_STATUS_TEXT);

    return result;
  }

  /**
   * List of fields which had there values stored in the older helpdesk resource table
   * 
   * @return list of fields
   */
  public static List<UserGroupField<?>> getResourceGroupFieldsWithValuesInTblRessourcen()
  {
    // This list fixes which resource fields are stored in tblRessourcen.
    // getGroupFieldsForRegistration builds on it, so every entry is also registered and associated
    // with RESOURCE.
    return Arrays.asList( RES_FIELD_ID,
                          RES_FIELD_PARENT_ID,
                          RES_FIELD_EMAIL,
                          RES_FIELD_ESC_RES_ID,
                          RES_FIELD_HOURLY_RATE,
                          RES_FIELD_SETTINGS,
                          RES_FIELD_NOTIF_SETTINGS,
                          RES_FIELD_WORKING_HOURS );
  }

  /**
   * Get the {@link FieldAndGroupTypeAssociation FieldAndGroupTypeAssociations} which must be
   * registered
   * 
   * @return the associations
   */
  public static List<FieldAndGroupTypeAssociation> getFieldAndGroupTypeAssociationsForRegistration()
  {
    // The resource group type gets every group field registered by getGroupFieldsForRegistration.
    // All other group types get only the allowed-actions field.
    Set<String> fieldKeys = getGroupFieldsForRegistration().stream()
                                                           .map( Field::getKey )
                                                           .collect( Collectors.toSet() );
    FieldAndGroupTypeAssociation resourceFieldBundle = new FieldAndGroupTypeAssociation(
                                                                                        RESOURCE,
                                                                                        fieldKeys );
    FieldAndGroupTypeAssociation standardFieldBundle = new FieldAndGroupTypeAssociation(
                                                                                        UsersAndGroups.GROUPTYPE_STANDARD,
                                                                                        GROUP_FIELD_ALLOWED_ACTIONS.getKey() );
    FieldAndGroupTypeAssociation allUsersFieldBundle = new FieldAndGroupTypeAssociation(
                                                                                        UsersAndGroups.GROUPTYPE_ALLUSERS,
                                                                                        GROUP_FIELD_ALLOWED_ACTIONS.getKey() );
    FieldAndGroupTypeAssociation authFieldBundle = new FieldAndGroupTypeAssociation(
                                                                                    UsersAndGroups.GROUPTYPE_AUTH,
                                                                                    GROUP_FIELD_ALLOWED_ACTIONS.getKey() );
    FieldAndGroupTypeAssociation supportersFieldBundle = new FieldAndGroupTypeAssociation(
                                                                                          GROUPTYPE_SUPPORTERS,
                                                                                          GROUP_FIELD_ALLOWED_ACTIONS.getKey() );
    FieldAndGroupTypeAssociation endusersFieldBundle = new FieldAndGroupTypeAssociation(
                                                                                        GROUPTYPE_ENDUSER,
                                                                                        GROUP_FIELD_ALLOWED_ACTIONS.getKey() );
    List<FieldAndGroupTypeAssociation> bundles = new ArrayList<>();
    bundles.add( resourceFieldBundle );
    bundles.add( standardFieldBundle );
    bundles.add( allUsersFieldBundle );
    bundles.add( authFieldBundle );
    bundles.add( supportersFieldBundle );
    bundles.add( endusersFieldBundle );
    return bundles;
  }

  /**
   * fields from HD tblUsers who's value is stored in the field
   */
  public static @Nonnull List<UserField<?>> getFieldsWithValuesInTblUser()
  {
    // Unlike the registration list, this one also contains department and the six custom fields,
    // looked up by key from UsersAndGroups. It omits client details and allowed actions.
    List<UserField<?>> fields = new ArrayList<>();
    fields.add(HDUsersAndGroups.FIELD_USER_ID);
    fields.add(HDUsersAndGroups.FIELD_COMPUTER_NAME);
    fields.add(HDUsersAndGroups.FIELD_COST_CENTRE);
    fields.add(UsersAndGroups.getFieldByKey( HDUsersAndGroups.FIELD_DEPARTMENT ));
    fields.add(HDUsersAndGroups.FIELD_IMPORT_NAME);
    fields.add(HDUsersAndGroups.FIELD_LANGUAGE);
    fields.add(HDUsersAndGroups.FIELD_ROOM);
    fields.add(HDUsersAndGroups.FIELD_LUMP_SUM_1);
    fields.add(HDUsersAndGroups.FIELD_LUMP_SUM_2);
    fields.add(HDUsersAndGroups.FIELD_LUMP_SUM_3);
    fields.add(UsersAndGroups.getFieldByKey( HDUsersAndGroups.FIELD_CUSTOM_1 ));
    fields.add(UsersAndGroups.getFieldByKey( HDUsersAndGroups.FIELD_CUSTOM_2 ));
    fields.add(UsersAndGroups.getFieldByKey( HDUsersAndGroups.FIELD_CUSTOM_3 ));
    fields.add(UsersAndGroups.getFieldByKey( HDUsersAndGroups.FIELD_CUSTOM_4 ));
    fields.add(UsersAndGroups.getFieldByKey( HDUsersAndGroups.FIELD_CUSTOM_5 ));
    fields.add(UsersAndGroups.getFieldByKey( HDUsersAndGroups.FIELD_CUSTOM_6 ));
    fields.add(HDUsersAndGroups.FIELD_CLASS_ID);
    fields.add(HDUsersAndGroups.FIELD_LOCATION_ID);
    return fields;
  }

  /**
   * Check if the user is member of any resource
   * 
   * @param account Wird dieser Benutzer als Ressource benötigt?
   * @return boolean
   */
  public static boolean isResourceMember( @Nonnull UserAccount account )
  {
    return isResourceMember( account.getID() );
  }

  /**
   * Check if the user is member of any resource
   * 
   * @param accountID Wird dieser Benutzer als Ressource benötigt?
   * @return boolean
   */
  public static boolean isResourceMember( @Nonnull GUID accountID )
  {
    Set<UserGroupInfo> groups = UserGroupManager.getInstance().getGroupsForUser( accountID );
    for ( UserGroupInfo group : groups )
    {
      // Any resource group counts, whether active or not.
      if ( group.getType() == RESOURCE )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Hat der gesuchte Benutzer innerhalb der Ressource Schreibrechte?
   * 
   * @param userId id des zu prüfenden Benutzers
   * @param resourceGroup ressourcen-Gruppe
   * @return boolean
   */
  public static boolean hasWritePermissionInResource( GUID userId, UserGroupInfo resourceGroup )
  {
    Set<MembershipType> membershipTypes = resourceGroup.getMembershipTypes( userId );
    // A null set of membership types is treated the same as no membership.
    if ( membershipTypes != null && membershipTypes.contains( RESOURCE_MEMBERSHIPTYPE_WRITE ) )
    {
      return true;
    }
    // Without an own WRITE membership, a memberless child resource may still get WRITE through its
    // parents.
    if ( hasPermissionByParentResource( userId,
                                        resourceGroup,
                                        CHECK_RESOURCE_WRITE ) )
    {
      return true;
    }
    return false;
  }

  /**
   * Hat der gesuchte Benutzer innerhalb der Ressource Zugriffrechte?
   * 
   * @param userId id of the searched user
   * @param resourceGroup the resource
   * @return true if the user has access to this resource
   */
  public static boolean hasAccessInResource( GUID userId, UserGroupInfo resourceGroup )
  {
    Set<MembershipType> membershipTypes = resourceGroup.getMembershipTypes( userId );
    // Access means READ or WRITE, either on this resource or inherited through
    // hasPermissionByParentResource with both bits set.
    if ( membershipTypes != null && ( membershipTypes.contains( RESOURCE_MEMBERSHIPTYPE_READ )
                                      || membershipTypes.contains( RESOURCE_MEMBERSHIPTYPE_WRITE ) ) )
    {
      return true;
    }
    if ( hasPermissionByParentResource( userId,
                                        resourceGroup,
                                        CHECK_RESOURCE_READ_OR_WRITE ) )
    {
      return true;
    }
    return false;
  }

  /**
   * Benutzer kann lesend auf Ressource zugreifen?
   * 
   * @param userId Zu prüfender Benutzer
   * @param resourceGroup Ressources Tabellen-Eintrag
   * @return lesend zugreifen
   */
  public static boolean hasReadPermissionInResource( GUID userId, UserGroupInfo resourceGroup )
  {
    Set<MembershipType> membershipTypes = resourceGroup.getMembershipTypes( userId );
    // Only an explicit READ membership counts here. A user whose only membership is WRITE gets
    // false, unless a parent grants READ. hasAccessInResource accepts either type.
    if ( membershipTypes != null && membershipTypes.contains( RESOURCE_MEMBERSHIPTYPE_READ ) )
    {
      return true;
    }
    if ( hasPermissionByParentResource( userId,
                                        resourceGroup,
                                        CHECK_RESOURCE_READ ) )
    {
      return true;
    }
    return false;
  }

  /**
   * Prüft auch die Vorgänger - Ressourcen der Gruppenhierarchie
   * 
   * @param userId zu prüfender Benutzer
   * @param resourceGroup Ressources
   * @param checkWhat ist das Prüfflag (Read/Write)
   * @return Zugriffrecht bestanden
   */
  private static boolean hasPermissionByParentResource( GUID userId,
                                                        UserGroupInfo resourceGroup,
                                                        int checkWhat )
  {
    GUID parentId = resourceGroup.getParentID();
    // Inheritance from the parent applies only while this resource has no members of its own. As
    // soon as a child resource gets any member, the parent's memberships stop counting for it. The
    // method then recurses upwards until it finds a match, reaches a group with members, or
    // reaches a group without a parent.
    if ( parentId != null && !resourceGroup.hasMembers() )
    {
      UserGroupInfo parentGroup = UserGroupManager.getInstance().getGroup( parentId );
      if ( parentGroup != null )
      {
        Set<MembershipType> membershipTypes = parentGroup.getMembershipTypes( userId );
        if ( membershipTypes != null )
        {
          // checkWhat is a bit mask. With CHECK_RESOURCE_READ_OR_WRITE = 1 | 2 = 3, both tests
          // below can succeed. With 1 or 2 alone, only the matching membership type counts.
          if ( ( checkWhat & CHECK_RESOURCE_READ ) == CHECK_RESOURCE_READ
               && membershipTypes.contains( RESOURCE_MEMBERSHIPTYPE_READ ) )
          {
            return true;
          }
          if ( ( checkWhat & CHECK_RESOURCE_WRITE ) == CHECK_RESOURCE_WRITE
               && membershipTypes.contains( RESOURCE_MEMBERSHIPTYPE_WRITE ) )
          {
            return true;
          }
        }
        if ( hasPermissionByParentResource( userId,
                                            parentGroup,
                                            checkWhat ) )
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Ist dieser Benutzer ein benanter Nutzer im Sinne der Lizenz?
   * 
   * @param account zu prüfender Benutzer
   * @return Nutzer zählt
   */
  public static boolean isNamedUser( @Nonnull UserAccount account )
  {
    if ( account.getAccountType() == UserAccountType.Temp )
    {
      return false;
    }

    // Temp accounts never count as named users. Other accounts count if they belong to any
    // resource or hold any named-user license permission.
    return isResourceMember( account )
           || SystemPermissionChecker.hasAnyPermission( account,
                                                        HdPermissions.getNamedUserLicensePermissions() );
  }

  public static boolean isDispatcher( @Nonnull UserAccount account )
  {
    return SystemPermissionChecker.hasAnyPermission( account,
                                                     HdPermissions.DISPATCHER );
  }

  /**
   * Ist der aktuelle Benutzer ein Supporter? Ohne aktuellen Benutzer wird
   * <code>false</code> zurückgegeben.
   * 
   * @return Supporter
   */
  public static boolean isSupporter()
  {
    // Without a logged-in user the answer is false, not an exception.
    GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
    if ( accountID == null )
    {
      return false;
    }
    return isSupporter( accountID );
  }

  /**
   * Ist dieser Benutzer ein Supporter?
   * 
   * @param account Benutzer-Account
   * @return Supporter
   */
  public static boolean isSupporter( @Nonnull UserAccount account )
  {
    return isSupporter( account.getID() );
  }

  /**
   * Ist dieser Benutzer ein Supporter?
   * 
   * @param accountID zu prüfender Benutzer
   * @return supporter
   */
  public static boolean isSupporter( @Nonnull GUID accountID )
  {
    // The permission check runs first. Resource membership is only looked up when no supporter
    // permission applies.
    return SystemPermissionChecker.hasAnyPermission( accountID,
                                                     SUPPORTER_PERMISSIONS )
           || isResourceMember( accountID ); // participate in resource = dispatch / resolve
  }

  /**
   * Is this user account a supporter?
   * 
   * @param userAccountID can be null
   * @param groupsForUser the groups
   * @return the status
   */
  public static boolean isSupporter( @Nullable GUID userAccountID, @Nonnull Set<UserGroupInfo> groupsForUser )
  {
    // The account is read through the recovery-enabled manager. The other isSupporter overloads
    // use permission checks by ID instead.
    UserAccount userAccount = userAccountID == null ? null
                                                    : UserManager.getRecoveryEnabledInstance()
                                                                 .getUserAccount( userAccountID );

    // While system permissions are disabled, every account that is not a Temp account is treated
    // as a supporter. This includes a null or unknown account ID, because temporaryAccount is
    // false when userAccount is null.
    if ( !SystemPermissionChecker.SYSTEMPERMISSION_ENABLED.get() )
    {
      boolean  temporaryAccount = userAccount != null && userAccount.getAccountType() == UserAccountType.Temp;
      // external user
      if ( !temporaryAccount )
      {
        return true;
      }
    }

    // With system permissions enabled, an unknown or missing account is never a supporter.
    if ( userAccount == null )
    {
      return false;
    }


    // participate in resource = dispatch / resolve
    if (groupsForUser.stream().anyMatch( g -> g.getType() == RESOURCE && g.isActive() )) {
      return true;
    }
    
    // then check our listed permissions for this user
    PermissionCheckScope scope = new PermissionCheckScope()
    {

      @Override
      public UserAccount getUserAccount()
      {
        return userAccount;
      }

      @Override
      public UserGroupInfo getAllUsersGroup()
      {
        // get 'alle benutzer' when available
        return groupsForUser.stream().filter( g -> UsersAndGroups.GROUPID_ALLUSERS.equals( g.getID() ) )
                            .findFirst()
                            .orElse( null );
      }

      @Override
      public Set<UserGroupInfo> getUserGroups()
      {
        return groupsForUser;
      }

    };
    // These two permissions must be kept in line with SUPPORTER_PERMISSIONS, which the other
    // isSupporter overloads use.
    return SystemPermissionChecker.hasAnyPermission( scope, HdPermissions.DISPATCHER, HdPermissions.TICKET_RESOURCES_READ );
  }

  /**
   * Liefert die Id eines Benutzers
   * 
   * @param accountID id des Benutzerkontos
   * @return eindeutige Id innerhalb des Helpdesk
   */
  public static int getUserID( GUID accountID )
  {
    return getUserID( UserManager.getInstance().getUserAccount( accountID ) );
  }

  /**
   * Liefert die Id eines Benutzers
   * 
   * @param userAccount id des Benutzers
   * @return eindeutige Id innerhalb des Helpdesk
   */
  public static int getUserID( UserAccount userAccount )
  {
    // -1 is returned both for a missing account and for an account without FIELD_USER_ID. Callers
    // cannot tell the two cases apart.
    if ( userAccount == null )
    {
      return -1;
    }
    Integer value = userAccount.getValue( HDUsersAndGroups.FIELD_USER_ID );
    if ( value == null )
    {
      return -1;
    }
    return value.intValue();
  }

  /**
   * Finde den Zugehörigen userAccount zur gegebenen userId.
   *
   * @param userID Zugehöriger Benutzer
   * @return UserAccount oder leer
   */
  public static @Nullable UserAccount getUserAccount( int userID )
  {
    UserManager manager = UserManager.getInstance();
    return getUserAccount( userID, manager );
  }

  /**
   * Get the user account with the userID. An {@link IllegalStateException} is thrown if is there and error reading the
   * data.
   * 
   * @param userID the user id
   * @return the account
   * @throws IllegalStateException thrown if the account cannot be found
   */
  public static @Nonnull UserAccount getUserAccountSave( int userID )
  {
    UserManager manager = UserManager.getInstance();
    return getUserAccountSave( userID, manager );
  }

  /**
   * Get the user account with the userID. An {@link IllegalStateException} is thrown if is there and error reading the
   * data.
   * 
   * @param userID the user id
   * @param manager the user manager to get the account
   * @return the account
   * @throws IllegalStateException thrown if the account cannot be found
   */
  @SuppressFBWarnings(
    value = "SQL_INJECTION_JDBC",
    justification = "Integer cannot inject sql code")
  public static @Nonnull UserAccount getUserAccountSave( int userID, UserManager manager )
  {
    // Negative IDs are rejected with an exception. The nullable getUserAccount variant returns
    // null for them instead.
    if ( userID < 0 )
    {
      throw new IllegalArgumentException( "userID=" + userID );
    }
    SearchCommand command = new SearchCommand( new SearchCondition( "usrid",
                                                                    SearchCondition.SearchTermOperator.Equals,
                                                                    userID ) );
    SearchResult<GUID> result = manager.getSearchEngine().search( command );
    List<SearchResultEntry<GUID>> entries = result.getEntries();
    GUID accountID;
    // An empty search result is not trusted as "no such user". An asynchronous reindex is started,
    // and the ID is then looked up directly in tblUser so this call can still succeed.
    if ( entries.isEmpty() )
    {
      // Maybe the index is corrupted. Try to reindex it
      UserManager.getInstance().getSearchEngine().reIndexAsync();

      // The connection, statement and result set are closed automatically, also when an exception
      // is thrown.
      try (
            Connection c = ServerPluginManager.getInstance()
                                              .getSingleInstance( ConnectionFactory.class )
                                              .getConnection();
            PreparedStatement pstm = c.prepareStatement( "SELECT UserUUID FROM tblUser WHERE UsrID = " + userID );
            ResultSet rs = pstm.executeQuery(); )
      {

        // When the database knows the user, the index was stale. The row's UUID is used and a
        // warning is logged. Otherwise the caller is told to retry after reindexing.
        if ( rs.next() )
        {
          String uuid = rs.getString( "UserUUID" );
          accountID = GUID.valueOf( uuid );
          HDLogger.warn( "User-Index seems to be corrupted, reindexing triggered" );
        }
        else
        {
          throw new IllegalStateException( "Cannot find user with ID " + userID + ". Index seems to be corrupted. Reindexing was triggered. Please try again later." );
        }
      }
      catch ( SQLException e )
      {
        // SQL failures are rethrown as IllegalStateException, so callers only need to handle that
        // one exception type.
        throw new IllegalStateException( e );
      }
    }
    else
    {
      // If several index entries share the same usrid, only the first one is used.
      accountID = entries.get( 0 ).getId();
    }
    UserAccount userAccount = manager.getUserAccount( accountID );
    // The ID was found but the manager has no account for it. A reindex is triggered and the call
    // fails instead of returning null.
    if ( userAccount == null )
    {
      UserManager.getInstance().getSearchEngine().reIndexAsync();
      throw new IllegalStateException( "Cannot find user with ID " + userID + ". Index or user-manager seems to be corrupted. Reindexing was triggered. Please try again later." );
    }
    return userAccount;
  }

  /**
   * Finde den Zugehörigen userAccount zur gegebenen userId.
   * 
   * @param userID Zugehöriger Benutzer
   * @param manager the user manger to get the account
   * @return UserAccount oder leer
   */
  public static @Nullable UserAccount getUserAccount( int userID, UserManager manager )
  {
    // -1, which getUserID returns for a missing account or field, maps to null here.
    if ( userID < 0 )
    {
      return null;
    }
    SearchCommand command = new SearchCommand( new SearchCondition( "usrid",
                                                                    SearchCondition.SearchTermOperator.Equals,
                                                                    userID ) );
    SearchResult<GUID> result = manager.getSearchEngine().search( command );
    List<SearchResultEntry<GUID>> entries = result.getEntries();
    if ( entries.isEmpty() )
    {
      return null;
    }
    GUID accountID = entries.get( 0 ).getId();
    return manager.getUserAccount( accountID );
  }

  /**
   * Liefert die Liste der Benutzer die innerhalb der Ressource in $membershipType (lesen oder Schreiben) eingetragen
   * sind
   * 
   * @param resourceId Ressourcen-Group Id / ID
   * @param membershipType Lesezugriff/Schreibrecht
   * @return liste mit allen Benutzern
   */
  public static Set<GUID> getMembersInResource( GUID resourceId, MembershipType membershipType )
  {
    UserGroupInfo resource = UserGroupManager.getInstance().getGroup( resourceId );
    Set<GUID> memberIDs = resource.getMemberIDs( membershipType );
    // The parent is consulted only one level up, and only when this resource has no members of the
    // requested type. resourceId must name an existing group, and the parent must exist as well.
    if ( resource.getParentID() != null && memberIDs.isEmpty() )
    {
      UserGroupInfo resourceParent = UserGroupManager.getInstance().getGroup( resource.getParentID() );
      memberIDs = resourceParent.getMemberIDs( membershipType );
    }
    return memberIDs;
  }

  /**
   * Liefert die Id des user-Groups-Eintrags, welcher die Resource $resId in der User-Verwaltung darstellt
   * 
   * @param resID Id der Ressources
   * @return Id der Gruppe oder null
   */
  public static @Nullable GUID getResourceGroupUUID( int resID )
  {
    // IDs of zero or below return null silently. A positive ID without a matching group is logged
    // as an error before null is returned.
    if ( resID <= 0 )
    {
      return null;
    }
    UserGroupInfo res = getResource( resID );

    if ( res == null )
    {
      HDLogger.error( new Throwable( "User Group representing resource with ID =\"" + resID
                                     + "\" could not be found." ) );
      return null;
    }
    return res.getID();
  }

  /**
   * Liefert den userGroup-Eintrag welcher Ressource $resID darstellt
   * 
   * @param resID Id der Resource
   * @return Eintrag der Ressourcen Gruppe im UserGroup Manager
   */
  public static UserGroupInfo getResource( int resID )
  {
    // The current UserGroupManager instance must implement IHelpDeskUserGroupManager. Otherwise
    // this cast throws ClassCastException.
    return ( (IHelpDeskUserGroupManager)UserGroupManager.getInstance() ).getUserGroupInfoForResourceId( resID );
  }

  /**
   * Liefert die Id der zum Resource-Group-Eintrag des UserGroup-Managers zugehörigen Resource
   * 
   * @param resourceGroupId Id der Ressourcen-Gruppe
   * @return Id der Ressource
   */
  public static int getResourceId( GUID resourceGroupId )
  {
    UserGroupInfo group = UserGroupManager.getRecoveryEnabledInstance().getGroup( resourceGroupId );
    // An unknown group ID is an argument error. A group without RES_FIELD_ID is a state error and
    // includes the group details in the message.
    if ( group == null )
    {
      throw new IllegalArgumentException( "No resource found for " + resourceGroupId );
    }
    Integer resId = group.getValue( HDUsersAndGroups.RES_FIELD_ID );
    if ( resId == null )
    {
      throw new IllegalStateException( group + " (" + group.getName() + ") " + group.getDisplayName() + " "
                                       + group.getID() + " " + group.getType().getName()
                                       + " has no RES_FIELD_ID!" );
    }
    return resId.intValue();
  }

  /**
   * Returns the resource group for the resource id, using the recovery enabled user group manager.
   * 
   * @param resID the ressource id
   * @return the info
   */
  public static UserGroupInfo getResourceFromRecoveryEnabledManager( int resID )
  {
    // Same lookup as getResource, but through the recovery-enabled manager, so the same cast
    // requirement applies.
    return ( (IHelpDeskUserGroupManager)UserGroupManager.getRecoveryEnabledInstance() ).getUserGroupInfoForResourceId( resID );
  }

  /**
   * Welches Icon ist dem Ressourcen-Eintrag zugewiesen?
   * 
   * @param ressourceGroup Ressourcen-Eintrag
   * @return "write"/ "read"/ "blocked" / "deleted"
   */
  public static String getResourceIconKey( UserGroupInfo ressourceGroup )
  {
    if ( ressourceGroup != null && ressourceGroup.isActive() )
    {
      // The checks run from strongest to weakest and the first match wins. A global read-write
      // permission or a WRITE membership yields "write" before any read check runs.
      if ( SystemPermissionChecker.checkAccess( HdPermissions.TICKET_RESOURCES_READ_WRITE ) )
      {
        return "write";
      }
      if ( hasWritePermissionInResource( UserManager.getInstance().getCurrentUserAccountID(),
                                         ressourceGroup ) )
      {
        return "write";
      }
      if ( SystemPermissionChecker.checkAccess( HdPermissions.TICKET_RESOURCES_READ ) )
      {
        return "read";
      }
      if ( hasReadPermissionInResource( UserManager.getInstance().getCurrentUserAccountID(),
                                        ressourceGroup ) )
      {
        return "read";
      }
      // The resource is active, but the current user has neither a global resource permission nor
      // a membership that grants read or write.
      return "blocked";
    }
    else
    {
      return "deleted";
    }
  }

  /**
   * copy of getResourceIconKey but with the id of the resource group to get an avatar, if there is one
   *
   * @param resourceGroup Ressourcen-Eintrag
   * @return "write"/ "read"/ "blocked" / "deleted"/ "avatar:ID"
   */
  public static String getResourceIconKeyWithAvatar( UserGroupInfo resourceGroup )
  {
    String iconKey = getResourceIconKey(resourceGroup);
    // no avatar for missing, inactive or blocked resources
    if(resourceGroup == null || !resourceGroup.isActive() || "blocked".equals( iconKey ))
    {
      return iconKey;
    }
    if ( GroupAvatar.hasAvatar( resourceGroup ) )
    {
      // The key format is "avatar:" followed by the group ID, for example "avatar:" +
      // resourceGroup.getID().
      return "avatar:" + resourceGroup.getID();
    }
    return iconKey;
  }
  
  /**
   * Liefert die erste Ressource, deren Name (ohne Beachtung der Groß-/Kleinschreibung) dem gegebenen Namen entspricht.
   *
   * @param resourceName Name der Ressource
   * @return die Ressource oder null
   */
  public static UserGroupInfo getFirstActiveResourceMatchedByName(String resourceName)
  {
    UserGroupManager ugm = UserGroupManager.getInstance();
    Set<UserGroupInfo> resources = ugm.getGroups( HDUsersAndGroups.RESOURCE );
    // resourceName must not be null. Resource names need not be unique (allowsNonUniqueNames), so
    // when several match, which one is returned depends on the set's iteration order.
    return resources.stream().filter(ugi->ugi.isActive() && resourceName.equalsIgnoreCase( ugi.getName() )).findFirst().orElse( null );
  }

  /**
   * IS the given id the special id to recognize a user with all privileges?
   * 
   * @param userId id of user to check
   * @return true if this is the privileged user id
   */
  public static boolean isPrivilegedUser( int userId )
  {
    // Integer.MAX_VALUE is the marker ID for the user with all privileges, so it must never be
    // handed out as a real user ID.
    return userId == Integer.MAX_VALUE;
  }

  /**
   * IS the given id the special id to recognize a user with all privileges?
   *
   * @param userId id of user to check
   * @return true if this is the privileged user id
   */
  public static boolean isPrivilegedUser( GUID userId )
  {
    // The ID is compared by value against UserManager.PRIVILEGED_ACCOUNT_ID, so any equal GUID
    // instance matches.
    return UserManager.PRIVILEGED_ACCOUNT_ID.equals( userId );
  }

  /**
   * Get all action IDs that are explicitly allowed for the user account (or its groups).
   * <p>
   *  <b>Attention</b> This method does not consider the permission "CAN_USE_ACTION_XX" as it is not part of the field and groups
   *                   of the user itself.</p>
   *
   * @param account user account
   * @return set of action IDs, never {@code null}
   */
  public static Set<Integer> getEffectiveAllowedActionsForUser( UserAccount account )
  {
    Set<Integer> result = new HashSet<>();
    // Administrator accounts and members of the admin group both get every valid action ID. The
    // set returned in that case comes from ActionManager, not the locally built result.
    if ( account.getAccountType() == UserAccountType.Administrator )
    {
      return ActionManager.getInstance().getAllValidIds();
    }
    // The actions stored on the account itself are combined with those of every active group the
    // account belongs to.
    result.addAll( account.getValue( HDUsersAndGroups.FIELD_ALLOWED_ACTIONS ) );
    for ( UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser( account.getID() ) )
    {
      // An inactive group contributes no actions. An inactive admin group does not trigger the
      // all-actions shortcut either.
      if ( !group.isActive() )
        continue;
      if ( group.getID().equals( UsersAndGroups.GROUPID_ADMIN ) )
      {
        return ActionManager.getInstance().getAllValidIds();
      }
      result.addAll( group.getValue( GROUP_FIELD_ALLOWED_ACTIONS ) );
    }
    return result;
  }

  /**
   * Gets the resource's display name including its parents (in hierarchical order).
   *
   * @param ressourceGroup the resource group model
   * @return the display name, not null
   */
  public static String getResourceFullDisplayName( @Nullable UserGroupInfo ressourceGroup )
  {
    if ( ressourceGroup != null )
    {
      // A null group is taken to mean the resource was deleted, and the localized "deleted" text
      // is returned instead of null.
      return UsersAndGroups.getFullGroupDisplayName( ressourceGroup );
    }
    // deleted
    return Tickets.MSG.getMsg( "value.deleted" );
  }

  /**
   * The group id
   */
  public static final FieldGroupID       FIELD_GROUP_ID       = new FieldGroupID();

  /**
   * The users telephone number
   */
  public static final FieldTelephone  FIELD_TELEPHONE     = new FieldTelephone();

  /**
   * ResourceFieldAlertEndDate
   */
  public static final ResourceFieldAlertEndDate RES_FIELD_ALERT_END_DATE = new ResourceFieldAlertEndDate();

  /**
   * ResourceFieldAlertMsg
   */
  public static final ResourceFieldAlertMsg RES_FIELD_ALERT_MSG = new ResourceFieldAlertMsg();

  /**
   * ResourceFieldAlertStartDate
   */
  public static final ResourceFieldAlertStartDate RES_FIELD_ALERT_START_DATE = new ResourceFieldAlertStartDate();

  /**
   * Check if the user account is manager.
   *
   * @param userAccount user account
   * @return true if the user is a users and groups manager, false otherwise
   */
  public static boolean isUserManager( @Nonnull UserAccount userAccount )
  {
    return SystemPermissionChecker.hasAnyPermission( userAccount, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
  }
}
