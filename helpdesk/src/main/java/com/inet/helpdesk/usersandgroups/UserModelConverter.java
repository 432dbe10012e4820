package com.inet.helpdesk.usersandgroups;

import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassVO;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Converts user accounts into the old-style user field set.
 */
public class UserModelConverter
{

  /**
   * Gets all the email addresses of a user.
   *
   * @param userAccount user
   * @return an array of all addresses. Never null.
   */
  @Nonnull
  public static String[] getEmailAddresses( @Nonnull UserAccount userAccount )
  {
    String email = (String) userAccount.getValue( UsersAndGroups.FIELD_EMAIL );
    if( email == null )
    {
      email = "";
    }
    // Semicolon-separated list, so "a@x;b@y" gives two entries, while a null or empty value gives
    // one empty entry.
    return email.split( ";" );
  }

  /**
   * Creates a new user field set that is filled using <code>userAccount</code>.
   *
   * @param userAccount user account to get user field set from
   * @return the new created user field set or null, if <code>userAccount</code> is null.
   * @see #convertUserAccount(UserAccount, User)
   */
  @Nullable
  public static User convertUserAccount( @Nullable UserAccount userAccount )
  {
    // Visibility restrictions are honored by default.
    return convertUserAccount( userAccount, false );
  }

  /**
   * Creates a new user field set that is filled using <code>userAccount</code>.
   *
   * @param userAccount user account to read
   * @param ignoreVisibilityRestrictions if visibility restrictions should be ignored.
   * @return the new created user field set or null, if <code>userAccount</code> is null.
   * @see #convertUserAccount(UserAccount, User)
   */
  public static User convertUserAccount( UserAccount userAccount, boolean ignoreVisibilityRestrictions )
  {
    // A null account yields null instead of an empty user.
    if( userAccount == null )
    {
      return null;
    }
    User userInfo = new User();
    convertUserAccount( userAccount, userInfo, ignoreVisibilityRestrictions );
    return userInfo;
  }

  /**
   * Converts one user account into a given user field set. This conversion can be repeated.
   *
   * @param userAccount the account to read
   * @param userInfo the target to write
   */
  public static void convertUserAccount( @Nonnull UserAccount userAccount, @Nonnull User userInfo )
  {
    // Visibility restrictions are honored by default.
    convertUserAccount( userAccount, userInfo, false );
  }

