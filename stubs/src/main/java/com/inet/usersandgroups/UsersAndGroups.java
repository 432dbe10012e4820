// Stand-in for the platform's users-and-groups constants and look-ups, written from the program's calls; not the maker's code.
package com.inet.usersandgroups;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.inet.classloader.I18nMessages;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.tokenizers.EmailAddressTokenizer;
import com.inet.usersandgroups.api.FieldDisplayNameProvider;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.StringUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The platform's own user fields, group types, groups and permissions, and the look-ups of fields by key.
 */
public class UsersAndGroups {

    /** the logger of users and groups */
    public static final Logger LOGGER = LogManager.getLogger( "UsersAndGroups" );

    /** the messages of users and groups */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.usersandgroups.i18n.LanguageResources", UsersAndGroups.class );

    /** the category of the permissions of users and groups */
    public static final String PERMISSION_CATEGORY = "usersandgroups";

    /** may see and edit users and groups */
    public static final Permission PERMISSION_USERS_AND_GROUPS_MANAGER = SystemPermissionManager.add( "usersandgroupsmanager", PERMISSION_CATEGORY, null, 100, false,
                                                                                                      UsersAndGroups.class );

    /** may create users */
    public static final Permission PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS = SystemPermissionManager.add( "usersandgroupsmanager.createusers", PERMISSION_CATEGORY,
                                                                                                                  PERMISSION_USERS_AND_GROUPS_MANAGER.getKey(), 110, false,
                                                                                                                  UsersAndGroups.class );

    /** may edit administrators and permissions */
    public static final Permission PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN = SystemPermissionManager.add( "usersandgroupsmanager.admin", PERMISSION_CATEGORY,
                                                                                                            PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS.getKey(), 120, false,
                                                                                                            UsersAndGroups.class );

    /** first name */
    public static final UserField<String> FIELD_FIRSTNAME = new TextField( "firstname", 100 );

    /** last name */
    public static final UserField<String> FIELD_LASTNAME = new TextField( "lastname", 100 );

    /** e-mail address */
    public static final UserField<String> FIELD_EMAIL = new TextField( "email", 255, FieldTypeFactory.auto().withTokenizer( new EmailAddressTokenizer() ) );

    /** telephone number */
    public static final UserField<String> FIELD_TELEPHONE = new TextField( "telephone", 100 );

    /** a note */
    public static final UserField<String> FIELD_NOTE = new TextField( "note", 10000 );

    /** the lock note; an account with a note is locked */
    public static final UserField<String> FIELD_USER_LOCKED = new UserField<String>( "userlocked", null, null );

    /** the notification settings as JSON */
    public static final UserField<String> FIELD_NOTIFICATIONSETTINGS = new UserField<String>( "notificationsettings", null, null );

    /** the group type of standard groups */
    public static final GroupType GROUPTYPE_STANDARD = GroupType.of( "standard" );

    /** the group type of the administrators */
    public static final GroupType GROUPTYPE_ADMIN = GroupType.of( "admin" );

    /** the group type of the group of all users */
    public static final GroupType GROUPTYPE_ALLUSERS = GroupType.of( "allusers" );

    /** the group type of the groups that a login source reports */
    public static final GroupType GROUPTYPE_AUTH = GroupType.of( "auth" );

    /** the group of all users */
    public static final UserGroupKey GROUP_ALLUSERS = UserGroupKey.of( "allusers", GROUPTYPE_ALLUSERS );

    /** the group of the administrators */
    public static final UserGroupKey GROUP_ADMINISTRATORS = UserGroupKey.of( "administrators", GROUPTYPE_ADMIN );

    /** the ID of the group of all users */
    public static final GUID GROUPID_ALLUSERS = GUID.valueOf( "sys02allusersgroup0000000" );

    /** the ID of the group of the administrators */
    public static final GUID GROUPID_ADMIN = GUID.valueOf( "sys03administratorgroup00" );

    /** the form field of the first name */
    public static final StringUserFieldDefinition FIELD_DEF_FIRSTNAME = new StringUserFieldDefinition( "user.masterdata", 100, FIELD_FIRSTNAME );

    /** the form field of the last name */
    public static final StringUserFieldDefinition FIELD_DEF_LASTNAME = new StringUserFieldDefinition( "user.masterdata", 110, FIELD_LASTNAME );

    /** the form field of the e-mail address */
    public static final StringUserFieldDefinition FIELD_DEF_EMAIL = new StringUserFieldDefinition( "user.masterdata", 120, FIELD_EMAIL );

    /** the form field of the telephone number */
    public static final StringUserFieldDefinition FIELD_DEF_TELEPHONE = new StringUserFieldDefinition( "user.masterdata", 130, FIELD_TELEPHONE );

    /** the form field of the note */
    public static final StringUserFieldDefinition FIELD_DEF_NOTE = new StringUserFieldDefinition( "user.masterdata", "fieldtype_multiline", 140, FIELD_NOTE );

    private UsersAndGroups() {
    }

    /**
     * A text field with a maximum length.
     */
    private static class TextField extends UserField<String> {

        private final int maxLength;

        TextField( String key, int maxLength ) {
            this( key, maxLength, null );
        }

