package com.inet.helpdesk.usersandgroups;

import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.core.model.general.FieldSetting;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldAlertEndDate;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldAlertMsg;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldAlertStartDate;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldEmail;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldEscalationResourceID;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldHourlyRate;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldID;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldNotificationSettings;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldParentID;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldSettings;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.helpdesk.usersandgroups.user.fields.FieldClientDetails;
import com.inet.helpdesk.usersandgroups.user.fields.FieldComputerName;
import com.inet.helpdesk.usersandgroups.user.fields.FieldCostCentre;
import com.inet.helpdesk.usersandgroups.user.fields.FieldCustomUserField;
import com.inet.helpdesk.usersandgroups.user.fields.FieldDepartment;
import com.inet.helpdesk.usersandgroups.user.fields.FieldGroupID;
import com.inet.helpdesk.usersandgroups.user.fields.FieldImportName;
import com.inet.helpdesk.usersandgroups.user.fields.FieldLanguage;
import com.inet.helpdesk.usersandgroups.user.fields.FieldLocationID;
import com.inet.helpdesk.usersandgroups.user.fields.FieldLumpSum;
import com.inet.helpdesk.usersandgroups.user.fields.FieldRoom;
import com.inet.helpdesk.usersandgroups.user.fields.FieldTelephone;
import com.inet.helpdesk.usersandgroups.user.fields.FieldUserID;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.thread.SessionLocal;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Field;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MemberToTypeCardinality;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides access to the helpdesk specific user and resource group fields in a more convenient way.
 */
public class HDUsersAndGroups {

    /**
     * The user id of a user
     */
    public static final FieldUserID    FIELD_USER_ID        = new FieldUserID();

    /**
     * The computer name
     */
    public static final FieldComputerName FIELD_COMPUTER_NAME = new FieldComputerName();

    /**
     * the Cost centre
     */
    public static final FieldCostCentre FIELD_COST_CENTRE   = new FieldCostCentre();

    /**
     * The department of the user
     */
    public static final FieldDepartment FIELD_DEPARTMENT    = new FieldDepartment();

    /**
     * the data import id
     */
    public static final FieldImportName FIELD_IMPORT_NAME   = new FieldImportName();

    /**
     * The users language
     */
    public static final FieldLanguage   FIELD_LANGUAGE      = new FieldLanguage();

    /**
     * The users room
     */
    public static final FieldRoom       FIELD_ROOM          = new FieldRoom();

    /**
     * The users telephone number
     */
    public static final FieldTelephone  FIELD_TELEPHONE     = new FieldTelephone();

    /**
     * The user field for lump sum 1
     */
    public static final FieldLumpSum    FIELD_LUMP_SUM_1    = FieldLumpSum.createFirst();

    /**
     * The user field for lump sum 2
     */
    public static final FieldLumpSum    FIELD_LUMP_SUM_2    = FieldLumpSum.createSecond();

    /**
     * The user field for lump sum 3
     */
    public static final FieldLumpSum    FIELD_LUMP_SUM_3    = FieldLumpSum.createThird();

    /**
     * The custom user field 1
     */
    public static final FieldCustomUserField FIELD_CUSTOM_1 = FieldCustomUserField.createFirst();

    /**
     * The custom user field 2
     */
    public static final FieldCustomUserField FIELD_CUSTOM_2 = FieldCustomUserField.createSecond();

    /**
     * The custom user field 3
     */
    public static final FieldCustomUserField FIELD_CUSTOM_3 = FieldCustomUserField.createThird();

    /**
     * The custom user field 4
     */
    public static final FieldCustomUserField FIELD_CUSTOM_4 = FieldCustomUserField.createFourth();

    /**
     * The custom user field 5
     */
    public static final FieldCustomUserField FIELD_CUSTOM_5 = FieldCustomUserField.createFifth();

    /**
     * The custom user field 6
     */
    public static final FieldCustomUserField FIELD_CUSTOM_6 = FieldCustomUserField.createSixth();

    /**
     * The group id
     */
    public static final FieldGroupID       FIELD_GROUP_ID       = new FieldGroupID();

    /**
     * The location id
     */
    public static final FieldLocationID    FIELD_LOCATION_ID    = new FieldLocationID();

    /**
     * The client details
     */
    public static final FieldClientDetails FIELD_CLIENT_DETAILS = new FieldClientDetails();

    /**
     * The resource grouptype has the key resource
     */
    public static final GroupType RESOURCE = GroupType.of( "resource" );