  /**
   * Converts one user account into a given user field set. This conversion can be repeated.
   *
   * @param userAccount the account to read
   * @param userInfo the target to write
   * @param ignoreVisibilityRestrictions if visibility restrictions should be ignored.
   */
  private static void convertUserAccount( @Nonnull UserAccount userAccount,
                                          @Nonnull User userInfo,
                                          boolean ignoreVisibilityRestrictions )
  {
    // Identity fields are written without a visibility check, so every converted user carries an
    // ID and a name.
    userInfo.addData( Field.USERDATA_USERID, HDUsersAndGroups.getUserID( userAccount ) );
    List<LoginSettings> logins = userAccount.getLoginSettings();
    // The first login's ID is used as the user name; an account without any login falls back to
    // its display name.
    userInfo.addData( Field.USERDATA_USERNAME,
                      logins.size() > 0 ? logins.get( 0 ).getLoginID() : userAccount.getDisplayName() );
    addIfVisible( userInfo, userAccount, Field.USERDATA_FIRSTNAME, UsersAndGroups.FIELD_FIRSTNAME,
                  ignoreVisibilityRestrictions );
    addIfVisible( userInfo, userAccount, Field.USERDATA_LASTNAME, UsersAndGroups.FIELD_LASTNAME,
                  ignoreVisibilityRestrictions );
    addIfVisible( userInfo, userAccount, Field.USERDATA_TELEPHONE, UsersAndGroups.FIELD_TELEPHONE,
                  ignoreVisibilityRestrictions );
    String[] allEmailAddresses = getEmailAddresses( userAccount );
    if( allEmailAddresses.length > 0 )
    {
      // The old-style email field receives the split array, not the raw semicolon-separated
      // string.
      addIfVisible( userInfo,
                    userAccount,
                    Field.USERDATA_EMAIL,
                    UsersAndGroups.FIELD_EMAIL,
                    f -> allEmailAddresses,
                    ignoreVisibilityRestrictions );
    }

    // Display name is always written, independent of field visibility.
    userInfo.addData( Field.USERDATA_DISPLAYNAME, userAccount.getDisplayName() );
    addIfVisible( userInfo, userAccount, Field.USERDATA_COMPUTERNAME, HDUsersAndGroups.FIELD_COMPUTER_NAME,
                  ignoreVisibilityRestrictions );
    addIfVisible( userInfo, userAccount, Field.USERDATA_LANGUAGE, HDUsersAndGroups.FIELD_LANGUAGE,
                  ignoreVisibilityRestrictions );
    // Add location field
    Integer locationID = (Integer) userAccount.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
    // Both location fields are written only when the account has a location ID.
    if( locationID != null )
    {
      LocationVO locationVO = LocationManager.getInstance().get( locationID );
      String displayValue = locationVO != null ? locationVO.getDisplayValue() : "";
      addIfVisible( userInfo, userAccount, Field.USERDATA_LOCATION, HDUsersAndGroups.FIELD_LOCATION_ID,
                    ignoreVisibilityRestrictions );
      // Visibility of the display name follows the ID field's definition. An ID with no matching
      // location yields an empty display name rather than skipping the field.
      addIfVisible( userInfo, userAccount, Field.USERDATA_LOCATION_DISPLAYNAME, HDUsersAndGroups.FIELD_LOCATION_ID,
                    f -> displayValue, ignoreVisibilityRestrictions );
    }
    // Add class (group) field
    Integer classID = (Integer) userAccount.getValue( HDUsersAndGroups.FIELD_CLASS_ID );
    // Both group fields are written only when the account has a class ID.
    if( classID != null )
    {
      UserClassVO userClassVO = UserClassManager.getInstance().get( classID );
      String displayValue = userClassVO != null ? userClassVO.getDisplayValue() : "";
      addIfVisible( userInfo, userAccount, Field.USERDATA_GROUP, HDUsersAndGroups.FIELD_CLASS_ID,
                    ignoreVisibilityRestrictions );
      // Visibility follows the class ID field's definition; an unknown class ID gives an empty
      // display name.
      addIfVisible( userInfo, userAccount, Field.USERDATA_GROUP_DISPLAYNAME, HDUsersAndGroups.FIELD_CLASS_ID,
                    f -> displayValue, ignoreVisibilityRestrictions );
    }
    addIfVisible( userInfo, userAccount, Field.USERDATA_ROOM, HDUsersAndGroups.FIELD_ROOM, ignoreVisibilityRestrictions );
    // Department and custom fields are resolved by key rather than through a constant.
    addIfVisible( userInfo, userAccount, Field.USERDATA_DEPARTMENT, UsersAndGroups.getFieldByKey( "department" ),
                  ignoreVisibilityRestrictions );
    addIfVisible( userInfo, userAccount, Field.USERDATA_COSTCENTRE, HDUsersAndGroups.FIELD_COST_CENTRE,
                  ignoreVisibilityRestrictions );
    addIfVisible( userInfo, userAccount, Field.USERDATA_USERFIELD1, UsersAndGroups.getFieldByKey( "custom1" ),
                  ignoreVisibilityRestrictions );
    addIfVisible( userInfo, userAccount, Field.USERDATA_USERFIELD2, UsersAndGroups.getFieldByKey( "custom2" ),
                  ignoreVisibilityRestrictions );
    addIfVisible( userInfo, userAccount, Field.USERDATA_USERFIELD3, UsersAndGroups.getFieldByKey( "custom3" ),
                  ignoreVisibilityRestrictions );
    addIfVisible( userInfo, userAccount, Field.USERDATA_USERFIELD4, UsersAndGroups.getFieldByKey( "custom4" ),
                  ignoreVisibilityRestrictions );
    addIfVisible( userInfo, userAccount, Field.USERDATA_USERFIELD5, UsersAndGroups.getFieldByKey( "custom5" ),
                  ignoreVisibilityRestrictions );
    addIfVisible( userInfo, userAccount, Field.USERDATA_USERFIELD6, UsersAndGroups.getFieldByKey( "custom6" ),
                  ignoreVisibilityRestrictions );
    addIfVisible( userInfo, userAccount, Field.USERDATA_LUMPSUM1, HDUsersAndGroups.FIELD_LUMP_SUM_1,
                  ignoreVisibilityRestrictions );
    addIfVisible( userInfo, userAccount, Field.USERDATA_LUMPSUM2, HDUsersAndGroups.FIELD_LUMP_SUM_2,
                  ignoreVisibilityRestrictions );
    addIfVisible( userInfo, userAccount, Field.USERDATA_LUMPSUM3, HDUsersAndGroups.FIELD_LUMP_SUM_3,
                  ignoreVisibilityRestrictions );
    // Import name, modification time and deletion state bypass visibility checks.
    userInfo.addData( Field.USERDATA_IMPORT_NAME, userAccount.getValue( HDUsersAndGroups.FIELD_IMPORT_NAME ) );
    userInfo.addData( Field.USERDATA_LASTMODIFIED, userAccount.getLastModified() );
    // An inactive account is reported as deleted.
    userInfo.addData( Field.USERDATA_DELETED, Boolean.valueOf( !userAccount.isActive() ) );
  }


  /**
   * Writes the account's stored value for the field, subject to the field's visibility.
   */
  private static void addIfVisible( User userInfo,
                                    UserAccount userAccount,
                                    Field oldStyleField,
                                    UserField<?> field,
                                    boolean ignoreVisibilityRestrictions )
  {
    addIfVisible( userInfo, userAccount, oldStyleField, field, f -> userAccount.getValue( f ),
                  ignoreVisibilityRestrictions );
  }

  /**
   * Writes the value supplied by valueProvider under oldStyleField, but only if a definition
   * exists for field and it is visible or restrictions are ignored.
   */
  private static void addIfVisible( User userInfo,
                                    UserAccount userAccount,
                                    Field oldStyleField,
                                    UserField<?> field,
                                    Function<UserField<?>, Object> valueProvider,
                                    boolean ignoreVisibilityRestrictions )
  {
    UserFieldDefinition<Object> definition = UsersAndGroups.getUserFieldDefinitionByKey( field.getKey() );
    // A field with no registered definition is never written, even when visibility restrictions
    // are ignored.
    if( definition == null )
    {
      return;
    }
    // The visibility check is bypassed entirely by the flag; otherwise the definition decides per
    // account whether the value may be exposed.
    if( ignoreVisibilityRestrictions || definition.isAvailable( userAccount ) )
    {
      userInfo.addData( oldStyleField, valueProvider.apply( field ) );
    }
  }

}