        TextField( String key, int maxLength, FieldTypeFactory factory ) {
            super( key, "", factory );
            this.maxLength = maxLength;
        }

        /** @return the name of the field in the messages of users and groups (field.KEY) */
        @Override
        public String getLabel() {
            return FieldDisplayNameProvider.getDisplayNameFor( UsersAndGroups.MSG, getKey() );
        }

        @Override
        public void validate( String value ) {
            if( value != null && value.length() > maxLength ) {
                throw new com.inet.usersandgroups.api.FieldValidationException( "The value of " + getKey() + " must not be longer than " + maxLength + " characters." );
            }
        }
    }

    /**
     * @return the user fields that the platform brings
     */
    public static List<UserField<?>> getBuiltInUserFields() {
        return Arrays.asList( FIELD_FIRSTNAME, FIELD_LASTNAME, FIELD_EMAIL, FIELD_TELEPHONE, FIELD_NOTE, FIELD_USER_LOCKED, FIELD_NOTIFICATIONSETTINGS );
    }

    /**
     * @return the group types that the platform brings
     */
    public static List<GroupTypeDef> getBuiltInGroupTypes() {
        return Arrays.asList( new GroupTypeDef( 10, GROUPTYPE_ADMIN, GroupTypeDef.GroupTypeRestrictions.PreventCreation, GroupTypeDef.GroupTypeRestrictions.PreventRemoval,
                                                GroupTypeDef.GroupTypeRestrictions.PreventDeactivation, GroupTypeDef.GroupTypeRestrictions.PreventRenaming ),
                              new GroupTypeDef( 20, GROUPTYPE_ALLUSERS, GroupTypeDef.GroupTypeRestrictions.PreventCreation, GroupTypeDef.GroupTypeRestrictions.PreventRemoval,
                                                GroupTypeDef.GroupTypeRestrictions.PreventDeactivation, GroupTypeDef.GroupTypeRestrictions.PreventRenaming,
                                                GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing ),
                              new GroupTypeDef( 30, GROUPTYPE_STANDARD ),
                              new GroupTypeDef( 50, GROUPTYPE_AUTH, GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing ) );
    }

    /**
     * @return the groups that the platform brings
     */
    public static List<PredefinedUserGroup> getBuiltInGroups() {
        return Arrays.asList( new PredefinedUserGroup( GROUP_ADMINISTRATORS, GROUPID_ADMIN, new MutableUserGroupData() ),
                              new PredefinedUserGroup( GROUP_ALLUSERS, GROUPID_ALLUSERS, new MutableUserGroupData() ) );
    }

    /**
     * @param key the key of a user field
     * @param <T> the value type that the caller expects
     * @return the registered user field or null
     */
    @SuppressWarnings( "unchecked" )
    public static <T> UserField<T> getFieldByKey( String key ) {
        for( UserField<Object> field : UserManager.getAllFields() ) {
            if( field.getKey().equals( key ) ) {
                return (UserField<T>)(UserField<?>)field;
            }
        }
        return null;
    }

    /**
     * @param key the key of a group field
     * @return the registered group field or null
     */
    @SuppressWarnings( "unchecked" )
    public static UserGroupField<Object> getGroupFieldByKey( String key ) {
        for( UserGroupField<?> field : ServerPluginManager.getInstance().get( UserGroupField.class ) ) {
            if( field.getKey().equals( key ) ) {
                return (UserGroupField<Object>)field;
            }
        }
        return null;
    }

    /**
     * @param key the key of a user field
     * @return the registered form field of it, or null
     */
    @SuppressWarnings( "unchecked" )
    public static UserFieldDefinition<Object> getUserFieldDefinitionByKey( String key ) {
        for( FieldDefinition definition : getFieldDefinitions() ) {
            if( definition instanceof UserFieldDefinition && key.equals( definition.getFieldKey() ) ) {
                return (UserFieldDefinition<Object>)definition;
            }
        }
        return null;
    }

    /**
     * @param key the key of a group field
     * @return the registered form field of it, or null
     */
    @SuppressWarnings( "unchecked" )
    public static GroupFieldDefinition<Object> getUserGroupFieldDefinitionByKey( String key ) {
        for( FieldDefinition definition : getFieldDefinitions() ) {
            if( definition instanceof GroupFieldDefinition && key.equals( definition.getFieldKey() ) ) {
                return (GroupFieldDefinition<Object>)definition;
            }
        }
        return null;
    }

    private static List<FieldDefinition> getFieldDefinitions() {
        Set<FieldDefinition> definitions = new LinkedHashSet<>( Arrays.asList( FIELD_DEF_FIRSTNAME, FIELD_DEF_LASTNAME, FIELD_DEF_EMAIL, FIELD_DEF_TELEPHONE, FIELD_DEF_NOTE ) );
        definitions.addAll( DynamicExtensionManager.getInstance().get( FieldDefinition.class ) );
        return new ArrayList<>( definitions );
    }

    /**
     * @param group a group
     * @return the names of the group and its parents, from the top, joined by "/"
     */
    public static String getFullGroupDisplayName( UserGroupInfo group ) {
        return UserGroupManager.getInstance().getFullDisplayName( group );
    }
}