    /**
     * The read membership type for the resource grouptype
     */
    public static final MembershipType RESOURCE_MEMBERSHIPTYPE_READ = new MembershipType( "read", () -> HDFieldDisplayNameProvider.MSG.getMsg("resource.membershipType.readOnly"));

    /**
     * The write membership type for the resource grouptype
     */
    public static final MembershipType RESOURCE_MEMBERSHIPTYPE_WRITE = new MembershipType( "write", () -> HDFieldDisplayNameProvider.MSG.getMsg("resource.membershipType.write"));

    /**
     * The grouptype definition for {@link #RESOURCE}
     */
    public static final GroupTypeDef GROUPTYPEDEF_RESOURCE = createResourceGroupTypeDef();

    /**
     * ResourceFieldID
     */
    public static final ResourceFieldID RES_FIELD_ID = new ResourceFieldID();

    /**
     * ResourceFieldParentID
     */
    public static final ResourceFieldParentID RES_FIELD_PARENT_ID = new ResourceFieldParentID();

    /**
     * ResourceFieldEmail
     */
    public static final ResourceFieldEmail RES_FIELD_EMAIL = new ResourceFieldEmail();

    /**
     * ResourceFieldEscalationResourceID
     */
    public static final ResourceFieldEscalationResourceID RES_FIELD_ESC_RES_ID = new ResourceFieldEscalationResourceID();

    /**
     * ResourceFieldHourlyRate
     */
    public static final ResourceFieldHourlyRate RES_FIELD_HOURLY_RATE = new ResourceFieldHourlyRate();

    /**
     * ResourceFieldSettings
     */
    public static final ResourceFieldSettings RES_FIELD_SETTINGS = new ResourceFieldSettings();

    /**
     * ResourceFieldNotificationSettings
     */
    public static final ResourceFieldNotificationSettings RES_FIELD_NOTIF_SETTINGS = new ResourceFieldNotificationSettings();

    /**
     * ResourceFieldWorkingHours
     */
    public static final ResourceFieldWorkingHours RES_FIELD_WORKING_HOURS = new ResourceFieldWorkingHours();

    /**
     * ResourceFieldAlertMsg
     */
    public static final ResourceFieldAlertMsg RES_FIELD_ALERT_MSG = new ResourceFieldAlertMsg();

    /**
     * ResourceFieldAlertStartDate
     */
    public static final ResourceFieldAlertStartDate RES_FIELD_ALERT_START_DATE = new ResourceFieldAlertStartDate();

    /**
     * ResourceFieldAlertEndDate
     */
    public static final ResourceFieldAlertEndDate RES_FIELD_ALERT_END_DATE = new ResourceFieldAlertEndDate();

    /**
     * Called while the static fields are being initialised, so RESOURCE and both membership types
     * must stay declared above GROUPTYPEDEF_RESOURCE. If this constant moves above them, the set
     * gets nulls and the definition gets a null group type.
     */
    @Nonnull
    private static GroupTypeDef createResourceGroupTypeDef() {
        Set<MembershipType> membershipTypes = new HashSet<>();
        membershipTypes.add( RESOURCE_MEMBERSHIPTYPE_READ );
        membershipTypes.add( RESOURCE_MEMBERSHIPTYPE_WRITE );
        return new GroupTypeDef(500, RESOURCE, membershipTypes, MemberToTypeCardinality.One) {
            @Override
            public String getDisplayName() {
                return HDFieldDisplayNameProvider.MSG.getMsg("grouptype.resources");
            }

            @Override
            @Nullable
            public URL getIconURL(int size) {
                // Requests up to 32 pixels get the 32 pixel image and larger ones the 96 pixel
                // image. getResource returns null if the image is not on the classpath.
                if( size <= 32 ) {
                    return getClass().getResource( "/com/inet/helpdesk/usersandgroups/images/resourcegroups_32.png" );
                }
                return getClass().getResource( "/com/inet/helpdesk/usersandgroups/images/resourcegroups_96.png" );
            }

            @Override
            public String getDescription() {
                return HDFieldDisplayNameProvider.MSG.getMsg("grouptype.resources.description");
            }

            @Override
            public String getCreateLabel() {
                return HDFieldDisplayNameProvider.MSG.getMsg("grouptype.resources.createlabel");
            }

            @Override
            public boolean allowsNonUniqueNames() {
                return true;
            }

            @Override
            public int getMaxTreeLevel() {
                return 2;
            }
        };
    }

    /**
     * Returns all fields that will be registered for users. This contains at
     * first the fields returned by
     * {@link #getFieldsWithValuesInTblUser()} and adds the
     * client details field
     * 
     * @return all fields
     */
    @Nonnull
    public static List<UserField<?>> getUserFieldsForRegistration() {
        // Copies the table fields first so the client details field is always last. It is
        // registered for users but is not one of the fields stored in the user table.
        List<UserField<?>> result = new ArrayList<UserField< ? >>(
                getFieldsWithValuesInTblUser() );
        result.add(FIELD_CLIENT_DETAILS);
        return result;
    }

    /**
     * Returns the fields that must be registered for user groups.
     * 
     * @return the fields
     */
    @Nonnull
    public static List<UserGroupField<?>> getGroupFieldsForRegistration() {
        // Only resource group fields are registered for groups. The returned list is fixed-size,
        // so callers cannot add or remove entries.
        return getResourceGroupFieldsWithValuesInTblRessourcen();
    }

    /**
     * Get the resource group fields that store values in the resources table
     * 
     * @return the resource fields
     */
    public static List<UserGroupField<?>> getResourceGroupFieldsWithValuesInTblRessourcen() {
        // Arrays.asList gives a fixed-size list: add or remove throws
        // UnsupportedOperationException. A new array is built on each call, so callers never share
        // one list.
        return Arrays.asList( new UserGroupField<?>[] {
                // group fields:
                RES_FIELD_ID,
                RES_FIELD_PARENT_ID,
                RES_FIELD_EMAIL,
                RES_FIELD_ESC_RES_ID,
                RES_FIELD_HOURLY_RATE,
                RES_FIELD_SETTINGS,
                RES_FIELD_NOTIF_SETTINGS,
                RES_FIELD_WORKING_HOURS,
                RES_FIELD_ALERT_MSG,
                RES_FIELD_ALERT_START_DATE,
                RES_FIELD_ALERT_END_DATE
        } );
    }

    /**
     * Relate grouptypes and fields.
     *
     * @return the list of associations between grouptypes and fields.
     */
    public static List<FieldAndGroupTypeAssociation> getFieldAndGroupTypeAssociationsForRegistration() {
        // Only the field keys are associated, collected into a set, so a duplicate key collapses
        // into one entry. All group fields are bound to the single RESOURCE group type.
        Set<String> fields = getGroupFieldsForRegistration().stream().map( Field::getKey ).collect( Collectors.toSet() );
        FieldAndGroupTypeAssociation resourceFieldBundle = new FieldAndGroupTypeAssociation( RESOURCE, fields );
        final List<FieldAndGroupTypeAssociation> bundles = new ArrayList<>();
        bundles.add( resourceFieldBundle );
        return bundles;
    }

    /**
     * Gets the list of all fields that have values stored in the table
     * `user`
     * 
     * @return the fields
     */
    @Nonnull
    public static List<UserField<?>> getFieldsWithValuesInTblUser() {
        // A new mutable list is built on each call, so callers such as
        // getUserFieldsForRegistration can append to it.
        List<UserField<?>> fields = new ArrayList<>();
        fields.add( FIELD_USER_ID );
        fields.add( FIELD_COMPUTER_NAME );
        fields.add( FIELD_COST_CENTRE );
        fields.add( FIELD_DEPARTMENT );
        fields.add( FIELD_IMPORT_NAME );
        fields.add( FIELD_LANGUAGE );
        fields.add( FIELD_ROOM );
        fields.add( FIELD_TELEPHONE );
        fields.add( FIELD_LUMP_SUM_1 );
        fields.add( FIELD_LUMP_SUM_2 );
        fields.add( FIELD_LUMP_SUM_3 );
        fields.add( FIELD_CUSTOM_1 );
        fields.add( FIELD_CUSTOM_2 );
        fields.add( FIELD_CUSTOM_3 );
        fields.add( FIELD_CUSTOM_4 );
        fields.add( FIELD_CUSTOM_5 );
        fields.add( FIELD_CUSTOM_6 );
        fields.add( FIELD_GROUP_ID );
        fields.add( FIELD_LOCATION_ID );
        return fields;
    }

    /**
     * Check if the user account is member of the resources group.
     * 
     * @param userAccount user account
     * @return true if the user is a resource, false otherwise
     */
    public static boolean isResourceMember( @Nonnull UserAccount userAccount )
    {
        Set<UserGroupInfo> groups = UserGroupManager.getInstance().getGroupsForUser( userAccount.getID() );
        for( UserGroupInfo group : groups )
        {
            // Compares by identity, so only a group type that is the same instance as RESOURCE
            // matches.
            if( group.getType() == RESOURCE )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the user account is a client or a resource.
     *
     * @param userAccount user account
     * @return true if the user is a client, false otherwise
     */
    public static boolean isNamedUser( @Nonnull UserAccount userAccount )
    {
        // Resource membership is checked first. The permission check runs only for accounts that
        // are not resources.
        return isResourceMember( userAccount ) || SystemPermissionChecker.hasAnyPermission( userAccount, HdPermissions.getNamedUserLicensePermissions() );
    }

    /**
     * Check if the user account is a dispatcher.
     *
     * @param userAccount user account
     * @return true if the user is a dispatcher, false otherwise
     */
    public static boolean isDispatcher( @Nonnull UserAccount userAccount )
    {
        return SystemPermissionChecker.hasAnyPermission( userAccount, HdPermissions.DISPATCHER );
    }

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

    /**
     * Get the UserID of the user account.
     *
     * @param userAccountID the guid of the userAccount
     * @return the userID or -1
     */
    public static int getUserID( GUID userAccountID )
    {
        // An unknown GUID that the manager resolves to null gives -1 through the other overload.
        return getUserID( UserManager.getInstance().getUserAccount( userAccountID ));
    }

    /**
     * Get the UserID of the user account.
     *
     * @param userAccount user account
     * @return the userID or -1
     */
    public static int getUserID( UserAccount userAccount )
    {
        // -1 is returned both for a missing account and for an account without a stored user id.
        if( userAccount == null )
        {
            return -1;
        }
        Integer value = userAccount.getValue( FIELD_USER_ID );
        if( value == null )
        {
            return -1;
        }
        return value;
    }

    /**
     * Resolve the user account by the userID.
     *
     * @param userID the user id to search for
     * @return the account or null
     */
    @Nullable
    public static UserAccount getUserAccount( int userID )
    {
        UserManager manager = UserManager.getInstance();
        return getUserAccount( userID, manager );
    }

    /**
     * Resolve the user account by the userID.
     *
     * @param userID the user id to search for
     * @param manager the userManager to use
     * @return the account or null
     */
    @Nullable
    public static UserAccount getUserAccount( int userID, UserManager manager )
    {
        // Negative ids, including the -1 from getUserID, return null without running a search.
        if( userID < 0 )
        {
            return null;
        }
        // Only the first hit is used. If several accounts share one user id, the result order
        // decides which one is returned.
        SearchCommand command = new SearchCommand( new SearchCondition( "usrid", SearchCondition.SearchTermOperator.Equals, userID ) );
        SearchResult<GUID> result = manager.getSearchEngine().search( command );
        List<SearchResultEntry<GUID>> entries = result.getEntries();
        if( entries.isEmpty() )
        {
            return null;
        }
        GUID accountID = entries.get( 0 ).getId();
        // Can still be null if the found GUID no longer resolves to an account.
        return manager.getUserAccount( accountID );
    }

    ///////// field settings
    private static SessionLocal<Map<Integer, FieldSetting>> localFieldSettings = new SessionLocal<>(); //cache 

    /**
     * Check if a field option is set for a specific setting id.
     * 
     * @param settingsId the id of the setting
     * @param option the option to check for
     * @return true if the settings is available and set.
     */
    @SuppressWarnings( "unchecked" )
    public static boolean isFieldOptionSet( int settingsId, int option )
    {
        // Settings are loaded once per session and then reused. Changes made later are not seen by
        // that session.
        Map<Integer, FieldSetting> settingMap = localFieldSettings.get();
        if( settingMap == null )
        {
            try
            {
                // A failed load is rethrown unchecked and nothing is cached, so the next call
                // tries again.
                settingMap = ((ServerDataConnector)ServerPluginManager.getInstance().getSingleInstance( ServerDataConnector.class )).getFieldSettings();
                localFieldSettings.set( settingMap );
            }
            catch( ServerDataException e )
            {
                throw new IllegalStateException( e );
            }
        }

        // An unknown settings id throws even for dispatchers, resources or a missing user, because
        // this lookup runs before those checks.
        FieldSetting setting = settingMap.get( settingsId );
        if( setting == null )
        {
            throw new IllegalArgumentException( "no known setting " + settingsId );
        }

        UserManager manager = UserManager.getRecoveryEnabledInstance();
        UserAccount currentUserAccount = manager.getCurrentUserAccount();
        // Without a current user, and for dispatchers and resource members, the option always
        // counts as not set.
        if( currentUserAccount == null || isDispatcher( currentUserAccount ) || HDUsersAndGroups.isResourceMember( currentUserAccount ) )
        {
            return false;
        }
        // All bits of option must be set in the value. Example: option 6 with value 4 gives 4 & 6
        // = 4, which is not 6, so the result is false. Option 0 is always true at this point.
        return (setting.getOptionValue( ActionType.editUser, ContextType.enduser, currentUserAccount ) & option) == option;
    }

}
